package cl.renlanex.androidlab.camera

import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Servidor HTTP mínimo: entrega cada cuadro JPEG recibido a los clientes de /stream como MJPEG
 * (multipart/x-mixed-replace).
 */
class MjpegServer(private val port: Int) {

    private var serverSocket: ServerSocket? = null
    private val clients = CopyOnWriteArrayList<Socket>()

    fun start() {
        stop()
        val server = ServerSocket(port)
        serverSocket = server
        thread(name = "MjpegServer") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread { accept(socket) }
            }
        }
    }

    private fun accept(socket: Socket) = runCatching {
        val reader = socket.getInputStream().bufferedReader()
        val path = reader.readLine()?.split(" ")?.getOrNull(1)
        // Salta los encabezados de la petición hasta la línea vacía.
        while (!reader.readLine().isNullOrEmpty()) Unit
        val out = socket.getOutputStream()
        if (path != "/stream") {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
            socket.close()
        } else synchronized(socket) {
            // Listed under the lock, so send() writes its first frame only after these headers.
            clients += socket
            out.write(("HTTP/1.0 200 OK\r\nCache-Control: no-cache\r\n" +
                "Content-Type: multipart/x-mixed-replace; boundary=$BOUNDARY\r\n\r\n").toByteArray())
            out.flush()
        }
    }.onFailure { socket.close() }

    fun send(jpeg: ByteArray) {
        val header = "--$BOUNDARY\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpeg.size}\r\n\r\n".toByteArray()
        for (client in clients) {
            runCatching {
                synchronized(client) {
                    client.getOutputStream().apply {
                        write(header)
                        write(jpeg)
                        write("\r\n".toByteArray())
                        flush()
                    }
                }
            }.onFailure {
                // El cliente se fue: deja de enviarle cuadros.
                clients -= client
                client.close()
            }
        }
    }

    fun stop() {
        serverSocket?.close()
        serverSocket = null
        clients.forEach { runCatching { it.close() } }
        clients.clear()
    }

    companion object {
        const val BOUNDARY = "frame"
    }
}
