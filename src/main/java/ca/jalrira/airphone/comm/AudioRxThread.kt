package ca.jalrira.airphone.comm

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

import java.io.DataInputStream
import java.io.IOException

/**
 * Reads audio packets while bConnected is set, and polls every 10 ms while bAudioPlay is off.
 */
class AudioRxThread : Thread() {
    lateinit var audioTrack: AudioTrack

    override fun run() {
        val packet_data_h= ByteArray(NETIO_PKT_HEADER_SIZE)
        val audio_data= ByteArray(1500)

        println(">>> AudioRxThread started...")
        if (remoteHost.bConnected) {
            val inputStream= DataInputStream(remoteHost.socketClient.getInputStream())
            var size= 0
            var packet_type= 0
            var packet_len= 0
            while (remoteHost.bConnected) {
                if (!remoteHost.bAudioPlay) {
                    sleep(10)
                } else {
                    try {
                        inputStream.readFully(packet_data_h)
                        size= packet_data_h.size
                    } catch(e: IOException) {
                        size= 0
                        println(">>> Failed to read packet header!!!")
                    }
                    // The header is read whole even when it arrives in pieces. After a failed read
                    // size is 0, so no header is parsed.
                    if (size == NETIO_PKT_HEADER_SIZE) {
                        // Header fields are little-endian: bytes 2-3 are the 16-bit type and bytes
                        // 4-7, 8-11, 12-15 and 16-19 are 32-bit fields. For example, bytes 03 00
                        // give type 3 (AUDIO_DESC). Bytes 0-1 are not read.
                        packet_type= (packet_data_h [2].toInt() and 0xff) or ((packet_data_h [3].toInt() and 0xff) shl 8)
                        packet_len= ((packet_data_h [4].toInt() and 0xff) or ((packet_data_h [5].toInt() and 0xff) shl 8) or ((packet_data_h [6].toInt() and 0xff) shl 16) or ((packet_data_h [7].toInt() and 0xff) shl 24))
                        val freq= ((packet_data_h [8].toInt() and 0xff) or ((packet_data_h [9].toInt() and 0xff) shl 8) or ((packet_data_h [10].toInt() and 0xff) shl 16) or ((packet_data_h [11].toInt() and 0xff) shl 24))
                        val channel= ((packet_data_h [12].toInt() and 0xff) or ((packet_data_h [13].toInt() and 0xff) shl 8) or ((packet_data_h [14].toInt() and 0xff) shl 16) or ((packet_data_h [15].toInt() and 0xff) shl 24))
                        val bits_per_channel= ((packet_data_h [16].toInt() and 0xff) or ((packet_data_h [17].toInt() and 0xff) shl 8) or ((packet_data_h [18].toInt() and 0xff) shl 16) or ((packet_data_h [19].toInt() and 0xff) shl 24))
                        when(packet_type) {
                            NETIO_PT_AUDIO_DESC -> {
                                // For AUDIO_DESC packets the length field carries a start or stop
                                // code, not a byte count.
                                if (packet_len == NETIO_AUDIO_DESC_START) {
                                    remoteHost.audio_freq= freq
                                    remoteHost.audio_channel= channel
                                    remoteHost.audio_bits_per_channel= bits_per_channel
                                    // The track is always 44100 Hz stereo 16-bit PCM with the
                                    // platform minimum buffer. The received freq, channel and bits
                                    // are only stored in remoteHost.
                                    val bufsize= AudioTrack.getMinBufferSize(DEFAULT_SAMPLING_RATE,
                                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
                                    println("AudioRxThread bufsize [$bufsize] ")
                                    if (::audioTrack.isInitialized) audioTrack.release()
                                    audioTrack= AudioTrack(AudioManager.STREAM_MUSIC, DEFAULT_SAMPLING_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM)
                                    audioTrack.play()
                                } else if (packet_len == NETIO_AUDIO_DESC_STOP) {
                                    // Skip when no track was started yet or it is already released
                                    if (::audioTrack.isInitialized && audioTrack.state == AudioTrack.STATE_INITIALIZED) {
                                        audioTrack.stop()
                                        audioTrack.release()
                                    }
                                }
                            }
                            NETIO_PT_AUDIO_DATA-> {
                                // The last header field gives the number of audio bytes that follow
                                try {
                                    // Clamping keeps a negative or oversized count inside
                                    // audio_data. For example, 4000 reads 1500 bytes and skips the
                                    // other 2500, and -5 reads 0.
                                    size = bits_per_channel.coerceIn(0, audio_data.size)
                                    inputStream.readFully(audio_data, 0, size)
                                    inputStream.skipBytes(bits_per_channel - size)
                                } catch (e: IOException) {
                                    size = 0
                                    println(">>> Failed to read audio data!!!")
                                }
                                // Writes the bytes read, which are none after a failed read.
                                audioTrack.write(audio_data, 0, size)
                            }
                        }
                    }
                }
            }
            if (::audioTrack.isInitialized) audioTrack.release()
        }
        println(">>> AudioRxThread stopped...")
    }
}
