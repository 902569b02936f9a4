/*
 * Suspending wrapper that gets the avatar bytes for a Uri by calling avatarJpeg.
 */
package com.beans.music.ui

import android.content.Context
import android.net.Uri

class AvatarJpegLoader(
    private val context: Context,
    private val uri: Uri,
) {
    suspend fun load(): ByteArray = avatarJpeg(context, uri)
}
