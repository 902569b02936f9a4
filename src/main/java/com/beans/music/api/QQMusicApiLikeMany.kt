package com.beans.music.api

/** 批量设置曲目的“喜欢”状态，委托给 dissongOp */
suspend fun QQMusicApi.likeMany(songmids: List<String>, liked: Boolean): Boolean = dissongOp(songmids, liked)
