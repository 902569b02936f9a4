package com.beans.music.ui

/**
 * State of a submit button: FAIL shows the failure briefly before the caller returns it to IDLE.
 */
enum class SubmitState {
    IDLE, LOADING, SUCCESS, FAIL,
}
