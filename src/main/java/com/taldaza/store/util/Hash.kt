/*
 * Computes a file's SHA-256 digest by streaming it in fixed-size chunks, so the whole file never
 * has to sit in memory.
 */
package com.taldaza.store.util

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object Hash {
    /** Streams the file through SHA-256 and returns the lowercase hex digest.
     * 1 MB read chunks. */
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        BufferedInputStream(FileInputStream(file), 1024 * 1024).use { stream ->
            val buf = ByteArray(1024 * 1024)
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes exactly two hex digits, so 0x0a gives "0a" and the result is always 64
        // characters long.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
