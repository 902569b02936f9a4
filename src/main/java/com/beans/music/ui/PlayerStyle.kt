package com.beans.music.ui

/** 播放界面两种风格:旋转封面、唱片机。 */
enum class PlayerStyle(val label: String) { COVER("旋转封面"), VINYL("唱片机") }
