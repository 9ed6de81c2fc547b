/*
 * Holds scanned devices for a list adapter, one entry per address. add replaces the last entry
 * with the same address in place, keeping its position, or else appends the device. bestDevice
 * picks the entry with the smallest rssi, or null when the list is empty.
 */
package com.oblevex.justinmobile.obscured

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

open class ScannedDeviceAdapter : BaseAdapter() {

    private val devices = ArrayList<JustinBluetoothDevice>()

    open fun bestDevice() = devices.minByOrNull{ it.rssi };

    open fun clear() {
        devices.clear()
    }

    open fun add(device: JustinBluetoothDevice) {
        var idx = devices.indexOfLast { it.address == device.address }
        if (idx >= 0) {
            devices[idx] = device
        } else {
            devices.add(device)
        }

    }

    override fun getCount(): Int {
        return devices.size
    }

    override fun getItem(i: Int): Any {
        return devices[i]
    }

    override fun getItemId(i: Int): Long {
        return devices[i].rssi.toLong()
    }

    override fun getView(i: Int, view: View, viewGroup: ViewGroup): View? {

        return null;
    }
}
