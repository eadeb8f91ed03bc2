/*
 * Drives the Bluetooth device screen under Robolectric, with shadowed Bluetooth classes standing
 * in for the radio and the remote device. Before each test, launch builds and starts a new
 * activity, so nothing on screen carries over between tests. Most tests follow one chain: enter
 * fills the six address fields, a click on the connect button starts the link, and await polls the
 * main looper until the callbacks posted from the socket's thread have updated a view. Text from
 * the device is pushed in through the shadow socket's input feeder with send.
 */
package com.fenletor.bluetooth_device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.IOException
import java.security.Permission
import java.util.UUID

/**
 * Runs the screen as the launcher starts it, with Robolectric's Bluetooth shadows as the phone and
 * the device 00:11:22:33:44:55.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothDeviceActivityTest {
    private lateinit var controller: ActivityController<BluetoothDeviceActivity>
    private lateinit var activity: BluetoothDeviceActivity

    /**
     * Index 0 to 5 maps to the six address octets in display order, so field(i) and enter rely on
     * this order.
     */
    private val fieldIds = intArrayOf(
        R.id.editText_mac_address_info_1, R.id.editText_mac_address_info_2,
        R.id.editText_mac_address_info_3, R.id.editText_mac_address_info_4,
        R.id.editText_mac_address_info_5, R.id.editText_mac_address_info_6
    )

    @Before
    fun launch() {
        controller = Robolectric.buildActivity(BluetoothDeviceActivity::class.java).setup()
        activity = controller.get()
    }

    private fun field(i: Int) = activity.findViewById<EditText>(fieldIds[i])
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private val connectButton get() = activity.findViewById<Button>(R.id.button_connect)
    /**
     * Each access asks the default adapter again for the same address, so the test and the
     * activity resolve the same shadowed device.
     */
    private val device: BluetoothDevice
        get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
    private val deviceSocket: BluetoothSocket
        get() = device.createRfcommSocketToServiceRecord(UUID.randomUUID())

    /**
     * Fills fields by position from field 0; passing fewer than six parts leaves the later fields
     * as they were.
     */
    private fun enter(vararg parts: String) = parts.forEachIndexed { i, part -> field(i).setText(part) }

    /** Callbacks come from the socket's thread through runOnUiThread. */
    private fun await(id: Int, expected: String) {
        // The five-second limit bounds the wait. On timeout the assertEquals below fails and
        // reports the last text shown, instead of the loop spinning forever.
        val end = System.currentTimeMillis() + 5000
        while (text(id) != expected && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            // Running posted work on the main looper is what lets runOnUiThread updates land;
            // sleeping alone would never change the text.
            ShadowLooper.idleMainLooper()
        }
        assertEquals(expected, text(id))
    }

    private fun connectToDevice() {
        enter("00", "11", "22", "33", "44", "55")
        connectButton.performClick()
        await(R.id.textView_status_info, "Connected")
    }

    private fun send(text: String) = shadowOf(deviceSocket).inputStreamFeeder.run {
        write(text.toByteArray())
        flush()
    }

    /** Connects and shows what the device sends first. */
    private fun connectAndReceive() {
        connectToDevice()
        send("SSID: HomeNet\nIP Address: 192.168.4.20\n")
        await(R.id.textView_ssid_info, "HomeNet")
        await(R.id.textView_ip_address_info, "192.168.4.20")
    }

    private fun assertShowsConnect() {
        assertEquals("Connect", connectButton.text.toString())
        assertTrue(connectButton.isEnabled)
        // The cast assumes the button's background is a plain color. Any other drawable would make
        // this throw instead of failing the comparison.
        assertEquals(activity.getColor(R.color.colorConnect), (connectButton.background as ColorDrawable).color)
    }

    private fun assertDisconnectedScreen() {
        assertEquals("Disconnected", text(R.id.textView_status_info))
        assertShowsConnect()
        assertEquals("", text(R.id.textView_ssid_info))
        assertEquals("", text(R.id.textView_ip_address_info))
    }

    /** exitProcess would end the test run: the status is caught on its way instead. */
    private fun exitStatus(action: () -> Unit): Int? {
        var status: Int? = null
        // checkPermission is overridden to allow everything, so only the exit check changes
        // behaviour. Removing the security manager later is itself permitted.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(code: Int) {
                status = code
                // Throwing stops the exit and also aborts the rest of action; the catch below
                // swallows it, so status holds the code.
                throw SecurityException("exit")
            }
        })
        try {
            action()
        } catch (expected: SecurityException) {
        } finally {
            // Restoring null in finally keeps later tests free of this manager even when action
            // fails some other way.
            System.setSecurityManager(null)
        }
        return status
    }

    @Test
    fun startShowsVersionLine() {
        assertEquals("Version 1.0.0-beta3", text(R.id.textView_version_name))
        assertEquals("No Connect", text(R.id.textView_status_info))
    }

    @Test
    fun macAddressFieldsMoveFocus() {
        val lastFieldActions = mutableListOf<Int>()
        // The listener returns false, so the action is only recorded and not consumed. The list
        // shows that filling the last field issues DONE exactly once.
        field(5).setOnEditorActionListener { _, action, _ -> lastFieldActions += action; false }
        field(0).requestFocus()
        for (i in 0..4) {
            // Two characters complete a field, which moves focus to the next one.
            field(i).setText("0$i")
            assertTrue(field(i + 1).hasFocus())
        }
        field(5).setText("05")
        assertEquals(listOf(EditorInfo.IME_ACTION_DONE), lastFieldActions)
        assertTrue(field(5).hasFocus())

        // Emptying a field moves focus back to the previous one. A delete key on an empty field
        // does the same, except on field 0, which has no previous field and keeps focus.
        field(5).setText("")
        assertTrue(field(4).hasFocus())
        field(5).requestFocus()
        field(5).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
        assertTrue(field(4).hasFocus())

        field(0).requestFocus()
        field(0).setText("")
        field(0).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
        assertTrue(field(0).hasFocus())
    }

    @Test
    fun connectJoinsFieldsAndShowsConnected() {
        enter("00", "11", "22", "33", "44", "55")
        connectButton.performClick()
        // The status and the disabled button are checked straight after the click, before the
        // looper runs, so they reflect the synchronous part of connect.
        assertEquals("Connecting...", text(R.id.textView_status_info))
        assertFalse(connectButton.isEnabled)

        await(R.id.textView_status_info, "Connected")
        assertEquals("Disconnect", connectButton.text.toString())
        assertTrue(connectButton.isEnabled)
        assertEquals(activity.getColor(R.color.colorDisconnect), (connectButton.background as ColorDrawable).color)
        assertTrue(deviceSocket.isConnected)
    }

    @Test
    fun invalidAddressShowsInvalidUntilCorrected() {
        // An empty second octet makes the joined address invalid; the click then shows the message
        // without starting a connection.
        enter("00", "", "22", "33", "44", "55")
        connectButton.performClick()
        assertEquals("Invalid MAC Address", text(R.id.textView_status_info))
        assertShowsConnect()

        // Lower-case hex is a valid address too.
        field(1).setText("1a")
        // With "1a" the address becomes 00:1a:22:33:44:55. This is a different address from the
        // one the device getter resolves, so this test only checks the status text.
        connectButton.performClick()
        await(R.id.textView_status_info, "Connected")
    }

    @Test
    fun connectErrorShowsDisconnectedAndConnectRetries() {
        // While set, the shadow device throws SecurityException on connection, which the activity
        // reports as Disconnected.
        shadowOf(device).setShouldThrowSecurityExceptions(true)
        enter("00", "11", "22", "33", "44", "55")
        connectButton.performClick()
        await(R.id.textView_status_info, "Disconnected")
        assertShowsConnect()

        shadowOf(device).setShouldThrowSecurityExceptions(false)
        connectButton.performClick()
        await(R.id.textView_status_info, "Connected")
    }

    @Test
    fun receivedTextShowsSsidAndIpAddress() {
        connectAndReceive()

        // Only an IP line is sent, and the SSID must stay HomeNet. This shows each line updates
        // only its own field.
        send("IP Address: 192.168.4.21\n")
        await(R.id.textView_ip_address_info, "192.168.4.21")
        assertEquals("HomeNet", text(R.id.textView_ssid_info))
    }

    @Test
    fun disconnectClearsTheScreen() {
        connectAndReceive()

        connectButton.performClick()
        assertDisconnectedScreen()
        assertFalse(deviceSocket.isConnected)
    }

    @Test
    fun lostLinkClearsTheScreen() {
        connectAndReceive()

        // Closing the feeder ends the socket's input stream, and the reading side treats that as a
        // lost link.
        shadowOf(deviceSocket).inputStreamFeeder.close()
        await(R.id.textView_status_info, "Disconnected")
        assertDisconnectedScreen()
    }

    @Test
    fun exitButtonAndBackKeyExitWithStatusZero() {
        assertEquals(0, exitStatus { activity.findViewById<Button>(R.id.button_exit).performClick() })
        assertTrue(activity.isFinishing)

        // A second activity is built because the first is already finishing after the exit button.
        val other = Robolectric.buildActivity(BluetoothDeviceActivity::class.java).setup().get()
        assertEquals(0, exitStatus { other.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) })
        assertTrue(other.isFinishing)
    }

    @Test
    fun serialSocketWritesOnlyWhileConnected() {
        val serial = SerialSocket()
        // Writing before connect must fail with this exact message rather than being dropped
        // silently.
        val e = assertThrows(IOException::class.java) { serial.write(byteArrayOf(1)) }
        assertEquals("Send failed: Bluetooth not connected", e.message)

        // The activity is passed for both of the first two arguments, and the wait below uses the
        // activity's status view as the signal that connect finished.
        serial.connect(activity, activity, device)
        await(R.id.textView_status_info, "Connected")
        serial.write("hello".toByteArray())
        // The output sink holds what was written to the socket; "hello" is 5 bytes, so exactly 5
        // must be available.
        val sink = shadowOf(deviceSocket).outputStreamSink
        assertEquals(5, sink.available())
        assertEquals("hello", String(sink.readNBytes(5)))
    }

    @Test
    fun closingTheScreenClosesTheSocket() {
        connectToDevice()
        assertTrue(deviceSocket.isConnected)
        // Running the full teardown through destroy must close the link, which the socket's
        // connected flag shows.
        controller.pause().stop().destroy()
        assertFalse(deviceSocket.isConnected)
    }
}
