/*
 * Shows the membership-centre row, whose value text is vipStatusText applied to the account's
 * vipUntil, and navigates to the "vip" route when tapped. The click lambda is remembered per
 * controller, so it stays the same object between recompositions.
 */
package com.beans.music.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.ColumnScope
import androidx.navigation.NavHostController
import com.beans.music.account.AccountManager

class AccountDetailVipRow(
    private val acc: AccountManager.Account,
    private val nav: NavHostController,
) {
    @Composable
    fun ColumnScope.Content() {
        CardRow(
            title = "会员中心",
            icon = Icons.Default.WorkspacePremium,
            iconTint = Gold,
            value = vipStatusText(acc.vipUntil),
            onClick = remember(nav) { { nav.navigate("vip") } },
        )
    }
}
