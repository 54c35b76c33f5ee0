/*
 * Keeps a list of remote hosts and saves it as one JSON object per line. It opens a TCP socket to
 * a chosen host and starts the command and audio threads. Each send method builds a 12-byte packet
 * and adds it to commands: bytes 0–1 are 0xFE 0xFF, byte 2 is the packet type, and the fields are
 * 16-bit little-endian. bConnected, bAudioPlay and commands are shared between the caller and
 * those threads.
 */
package ca.jalrira.airphone.comm

import com.google.gson.Gson
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections

object remoteHost {
    /**
     * Set true only after a successful connect. Set false when a connect fails or the socket is
     * closed.
     */
    @Volatile var bConnected = false
    @Volatile var bAudioPlay = false
    var hostListeditMode = false

    var port: Int = 0
    var addr: String = "0.0.0.0"
    var hostname: String = ""
    var hosts: MutableList<NetAddress> = mutableListOf()
    var fileDir: String = ""
    var fileName: String = ""
    // Other threads add to the list while CommandTxThread removes from it
    var commands: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())

    var audio_freq: Int = DEFAULT_SAMPLING_RATE
    var audio_channel: Int = 2
    var audio_bits_per_channel: Int = 16

    lateinit var commandTxThread: CommandTxThread
    lateinit var audioRxThread: AudioRxThread
    lateinit var socketClient: Socket

    init
    {
        println(">>>>> remoteHost.init <<<<<")
    }

    fun addHost(ipAddr: String, port: Int, hostname: String) {
        var found = false
        if (hosts.size > 0)
        {
            for (n in hosts) {
                if (n.ip == ipAddr)
                {
                    found = true
                    break
                }
            }
            if (!found)
            {
                hosts.add(NetAddress(ip = ipAddr, port = port, hostname = hostname))
            }
        }
        else
        {
            hosts.add(NetAddress(ip = ipAddr, port = port, hostname = hostname))
        }

        println(">>>>> remoteHost.addhost <<<<<<")
        for (item in hosts)
        {
            println(item)
        }
        println(">>>>> -------------------- <<<<<<\n")
    }


    fun deleteHost(position: Int) {
        hosts.removeAt(position)
    }


    /**
     * An out-of-range hostIdx throws before any connection is tried. The connect waits at most
     * 5000 ms.
     */
    fun connectToRemoteHost(hostIdx: Int): Boolean
    {
        socketClient = Socket()
        val socketAddress = InetSocketAddress(hosts[hostIdx].ip, hosts[hostIdx].port)

        println(">>> Connecting to remote host !!!")
        try {
            socketClient.connect(socketAddress, 5000)
        } catch (e: IOException) {
            println(">>> Failed to connect to remote host!!!")
            bConnected = false
            return false
        }

        println(">>> Remote host connected !!!")

        // Drops packets left from an earlier session so the new sender thread does not send them.
        commands.clear()

        bConnected = true

        // Both threads start before the greeting is read, so the greeting read below shares the
        // socket's input with a running audio thread.
        commandTxThread = CommandTxThread()
        commandTxThread.start()

        audioRxThread = AudioRxThread()
        audioRxThread.start()

        // read the first reply from the host, all 20 bytes even when they arrive in pieces
        val buffer = ByteArray(20)
        // Blocks until all 20 bytes have arrived.
        DataInputStream(socketClient.getInputStream()).readFully(buffer, 0, 20)
        println("Rx [${buffer.size}]")
        val received = String(buffer, charset = Charsets.UTF_8)
        println(received)
        return true
    }


    fun disconnectRemoteHost()
    {
        // The stop packet is queued first, so the wait below can deliver it before the close.
        if (bAudioPlay)
        {
            sendAudioPlayControl(false)
        }
        if (bConnected)
        {
            // The sender gets the queued commands, such as that stop, out before the socket closes
            while (commands.size > 0 && commandTxThread.isAlive) Thread.sleep(1)
            try {
                socketClient.close()
            } catch (e: IOException) {
                println(">>> Failed to close socket!!!")
            }
            bConnected = false
        }
    }


    /**
     * 0x100 means play and 0x101 means stop, stored in bytes 4–5. For example, 0x101 becomes 0x01,
     * 0x01. bAudioPlay changes as soon as the packet is queued, not when it is sent.
     */
    fun sendAudioPlayControl(bPlay: Boolean)
    {
        val direction = if (bPlay)
            0x100
        else
            0x101

        bAudioPlay = bPlay

        val message = ByteArray(12)
        message.fill(0, 0, 11)
        message[0] = 0xFE.toByte()
        message[1] = 0xFF.toByte()
        message[2] = CommandPacket.PACKET_TYPE_CMD.toByte()
        message[4] = (direction and 0x00FF).toByte()
        message[5] = (direction shr 8 and 0x00FF).toByte()

        commands.add(message)
    }


    /**
     * Control values 0, 1 and 2 each pick a key code. Any other value leaves volKey at 0, and both
     * packets are still queued.
     */
    fun sendVolControl(control: Int)
    {
        val message = ByteArray(12)
        var volKey = 0
        if (control == 0)
            volKey = 0xE020
        else if (control == 1)
            volKey = 0xE02E
        else if (control == 2)
            volKey = 0xE030

        message.fill(0, 0, 11)
        message[0] = 0xFE.toByte()
        message[1] = 0xFF.toByte()
        message[2] = CommandPacket.PACKET_TYPE_KEY.toByte()
        // The code goes in the second key slot. For example, 0xE02E gives byte 6 = 0x2E and byte 7
        // = 0xE0.
        message[6] = (volKey and 0x00FF).toByte()
        message[7] = (volKey shr 8 and 0x00FF).toByte()
        // key press, followed by a copy of the packet for the key release
        message[8] = 9
        commands.add(message)

        // Copies the whole packet so the release differs only in byte 8.
        val message1 = message.copyOf(12)
        message1[8] = 11
        commands.add(message1)
    }


    /**
     * Only the low 16 bits of each value are kept, in two's complement. For example, dx = -1 gives
     * 0xFF 0xFF and dx = 70000 gives 0x70 0x11.
     */
    fun sendMouse(dx: Int, dy: Int, dw: Int, button: Int)
    {
        val message = ByteArray(12)
        message.fill(0, 0, 11)
        message[0] = 0xFE.toByte()
        message[1] = 0xFF.toByte()
        message[2] = CommandPacket.PACKET_TYPE_MOUSE.toByte()
        message[4] = (dx and 0x00FF).toByte()
        message[5] = (dx shr 8 and 0x00FF).toByte()
        message[6] = (dy and 0x00FF).toByte()
        message[7] = (dy shr 8 and 0x00FF).toByte()
        message[8] = (dw and 0x00FF).toByte()
        message[9] = (dw shr 8 and 0x00FF).toByte()
        message[10] = (button and 0x00FF).toByte()
        message[11] = (button shr 8 and 0x00FF).toByte()
        commands.add(message)
    }


    /**
     * The three key codes fill slots at bytes 4, 6 and 8, in that order.
     */
    fun sendKey(key1: Int, key2: Int, key3: Int)
    {
        val message = ByteArray(12)
        message.fill(0, 0, 11)
        message[0] = 0xFE.toByte()
        message[1] = 0xFF.toByte()
        message[2] = CommandPacket.PACKET_TYPE_KEY.toByte()
        message[4] = (key1 and 0x00FF).toByte()
        message[5] = (key1 shr 8 and 0x00FF).toByte()
        message[6] = (key2 and 0x00FF).toByte()
        message[7] = (key2 shr 8 and 0x00FF).toByte()
        message[8] = (key3 and 0x00FF).toByte()
        message[9] = (key3 shr 8 and 0x00FF).toByte()
        commands.add(message)
    }

    fun sendText(text: String)
    {
        // Two zero bytes end the UTF-16LE text, and the length counts them. For example, "ab"
        // gives 4 + 2 = 6.
        var bytes = text.toByteArray(Charsets.UTF_16LE)
        bytes = bytes.plus(0).plus(0)
        val textLen = bytes.size
        print("sendText: [" + text + "]")
        println("textLen: [" + textLen + "]")

        val message = ByteArray(12)
        message.fill(0, 0, 11)
        message[0] = 0xFE.toByte()
        message[1] = 0xFF.toByte()
        message[2] = CommandPacket.PACKET_TYPE_TEXT.toByte()
        message[4] = (textLen and 0x00FF).toByte()
        message[5] = (textLen shr 8 and 0x00FF).toByte()
        // The header and the text go in as two separate list entries, header first.
        commands.add(message)
        commands.add(bytes)
    }


    /**
     * The list is cleared first, so a missing file leaves no hosts. Each line is parsed on its own
     * and passed through addHost, so a repeated IP in the file keeps only its first entry.
     */
    @Throws(IOException::class)
    fun readHosts()
    {
        hosts.clear()

        val fileIn = File(fileDir, fileName)
        if (fileIn.exists()) {
            val inputStream: InputStream = fileIn.inputStream()
            val inputString = mutableListOf<String>()
            inputStream.bufferedReader().forEachLine { inputString.add(it) }

            if (inputString.size > 0) {
                for (item in inputString)
                {
                    val host = Gson().fromJson(item, NetAddress::class.java)
                    addHost(host.ip, host.port, host.hostname)
                }

                println(">>>>> remoteHost.readHosts <<<<<<\n")
                println(hosts)
                println(">>>>> -------------------- <<<<<<\n")
            }
            else
            {
                println(">>>>> remoteHost.readHosts file is empty...<<<<<<\n")
            }
        }
    }


    /**
     * Rewrites the file from scratch with one JSON line per host. An empty host list leaves an
     * empty file.
     */
    fun writeHosts()
    {
        println(">>>>> remoteHost.writeHosts <<<<<<\n")
        val fileOut = File(fileDir, fileName)

        if (fileOut.exists()) {
            val ok = fileOut.delete()
            println( "File delete: [$ok]")
        }

        // If createNewFile returns false, nothing is written.
        if (fileOut.createNewFile() && hosts.size > 0) {
            for (n in hosts)
            {
                println(n)

                val msg = Gson().toJson(n) + "\n"
                println(msg)

                fileOut.appendText(msg)
            }
        }
        println(">>>>> ----------------------- <<<<<<\n")
    }

}
