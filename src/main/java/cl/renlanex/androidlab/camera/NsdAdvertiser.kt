/*
 * Advertises a TCP service on the local network through NsdManager DNS-SD registration and keeps
 * at most one registration alive at a time. start always calls stop first, so repeated calls
 * replace the earlier announcement rather than adding a new one. The stored listener is the handle
 * used to unregister, and its callbacks only log results.
 */
package cl.renlanex.androidlab.camera

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

/**
 * Publica el servicio de streaming en la red local via Android NSD (mDNS/Bonjour).
 */
class NsdAdvertiser(private val context: Context) {

    /**
     * Lazy, so the system service is looked up on first use in start or stop.
     */
    private val nsdManager: NsdManager by lazy {
        context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    }

    /**
     * Non-null from start until stop; NsdManager identifies a registration by this listener
     * object.
     */
    private var registrationListener: NsdManager.RegistrationListener? = null

    fun start(port: Int) {
        // Withdraws any earlier registration so the same advertiser never holds two at once.
        stop()

        val serviceInfo = NsdServiceInfo().apply {
            serviceName = SERVICE_NAME
            serviceType = SERVICE_TYPE
            this.port = port
        }

        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                Log.i(TAG, "servicio anunciado: ${info.serviceName}")
            }
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "fallo al anunciar servicio: $errorCode")
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {
                Log.i(TAG, "servicio des-anunciado")
            }
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "fallo al des-anunciar servicio: $errorCode")
            }
        }
        // Saved before registerService so a stop during a pending registration can still
        // unregister it.
        registrationListener = listener

        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun stop() {
        // Exceptions from unregisterService are swallowed, so stop never throws.
        registrationListener?.let { listener ->
            runCatching { nsdManager.unregisterService(listener) }
        }
        registrationListener = null
    }

    companion object {
        private const val TAG = "NsdAdvertiser"
        /**
         * The name is only requested, since NSD may rename it on conflict; onServiceRegistered
         * logs the name actually used.
         */
        const val SERVICE_NAME = "AndroidLabCamera"
        // El tipo de servicio termina en un punto.
        const val SERVICE_TYPE = "_camstream._tcp."
    }
}
