/*
 * Builds the airphone screen under Robolectric without first connecting a host and checks its
 * starting layout. It expects a support action bar on the toolbar titled "airphone" with an Up
 * icon, a visible touchpad image, click listeners on the play, mute and volume buttons, and an
 * AdView in the layout. setup() takes the activity through create, start and resume before these
 * checks.
 */
package ca.jalrira.airphone

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AirphoneScreenTest {
    @Test
    fun touchpadScreenStartsWithItsToolbarPadButtonsAndAd() {
        Robolectric.buildActivity(airphone::class.java).setup().use { controller ->
            val activity = controller.get()
            val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
            assertNotNull(activity.supportActionBar)
            assertEquals("airphone", toolbar.title) // the action bar set its title
            assertTrue(toolbar.navigationIcon != null) // Up is shown
            assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.touchpadView).visibility)
            for (id in listOf(R.id.play_button, R.id.mute_button, R.id.vol_up_button, R.id.vol_down_button)) {
                assertTrue(activity.findViewById<ImageButton>(id).hasOnClickListeners())
            }
            assertNotNull(activity.findViewById<AdView>(R.id.adView))
        }
    }
}
