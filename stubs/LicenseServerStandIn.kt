/*
 * Stand-in for the licence server, for the tests and the start command on this machine. It is no
 * licence server: a few lines on the JDK's HTTP server that refuse every request with a JSON
 * object (ok false, status "refused", a message). start() points LicenseManager at it through the
 * system property smartgauge.license.url.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object LicenseServerStandIn {
    const val MESSAGE = "ลายเซ็นนี้ไม่ได้รับอนุมัติ (เซิร์ฟเวอร์ทดสอบ)"
    private var server: HttpServer? = null

    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                exchange.requestBody.readBytes()
                val body = """{"ok":false,"status":"refused","message":"$MESSAGE"}""".toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(403, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        server = running
        val url = "http://127.0.0.1:${running.address.port}/license_api.php"
        System.setProperty("smartgauge.license.url", url)
        return url
    }
}
