/*
 * Holds the packet header marker and the command packet type numbers.
 */
package ca.jalrira.airphone.comm

object CommandPacket {
    val NETIO_PKT_HEADER= 0xFFFE

    val PACKET_TYPE_MOUSE= 1
    val PACKET_TYPE_KEY= 2
    val PACKET_TYPE_TEXT= 3
    val PACKET_TYPE_CMD= 4
}
