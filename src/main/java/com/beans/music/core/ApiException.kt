package com.beans.music.core

/**
 * 带状态码的接口异常；未给状态码时为 -1。
 */
class ApiException(message: String, val status: Int = -1) : Exception(message)
