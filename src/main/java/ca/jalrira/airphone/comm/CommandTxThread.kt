/*
 * Sends the byte arrays queued in remoteHost.commands over the socket in FIFO order, one per loop
 * pass, while remoteHost.bConnected stays true.
 */
package ca.jalrira.airphone.comm

import java.io.IOException

class CommandTxThread : Thread() {
    override fun run() {
        println(">>> CommandTxThread started...")

        while (remoteHost.bConnected) {
            if (remoteHost.commands.size > 0 && remoteHost.bConnected) {
                try {
                    remoteHost.socketClient.getOutputStream().write(remoteHost.commands[0])
                } catch(e: IOException) {
                    println(">>> Failed to send data!!!")
                }
                // The head is removed even after a failed write, so each command is tried only
                // once.
                remoteHost.commands.removeAt(0)
            } else {
                sleep(0)
            }
        }
        println(">>> CommandTxThread stopped...")
    }
}
