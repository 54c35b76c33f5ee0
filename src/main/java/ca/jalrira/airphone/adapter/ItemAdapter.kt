/*
 * Shows a list of NetAddress entries in a RecyclerView, one host_list_item row each, with the
 * hostname and IP text. Row taps and delete-button taps are passed to the OnItemClickListener as
 * the row's index into dataSet. The delete button appears only while remoteHost.hostListeditMode
 * is true. The adapter never changes the list, so removing an entry and notifying the adapter is
 * left to the listener.
 */
package ca.jalrira.airphone.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ca.jalrira.airphone.R
import ca.jalrira.airphone.comm.NetAddress
import ca.jalrira.airphone.comm.remoteHost

class ItemAdapter(private val dataSet: List<NetAddress>, private val listener: OnItemClickListener) : RecyclerView.Adapter<ItemAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val hostNameView: TextView
        val ipAddressView: TextView
        val deleteButton: ImageButton

        init {
            hostNameView= view.findViewById(R.id.host_name)
            ipAddressView= view.findViewById(R.id.ip_address)
            deleteButton= view.findViewById(R.id.deleteButton)
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // adapterPosition is NO_POSITION while the holder has no valid position, such as
            // during a removal, so the tap is ignored then.
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(position)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.host_list_item, viewGroup, false)
        println("onCreateViewHolder")
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        println("onBindViewHolder position [$position] ")
        viewHolder.hostNameView.text= dataSet[position].hostname
        viewHolder.ipAddressView.text= "IP address: ${dataSet[position].ip}"
        // The edit mode is read only at bind time, so toggling it changes the buttons only on rows
        // that are bound again.
        if (remoteHost.hostListeditMode) {
            viewHolder.deleteButton.visibility= View.VISIBLE
            // The handler passes the position captured when this row was bound.
            viewHolder.deleteButton.setOnClickListener {
                println("Delete remote host [$position]")
                listener.onItemDelete(position)
            }
        } else {
            viewHolder.deleteButton.visibility= View.GONE
        }
    }

    override fun getItemCount(): Int {
        println("getItemCount  [$dataSet.size] ")
        return dataSet.size
    }

    /**
     * Both callbacks receive an index into dataSet.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int)
        fun onItemDelete(position: Int)
    }
}
