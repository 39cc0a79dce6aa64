// Replacement server (stand-in for the app's backend): runs it on its own, `Main [port]` (default 8088), until stopped.
package com.galvetor.stubserver

fun main(args: Array<String>) {
    val server = StubServer().start(args.getOrNull(0)?.toInt() ?: 8088)
    println("Replacement server at ${server.baseUrl}")
    Thread.currentThread().join()
}
