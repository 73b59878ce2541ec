package com.evridor.apps.digitalsignage.util

import android.media.MediaMetadataRetriever
import java.io.File
import java.util.HashMap
import java.util.regex.Pattern

/**
 * Matches only a trailing extension, ignoring case. For example, "a.PNG" matches but "a.png.txt"
 * does not.
 */
fun isFileImageType(filePath: String): Boolean {
    val p = Pattern.compile("^.*(\\.jpg|\\.jpeg|\\.png)$", Pattern.CASE_INSENSITIVE)
    val m = p.matcher(filePath)
    return m.find()
}

fun isFileVideoType(filePath: String): Boolean {
    val p = Pattern.compile("^.*(\\.mp4|\\.webm)$", Pattern.CASE_INSENSITIVE)
    val m = p.matcher(filePath)
    return m.find()
}

/**
 * Returns null for non-video paths and when the file reports no duration or can't be read.
 */
fun fetchDurationFromMediaFile(mediaFile: File, fallbackDuration: Long): Long? {
    var duration: Long? = null
    val mediaFilePath = mediaFile.absolutePath
    if (isFileVideoType(mediaFilePath)) {
        val video = MediaMetadataRetriever()
        try {
            if (mediaFile.exists())
                video.setDataSource(mediaFile.absolutePath)
            else
                video.setDataSource(mediaFile.absolutePath, HashMap<String, String>())
            val dur = video.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            if (dur != null) duration = dur.toLong()
        } catch (e: RuntimeException) {
            // A file that the retriever can't read, such as a damaged video, reports no duration.
        } finally {
            video.release()
        }
    }
    return duration
}
