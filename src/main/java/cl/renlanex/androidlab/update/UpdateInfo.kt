/*
 * Holds one advertised release as parsed by UpdateChecker from the updates endpoint.
 */
package cl.renlanex.androidlab.update

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
)
