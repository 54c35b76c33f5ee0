/*
 * Shows the hosts held in the shared remoteHost object and lets the user add, delete and connect
 * to them. onCreate points remoteHost at hosts.json in the files folder and loads it before the
 * adapter is built over remoteHost.hosts. Adding and deleting change that list, save it with
 * writeHosts and rebind every row. A tap connects on a background thread, then opens the airphone
 * screen or shows a toast.
 */
package ca.jalrira.airphone

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ca.jalrira.airphone.adapter.ItemAdapter
import ca.jalrira.airphone.comm.remoteHost
import kotlin.concurrent.thread

/**
 * The launcher screen: the saved remote hosts, which can be added, deleted and connected to.
 */
class MainActivity : AppCompatActivity(), ItemAdapter.OnItemClickListener {

    /**
     * Set in onCreate and used by the menu, dialog and row callbacks, so none of those may run
     * before onCreate.
     */
    lateinit var itemAdapter: ItemAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Both parts of the file's location are set before readHosts loads the saved list.
        remoteHost.fileDir = filesDir.absolutePath
        remoteHost.fileName = "hosts.json"
        remoteHost.readHosts()

        itemAdapter = ItemAdapter(remoteHost.hosts, this)
        val recyclerView: RecyclerView = findViewById(R.id.hostList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = itemAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_host -> showAddHostDialog()
            R.id.edit_hosts -> {
                // The adapter reads the mode at bind time, so every row is rebound.
                remoteHost.hostListeditMode = !remoteHost.hostListeditMode
                itemAdapter.notifyDataSetChanged()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun showAddHostDialog() {
        val view = layoutInflater.inflate(R.layout.add_host_dialog, null)
        AlertDialog.Builder(this)
            .setTitle(R.string.add_host)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // An empty or non-numeric port adds nothing.
                val port = view.findViewById<EditText>(R.id.dialog_port).text.toString().toIntOrNull()
                if (port != null) {
                    remoteHost.addHost(view.findViewById<EditText>(R.id.dialog_ip).text.toString(), port,
                        view.findViewById<EditText>(R.id.dialog_name).text.toString())
                    remoteHost.writeHosts()
                    itemAdapter.notifyDataSetChanged()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onItemClick(position: Int) {
        // connectToRemoteHost blocks until the host's greeting arrives, so it runs off the main thread.
        thread {
            val connected = remoteHost.connectToRemoteHost(position)
            // The activity start and the toast are done on the main thread, so the result is
            // handed back to it.
            runOnUiThread {
                if (connected) {
                    startActivity(Intent(this, airphone::class.java))
                } else {
                    Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onItemDelete(position: Int) {
        // The host is removed and the list saved before the rows are rebound, so the screen and
        // hosts.json agree.
        remoteHost.deleteHost(position)
        remoteHost.writeHosts()
        // Each delete button captured its position at bind time, so all rows are rebound.
        itemAdapter.notifyDataSetChanged()
    }
}
