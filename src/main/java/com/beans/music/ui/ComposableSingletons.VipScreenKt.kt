package com.beans.music.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val lambda1: @Composable () -> Unit = vipScreenLambda1

internal val lambda2: @Composable () -> Unit = vipScreenLambda2

internal val lambda3: @Composable RowScope.() -> Unit = vipScreenLambda3

internal val lambda4: @Composable LazyItemScope.() -> Unit = vipScreenLambda4

internal val lambda5: @Composable RowScope.() -> Unit = vipScreenLambda5

internal val lambda6: @Composable LazyItemScope.() -> Unit = vipScreenLambda6

internal val lambda7: @Composable () -> Unit = vipScreenLambda7

/**
 * Top-level val, so one lambda instance is shared by every caller. The RowScope receiver fits
 * row-scoped content slots such as a Material3 Button's content.
 */
internal val lambda8: @Composable RowScope.() -> Unit =
    @Composable {
        Text(
            "好的",
            fontWeight = FontWeight.Bold
        )
    }
