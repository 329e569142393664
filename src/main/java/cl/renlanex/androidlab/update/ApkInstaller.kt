/*
 * Waits for one DownloadManager download to complete, then opens the system package installer on
 * updates/app-release.apk through a FileProvider content URI. It does this only if the download
 * succeeded and the file exists in the app's external files. The receiver is registered on the
 * application context and unregisters itself on the first broadcast that matches downloadId, so
 * each call handles one download.
 */
package cl.renlanex.androidlab.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.core.content.FileProvider

import java.io.File

/**
 * Instala una APK descargada por DownloadManager cuando termina la descarga.
 */
object ApkInstaller {
    fun watchAndInstall(
        context: Context,
        downloadManager: DownloadManager,
        downloadId: Long,
        onFinished: () -> Unit,
    ) {
        val appContext = context.applicationContext
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // Reads -1 when the broadcast carries no download id.
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // Broadcasts for other downloads are ignored and leave the receiver registered.
                if (id != downloadId) return
                appContext.unregisterReceiver(this)
                // onFinished runs before the status check, so it fires whether the download
                // succeeded or failed.
                onFinished()
                val ok = downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use {
                    it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                }
                if (!ok) return
                val dir = appContext.getExternalFilesDir("updates")
                val apk = File(dir, "app-release.apk")
                if (!apk.exists()) return
                val uri = FileProvider.getUriForFile(
                    appContext,
                    "${appContext.packageName}.fileprovider",
                    apk
                )
                val install = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The application context is not an activity, so starting an activity from it
                    // needs NEW_TASK. The read grant lets the installer open the content URI.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                appContext.startActivity(install)
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(receiver, filter)
        }
    }
}
