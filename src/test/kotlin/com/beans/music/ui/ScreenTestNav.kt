package com.beans.music.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

/** The routes these screens move between, as in beansGraph. */
@Composable
fun ScreenTestNav(start: String, request: SongListRequest? = null) {
    val nav = rememberNavController()
    NavHost(nav, start) {
        composable("discover") { DiscoverScreen(nav) }
        composable("search") { SearchScreen(nav) }
        composable("import") { ImportScreen(nav) }
        // The "list" route works only when the caller passes a request. The !! fails otherwise.
        composable("list") { SongListScreen(nav, request!!) }
        composable("songs/{key}", arguments = listOf(navArgument("key") { type = NavType.IntType })) {
            // key is read as an Int. SongListRequest.get must hold a request under it, or the !!
            // fails.
            SongListScreen(nav, SongListRequest.get(it.arguments!!.getInt("key"))!!)
        }
    }
}

/** Waits (the stand-ins answer on real threads) until [condition] holds. */
fun ComposeContentTestRule.await(condition: () -> Boolean) = try {
    waitUntil(20_000, condition)
} catch (e: Throwable) {
    // Prints the semantics tree of the first root before rethrowing, so a timeout shows what was
    // on screen.
    println("DEBUGTREE\n" + onAllNodes(androidx.compose.ui.test.isRoot()).onFirst().printToString())
    throw e
}

/** Waits until [text] is on screen. */
fun ComposeContentTestRule.awaitText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the screen's list can scroll to [text] (a list section may still be loading). */
fun ComposeContentTestRule.awaitScrollTo(text: String) =
    waitUntil(20_000) { runCatching { scrollToText(text) }.isSuccess }

/** Scrolls the screen's list back to its first item. */
fun SemanticsNodeInteractionsProvider.scrollToTop() {
    // Uses the first node that can scroll to an index. With several lists, tree order decides
    // which one moves.
    onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0)
}

/** Scrolls the screen's list until [text] is composed. */
fun SemanticsNodeInteractionsProvider.scrollToText(text: String) {
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
}
