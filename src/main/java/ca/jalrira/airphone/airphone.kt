/*
 * Turns a touchpad image into a remote mouse and adds remote audio play control and local volume
 * buttons. Touch events on the pad go through the state machine in onTouchpadViewTouchEvent, which
 * keeps the last position, the gesture state and the scroll flag as fields. It converts gestures
 * into relative moves, button masks and scroll amounts for sendMouse. The play button toggles
 * remote playback based on bAudioPlay. Navigating up stops playback if it is active, disconnects
 * the remote host and then leaves the screen.
 */
package ca.jalrira.airphone

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import ca.jalrira.airphone.comm.remoteHost.bAudioPlay
import ca.jalrira.airphone.comm.remoteHost.disconnectRemoteHost
import ca.jalrira.airphone.comm.remoteHost.sendAudioPlayControl
import ca.jalrira.airphone.comm.remoteHost.sendMouse
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class airphone : AppCompatActivity() {

    /**
     * Stays 0 until the post block at 47 runs after the first layout pass.
     */
    var touchPadView_height: Int = 0
    var touchPadView_width: Int = 0

    /**
     * Bit flags for the fourth sendMouse argument, which is a button mask; passing 0 reports every
     * button as released.
     */
    val MOUSE_LEFTDOWN: Int = 0x0001
    val MOUSE_MIDDLEDOWN: Int = 0x0002
    val MOUSE_RIGHTDOWN: Int = 0x0004

    val CMD_AUDIO_PLAY = 0x0100           // Play the audio
    val CMD_AUDIO_STOP = 0x0101           // Stop the audio
    val CMD_AUDIO_BUF_LOW = 0x0102        // Buffer is low
    val CMD_AUDIO_BUF_HIGH = 0x0103       // Buffer is high again (after CMD_AUDIO_BUF_LOW).

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_airphone)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The `!!` cannot fail here because setSupportActionBar has just installed the toolbar as
        // the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Measuring inside post defers the read until the view has been laid out; calling
        // getHeight directly in onCreate would return 0.
        findViewById<ImageView>(R.id.touchpadView).post{
            touchPadView_height = findViewById<ImageView>(R.id.touchpadView).getHeight()
            touchPadView_width = findViewById<ImageView>(R.id.touchpadView).getWidth()
        }

        val audio : AudioManager = this.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Returning true consumes ACTION_DOWN, so this view keeps receiving the MOVE, POINTER and
        // UP events of the same gesture that the state machine depends on.
        findViewById<ImageView>(R.id.touchpadView).setOnTouchListener { _, event ->
            onTouchpadViewTouchEvent(event)
            true
        }

        // The icon shows the action the next press will perform: pause while playing, play while
        // stopped.
        findViewById<ImageButton>(R.id.play_button).setOnClickListener {

            if (bAudioPlay) {
                sendAudioPlayControl(false)
                findViewById<ImageButton>(R.id.play_button).setImageResource(R.drawable.play_button_icon)
            }
            else {
                sendAudioPlayControl(true)
                findViewById<ImageButton>(R.id.play_button).setImageResource(R.drawable.pause_button_icon)

            }
        }

        findViewById<ImageButton>(R.id.mute_button).setOnClickListener {
            audio.setStreamMute(AudioManager.STREAM_MUSIC, true)
        }

        // adjustVolume changes whichever stream the system treats as active, and FLAG_PLAY_SOUND
        // plays a feedback tone.
        findViewById<ImageButton>(R.id.vol_up_button).setOnClickListener {
            audio.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND)
        }

        findViewById<ImageButton>(R.id.vol_down_button).setOnClickListener {
            audio.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND)
        }

        val adView: AdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        // The listener only logs load success and failure; the other callbacks are empty.
        adView.setAdListener(object : AdListener()
        {
            override fun onAdLoaded() {
                println("MainActivity Ad loaded!")
            }
            override fun onAdFailedToLoad(adError: LoadAdError) {
                println("MainActivity Ad  [" + adError + ".toString()]")
            }
            override fun onAdOpened() {
            }
            override fun onAdClicked() {
            }
            override fun onAdLeftApplication() {
            }
            override fun onAdClosed() {
            }
        })

    }

    override fun onSupportNavigateUp(): Boolean {
        // Stopping playback before disconnectRemoteHost keeps the play command from being left
        // active on the remote host; the 10 ms sleep blocks the UI thread between the two calls.
        if (bAudioPlay) {
            sendAudioPlayControl(false)
            findViewById<ImageButton>(R.id.play_button).setImageResource(R.drawable.play_button_icon)
            Thread.sleep(10)
        }

        disconnectRemoteHost()
        onBackPressed()
        // Returning true reports that the up navigation was handled here.
        return true
    }


    /**
     * The last touch position in view pixels; every move sends only the difference from it, so it
     * must be reset on each new finger down.
     */
    var oldX: Int = 0
    var oldY : Int = 0
    /**
     * Set once a two-finger gesture has scrolled, so lifting the second finger ends the gesture
     * instead of sending a right click.
     */
    var bVScroll : Boolean = false

    /**
     * Gesture states: 0 idle, 1 finger down without movement, 2 panning, 3 two fingers, 4 tap
     * released and waiting 150 ms for a second tap, 5 left button held after a second tap, 6
     * dragging with the left button held.
     */
    var state: Int = 0
    var t0: Long = 0

    fun onTouchpadViewTouchEvent(event: MotionEvent) {

        // ACTION_MASK strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match whichever finger caused them.
        val action = (event.getAction() and MotionEvent.ACTION_MASK)


        when (state) {
            0 -> {
                // finger down: start tracking
                if (action == MotionEvent.ACTION_DOWN) {
                    oldX = event.getX().toInt()
                    oldY = event.getY().toInt()
                    state = 1
                    t0 = System.currentTimeMillis()
                }
            }
            1 -> {
                // test for move state (move without button)
                if (action == MotionEvent.ACTION_MOVE) {
                    val newX = event.getX().toInt()
                    val newY = event.getY().toInt()

                    // Coordinates are truncated to ints first; a move from (100.7, 200.2) to
                    // (112.3, 195.9) sends dx 12 and dy -5.
                    val dx = newX - oldX
                    val dy = newY - oldY

                    sendMouse (dx, dy, 0, 0)

                    oldX = newX
                    oldY = newY
                    // After the first movement the gesture is a pan, so lifting the finger can no
                    // longer produce a click.
                    state = 2

                }
                // tap released: click unless a second tap follows within 150 ms
                else  if (action == MotionEvent.ACTION_UP) {

                    // The timer runs on the UI thread after 150 ms. If a second touch arrived in
                    // the meantime, state has moved to 5 and nothing is sent. Otherwise a single
                    // left press and release is sent.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // If a second ACTION_DOWN arrived within 150 ms, state is 5 here and no
                        // click is sent.
                        if (state == 4) {
                            sendMouse (0, 0, 0, MOUSE_LEFTDOWN );
                            sendMouse (0, 0, 0, 0 );
                            state = 0
                        }

                    }, 150);

                    // The delayed runnable runs later on this same UI thread, so state is already
                    // 4 when it checks.
                    state = 4
                }
                else if (action == MotionEvent.ACTION_POINTER_DOWN) {

                    // getX and getY return pointer 0, which is the first finger, so scroll deltas
                    // are measured from that finger's position at the moment the second finger
                    // lands.
                    oldX = event.getX().toInt()
                    oldY = event.getY().toInt()
                    state = 3

                }
            }
            2 -> {   // pan move state

                // move
                if (action == MotionEvent.ACTION_MOVE) {
                    // do move stuff
                    val newX = event.getX().toInt()
                    val newY = event.getY().toInt()
                    val dx = newX - oldX
                    val dy = newY - oldY

                    sendMouse (dx, dy, 0, 0)


                    oldX = newX
                    oldY = newY

                    state = 2

                } else if (action == MotionEvent.ACTION_UP) {

                    // Ends the pan without any button events; the next ACTION_DOWN starts a new
                    // gesture.
                    state = 0
                }

            }
            3 -> {   // two fingers: right click or vertical scroll


                // After this event state is 0, so the remaining finger's moves and its final
                // ACTION_UP are ignored until a fresh ACTION_DOWN.
                if (action == MotionEvent.ACTION_POINTER_UP) {

                    if (bVScroll == false) {

                        // Sending a press and then a release with no movement is a right click at
                        // the current remote pointer position.
                        sendMouse (0, 0, 0, MOUSE_RIGHTDOWN );
                        sendMouse (0, 0, 0, 0 );

                        state = 0
                    } else {

                        bVScroll = false
                        state = 0;
                    }


                }
                else  if (action == MotionEvent.ACTION_MOVE) {

                    val newX = event.getX().toInt()
                    val newY = event.getY().toInt()

                    val dy = newY - oldY;

                    // Only vertical motion scrolls, with a factor of -16; moving the finger down 3
                    // px sends -48 as the third argument.
                    sendMouse (0, 0, -dy * 16, 0);

                    oldX = newX
                    oldY = newY
                    bVScroll = true

                }
            }
            4 -> {   //   Left UP
                // second tap: press left button
                if (action == MotionEvent.ACTION_DOWN) {

                    oldX = event.getX().toInt()
                    oldY = event.getY().toInt()

                    // The left button goes down at once, so a drag from this point moves with the
                    // button held.
                    sendMouse (0, 0, 0, MOUSE_LEFTDOWN);

                    state = 5
                }

            }
            5 -> {   //   Left DOWN after second tap
                println ("-> State [" + state.toString() + "]")
                // test for move state (left mouse click + move)
                if (action == MotionEvent.ACTION_MOVE) {

                    val newX = event.getX().toInt()
                    val newY = event.getY().toInt()

                    val dx = newX - oldX;
                    val dy = newY - oldY;

                    // Every move keeps MOUSE_LEFTDOWN in the mask so the remote host sees a
                    // continuous drag.
                    sendMouse (dx, dy, 0, MOUSE_LEFTDOWN);

                    oldX = newX
                    oldY = newY
                    state = 6

                }
                else  if (action == MotionEvent.ACTION_UP) {

                    //    we released (old tap) so emulate
                    //    click: L-up, L-down, L-up

                    sendMouse (0, 0, 0, 0);
                    // Together with the press sent in state 4, the remote host receives down, up,
                    // down, up, which is two clicks, a double click.
                    sendMouse (0, 0, 0, MOUSE_LEFTDOWN);
                    sendMouse (0, 0, 0, 0);

                    state = 0


                }
            }
            6 -> {   //   Left DOWN .. waiting for move or UP
                if (action  == MotionEvent.ACTION_UP) {

                    //    released: L-up

                    sendMouse (0, 0, 0, 0);

                    // Ends the drag by reporting all buttons released.
                    state = 0

                } else  if (action == MotionEvent.ACTION_MOVE) {
                    val newX = event.getX().toInt()
                    val newY = event.getY().toInt()

                    val dx = newX - oldX;
                    val dy = newY - oldY;

                    sendMouse (dx, dy, 0, MOUSE_LEFTDOWN);

                    oldX = newX
                    oldY = newY
                }

            }
            else -> {
                // An unexpected state is reset to 0 so the next ACTION_DOWN can start a new
                // gesture.
                println("Unknown state ???")
                state = 0
            }
        }

    }

}
