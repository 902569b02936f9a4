package com.beans.music.ui

import com.beans.music.api.KugouMusicApi
import com.beans.music.api.NetEaseApi
import com.beans.music.api.QQMusicApi
import com.beans.music.applemusic.AppleMusicApi
import com.beans.music.model.Album
import com.beans.music.model.Artist
import com.beans.music.model.Playlist
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.player.DownloadManager
import com.beans.music.player.PlayerController
import com.beans.music.spotify.SpotifyImporter
import com.beans.music.store.FavoritesStore
import com.beans.music.store.LocalLibraryStore
import com.beans.music.store.LocalPlaylist
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** 歌曲列表数据来源(路由 + 加载路径的标识) */
sealed class SongListRequest(open val title: String, open val coverURL: String? = null) {
    /**
     * Title and cover are taken from the playlist when the request is built, so later changes to
     * them are not reflected.
     */
    data class RemotePlaylist(val playlist: Playlist) : SongListRequest(playlist.name, playlist.coverURL)
    data class QQTop(val id: Long, override val title: String, override val coverURL: String?) : SongListRequest(title, coverURL)
    data class KugouRank(val id: Long, override val title: String, override val coverURL: String?) : SongListRequest(title, coverURL)
    /**
     * Only QQ and NetEase get the plain daily title; every other source, not just Kugou, shows the
     * Kugou title and loads from the Kugou daily call.
     */
    data class Daily(val source: SongSource) : SongListRequest(if (source == SongSource.QQ || source == SongSource.NETEASE) "每日推荐" else "酷狗每日推荐")
    data class PersonalFM(val source: SongSource) : SongListRequest("私人 FM")
    data class AlbumDetail(val album: Album) : SongListRequest(album.name, album.coverURL)
    data class ArtistDetail(val artist: Artist) : SongListRequest(artist.name, artist.coverURL)
    data class Local(val playlistId: String, override val title: String) : SongListRequest(title)
    data class Favorites(val source: SongSource) : SongListRequest("${source.displayName} · 我喜欢")
    data object Downloads : SongListRequest("已下载")
    data object History : SongListRequest("最近播放")
    data class Static(override val title: String, val songs: List<Song>) : SongListRequest(title)
    /** 在线导入的 Spotify 歌单 —— 匹配到可播歌源 */
    data class SpotifyPlaylist(val id: String, override val title: String, override val coverURL: String?) : SongListRequest(title, coverURL)

    /** Apple Music 歌单 —— 匹配到可播歌源 */
    data class AppleMusicPlaylist(
        val storefront: String, val id: String, override val title: String, override val coverURL: String?
    ) : SongListRequest(title, coverURL)

    /** Apple Music 图表榜单 */
    data class AppleMusicChart(val storefront: String, override val title: String) : SongListRequest(title)

    /** 是否为在线导入 */
    val isExternal: Boolean
        get() = this is SpotifyPlaylist || this is AppleMusicPlaylist || this is AppleMusicChart

    /** 导入跟踪用的 (来源, ID) 键;不可导入的来源为 null */
    val importKey: Pair<String, String>? get() = when (this) {
        is SpotifyPlaylist -> "spotify" to "playlist:${id}"
        is AppleMusicPlaylist -> "applemusic" to "playlist:${id}"
        is AppleMusicChart -> "applemusic" to "chart:$storefront"
        is RemotePlaylist -> playlist.takeIf { it.source.hasOfficialApi }?.let { it.source.providerCode to it.id.toString() }
        else -> null
    }

    /**
     * Local sources read current store values without network access; the imported kinds are
     * covered by isExternal, so a request is never both local and external.
     */
    val isLocal: Boolean get() = this is Local || this is Favorites || this is Downloads || this is History

    /** 异步加载歌曲列表(根据 source 调用对应 API;本地源走 store;static 直接返回) */
    suspend fun load(): List<Song> = when (this) {
        is RemotePlaylist -> when (playlist.source) {
            SongSource.NETEASE -> NetEaseApi.playlistTracks(playlist.id)
            // Playlist id -201 is routed to the QQ favourites call instead of the normal playlist
            // lookup.
            SongSource.QQ -> if (playlist.id == -201L) QQMusicApi.favoriteSongs() else QQMusicApi.playlistSongs(playlist.id)
            SongSource.KUGOU -> KugouMusicApi.playlistSongs(playlist.id)
            else -> emptyList()
        }
        is QQTop -> QQMusicApi.topListSongs(id, 100)
        is KugouRank -> KugouMusicApi.rankSongs(id, 100)
        is Daily -> when (source) {
            SongSource.NETEASE -> NetEaseApi.dailyRecommend()
            SongSource.QQ -> QQMusicApi.dailyForYou(30).songs
            else -> KugouMusicApi.everydayRecommend(50)
        }
        is PersonalFM -> when (source) {
            // Only Kugou has its own FM call; every other source, QQ included, falls back to the
            // NetEase FM.
            SongSource.KUGOU -> KugouMusicApi.personalFM(30)
            else -> NetEaseApi.personalFM(30)
        }
        is AlbumDetail -> loadAlbum(album)
        is ArtistDetail -> loadArtist(artist)
        is Local -> LocalLibraryStore.playlists.value.firstOrNull { it.id == playlistId }?.songs ?: emptyList()
        is Favorites -> when (source) {
            SongSource.NETEASE -> FavoritesStore.neteaseFavoriteSongs.value
            SongSource.QQ -> FavoritesStore.qqFavoriteSongs.value
            SongSource.KUGOU -> FavoritesStore.kugouFavoriteSongs.value
            else -> LocalLibraryStore.playlists.value.firstOrNull { it.id == "love" }?.songs ?: emptyList()
        }
        is Downloads -> DownloadManager.downloads.value
        is History -> PlayerController.history.value
        is Static -> songs
        is SpotifyPlaylist -> SpotifyImporter.loadMatched("playlist", id).matched
        is AppleMusicPlaylist -> AppleMusicApi.loadMatched(AppleMusicApi.Ref(storefront, "playlist", id)).matched
        is AppleMusicChart -> AppleMusicApi.matchChart(
            title, AppleMusicHomeCache.charts(storefront).songs
        ).matched
    }

    companion object {
        // 按整数 key 暂存请求对象
        private val registry = ConcurrentHashMap<Int, SongListRequest>()
        /**
         * Counter overflow would wrap to negative keys and could overwrite old entries after about
         * two billion registrations.
         */
        private val counter = AtomicInteger()

        /**
         * Keys start at 1 and only grow, so a key is never reused; entries are never removed, so
         * every registered request stays reachable for the life of the process.
         */
        fun register(req: SongListRequest): Int { val k = counter.incrementAndGet(); registry[k] = req; return k }
        /**
         * Returns null for a key that was never handed out by register, including 0 and negative
         * keys.
         */
        fun get(key: Int): SongListRequest? = registry[key]
    }
}
