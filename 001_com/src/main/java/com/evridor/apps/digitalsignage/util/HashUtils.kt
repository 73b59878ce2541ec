/*
 * Computes a checksum of a file's contents with a MessageDigest supplied by the caller, feeding it
 * in 1024-byte chunks and then hex-encoding the result through StringUtils.encodeHex.
 */
package com.evridor.apps.digitalsignage.util

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

object HashUtils {

    private const val STREAM_BUFFER_LENGTH = 1024

    @Throws(IOException::class)
    fun getCheckSumFromFile(digest: MessageDigest, file: File): String {
        val data = FileInputStream(file)
        // digest() completes the hash and resets the MessageDigest, so the same instance can be
        // passed again for another file.
        val dataBytes = updateDigest(digest, data).digest()
        data.close()
        return String(StringUtils.encodeHex(dataBytes, true))
    }

    @Throws(IOException::class)
    private fun updateDigest(
        digest: MessageDigest,
        data: InputStream
    ): MessageDigest {
        val buffer = ByteArray(STREAM_BUFFER_LENGTH)
        var read = data.read(buffer, 0, STREAM_BUFFER_LENGTH)

        // read returns -1 only at end of stream, and a 0-byte read adds nothing before the loop
        // continues.
        while (read > -1) {
            digest.update(buffer, 0, read)
            read = data.read(buffer, 0, STREAM_BUFFER_LENGTH)
        }

        return digest
    }
}
