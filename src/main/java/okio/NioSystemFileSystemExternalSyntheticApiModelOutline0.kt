/*
 * Static helpers that each wrap one JDK call: a ClassValue lookup, a new incomplete
 * CompletableFuture, and opening a ZipFile with a given charset.
 */
package okio

import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.CompletableFuture
import java.util.zip.ZipFile

object NioSystemFileSystemExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun getCtor(cache: ClassValue<*>, type: Class<*>): Any? {
        // ClassValue computes the value for this type on first request and returns that cached
        // value afterward.
        return cache.get(type)
    }

    @JvmStatic
    fun <T> newCompletableFuture(): CompletableFuture<T> {
        return CompletableFuture()
    }

    // Intentionally empty.
    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    @Throws(IOException::class)
    fun openZipFile(file: File, charset: Charset): ZipFile {
        // The charset decodes entry names and comments; a missing or malformed archive throws
        // IOException.
        return ZipFile(file, charset)
    }
}
