package com.garvalin.vertical

import android.net.Uri

/**
 * When omitted, fromPc defaults to false and youtubeId to null.
 */
data class MediaEntry(
    val uri: Uri,
    val name: String,
    val isVideo: Boolean,
    val fromPc: Boolean = false,
    // id de YouTube, o null.
    val youtubeId: String? = null
)
