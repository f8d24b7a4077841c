/*
 * Runs the VPN service against a fake interface. The shadows make establish return the descriptor
 * of a loopback DatagramChannel (tun) and let protect(DatagramSocket) succeed. The test's phone
 * socket is connected to that channel, so each datagram sent is one IP packet for the service to
 * read, and each reply comes back as one datagram. serve hands the app's last started intent to a
 * single ServiceController. query builds raw IPv4/UDP/DNS packets, and ask checks the reply's IP
 * and UDP headers before returning its DNS part.
 */
package com.calmetor.app

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.calmetor.app.core.ForgedAdminReceiver
import com.calmetor.app.vpn.ForgedVpnService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.time.Duration
import kotlin.concurrent.thread

/** The shield as MainActivity starts it, its DNS answers, panic and the 72-hour gate. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShieldTest.VpnInterface::class, ShieldTest.Protect::class])
class ShieldTest {

    /** The phone's VPN interface: a loopback datagram socket, one packet a read or a write, as a tun device is. */
    @Implements(VpnService.Builder::class)
    class VpnInterface {
        /**
         * Reflection reads the channel's private fd field, so the service reads and writes the
         * loopback socket as if it were a tun device.
         */
        @Implementation
        protected fun establish() =
            ParcelFileDescriptor(tun.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(tun) as FileDescriptor)
    }

    /** The phone's protect(): Robolectric's VpnService has only the Socket form. */
    @Implements(VpnService::class)
    class Protect : ShadowVpnService() {
        /**
         * Reports success and leaves the socket alone, so forwarding goes straight to the loopback
         * resolver.
         */
        @Implementation
        protected fun protect(socket: DatagramSocket) = true
    }

    companion object {
        /**
         * Opened anew before each test; the shadow reads it from here because Robolectric creates
         * shadow instances itself.
         */
        lateinit var tun: DatagramChannel
        // The phone's address and the DNS server it asks: they travel only inside the packets.
        val PHONE = byteArrayOf(192.toByte(), 0, 2, 1)
        val SERVER = byteArrayOf(192.toByte(), 0, 2, 53)
    }

    /**
     * Only loopback sockets are opened: the phone, tun and the fake resolver.
     */
    private val loopback = InetAddress.getLoopbackAddress()
    private lateinit var phone: DatagramSocket
    private var service: ServiceController<ForgedVpnService>? = null

    @Before
    fun interfaceUp() {
        // Both ends bind ephemeral loopback ports and connect to each other, so each accepts
        // datagrams only from the other.
        tun = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        // The five-second timeout makes a missing reply fail the test instead of hanging it.
        phone = DatagramSocket(InetSocketAddress(loopback, 0)).apply { connect(tun.localAddress); soTimeout = 5000 }
        tun.connect(phone.localSocketAddress)
    }

    @After
    fun interfaceDown() {
        // The service is destroyed first, so its shutdown runs before the sockets behind the
        // interface are closed.
        service?.destroy()
        phone.close()
        tun.close()
    }

    /** The phone's part of startService: the running service gets the intent that the app sent. */
    private fun serve() {
        // nextStartedService consumes the intent, so each call serves the next one the app sent.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(ForgedVpnService::class.java.name, intent.component!!.className)
        // One controller is created and then reused, so a later STOP intent reaches the same
        // running service.
        service = (service ?: Robolectric.buildService(ForgedVpnService::class.java).create()).withIntent(intent).startCommand(0, 1)
    }

    /** Licensed, with VPN consent held: ACTIVATE, and the phone runs the service. */
    private fun shieldUp(): MainActivity {
        Phone.licensed()
        // A null prepare result means consent is already held, so ACTIVATE starts the service with
        // no consent screen.
        ShadowVpnService.setPrepareResult(null)
        val a = Phone.launch().get()
        a.findViewById<Button>(R.id.toggleButton).performClick()
        serve()
        return a
    }

    private fun query(id: Int, name: String, port: Int = 53): ByteArray {
        // DNS header: the id, flags 0x0100 (recursion desired), one question and zero answer,
        // authority and extra counts; type 1 and class 1 follow the name.
        val dns = ByteBuffer.allocate(300).putShort(id.toShort()).putShort(0x0100).putShort(1).putShort(0).putInt(0)
        for (label in name.split('.')) dns.put(label.length.toByte()).put(label.toByteArray())
        dns.put(0).putShort(1).putShort(1)
        // For "example.org" the DNS part is 12 + 13 + 4 = 29 bytes, so UDP is 37 and the whole
        // packet 57.
        val udp = 8 + dns.position()
        // The IP checksum is left at 0; the service does not read it.
        return ByteBuffer.allocate(20 + udp).put(0x45).put(0).putShort((20 + udp).toShort()).putInt(0)
            .put(64).put(17).putShort(0).put(PHONE).put(SERVER)
            .putShort(40000.toShort()).putShort(port.toShort()).putShort(udp.toShort()).putShort(0)
            .put(dns.array(), 0, dns.position()).array()
    }

    private fun send(packet: ByteArray) = phone.send(DatagramPacket(packet, packet.size))

    /** Sends a query into the interface and checks that the packet back answers it from the server. */
    private fun ask(id: Int, name: String): ByteArray {
        send(query(id, name))
        // A 1500-byte buffer holds any reply these queries produce.
        val back = DatagramPacket(ByteArray(1500), 1500).also { phone.receive(it) }
        val reply = back.data.copyOf(back.length)
        val u16 = { at: Int -> (reply[at].toInt() and 0xFF) * 256 + (reply[at + 1].toInt() and 0xFF) }
        // The reply swaps the addresses and ports of the query; byte 28 starts the DNS id.
        assertArrayEquals(SERVER + PHONE, reply.copyOfRange(12, 20))
        assertEquals(listOf(53, 40000, id), listOf(u16(20), u16(22), u16(28)))
        // Summing all ten header words, checksum included, and folding the carries gives 0xFFFF
        // only when the checksum is right.
        var sum = (0 until 20 step 2).sumOf(u16)
        while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum shr 16)
        assertEquals("IPv4 header checksum", 0xFFFF, sum)
        // The UDP length field must equal everything after the 20-byte IP header.
        assertEquals(reply.size - 20, u16(24))
        return reply.copyOfRange(28, reply.size)
    }

    @Test
    fun activateAsksConsentStartsTheShieldAndAsksForDeviceAdmin() {
        Phone.licensed()
        val a = Phone.launch().get()
        a.findViewById<Button>(R.id.toggleButton).performClick()
        // ACTIVATE first asks for VPN consent; granting it makes the activity start the service
        // with START.
        val consent = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals("com.calmetor.app.START", shadowOf(a.application).peekNextStartedService().action)
        serve()
        assertTrue(ForgedVpnService.isRunning)
        Phone.idle(Duration.ofSeconds(1))
        assertEquals(a.getString(R.string.shield_active), a.findViewById<TextView>(R.id.statusText).text)
        // Once the shield runs, the activity asks to make ForgedAdminReceiver a device admin.
        val admin = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.action)
        assertEquals(ComponentName(a, ForgedAdminReceiver::class.java),
            admin.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
    }

    @Test
    fun blockedNamesGetNxdomainAndOthersTheNetworksResolver() {
        // The service sends to port 53 of the network's first DNS server, so the fake resolver
        // listens there and answers one query.
        val resolver = DatagramSocket(53, loopback).apply { soTimeout = 5000 }
        val resolved = thread {
            resolver.use {
                val p = DatagramPacket(ByteArray(512), 512).also { q -> it.receive(q) }
                // The answer is the query with the response bit set and byte 3 at 0x80: recursion
                // available, no error.
                val answer = p.data.copyOf(p.length).apply { this[2] = (this[2].toInt() or 0x80).toByte(); this[3] = 0x80.toByte() }
                it.send(DatagramPacket(answer, answer.size, p.socketAddress))
            }
        }
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The resolver is read when the service starts, so it must be set before shieldUp.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addDnsServer(loopback) })
        shieldUp()

        val blocked = ask(1, "cdn.PornHub.com")
        // 0x81 is the response bit plus the query's recursion-desired bit.
        assertEquals(0x81, blocked[2].toInt() and 0xFF)
        assertEquals("NXDOMAIN", 3, blocked[3].toInt() and 0x0F)
        // The NXDOMAIN answer is the query's header and question with nothing added, so it is the
        // query minus its 28 IP and UDP bytes.
        assertEquals(query(1, "cdn.PornHub.com").size - 28, blocked.size)

        val allowed = ask(2, "example.org")
        // Joining ensures the resolver thread ended, so it answered exactly this one query.
        resolved.join()
        val expected = query(2, "example.org").copyOfRange(28, 28 + allowed.size).apply { this[2] = 0x81.toByte(); this[3] = 0x80.toByte() }
        // The allowed name comes back byte for byte as the fake resolver answered it.
        assertArrayEquals(expected, allowed)
    }

    @Test
    fun nonDnsAndMalformedPacketsAreDroppedAndTheShieldGoesOn() {
        shieldUp()
        // Dropped in turn: a query to port 80, one cut to 36 bytes, below the 40 the service
        // needs, one marked TCP, and 3 zero bytes whose header length reads as 0.
        send(query(7, "pornhub.com", port = 80))
        send(query(8, "pornhub.com").copyOf(36))
        send(query(9, "pornhub.com").apply { this[9] = 6 })
        send(ByteArray(3))
        // Had any dropped packet been answered, that reply would arrive here first; NXDOMAIN for
        // query 10 shows none was and the reading loop lives on.
        assertEquals(3, ask(10, "pornhub.com")[3].toInt() and 0x0F)
        assertTrue(ForgedVpnService.isRunning)
    }

    @Test
    fun panicCancelsAPendingRemovalAndStartsTheShield() {
        Phone.licensed()
        ShadowVpnService.setPrepareResult(null)
        // Any nonzero time marks a removal request as pending.
        Phone.prefs.disableRequestedAt = 1234L
        val a = Phone.launch().get()
        a.findViewById<Button>(R.id.panicButton).performClick()
        assertEquals(0L, Phone.prefs.disableRequestedAt)
        // Panic clears the pending request, shows the lock-down dialog and starts the shield,
        // consent being held.
        assertTrue("LOCKED DOWN" in Phone.dialog())
        serve()
        assertTrue(ForgedVpnService.isRunning)
    }

    @Test
    fun theGateWaits72HoursThenBanksTheStreakReleasesAdminAndStopsTheShield() {
        val a = shieldUp()
        val admin = ComponentName(a, ForgedAdminReceiver::class.java)
        val dpm = a.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setActiveAdmin(admin)
        // Protection began ten days ago; the final stop records a best streak of 11 days.
        Phone.prefs.protectionStartedAt = System.currentTimeMillis() - Duration.ofDays(10).toMillis()
        val gate = a.findViewById<TextView>(R.id.gateText)

        gate.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Phone.idle()
        assertTrue(gate.text.startsWith("Gate open in 7"))
        // 71 hours pass: a tap does nothing.
        Phone.prefs.disableRequestedAt -= Duration.ofHours(71).toMillis()
        gate.performClick()
        assertNull(shadowOf(a.application).peekNextStartedService())
        assertTrue(ForgedVpnService.isRunning)
        // The 72nd hour passes: the tap removes the shield.
        Phone.prefs.disableRequestedAt -= Duration.ofHours(1).toMillis()
        gate.performClick()
        // At 72 hours the tap sends STOP; serving it shuts the VPN down, and the admin is released
        // and the streak banked.
        assertEquals("com.calmetor.app.STOP", shadowOf(a.application).peekNextStartedService().action)
        serve()
        assertFalse(ForgedVpnService.isRunning)
        assertEquals(11, Phone.prefs.bestStreakDays)
        assertFalse(dpm.isAdminActive(admin))
        Phone.idle(Duration.ofSeconds(1))
        assertEquals(a.getString(R.string.shield_down), a.findViewById<TextView>(R.id.statusText).text)
    }
}
