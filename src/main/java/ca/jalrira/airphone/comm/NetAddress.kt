/*
 * Host entry that Gson maps to and from the JSON fields ip, port and hostname.
 */
package ca.jalrira.airphone.comm

import com.google.gson.annotations.SerializedName

data class NetAddress (
    @SerializedName("ip")
    val ip: String,

    @SerializedName("port")
    val port: Int,

    @SerializedName("hostname")
    val hostname: String,
)
