// Replacement server (stand-in for the app's backend): SignalR hubs (JSON protocol over WebSockets) and plain HTTP on one MockWebServer port.
package com.galvetor.stubserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

/** Record separator that ends every hub message. */
private const val RS = '\u001e'
private val gson = Gson()

/** One connected client of one hub; send calls may come from any thread. */
class HubConn(val hub: String, val url: HttpUrl, private val ws: WebSocket) {
    /** URL-decoded query parameter of the socket URL (login, auth_token, …). */
    fun query(name: String): String? = url.queryParameter(name)
    fun sendRaw(json: String): Boolean = ws.send(json + RS)
    fun invoke(target: String, vararg args: Any?) = sendRaw(JsonObject().apply {
        addProperty("type", 1); addProperty("target", target); add("arguments", gson.toJsonTree(args))
    }.toString())
    /** Close message; the client closes the socket itself. */
    fun close(error: String? = null) =
        sendRaw(JsonObject().apply { addProperty("type", 7); error?.let { addProperty("error", it) } }.toString())
}

/** One hub. The value returned by onInvocation is the completion's result. */
interface HubHandler {
    fun onConnected(c: HubConn) {}
    fun onInvocation(c: HubConn, target: String, args: JsonArray): Any? = null
    fun onDisconnected(c: HubConn) {}
}

/** Hubs at their paths, every other request to [http] (404 when it returns null). */
class HubServer(
    private val hubs: Map<String, HubHandler>,
    private val pingSeconds: Long = 10,
    private val http: (RecordedRequest) -> MockResponse? = { null },
) : AutoCloseable {
    val mws = MockWebServer()
    private val conns: MutableSet<HubConn> = ConcurrentHashMap.newKeySet()
    private val pinger = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "hub-ping").apply { isDaemon = true } }
    val port get() = mws.port

    fun start(port: Int = 0): HubServer {
        mws.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                try { route(request) } catch (e: Exception) { MockResponse().setResponseCode(500).setBody(e.toString()) }
        }
        mws.start(InetAddress.getByName("127.0.0.1"), port)
        // Pings go out every pingSeconds, 10 by default; an ASP.NET Core SignalR server's default
        // keep-alive interval is 15 seconds.
        pinger.scheduleAtFixedRate({ conns.forEach { runCatching { it.sendRaw("""{"type":6}""") } } },
            pingSeconds, pingSeconds, TimeUnit.SECONDS)
        return this
    }

    override fun close() { pinger.shutdownNow(); mws.shutdown() }

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val path = url.encodedPath
        if (r.method == "POST" && path.endsWith("/negotiate") && hubs.containsKey(path.removeSuffix("/negotiate"))) {
            val body = JsonObject().apply {
                addProperty("connectionId", UUID.randomUUID().toString())
                addProperty("connectionToken", UUID.randomUUID().toString())
                addProperty("negotiateVersion", 1)
                // Only WebSockets is offered, whereas an ASP.NET Core SignalR server by default
                // also lists Server-Sent Events and long polling.
                add("availableTransports", JsonParser.parseString("""[{"transport":"WebSockets","transferFormats":["Text","Binary"]}]"""))
            }
            return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
        }
        val hub = hubs[path]
        if (hub != null && r.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            return MockResponse().withWebSocketUpgrade(Listener(path, url, hub))
        }
        return http(r) ?: MockResponse().setResponseCode(404)
    }

    private inner class Listener(val hubPath: String, val url: HttpUrl, val hub: HubHandler) : WebSocketListener() {
        private val buf = StringBuilder()
        private var conn: HubConn? = null      // set after the handshake

        override fun onOpen(webSocket: WebSocket, response: Response) {}

        // The Java client sends binary frames: both kinds carry UTF-8 JSON records.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

        override fun onMessage(webSocket: WebSocket, text: String) {
            buf.append(text)
            while (true) {
                val i = buf.indexOf(RS)
                if (i < 0) break
                val record = buf.substring(0, i); buf.delete(0, i + 1)
                handle(webSocket, JsonParser.parseString(record).asJsonObject)
            }
        }

        private fun handle(ws: WebSocket, m: JsonObject) {
            val c = conn
            if (c == null) {                   // handshake
                // Only the protocol name is checked and the version field is ignored, unlike a
                // SignalR server, which also rejects a version it does not support.
                if (m["protocol"]?.asString != "json") {
                    ws.send("""{"error":"Only the json protocol is supported"}$RS"""); ws.close(1000, null); return
                }
                ws.send("{}$RS")
                val nc = HubConn(hubPath, url, ws); conn = nc; conns += nc
                hub.onConnected(nc)
                return
            }
            // No client timeout is kept: a silent client stays connected, while an ASP.NET Core
            // SignalR server drops one after 30 seconds by default.
            when (m["type"]?.asInt) {
                1 -> {                         // invocation; invocationId only for invoke()
                    val id = m["invocationId"]?.asString
                    val reply = JsonObject().apply { addProperty("type", 3); addProperty("invocationId", id) }
                    try {
                        reply.add("result", gson.toJsonTree(hub.onInvocation(c, m["target"].asString, m["arguments"]?.asJsonArray ?: JsonArray())))
                    } catch (e: Exception) {
                        reply.addProperty("error", "${e.javaClass.simpleName}: ${e.message}")
                    }
                    if (id != null) c.sendRaw(reply.toString())
                }
                // Streaming invocations get an error completion, whereas an ASP.NET Core SignalR
                // hub would run its streaming method.
                4 -> c.sendRaw("""{"type":3,"invocationId":${gson.toJson(m["invocationId"]?.asString)},"error":"streaming not supported"}""")
                else -> {}                     // pings, close and the rest need no answer
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
        private fun gone() { conn?.let { if (conns.remove(it)) hub.onDisconnected(it) } }
    }
}
