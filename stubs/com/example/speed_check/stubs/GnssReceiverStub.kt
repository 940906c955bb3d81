// Stand-in for a Bluetooth GNSS receiver (a device, which can't be had here). It is paired with
// Robolectric's Bluetooth adapter, writes the NMEA lines it is given into the RFCOMM socket that
// the app opened (the input feeder of Robolectric's BluetoothSocket shadow) and reads back what
// the app writes to it, the RTCM corrections.
package com.example.speed_check.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.speed_check.BluetoothService
import org.robolectric.Shadows.shadowOf

class GnssReceiverStub(name: String = "GNSS Receiver", address: String = "00:11:22:33:44:55") {
    private val adapter = ApplicationProvider.getApplicationContext<Context>().getSystemService(BluetoothManager::class.java)!!.adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    // Robolectric hands every RFCOMM request the same socket, so this is the one the app holds.
    private val socket: BluetoothSocket get() = device.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID)

    fun pair() = shadowOf(adapter).setBondedDevices(setOf(device))

    // Sends each sentence body as "$body*checksum" with the NMEA line ending.
    fun send(vararg bodies: String) {
        val feeder = shadowOf(socket).inputStreamFeeder
        bodies.forEach { feeder.write((nmea(it) + "\r\n").toByteArray()) }
        feeder.flush()
    }

    // Everything the app has written to the receiver since the last call.
    fun received(): ByteArray {
        val sink = shadowOf(socket).outputStreamSink
        return ByteArray(sink.available()).also { sink.read(it) }
    }

    // The receiver goes away: the app's next read ends the link.
    fun close() = shadowOf(socket).inputStreamFeeder.close()

    companion object {
        fun nmea(body: String) = "$" + body + "*" + "%02X".format(body.fold(0) { acc, c -> acc xor c.code })
    }
}
