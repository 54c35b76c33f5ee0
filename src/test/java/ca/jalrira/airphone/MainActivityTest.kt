/*
 * Runs MainActivity under Robolectric against hosts.json in the files folder, which saveHosts
 * fills with one Gson JSON object per line. rows reads each row's name and address text, and menu
 * and addThroughDialog drive the toolbar menu and the add dialog. The tests cover showing saved
 * hosts, adding through the dialog, deleting in edit mode, reloading after a restart, and a tap
 * that either connects or fails. tearDown resets the shared remoteHost.
 */
package ca.jalrira.airphone

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import ca.jalrira.airphone.comm.NetAddress
import ca.jalrira.airphone.comm.remoteHost
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    val hostsFile = File(RuntimeEnvironment.getApplication().filesDir, "hosts.json")

    @After
    fun tearDown() = resetRemoteHost()

    fun saveHosts(vararg hosts: NetAddress) = hostsFile.writeText(hosts.joinToString("") { Gson().toJson(it) + "\n" })

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun rows(activity: MainActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.hostList)
        // waitFor { true } idles the main looper once and returns, so pending layout is done
        // before the children are read. menu and addThroughDialog do the same.
        waitFor { true }
        return (0 until list.childCount).map {
            val row = list.getChildAt(it)
            row.findViewById<TextView>(R.id.host_name).text.toString() + " / " + row.findViewById<TextView>(R.id.ip_address).text
        }
    }

    fun menu(activity: MainActivity, id: Int) {
        waitFor { true }
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    }

    fun addThroughDialog(activity: MainActivity, ip: String, port: String, name: String) {
        menu(activity, R.id.add_host)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.dialog_ip)!!.setText(ip)
        dialog.findViewById<EditText>(R.id.dialog_port)!!.setText(port)
        dialog.findViewById<EditText>(R.id.dialog_name)!!.setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
    }

    @Test
    fun showsTheSavedHosts() {
        saveHosts(NetAddress("127.0.0.2", 4000, "desk"), NetAddress("127.0.0.3", 4001, "laptop"))
        // The test expects each address line to carry an "IP address: " prefix.
        assertEquals(listOf("desk / IP address: 127.0.0.2", "laptop / IP address: 127.0.0.3"), rows(start()))
    }

    @Test
    fun addsHostsThroughTheDialogButNotARepeatedIpOrAnEmptyPort() {
        val activity = start()
        addThroughDialog(activity, "127.0.0.2", "4000", "desk")
        addThroughDialog(activity, "127.0.0.3", "4001", "laptop")
        addThroughDialog(activity, "127.0.0.2", "5000", "again")
        addThroughDialog(activity, "127.0.0.4", "", "no port")
        addThroughDialog(activity, "127.0.0.5", "port", "bad port")
        assertEquals(listOf("desk / IP address: 127.0.0.2", "laptop / IP address: 127.0.0.3"), rows(activity))
        // The file must hold exactly the two accepted hosts, in order, one per line.
        assertEquals(listOf(NetAddress("127.0.0.2", 4000, "desk"), NetAddress("127.0.0.3", 4001, "laptop")),
            hostsFile.readLines().map { Gson().fromJson(it, NetAddress::class.java) })
    }

    @Test
    fun deletesAHostInEditMode() {
        saveHosts(NetAddress("127.0.0.2", 4000, "desk"), NetAddress("127.0.0.3", 4001, "laptop"))
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.hostList)
        rows(activity)
        // Outside edit mode the first row's delete button is GONE. The edit menu item switches the
        // mode before the click.
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.deleteButton).visibility)
        menu(activity, R.id.edit_hosts)
        rows(activity)
        list.getChildAt(0).findViewById<View>(R.id.deleteButton).performClick()
        assertEquals(listOf("laptop / IP address: 127.0.0.3"), rows(activity))
        assertEquals(listOf(Gson().toJson(NetAddress("127.0.0.3", 4001, "laptop"))), hostsFile.readLines())
    }

    @Test
    fun hostsLastAfterTheAppStartsAgain() {
        addThroughDialog(start(), "127.0.0.2", "4000", "desk")
        // With the in-memory list cleared, the second start can show the host only by reading it
        // back from the file.
        remoteHost.hosts.clear()
        assertEquals(listOf("desk / IP address: 127.0.0.2"), rows(start()))
    }

    @Test
    fun aTapConnectsAndOpensTheTouchpadOrSaysTheConnectionFailed() {
        // A port that was bound briefly and then released, so nothing listens on it when the app
        // connects.
        val closedPort = ServerSocket(0).use { it.localPort }
        TestHost().use { host ->
            saveHosts(host.address(), NetAddress("127.0.0.2", closedPort, "nobody"))
            val activity = start()
            rows(activity)
            val list = activity.findViewById<RecyclerView>(R.id.hostList)
            // Row 1 is the closed port: a failure toast appears and no activity is started.
            list.getChildAt(1).performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "Connection failed" }
            assertNull(shadowOf(activity).peekNextStartedActivity())
            // Row 0 is the TestHost, which sends its greeting, so the tap opens the airphone
            // screen and leaves remoteHost connected.
            list.getChildAt(0).performClick()
            waitFor { shadowOf(activity).peekNextStartedActivity() != null }
            assertEquals(airphone::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertTrue(remoteHost.bConnected)
        }
    }
}
