/*
 * Constants for the audio stream: sample rate, header size, packet types and start/stop codes.
 */
package ca.jalrira.airphone.comm

const val DEFAULT_SAMPLING_RATE = 44100

const val NETIO_PKT_HEADER_SIZE= 20

const val NETIO_PT_AUDIO_DESC= 0x0003
const val NETIO_PT_AUDIO_DATA= 0x0002

const val NETIO_AUDIO_DESC_START= 0x0002
const val NETIO_AUDIO_DESC_STOP= 0x000a

class DataComm
