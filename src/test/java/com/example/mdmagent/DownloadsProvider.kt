/*
 * Backs MediaStore URIs with an in-memory SQLite table called files and a temporary directory.
 * insert adds a row and returns the URI with the new id appended, query passes the caller's
 * selection through, and openFile uses the URI's last segment, the row id, as the file name.
 */
package com.example.mdmagent

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.nio.file.Files

/** Test stand-in for Android's MediaStore Downloads collection, which Robolectric does not provide. */
class DownloadsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER, owner_package_name TEXT)")
        dir = Files.createTempDirectory("downloads").toFile()
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Stamps the app's package as owner on every inserted row, so queries that filter by owner
        // find it.
        val row = ContentValues(values).apply { put(MediaColumns.OWNER_PACKAGE_NAME, context!!.packageName) }
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("files", projection, selection, args, null, null, sort)

    /**
     * Ignores the selection and updates only the row whose id ends the URI.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("files", values, "_id=?", arrayOf(uri.lastPathSegment))

    /**
     * The mode string decides whether the file is created or truncated; reading an id that was
     * never written fails.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}
