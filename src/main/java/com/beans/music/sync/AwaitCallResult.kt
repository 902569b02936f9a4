package com.beans.music.sync

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonElement

/** 等待一次 call 的结果（JSON） */
internal suspend fun awaitCallResult(deferred: CompletableDeferred<JsonElement>): JsonElement =
    deferred.await()
