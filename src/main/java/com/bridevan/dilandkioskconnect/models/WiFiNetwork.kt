package com.bridevan.dilandkioskconnect.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A WiFi network read from a QR code. A null password means an open network.
 */
data class WiFiNetwork(val ssid: String, val password: String?, val type: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ssid)
        parcel.writeString(password)
        parcel.writeString(type)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<WiFiNetwork> {
        override fun createFromParcel(parcel: Parcel) =
            WiFiNetwork(parcel.readString()!!, parcel.readString(), parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<WiFiNetwork>(size)
    }
}
