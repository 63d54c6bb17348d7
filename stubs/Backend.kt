// Stand-in for the app's backend, a billing service that this project does not hold: a small HTTP
// server on this machine. It makes a WeChat order of what it is sent, answers the user's record
// (unpaid unless a test sets `paid`), the return page and, for any other path, the home page.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object Backend {
    var paid = false
    val orders = mutableListOf<String>()

    /** Its address; it starts on first use. */
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val query = ex.requestURI.rawQuery ?: ""
            val body = when (ex.requestURI.path) {
                "/order" -> {
                    orders += query
                    val n = orders.size
                    """{"appid":"wx0","partnerid":"1","prepayid":"wx$n","package":"Sign=WXPay","noncestr":"$n",""" +
                        """"timestamp":"${System.currentTimeMillis() / 1000}","sign":"${query.hashCode()}"}"""
                }
                "/user" -> """{"vip":$paid}"""
                "/return_url.php" -> "<meta charset=utf-8>支付完成"
                else -> "<button onclick=\"android.callPayWx('6.00','wxvip')\">VIP 6.00</button>"
            }.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        "http://127.0.0.1:${server.address.port}"
    }
}
