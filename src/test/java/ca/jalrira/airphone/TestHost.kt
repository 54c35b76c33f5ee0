package ca.jalrira.airphone

import android.os.Looper
import ca.jalrira.airphone.comm.NetAddress
import ca.jalrira.airphone.comm.remoteHost
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/** remoteHost is an object, so each test starts from its first state. */
fun resetRemoteHost() {
    remoteHost.disconnectRemoteHost()
    remoteHost.bAudioPlay = false
    remoteHost.hostListeditMode = false
    remoteHost.hosts.clear()
    remoteHost.commands.clear()
}

/** Runs the main looper until the condition holds, for at most 5 s. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** An app packet: FE FF, the type, then 16-bit little-endian fields from byte 4. */
fun packet(type: Int, vararg fields: Int) = ByteArray(12).also {
    it[0] = 0xFE.toByte()
    it[1] = 0xFF.toByte()
    it[2] = type.toByte()
    fields.forEachIndexed { i, field ->
        it[4 + 2 * i] = field.toByte()
        it[5 + 2 * i] = (field shr 8).toByte()
    }
}

/** A host of the test's own on 127.0.0.1: it sends the 20-byte greeting in two pieces and reads what the app sends. */
class TestHost : AutoCloseable {
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    @Volatile lateinit var socket: Socket
    val input: DataInputStream by lazy { DataInputStream(socket.getInputStream()) }

    init {
        Thread {
            runCatching {
                socket = server.accept()
                socket.soTimeout = 5000
                send(ByteArray(10), ByteArray(10))
            }
        }.start()
    }

    fun address() = NetAddress("127.0.0.1", server.localPort, "test host")

    /** Sends each piece on its own, 50 ms apart, as a network may deliver one message. */
    fun send(vararg pieces: ByteArray) = pieces.forEach {
        socket.getOutputStream().write(it)
        Thread.sleep(50)
    }

    fun read(count: Int): ByteArray = ByteArray(count).also { input.readFully(it) }

    /** Connects remoteHost to this host, as a tap on its row does. */
    fun connect() {
        remoteHost.hosts.add(address())
        assertTrue(remoteHost.connectToRemoteHost(remoteHost.hosts.size - 1))
    }

    override fun close() {
        server.close()
        if (::socket.isInitialized) socket.close()
    }
}
