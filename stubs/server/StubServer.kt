// Replacement server (stand-in for the app's backend): the REST API, both hubs and the media files on one port of 127.0.0.1.
package com.galvetor.stubserver

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Start with [start] (0 = a free port); the app's `galvetor.server` setting is [baseUrl]. */
class StubServer : AutoCloseable {
    val store = Store()
    private val mailLog = CopyOnWriteArrayList<String>()
    /** Every mail line printed so far (verification and reset links). */
    val mails: List<String> get() = mailLog
    private val media = Media(store)
    private val rest = Rest(store) { line -> println(line); mailLog += line }
    private var server: HubServer? = null
    /** "http://127.0.0.1:<port>/" once started. */
    val baseUrl: String get() = store.baseUrl

    fun start(port: Int = 0): StubServer {
        lateinit var s: HubServer
        s = HubServer(mapOf("/hub/upload" to UploadHub(store, media), "/hub/private-messaging" to MessagingHub(store)), http = { r ->
            while (s.mws.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit   // MockWebServer keeps every request: drop them
            rest.handle(r) ?: media(r)
        }).start(port)
        server = s
        store.baseUrl = "http://127.0.0.1:${s.port}/"
        return this
    }

    override fun close() { server?.close() }
}
