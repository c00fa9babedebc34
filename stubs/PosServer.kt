/*
 * Stand-in for the merchant's POS API, the server that nativeext.Api calls (it can't be had here).
 * A small HTTPS server on a port of 127.0.0.1 that answers the calls this project makes, from the
 * orders of a JSON data file that a user writes, kept in memory:
 *   {"token": "...", "store_status": "open|close|pause",
 *    "orders": [{"order_uuid", "order_id", "customer_name", "status_raw", "total", "source": "pos|online"}]}
 * Its certificate is self-signed, made by keytool when it starts if its key store file (a PKCS12
 * file, password "standin") does not exist yet; the app's JVM trusts it by taking that file as
 * its trust store (-Djavax.net.ssl.trustStore). Start it with README's command.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class PosServer(dataFile: File, keyStore: File, port: Int = 0) {
    private val data = JSONObject(dataFile.readText())
    private val token = data.getString("token")
    private val orders: JSONArray = data.optJSONArray("orders") ?: JSONArray()
    private val server: HttpsServer

    /** Push ids that testAccept and ackPush received, in order. */
    val pushIds = mutableListOf<String>()

    init {
        if (!keyStore.exists()) makeKeyStore(keyStore)
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    val base: String get() = "https://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    /** The order's status_raw as the server now holds it, or null for an unknown order. */
    @Synchronized fun status(uuid: String): String? = find(uuid)?.getString("status_raw")

    private fun find(uuid: String): JSONObject? = all().firstOrNull { it.getString("order_uuid") == uuid }

    @Synchronized private fun handle(ex: HttpExchange) {
        val method = ex.requestURI.path.trim('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.bufferedReader().readText().ifBlank { "{}" }
        val authorized = ex.requestHeaders.getFirst("Authorization") == "Bearer $token"
        val reply = if (authorized) answer(ex.requestMethod, method, query, JSONObject(body)) else null
        when {
            !authorized -> send(ex, 401, JSONObject().put("msg", "unauthorized"), method)
            reply == null -> send(ex, 404, JSONObject().put("msg", "no such call"), method)
            else -> send(ex, 200, reply, method)
        }
    }

    private fun answer(verb: String, method: String, query: Map<String, String>, body: JSONObject): JSONObject? = when ("$verb $method") {
        "GET fetchDashboardData" -> ok(JSONObject()
            .put("total_sales", all().fold(BigDecimal.ZERO) { sum, o -> sum + BigDecimal(o.get("total").toString()) }.toPlainString())
            .put("pos_orders", all().count { it.optString("source") == "pos" })
            .put("online_orders", all().count { it.optString("source") == "online" }))
        "POST getOrderingStatus" -> ok(JSONObject().put("store_status", data.optString("store_status")))
        "GET OrderListNew" -> {
            val limit = query["limit"]?.toIntOrNull() ?: 20
            val page = query["page"]?.toIntOrNull() ?: 1
            val rows = all().drop((page - 1) * limit).take(limit).map { o ->
                JSONObject().put("order_uuid", o.get("order_uuid")).put("order_id", o.get("order_id"))
                    .put("customer_name", o.get("customer_name")).put("status_raw", o.get("status_raw"))
            }
            if (rows.isEmpty()) JSONObject().put("code", 3).put("msg", "no orders")
            else ok(JSONObject().put("data", JSONArray(rows)).put("limit", limit).put("page", page))
        }
        "POST acceptOrder" -> find(body.optString("order_uuid"))?.let { it.put("status_raw", "accepted"); ok(JSONObject()) }
            ?: JSONObject().put("code", 2).put("msg", "unknown order")
        "POST testAccept", "POST ackPush" -> { pushIds.add(body.optString("push_id")); ok(JSONObject()) }
        else -> null
    }

    private fun all() = (0 until orders.length()).map { orders.getJSONObject(it) }

    private fun ok(details: JSONObject) = JSONObject().put("code", 1).put("details", details)

    private fun send(ex: HttpExchange, http: Int, reply: JSONObject, method: String) {
        println("POS stand-in: ${ex.requestMethod} /$method -> $http ${reply.optInt("code")}")
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(http, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        val PASSWORD = "standin".toCharArray()

        private fun makeKeyStore(file: File) {
            file.absoluteFile.parentFile.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "pos", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(PASSWORD)).inheritIO().start()
            check(p.waitFor() == 0) { "keytool could not make ${file.path}" }
        }
    }
}

/** Arguments: the data file, the port (8443) and the key store file (target/pos-standin.p12). */
fun main(args: Array<String>) {
    val server = PosServer(File(args[0]), File(args.getOrElse(2) { "target/pos-standin.p12" }), args.getOrElse(1) { "8443" }.toInt())
    println("POS stand-in listening on ${server.base}")
}
