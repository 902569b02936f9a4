package com.beans.music.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/** Apple Music 首页按地区列的热门歌曲榜：(storefront, 地区名)。 */
private val appleMusicStorefronts = listOf(
    "cn" to "中国",
    "us" to "美国",
    "jp" to "日本",
    "kr" to "韩国",
)

/** Apple Music 首页：各地区热门歌曲榜，点开后逐首匹配；[reload] 变化时强制重拉。 */
@Composable
fun AppleMusicHome(nav: NavHostController, reload: Int) {
    // storefront → 榜单前两首的歌名；先用进程内缓存秒开
    val previews = remember {
        mutableStateMapOf<String, String>().apply {
            appleMusicStorefronts.forEach { (sf, _) -> AppleMusicHomeCache.cached(sf)?.let { put(sf, preview(it.songs.map { s -> s.title })) } }
        }
    }
    LaunchedEffect(reload) {
        for ((sf, _) in appleMusicStorefronts) launch {
            runCatching { AppleMusicHomeCache.charts(sf, force = reload > 0) }
                .onSuccess { previews[sf] = preview(it.songs.map { s -> s.title }) }
        }
    }
    val cards = appleMusicStorefronts.map { (sf, region) ->
        val title = "热门歌曲 · $region"
        RankCard(title, previews[sf].orEmpty(), null, SongListRequest.AppleMusicChart(sf, title))
    }
    val expanded = remember { mutableStateOf(false) }
    GroupTitle("Apple Music 榜单")
    GroupCard {
        with(DiscoverRanksContent(DiscoverData(ranks = cards), expanded, nav)) { Content() }
    }
}

private fun preview(titles: List<String>): String = titles.take(2).joinToString(" / ")
