/*
 * Navigation tab that pairs a route string with its label and icon.
 */
package com.beans.music.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(val route: String, val label: String, val icon: ImageVector)
