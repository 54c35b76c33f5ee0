/*
 * Drives the airphone screen while the shared remoteHost is connected to a TestHost on the
 * loopback address, and compares the bytes the host reads with the expected packets. The touchpad
 * test feeds MotionEvents and idles the main looper to check moves, taps, drags, two-finger taps
 * and scrolls. The other tests write audio headers into the socket and check the AudioTrack, the
 * mute stream, stop and disconnect on Up, and key, text and volume packets. tearDown resets
 * remoteHost before closing the host.
 */
package ca.jalrira.airphone

import android.content.Context
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import android.view.MotionEvent
import android.widget.ImageButton
import ca.jalrira.airphone.comm.remoteHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ConnectedAirphoneTest {
    val host = TestHost()

    @After
    fun tearDown() {
        resetRemoteHost()
        host.close()
    }

    fun start(): airphone {
        host.connect()
        return Robolectric.buildActivity(airphone::class.java).setup().get()
    }

    /**
     * Type 1 with dx, dy, wheel and buttons: mouse(0, -4, 0, 0) is FE FF 01 00, 00 00, FC FF, 00
     * 00, 00 00.
     */
    fun mouse(dx: Int, dy: Int, wheel: Int, buttons: Int) = packet(1, dx, dy, wheel, buttons)

    fun expect(vararg packets: ByteArray) = packets.forEach { assertArrayEquals(it, host.read(it.size)) }

    fun touch(activity: airphone, vararg events: Pair<Int, Int>) {
        val pad = activity.findViewById<android.view.View>(R.id.touchpadView)
        events.forEach { (action, y) -> pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y.toFloat(), 0)) }
    }

    /** Runs what the main looper has due in the next ms milliseconds, such as the tap's 150 ms timer. */
    fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun audioHeader(type: Int, length: Int, last: Int) = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
        .putShort(0xFFFE.toShort()).putShort(type.toShort()).putInt(length).putInt(22050).putInt(1).putInt(last).array()

    @Test
    fun touchpadGesturesReachTheHostAsMousePackets() {
        val activity = start()
        val down = MotionEvent.ACTION_DOWN
        val up = MotionEvent.ACTION_UP
        val move = MotionEvent.ACTION_MOVE
        // Moving y from 100 to 96 and then from 96 to 101 gives dy -4 and +5. The down and up add
        // no packet before the next expectation.
        touch(activity, down to 100, move to 96, move to 101, up to 101)
        expect(mouse(0, -4, 0, 0), mouse(0, 5, 0, 0))
        touch(activity, down to 100, up to 100)
        pass(150)
        expect(mouse(0, 0, 0, 1), mouse(0, 0, 0, 0))
        // A tap, then a press and a drag from 100 to 90: button 1 stays down through the -10 move
        // and is then released.
        touch(activity, down to 100, up to 100, down to 100, move to 90, up to 90)
        expect(mouse(0, 0, 0, 1), mouse(0, -10, 0, 1), mouse(0, 0, 0, 0))
        touch(activity, down to 100, up to 100, down to 100, up to 100)
        expect(mouse(0, 0, 0, 1), mouse(0, 0, 0, 0), mouse(0, 0, 0, 1), mouse(0, 0, 0, 0))
        val pointerDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val pointerUp = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(activity, down to 100, pointerDown to 100, pointerUp to 100, up to 100)
        expect(mouse(0, 0, 0, 4), mouse(0, 0, 0, 0))
        // Two fingers moving 3 px down give one packet with wheel -48 and no button.
        touch(activity, down to 100, pointerDown to 100, move to 103, pointerUp to 103, up to 103)
        expect(mouse(0, 0, -48, 0))
        // Idles the looper and waits so that a late timer or send would arrive, then requires that
        // no bytes are left unread at the host.
        pass(300)
        Thread.sleep(300)
        assertEquals(0, host.input.available())
    }

    @Test
    fun playStreamsTheHostsAudioIntoAnAudioTrackAndStopEndsIt() {
        // A copy-on-write list, as the listener may add to it on another thread while waitFor
        // reads it.
        val written = CopyOnWriteArrayList<Byte>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.addAll(data.toList()) }
        val activity = start()
        val play = activity.findViewById<ImageButton>(R.id.play_button)
        play.performClick()
        expect(packet(4, 0x100))
        assertEquals(R.drawable.pause_button_icon, shadowOf(play.drawable).createdFromResId)
        val audio = ByteArray(1200) { it.toByte() }
        // Type 3 with length 2 starts playback. remoteHost is expected to take the rate 22050, 1
        // channel, and the last field, 8, as bits per channel.
        host.socket.getOutputStream().write(audioHeader(3, 2, 8))
        waitFor { remoteHost.audio_freq == 22050 }
        assertEquals(1, remoteHost.audio_channel)
        assertEquals(8, remoteHost.audio_bits_per_channel)
        val data = audioHeader(2, 1200, 1200)
        host.socket.getOutputStream().write(data + audio)
        waitFor { written.size == 1200 }
        // The same packet again, as a network may split it: header and audio are read whole
        host.send(data.copyOf(10), data.copyOfRange(10, 20) + audio.copyOf(600), audio.copyOfRange(600, 1200))
        waitFor { written.size == 2400 }
        assertEquals(audio.toList() + audio.toList(), written.toList())
        val track = remoteHost.audioRxThread.audioTrack
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
        // Type 3 with length 0x0a stops playback, after which the track's state is expected to
        // become STATE_UNINITIALIZED.
        host.socket.getOutputStream().write(audioHeader(3, 0x0a, 0))
        waitFor { track.state == AudioTrack.STATE_UNINITIALIZED }
        play.performClick()
        expect(packet(4, 0x101))
        assertEquals(R.drawable.play_button_icon, shadowOf(play.drawable).createdFromResId)
    }

    @Test
    fun muteButtonMutesThePhonesMusicStream() {
        val activity = start()
        activity.findViewById<ImageButton>(R.id.mute_button).performClick()
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun upWhilePlayingStopsTheAudioThenDisconnects() {
        val activity = start()
        activity.findViewById<ImageButton>(R.id.play_button).performClick()
        expect(packet(4, 0x100))
        // Up while playing still sends stop, 0x101, before the socket is closed, which the host
        // reads as end of stream, -1.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        expect(packet(4, 0x101))
        assertEquals(-1, host.input.read())
        assertFalse(remoteHost.bConnected)
        remoteHost.commandTxThread.join(5000)
        remoteHost.audioRxThread.join(5000)
        assertFalse(remoteHost.commandTxThread.isAlive || remoteHost.audioRxThread.isAlive)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun textKeyAndVolumeCallsReachTheHost() {
        host.connect()
        // "hé" becomes a type 3 packet with length 6, followed by UTF-16LE 68 00 E9 00 and two
        // zero bytes.
        remoteHost.sendText("hé")
        remoteHost.sendKey(0x11, 0x2E, 9)
        // sendVolControl(2) is expected as two key packets for 0xE030, with 9 and then 11 in the
        // last field.
        remoteHost.sendVolControl(2)
        expect(packet(3, 6), byteArrayOf(0x68, 0, 0xE9.toByte(), 0, 0, 0), packet(2, 0x11, 0x2E, 9),
            packet(2, 0, 0xE030, 9), packet(2, 0, 0xE030, 11))
        // Two threads queue keys while CommandTxThread sends: all arrive, each thread's in order
        (1..2).map { key1 -> thread { repeat(2000) { remoteHost.sendKey(key1, it, 0) } } }.forEach { it.join() }
        // One 12-byte packet arrives per queued key. Byte 4, the low byte of the first field,
        // tells the two threads apart, and each thread's second field must run from 0 to 1999 in
        // order.
        val received = List(4000) { host.read(12).toList() }
        for (key1 in 1..2) {
            assertEquals(List(2000) { packet(2, key1, it).toList() }, received.filter { it[4].toInt() == key1 })
        }
    }
}
