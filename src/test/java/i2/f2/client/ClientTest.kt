/*
 * Runs a local HTTP server that records each request's method, path, content type and body, then
 * answers with fixed JSON; the test posts an Order through OrderClient and checks both the decoded
 * Receipt and the recorded request.
 */
package i2.f2.client

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetSocketAddress
import java.util.Date

data class Order(val orderId: String, val createdAt: Date)
data class Receipt(val status: String)

class OrderClient(baseUrl: String) : Client(baseUrl) {
    suspend fun send(order: Order): Receipt = post("orders/new", order)
}

class ClientTest {
    @Test
    fun postsJsonAndReadsAnswer() {
        var seen = ""
        // Port 0 lets the system pick a free port, which is read back from the server address
        // below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { x ->
            seen = "${x.requestMethod} ${x.requestURI} ${x.requestHeaders.getFirst("Content-Type")} " +
                x.requestBody.readBytes().decodeToString()
            // The extra total field must be ignored, since Receipt only holds status.
            val answer = """{"status":"paid","total":3}""".toByteArray()
            x.responseHeaders.add("Content-Type", "application/json")
            x.sendResponseHeaders(200, answer.size.toLong())
            x.responseBody.use { it.write(answer) }
        }
        server.start()
        try {
            val receipt = runBlocking {
                OrderClient("http://127.0.0.1:${server.address.port}").send(Order("a1", Date(1709251200000)))
            }
            assertEquals(Receipt("paid"), receipt)
            // Expects the path joined to the base URL with one slash, and the Date written as an
            // ISO-8601 string with milliseconds and offset.
            assertEquals("POST /orders/new application/json " +
                """{"orderId":"a1","createdAt":"2024-03-01T00:00:00.000+00:00"}""", seen)
        } finally {
            server.stop(0)
        }
    }
}
