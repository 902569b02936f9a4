package com.beans.music.sync

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// 取字符串字段；缺失、为 null 或不是原始值时返回 null
fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

/**
 * Returns null for arrays, primitives and JsonNull, so callers can chain safe lookups on nested
 * fields without throwing.
 */
fun JsonElement.asObj(): JsonObject? = this as? JsonObject
