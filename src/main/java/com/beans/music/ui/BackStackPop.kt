/*
 * Wraps NavHostController.popBackStack so callers pop one entry with a single call.
 */
package com.beans.music.ui

import androidx.navigation.NavHostController

/** 弹出一格返回栈。 */
fun popBackStackOnce(nav: NavHostController) {
    nav.popBackStack()
}
