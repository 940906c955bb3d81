package com.example.speed_check

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.util.UUID

/**
 * The classic Bluetooth link to an external GNSS receiver: an RFCOMM socket on the Serial Port
 * Profile, read for NMEA and written with RTCM corrections. The caller holds the Bluetooth
 * permissions, which SPEED_CHECKApp requests before any of this runs.
 */
@SuppressLint("MissingPermission")
class BluetoothService(context: Context) {
    private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    private var socket: BluetoothSocket? = null

    fun getPairedDevices(): List<BluetoothDevice> = adapter?.bondedDevices?.toList() ?: emptyList()

    fun connect(device: BluetoothDevice): Boolean = try {
        // A discovery scan that is still running slows an RFCOMM connect, so it is cancelled
        // first. A null adapter skips this step.
        adapter?.cancelDiscovery()
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID).apply { connect() }
        true
    } catch (e: IOException) {
        // socket is assigned only after connect() returns, so a failed attempt never lands in the
        // field. This call closes whatever link was already there.
        disconnect()
        false
    }

    // -1 once the link is closed or broken.
    fun read(buffer: ByteArray): Int = try {
        socket?.inputStream?.read(buffer) ?: -1
    } catch (e: IOException) {
        -1
    }

    fun send(bytes: ByteArray) {
        try {
            socket?.outputStream?.apply { write(bytes); flush() }
        } catch (e: IOException) {
            // A broken link shows up on the next read.
        }
    }

    fun disconnect() {
        try {
            socket?.close()
        } catch (e: IOException) {
        }
        // With socket null, read returns -1 and send does nothing, so callers need no separate
        // closed flag.
        socket = null
    }

    companion object {
        /**
         * connect() looks this UUID up in the receiver's service records. A device that does not
         * advertise it fails to connect.
         */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
