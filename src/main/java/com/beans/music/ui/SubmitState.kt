package com.beans.music.ui

/**
 * Has no failure state, only these three.
 */
internal enum class SubmitState {
    IDLE, LOADING, SUCCESS,
}
