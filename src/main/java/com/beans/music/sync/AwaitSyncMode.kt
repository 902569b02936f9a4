package com.beans.music.sync

/** 等待指定 ModeRequest 携带的同步模式 */
internal suspend fun awaitSyncMode(req: LxSyncClient.ModeRequest): String = req.result.await()
