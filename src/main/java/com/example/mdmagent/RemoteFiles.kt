/*
 * Files the server pushed to this tablet. They are written into the shared Downloads collection
 * (MediaStore) under Download/WALTRONE, so the media viewer, which accepts only Downloads URIs,
 * can open them; the agent's own entries are those whose owner package is this app.
 */
package com.example.mdmagent

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object RemoteFiles {
    private const val MAX_BYTES = 32L * 1024L * 1024L

    data class Download(val uri: Uri, val name: String, val mimeType: String)

    fun list(context: Context): List<Download> = runCatching {
        context.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE),
            "${MediaStore.MediaColumns.OWNER_PACKAGE_NAME}=? AND ${MediaStore.MediaColumns.IS_PENDING}=0",
            arrayOf(context.packageName),
            "${MediaStore.MediaColumns.DISPLAY_NAME} ASC",
        )?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(Download(
                    Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(0).toString()),
                    cursor.getString(1).orEmpty(),
                    cursor.getString(2).orEmpty(),
                ))
            }
        }.orEmpty()
    }.getOrDefault(emptyList())

    fun hasWaltroneOwnedDownloads(context: Context): Boolean = list(context).isNotEmpty()

    /** Stores under the plain file name; the entry stays pending (hidden) until fully written. */
    fun store(context: Context, name: String, mimeType: String, bytes: ByteArray): Download {
        val safe = name.substringAfterLast('/').substringAfterLast('\\').trim()
        require(safe.isNotBlank() && !safe.startsWith(".")) { "Ungültiger Dateiname" }
        require(bytes.size <= MAX_BYTES) { "Datei zu groß" }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/WALTRONE")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: error("Downloads nicht verfügbar")
        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("Datei nicht schreibbar")
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        return Download(uri, safe, mimeType)
    }
}
