/*
 * Host stand-in for the device's MediaStore provider (authority "media"), which Robolectric does
 * not have: each insert is kept as a row with its values, and the row's file is written and read
 * through openFile.
 */
package com.garnovan.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MediaStoreStandIn : ContentProvider() {
  /** The rows inserted, by their Uri. */
  val rows = linkedMapOf<Uri, ContentValues>()

  override fun onCreate() = true

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val row = ContentUris.withAppendedId(uri, rows.size + 1L)
    rows[row] = ContentValues(values)
    return row
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

  fun file(uri: Uri) = File(context!!.cacheDir, "media-" + uri.path!!.replace('/', '_'))

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
    if (rows.remove(uri) != null) 1 else 0

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null

  override fun getType(uri: Uri): String? = rows[uri]?.getAsString("mime_type")

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
