/*
 * Wraps one Bluetooth RFCOMM connection that opens and reads on a single background thread.
 * connect stores the context, listener and device and submits this Runnable. run opens the socket
 * and reports success or failure, then blocks reading and hands each chunk to the listener until
 * an error ends the loop. disconnect clears the listener and closes the socket from the caller's
 * thread, which makes the blocked read throw and lets the worker finish quietly. shutdownExecutors
 * has to come last, because it nulls executors.
 */
package com.fenletor.bluetooth_device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SerialSocket : Runnable {

    interface SerialListener {
        fun onSerialConnect()
        fun onSerialConnectError(e: Exception)
        fun onSerialRead(data: ByteArray)
        fun onSerialIoError(e: Exception)
    }

    companion object {
        private val BLUETOOTH_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    private var listener: SerialListener? = null
    private var device: BluetoothDevice? = null
    private var socket: BluetoothSocket? = null
    private var connected = false
    private var executors: ExecutorService? = Executors.newSingleThreadExecutor()
    private var context: Context? = null

    @Throws(IOException::class)
    fun connect(context: Context, listener: SerialListener, device: BluetoothDevice) {
        // Rejects a new connect while the read loop is marked connected or a socket still exists.
        if (connected || socket != null) throw IOException("Bluetooth already connected")
        this.context = context
        this.listener = listener
        this.device = device
        // The socket is opened on the executor's thread, so this returns before the connection is
        // made.
        executors!!.submit(this)
    }

    fun disconnect() {
        Log.i("BluetoothService", "Bluetooth disconnect");
        // Cleared before closing, so the read failure caused by close is not reported through
        // onSerialIoError.
        listener = null // ignore remaining traffic
        if (socket != null) {
            try {
                socket!!.close()
            } catch (ignored: Exception) {}
            socket = null
        }
    }

    fun shutdownExecutors() {
        executors!!.shutdown()
        executors = null
    }

    @Throws(IOException::class)
    fun write(data: ByteArray) {
        if (!connected) throw IOException("Send failed: Bluetooth not connected")
        socket!!.outputStream.write(data)
    }

    override fun run() { // connect & read
        Log.i("BluetoothService", "Bluetooth connecting");
        try {
            // A failure here or in connect goes to the catch, which reports onSerialConnectError
            // and drops the socket so a later connect is not rejected.
            socket = device!!.createRfcommSocketToServiceRecord(BLUETOOTH_SPP)
            socket!!.connect()
            if (listener != null) {
                connected = true
                listener!!.onSerialConnect()
            }
        } catch (e: Exception) {
            if (listener != null) {
                listener!!.onSerialConnectError(e)
            }
            try {
                socket!!.close()
            } catch (ignored: Exception) {}
            socket = null
            return
        }
        // Set again here so the read loop runs as connected even if the listener was cleared
        // during connect.
        connected = true
        try {
            val buffer = ByteArray(1024)
            var len: Int
            while (true) {
                len = socket!!.inputStream.read(buffer)
                // copyOf trims the chunk to the bytes read and gives the listener its own array. A
                // -1 from read makes copyOf throw, which ends the loop through the catch.
                val data = buffer.copyOf(len)
                if (listener != null) {
                    listener!!.onSerialRead(data)
                }
            }
        } catch (e: Exception) {
            // Cleared first so write fails with its own IOException instead of using the closed
            // socket.
            connected = false
            if (listener != null) {
                listener!!.onSerialIoError(e)
            }
            try {
                socket!!.close()
            } catch (ignored: Exception) {}
            socket = null
        }
    }
}
