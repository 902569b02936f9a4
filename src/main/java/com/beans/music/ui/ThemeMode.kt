/*
 * Lists the three in-app theme choices, each with its own display label.
 */
package com.beans.music.ui

enum class ThemeMode(val label: String) { SYSTEM("跟随系统"), LIGHT("浅色"), DARK("深色") }
