package com.calmetor.app.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.calmetor.app.core.BlockList
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

/**
 * The shield: a VPN whose only route is its own DNS server, so DNS and nothing else passes
 * through it. A blocked name is answered NXDOMAIN; any other query goes to the resolver of the
 * network underneath, and its answer comes back the same way.
 */
class ForgedVpnService : VpnService() {

    companion object {
        /** True only while the VPN interface is up. */
        var isRunning = false
            private set
        // The interface's own address, and the DNS server inside the VPN that the phone is given.
        private val ADDRESS = InetAddress.getByName("10.111.0.1")
        private val DNS = InetAddress.getByName("10.111.0.2")
    }

    private var iface: ParcelFileDescriptor? = null
    // The resolver of the network underneath, read when the shield starts.
    private var resolver: InetAddress? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.calmetor.app.STOP") {
            shutdown()
            stopSelf()
            return START_NOT_STICKY
        }
        if (iface == null) start()
        return START_STICKY
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    private fun start() {
        BlockList.init(this)
        val cm = getSystemService(ConnectivityManager::class.java)
        resolver = cm.getLinkProperties(cm.activeNetwork)?.dnsServers?.firstOrNull()
        val pfd = Builder().setSession("FORGED")
            .addAddress(ADDRESS, 32)
            .addDnsServer(DNS)
            .addRoute(DNS, 32)
            .establish()
        // No interface means VPN consent was withdrawn: the shield does not run.
        if (pfd == null) {
            stopSelf()
            return
        }
        iface = pfd
        isRunning = true
        Thread { serve(pfd) }.start()
    }

    /** Closing the interface ends the reading thread. */
    private fun shutdown() {
        isRunning = false
        iface?.close()
        iface = null
    }

    /** Reads each packet that reaches the interface and writes back the answer to a DNS query. */
    private fun serve(pfd: ParcelFileDescriptor) {
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        val packet = ByteArray(32767)
        try {
            while (true) {
                val length = input.read(packet)
                if (length < 0) break
                answer(packet, length)?.let { output.write(it) }
            }
        } catch (_: IOException) {
            // The interface was closed.
        }
    }

    /** The IPv4/UDP packet that answers an IPv4/UDP DNS query, or null to drop the packet. */
    private fun answer(packet: ByteArray, length: Int): ByteArray? {
        val ihl = (packet[0].toInt() and 0x0F) * 4
        // An IPv4 header, a UDP header and a DNS header at the least, and UDP to port 53.
        if (ihl < 20 || length < ihl + 20 || packet[0].toInt() shr 4 != 4 || packet[9].toInt() != 17) return null
        if (u16(packet, ihl + 2) != 53) return null
        val query = packet.copyOfRange(ihl + 8, length)
        val (name, end) = question(query) ?: return null
        val dns = if (BlockList.isBlocked(name)) nxdomain(query, end) else forward(query) ?: return null
        return reply(packet, ihl, dns)
    }

    /** The first question's name and the offset where that question ends, or null if there is none. */
    private fun question(dns: ByteArray): Pair<String, Int>? {
        if (u16(dns, 4) == 0) return null
        val labels = mutableListOf<String>()
        var i = 12
        while (i < dns.size && dns[i].toInt() != 0) {
            val len = dns[i].toInt() and 0xFF
            if (len > 63 || i + 1 + len > dns.size) return null
            labels += String(dns, i + 1, len, Charsets.US_ASCII)
            i += 1 + len
        }
        // The name's closing zero, then its type and class.
        return if (i + 5 <= dns.size) labels.joinToString(".") to i + 5 else null
    }

    /** The query turned into its NXDOMAIN answer: its header and first question, no records. */
    private fun nxdomain(query: ByteArray, end: Int): ByteArray {
        val dns = query.copyOf(end)
        dns[2] = (dns[2].toInt() or 0x80).toByte()   // a response, with the query's opcode and RD
        dns[3] = 0x83.toByte()                       // recursion available, RCODE 3: no such name
        dns.fill(0, 4, 12)
        dns[5] = 1                                   // one question, no answer, authority or extra
        return dns
    }

    /** The answer of the network's resolver, asked from a socket that bypasses the VPN. */
    private fun forward(query: ByteArray): ByteArray? {
        val server = resolver ?: return null
        return try {
            DatagramSocket().use { socket ->
                protect(socket)
                socket.soTimeout = 5000
                socket.send(DatagramPacket(query, query.size, server, 53))
                val answer = DatagramPacket(ByteArray(4096), 4096)
                socket.receive(answer)
                answer.data.copyOf(answer.length)
            }
        } catch (_: IOException) {
            null
        }
    }

    /** An IPv4/UDP packet that carries [dns] from the query's destination back to its source. */
    private fun reply(query: ByteArray, ihl: Int, dns: ByteArray): ByteArray {
        val packet = ByteBuffer.allocate(28 + dns.size)
            .put(0x45).put(0).putShort((28 + dns.size).toShort()).putInt(0)   // IPv4, no options
            .put(64).put(17).putShort(0)                                        // TTL, UDP, checksum
            .put(query, 16, 4).put(query, 12, 4)                                // addresses swapped
            .put(query, ihl + 2, 2).put(query, ihl, 2)                          // ports swapped
            .putShort((8 + dns.size).toShort()).putShort(0)                     // no UDP checksum
            .put(dns)
            .array()
        var sum = 0
        for (i in 0 until 20 step 2) sum += u16(packet, i)
        while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum shr 16)
        packet[10] = (sum.inv() shr 8).toByte()
        packet[11] = sum.inv().toByte()
        return packet
    }

    private fun u16(bytes: ByteArray, at: Int) =
        ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)
}
