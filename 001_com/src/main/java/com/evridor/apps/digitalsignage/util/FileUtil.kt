/*
 * Extracts a zip archive into a directory and downloads a URL's content into a file, both by
 * streaming bytes straight to disk without buffering the whole content in memory.
 */
package com.evridor.apps.digitalsignage.util

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.zip.ZipFile

fun unzip(file: File, destDir: File) {
    // A missing archive is ignored without error, and no destination directory is created.
    if (file.exists()) {
        if (!destDir.exists()) {
            destDir.mkdirs()
        }
        ZipFile(file).use { zipFile ->
            val canonicalDestDir = destDir.canonicalPath + File.separator
            // Canonical paths resolve ".." segments, and the trailing separator stops a sibling
            // such as /a/outx/f from matching /a/out.
            zipFile.entries().toList().forEach { zipEntry ->
                // Skip entries that would be written outside the destination directory
                if (!File(destDir, zipEntry.name).canonicalPath.startsWith(canonicalDestDir)) {
                    return@forEach
                }
                // Parent directories are created first because an entry can appear before, or
                // without, its own directory entry.
                if (zipEntry.name.contains("/")) {
                    val path = File(destDir, zipEntry.name.substringBeforeLast("/"))
                    if (!path.exists()) {
                        path.mkdirs()
                    }
                }
                val destFile = File(destDir, zipEntry.name)
                // Directory entries only create the folder, and existing files are overwritten.
                if (!zipEntry.isDirectory) {
                    zipFile.getInputStream(zipEntry).use { input ->
                        FileOutputStream(destFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                } else
                    destFile.mkdirs()
            }
        }
    }
}

fun downloadFile(urlStr: String, outputFile: File) {
    // Blocks the calling thread and throws on network or I/O failure, and a partially written file
    // can remain.
    URL(urlStr).openStream().use { input ->
        FileOutputStream(outputFile).use { output ->
            input.copyTo(output)
        }
    }
}
