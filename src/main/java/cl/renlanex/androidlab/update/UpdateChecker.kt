/*
 * Polls updatesUrl for a JSON document and publishes an UpdateInfo through updateAvailable when
 * its versionCode is above the installed one and it names an apkUrl. start repeats checkOnce every
 * CHECK_INTERVAL_MS on the given scope, and checkNow runs one check and reports the outcome
 * through lastManualCheckMessage. installUpdate downloads the advertised APK to the same path
 * ApkInstaller reads and hands the download to it.
 */
package cl.renlanex.androidlab.update

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.util.Log

import cl.renlanex.androidlab.BuildConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import java.io.File
import java.io.IOException

/**
 * Revisa periódicamente el endpoint de actualizaciones y permite descargar e instalar la APK nueva.
 */
class UpdateChecker(
    private val context: Context,
    private val updatesUrl: String = "https://lab-updates.example/updates",
) {
    private val client = OkHttpClient()
    private val _updateAvailable = MutableStateFlow<UpdateInfo?>(null)
    val updateAvailable: StateFlow<UpdateInfo?> = _updateAvailable
    private val _lastManualCheckMessage = MutableStateFlow<String?>(null)
    val lastManualCheckMessage: StateFlow<String?> = _lastManualCheckMessage

    private var job: Job? = null
    /**
     * Set by installUpdate and cleared only by the ApkInstaller callback, so repeated calls are
     * ignored while a download is pending.
     */
    private var downloading = false

    fun start(scope: CoroutineScope) {
        // Cancelling any previous loop first keeps at most one polling job per checker.
        stop()
        job = scope.launch {
            while (isActive) {
                // A failure is logged and the loop carries on, leaving updateAvailable unchanged.
                runCatching { checkOnce() }
                    .onFailure { Log.w(TAG, "check falló: ${it.message}") }
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    /** Revisión manual. */
    fun checkNow(scope: CoroutineScope) {
        scope.launch {
            val result = runCatching { checkOnce() }
            _lastManualCheckMessage.value = when {
                result.isFailure ->
                    "No se pudo revisar: ${result.exceptionOrNull()?.message ?: "error desconocido"}"
                // When an update is already shown through updateAvailable, no message is set, even
                // if an earlier check found it.
                _updateAvailable.value != null -> null
                else -> "Ya tienes la última versión (v$currentVersionName)"
            }
        }
    }

    fun clearManualCheckMessage() { _lastManualCheckMessage.value = null }

    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun checkOnce() = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(updatesUrl).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            // A null body ends the check quietly. A body that is not JSON makes JSONObject throw,
            // so it counts as a failed check.
            val body = response.body?.string() ?: return@withContext
            val remote = JSONObject(body)
            val remoteCode = remote.optInt("versionCode", -1)
            val remoteName = remote.optString("version", "")
            val apkUrl = remote.optString("apkUrl", "")

            // A missing versionCode reads as -1 and never passes. For example, remote 12 against
            // installed 11 publishes, while 11 against 11 does not. An older remote never clears a
            // value already published.
            if (remoteCode <= BuildConfig.VERSION_CODE || apkUrl.isBlank()) return@withContext
            Log.i(TAG, "nueva versión disponible: $remoteCode")
            _updateAvailable.value = UpdateInfo(remoteCode, remoteName, apkUrl)
        }
    }

    fun installUpdate() {
        val info = _updateAvailable.value ?: return
        if (downloading) return
        downloading = true

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Removing the previous APK means any file ApkInstaller finds at this path comes from this
        // download.
        File(context.getExternalFilesDir("updates"), "app-release.apk").delete()
        val request = DownloadManager.Request(Uri.parse(info.apkUrl))
            .setTitle("Actualización lab")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(context, "updates", "app-release.apk")

        val id = dm.enqueue(request)
        ApkInstaller.watchAndInstall(context, dm, id) { downloading = false }
    }

    /** Nombre de versión instalada. */
    val currentVersionName: String = BuildConfig.VERSION_NAME

    companion object {
        private const val TAG = "UpdateChecker"
        private const val CHECK_INTERVAL_MS = 5_000L
    }
}
