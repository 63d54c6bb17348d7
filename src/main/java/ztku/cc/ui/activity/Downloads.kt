/*
 * Saves downloaded bytes into the public Downloads folder and checks or requests the storage
 * access this needs. From Android 11 that access is all-files management, granted in a settings
 * screen for this package; below that it is the runtime write permission, requested with code 1.
 * downloadFile fetches on the IO pool and reports the outcome by toast.
 */
package ztku.cc.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileSaver {
    @Suppress("DEPRECATION")
    fun save(name: String, bytes: ByteArray): File {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // writeBytes replaces an existing file of the same name.
        return File(dir, name).apply { writeBytes(bytes) }
    }
}

/** All-files access from Android 11, the storage permission before. */
fun hasManageStorage(activity: Activity, permission: String) = if (Build.VERSION.SDK_INT >= 30) {
    Environment.isExternalStorageManager()
} else {
    ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
}

fun requestManageStorage(activity: Activity) {
    if (Build.VERSION.SDK_INT >= 30) {
        activity.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.packageName)))
    } else {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
    }
}

object StoragePermissions {
    fun startDownload(activity: Activity) = Toast.makeText(activity, "开始下载", Toast.LENGTH_SHORT).show()
}

suspend fun downloadFile(activity: Activity, url: String, name: String, fileSaver: FileSaver) {
    // The whole body is held in memory. Any failure of the URL, the read or the write becomes null
    // and so gives the failure toast. The toast runs back on the caller's dispatcher, which
    // therefore needs a Looper thread.
    val file = withContext(Dispatchers.IO) { runCatching { fileSaver.save(name, URL(url).readBytes()) }.getOrNull() }
    Toast.makeText(activity, if (file == null) "下载失败" else "已保存到 ${file.path}", Toast.LENGTH_LONG).show()
}
