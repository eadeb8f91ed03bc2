/*
 * Lets the user type a Bluetooth MAC address into six two-character fields, connect to that device
 * through SerialSocket, and see the SSID and IP address lines the device sends back. The connect
 * button reads the `connected` status to choose between connecting and disconnecting. SerialSocket
 * reports back through the SerialListener callbacks, which run on the socket's worker thread and
 * push their view changes through runOnUiThread. disconnect is the shared path back to idle after
 * a user disconnect, a failed connection or a lost link.
 */
package com.fenletor.bluetooth_device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.system.exitProcess

class BluetoothDeviceActivity : AppCompatActivity(), SerialSocket.SerialListener  {
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var socket: SerialSocket? = null
    private lateinit var editTexts: Array<EditText>
    /**
     * Drives the connect button: NoConnect, Fail and Invalid start a connection, and Connected
     * disconnects. It is written both on the UI thread and on the socket's worker thread.
     */
    private var connected: ConnectStatus = ConnectStatus.NoConnect
    private var ssidValue = ""
    private var ipAddress = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth_device)

        val textViewVersionName = findViewById<TextView>(R.id.textView_version_name)
        textViewVersionName.text = getString(R.string.versionNameFormat, "1.0.0-beta3")

        editTexts = arrayOf(
            findViewById(R.id.editText_mac_address_info_1),
            findViewById(R.id.editText_mac_address_info_2),
            findViewById(R.id.editText_mac_address_info_3),
            findViewById(R.id.editText_mac_address_info_4),
            findViewById(R.id.editText_mac_address_info_5),
            findViewById(R.id.editText_mac_address_info_6)
        )
        // May be null on a device without Bluetooth; connect then throws on the !! and the status
        // shows Invalid.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // One SerialSocket, with its single worker thread, serves every connect attempt until
        // onDestroy.
        socket = SerialSocket()

        findViewById<Button>(R.id.button_exit).setOnClickListener{
            finish()
            // exitProcess ends the whole process right after finish is requested, rather than
            // leaving it cached.
            exitProcess(0)
        }
        findViewById<Button>(R.id.button_connect).setOnClickListener {
            val buttonConnect = findViewById<Button>(R.id.button_connect)
            // Stays disabled until onSerialConnect or disconnect turns it back on, so a second tap
            // cannot start a parallel attempt while Connecting.
            buttonConnect.isEnabled = false
            when (connected) {
                ConnectStatus.NoConnect -> { // No connect
                    // Joins the six fields with colons, e.g. "0a","1b","2c","3d","4e","5f" becomes
                    // "0a:1b:2c:3d:4e:5f", which connect uppercases before the lookup.
                    var macAddress = ""
                    for (i in editTexts.indices) {
                        macAddress += (editTexts[i].text)
                        if (i != editTexts.lastIndex) {
                            macAddress += ":"
                        }
                    }
                    connect(macAddress)
                }
                ConnectStatus.Fail -> { // Connect fail
                    // Same join as the NoConnect branch, so a retry after a failure uses the
                    // current field contents.
                    var macAddress = ""
                    for (i in editTexts.indices) {
                        macAddress += (editTexts[i].text)
                        if (i != editTexts.lastIndex) {
                            macAddress += ":"
                        }
                    }
                    connect(macAddress)
                }
                ConnectStatus.Invalid -> { // Invalid MAC address
                    // Same join again, so the user can correct a field and retry after an invalid
                    // address.
                    var macAddress = ""
                    for (i in editTexts.indices) {
                        macAddress += (editTexts[i].text)
                        if (i != editTexts.lastIndex) {
                            macAddress += ":"
                        }
                    }
                    connect(macAddress)
                }
                ConnectStatus.Connected -> { // Connected
                    disconnect()
                }
                else -> { }
            }
        }

        // Wires up focus movement between the fields; it is done once here because each call adds
        // another listener.
        for (editText in editTexts) {
            onTextChanged(editText)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            exitProcess(0)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()

        socket?.disconnect()
        // Runs after disconnect, so the listener is already cleared. Nulling socket afterwards
        // turns later socket?. calls in this activity into no-ops.
        socket?.shutdownExecutors() // ExecutorService must be closed always
        socket = null
    }

    /**
     * Called on SerialSocket's worker thread once the RFCOMM socket connects, hence the
     * runOnUiThread for the view changes.
     */
    override fun onSerialConnect() {
        Log.i("BluetoothService", "Bluetooth connected")
        connected = ConnectStatus.Connected

        runOnUiThread {
            val buttonConnect = findViewById<Button>(R.id.button_connect)
            buttonConnect.isEnabled = true
            buttonConnect.text = "Disconnect"
            buttonConnect.setBackgroundColor(resources.getColor(R.color.colorDisconnect))
            val textView = findViewById<TextView>(R.id.textView_status_info)
            textView.text = connected.value
        }
    }

    /**
     * Reached when opening the socket fails; the default Fail status shows "Disconnected" and
     * re-enables the button for a retry.
     */
    override fun onSerialConnectError(e: Exception) {
        Log.e("BluetoothService", "Bluetooth failed: " + e.message)
        disconnect()
    }

    override fun onSerialRead(data: ByteArray) {
        receive(data)
    }

    /**
     * Reached when the read loop throws after a connection was made, such as when the link drops.
     * It is handled the same way as a failed connect.
     */
    override fun onSerialIoError(e: Exception) {
        Log.e("BluetoothService", "Bluetooth lost: " + e.message)
        disconnect()
    }

    enum class ConnectStatus(val value: String) {
        NoConnect("No Connect"),
        Connecting("Connecting..."),
        Connected("Connected"),
        /**
         * Shown as "Disconnected" because disconnect uses Fail as its default after a failed
         * attempt, a lost link or a user disconnect.
         */
        Fail("Disconnected"),
        Invalid("Invalid MAC Address")
    }

    private fun connect(macAddress: String) {
        try {
            // getRemoteDevice rejects a malformed address with an exception, which lands in the
            // catch and sets Invalid. Uppercasing lets lowercase input pass its format check.
            val bluetoothDevice: BluetoothDevice = bluetoothAdapter!!.getRemoteDevice(macAddress.uppercase())
            connected = ConnectStatus.Connecting

            val textView = findViewById<TextView>(R.id.textView_status_info)
            textView.text = connected.value
            // Returns at once, and the outcome arrives later through onSerialConnect or
            // onSerialConnectError. An IOException thrown because a socket is already open also
            // ends up in the catch as Invalid.
            socket!!.connect(this, this, bluetoothDevice)
        } catch (e: Exception) {
            disconnect(ConnectStatus.Invalid)
        }
    }

    /**
     * Called from both the UI thread and the worker thread, so it only sets the status and closes
     * the socket directly and leaves the view work to runOnUiThread. Clearing ssidValue and
     * ipAddress lets the next connection's first reply repaint those fields even when the values
     * are unchanged.
     */
    private fun disconnect(status: ConnectStatus = ConnectStatus.Fail) {
        connected = status
        socket?.disconnect()

        runOnUiThread {
            val buttonConnect = findViewById<Button>(R.id.button_connect)
            buttonConnect.isEnabled = true

            val textViewStatusInfo = findViewById<TextView>(R.id.textView_status_info)
            textViewStatusInfo.text = connected.value
            buttonConnect.text = "Connect"
            buttonConnect.setBackgroundColor(resources.getColor(R.color.colorConnect))

            val textViewSSIDInfo = findViewById<TextView>(R.id.textView_ssid_info)
            textViewSSIDInfo.text = ""
            val textViewIPAddressInfo = findViewById<TextView>(R.id.textView_ip_address_info)
            textViewIPAddressInfo.text = ""
            ssidValue = ""
            ipAddress = ""
        }
    }

    private fun receive(data: ByteArray) {
        // Each call sees one read chunk of up to 1024 bytes. Since . stops at a line break, each
        // value runs to the end of its line. associate keeps the last match per key, so "SSID:
        // a\nSSID: b" yields b.
        val stringData = data.toString(Charsets.UTF_8)
        val pattern = Regex("(SSID|IP Address): (.*)")
        val matches = pattern.findAll(stringData).associate { it.groupValues[1] to it.groupValues[2] }
        val ssid = matches["SSID"];
        val ipAddress = matches["IP Address"];

        runOnUiThread {
            // Views change only when a non-null value differs from the cached one, so a chunk
            // without a key leaves the previous text in place.
            if (ssid != ssidValue && ssid != null) {
                ssidValue = ssid
                findViewById<TextView>(R.id.textView_ssid_info).text = ssid
                Log.i("BluetoothService", "Receive " + ssid);
            }
            // The local ipAddress shadows the field, hence the qualified this@ reference for the
            // cached value.
            if (ipAddress != this@BluetoothDeviceActivity.ipAddress && ipAddress != null) {
                this@BluetoothDeviceActivity.ipAddress = ipAddress
                findViewById<TextView>(R.id.textView_ip_address_info).text = ipAddress
                Log.i("BluetoothService", "Receive " + ipAddress);
            }
        }
    }

    /**
     * Moves focus between the MAC address fields as they fill up or get emptied.
     */
    private fun onTextChanged(editText: EditText) {
        editText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {}
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Two characters fill a field. Focus then moves to the next field, or the last
                // field finishes with DONE, and emptying any field but the first steps back.
                if (editText.text.length == 2  && editText != editTexts.last()) {
                    editText.onEditorAction(EditorInfo.IME_ACTION_NEXT)
                } else if (editText.text.isEmpty()  && editText != editTexts.first()) {
                    editText.onEditorAction(EditorInfo.IME_ACTION_PREVIOUS)
                } else if (editText.text.length == 2  && editText == editTexts.last()) {
                    editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
                }
            }
        })

        // Deleting in an already empty field changes no text, so the watcher never fires; this
        // listener catches the key release instead and steps back a field. Returning false keeps
        // the key's normal handling.
        editText.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (event.action == KeyEvent.ACTION_UP && editText.text.isEmpty() && editText != editTexts.first()) {
                    editText.onEditorAction(EditorInfo.IME_ACTION_PREVIOUS)
                }
            }
            return@setOnKeyListener false
        }
    }
}
