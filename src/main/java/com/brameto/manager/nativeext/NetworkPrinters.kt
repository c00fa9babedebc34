/*
 * Finds hosts on the device's own IPv4 LAN that accept a TCP connection on a given port. ownLan
 * takes the first non-loopback IPv4 address of the active Wi-Fi or Ethernet network. candidates
 * expands that address to its /24, and find probes every candidate concurrently through answers. A
 * semaphore limits how many probes run at once and an overall timeout caps the scan; the LAN is
 * returned with the responders sorted.
 */
package com.brameto.manager.nativeext

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Descoberta de impressoras de rede diretamente do celular.
 *
 * Varre a sub-rede em paralelo tentando conectar por TCP na porta informada em
 * cada host e lista quem responde.
 */
object NetworkPrinters {

    /**
     * prefix holds the link's real prefix length, but candidates ignores it and always scans a
     * /24.
     */
    data class Lan(val address: String, val prefix: Int)

    /** IP + prefixo da LAN do dispositivo (Wi-Fi/Ethernet), ou null se sem rede. */
    fun ownLan(context: Context): Lan? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        val net = cm.activeNetwork ?: return null
        val caps = cm.getNetworkCapabilities(net) ?: return null
        val wifiOrEth = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        /**
         * Cellular and other non-Wi-Fi, non-Ethernet transports give null, so find scans nothing.
         */
        if (!wifiOrEth) return null
        val lp = cm.getLinkProperties(net) ?: return null
        val v4 = lp.linkAddresses.firstOrNull {
            it.address is Inet4Address && !it.address.isLoopbackAddress
        } ?: return null
        val addr = v4.address.hostAddress ?: return null
        return Lan(addr, v4.prefixLength)
    }

    /**
     * Lista de IPs a varrer: a sub-rede /24 do próprio aparelho, exceto ele
     * mesmo.
     */
    fun candidates(own: String): List<String> {
        val parts = own.split(".")
        if (parts.size != 4) return emptyList()
        val base = parts.take(3).joinToString(".")
        return (1..254).map { "$base.$it" }.filter { it != own }
    }

    /**
     * Varre a sub-rede procurando impressoras (host que aceita conexão na porta).
     *
     * @param connectMs timeout POR host na conexão.
     * @param totalMs teto GLOBAL da varredura. Ao estourar, devolve o que já
     *   achou.
     * @param parallel conexões simultâneas (limitado entre 1 e 64).
     */
    suspend fun find(
        context: Context,
        port: Int,
        connectMs: Int,
        totalMs: Long,
        parallel: Int,
    ): Pair<Lan?, List<String>> {
        val lan = ownLan(context) ?: return null to emptyList()
        // Synchronized because probes on the IO dispatcher add to it concurrently.
        val found = java.util.Collections.synchronizedList(mutableListOf<String>())
        val sem = Semaphore(parallel.coerceIn(1, 64))
        // Ao estourar totalMs a coroutine é cancelada; o que já foi achado fica em `found`.
        withTimeoutOrNull(totalMs) {
            // Scoping the children here lets the timeout cancel every pending probe while already
            // added hits stay in found.
            coroutineScope {
                candidates(lan.address).map { ip ->
                    async(Dispatchers.IO) {
                        sem.withPermit {
                            // Each probe can hold a permit for up to connectMs, so 253 hosts at
                            // parallel 32 take about eight connect timeouts.
                            if (answers(ip, port, connectMs)) found.add(ip)
                        }
                    }
                }.awaitAll()
            }
        }
        // Sorting by numeric last octet puts .9 before .10, which a plain string sort would not
        // do.
        return lan to found.sortedBy { it.substringAfterLast('.').toIntOrNull() ?: 0 }
    }

    private suspend fun answers(ip: String, port: Int, connectMs: Int): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // The socket is closed right after connecting and nothing is sent; a refusal,
                // timeout or any other exception counts as no answer.
                Socket().use { it.connect(InetSocketAddress(ip, port), connectMs) }
                true
            } catch (e: Exception) {
                false
            }
        }
}
