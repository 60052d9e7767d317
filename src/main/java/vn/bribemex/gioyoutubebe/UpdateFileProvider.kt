package vn.bribemex.gioyoutubebe

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import java.io.File
import java.io.FileNotFoundException

/**
 * Cho trình cài của hệ thống đọc file APK cập nhật đã tải. Chỉ cho đọc các file
 * tên dạng "ytime-*.apk" trong THƯ MỤC RIÊNG của app (getExternalFilesDir) —
 * không lộ bất kỳ file nào khác của app.
 */
class UpdateFileProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "vn.bribemex.gioyoutubebe.update"

        /**
         * The name is appended without encoding, so it must be a plain ytime-*.apk name for
         * fileFor() to accept it on the way back.
         */
        fun uriFor(fileName: String): Uri =
            Uri.parse("content://$AUTHORITY/$fileName")
    }

    /**
     * No setup is needed because each lookup resolves its directory from context at call time.
     */
    override fun onCreate(): Boolean = true

    private fun fileFor(uri: Uri): File {
        // Context is null before onCreate(); the caller sees this as a missing file.
        val context = context ?: throw FileNotFoundException("no context")
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw FileNotFoundException("no update dir")
        // lastPathSegment is decoded, so an encoded slash arrives here as '/' and is rejected by
        // the check below.
        val name = uri.lastPathSegment ?: throw FileNotFoundException("no file name")
        // Chống path traversal: không cho "..", "/" trong tên — chỉ nhận đúng tên
        // file thuần dạng ytime-*.apk
        if (!name.startsWith("ytime-") || !name.endsWith(".apk") || name.contains("/") || name.contains("..")) {
            throw FileNotFoundException("not an update file")
        }
        val file = File(dir, name)
        // isFile also rejects directories, so a directory named ytime-x.apk is refused.
        if (!file.isFile) throw FileNotFoundException("file missing")
        return file
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only the exact mode "r" passes; "rw" or "w" fail before any file is touched.
        if (mode != "r") throw FileNotFoundException("read only")
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Mode is not checked here, but the descriptor is opened read-only and spans the whole file
     * from offset 0.
     */
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
        val file = fileFor(uri)
        return AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
            0, file.length()
        )
    }

    override fun getType(uri: Uri): String = "application/vnd.android.package-archive"

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val file = fileFor(uri)
        // A null or empty projection defaults to the two OpenableColumns name and size.
        val cols = projection?.takeIf { it.isNotEmpty() } ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(cols)
        // Values follow the projection order and unknown columns get null, e.g. ["_data", "_size"]
        // yields [null, file length].
        val row = cols.map { col ->
            when (col) {
                OpenableColumns.DISPLAY_NAME -> file.name
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        }.toTypedArray<Any?>()
        cursor.addRow(row)
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
