package com.beans.music.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

/** Spotify 首页的榜单：(歌单 id, 读不到歌单时显示的名字)。 */
val spotifyCharts: List<Pair<String, String>> = listOf(
    "37i9dQZEVXbMDoHDwVN2tF" to "Top 50 · 全球",
    "37i9dQZEVXbLRQDuF5jeBp" to "Top 50 · 美国",
    "37i9dQZEVXbLiRSasKsNU9" to "Viral 50 · 全球",
)

/** Spotify 首页的精选歌单：(歌单 id, 读不到歌单时显示的名字)。 */
val spotifyPicks: List<Pair<String, String>> = listOf(
    "37i9dQZF1DXcBWIGoYBM5M" to "Today's Top Hits",
    "37i9dQZF1DX0XUsuxWHRQd" to "RapCaviar",
    "37i9dQZF1DX4WYpdgoIcn6" to "Chill Hits",
)

/** Spotify 首页：榜单与精选歌单，点开后匹配到可播歌源；[reload] 变化时重新读取。 */
@Composable
fun SpotifyHome(nav: NavHostController, reload: Int) {
    // 歌单 id → (名字, 封面)，读到一个填一个
    val metas = remember { mutableStateMapOf<String, Pair<String, String?>>() }
    LaunchedEffect(reload) { loadSpotifyHome(reload, metas) }
    fun cards(list: List<Pair<String, String>>) = list.map { (id, fallback) ->
        val (name, cover) = metas[id] ?: (fallback to null)
        RankCard(name, "Spotify", cover, SongListRequest.SpotifyPlaylist(id, name, cover))
    }
    val chartsExpanded = remember { mutableStateOf(false) }
    GroupTitle("Spotify 榜单")
    GroupCard {
        with(DiscoverRanksContent(DiscoverData(ranks = cards(spotifyCharts)), chartsExpanded, nav)) { Content() }
    }
    GroupTitle("精选歌单")
    CoverCardRow(cards(spotifyPicks), nav)
}
