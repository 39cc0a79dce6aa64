/*
 * Makes test posts by driving the app's own UploadHubClient against the stub server, and holds two
 * shared helpers: a generated JPEG used as photo bytes, and a matcher for grid photo tiles.
 * publish connects, then for each description starts a post, uploads the JPEG in chunks and waits
 * for the finished post id. All client callbacks feed one channel, and next() reads them in order.
 * Each step therefore has to await the event caused by the call before it. noCrossfade replaces
 * Coil's singleton loader, and tests call it in a Before hook.
 */
package com.galvetor.android.content

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import coil.Coil
import coil.intercept.Interceptor
import com.galvetor.android.AppTest
import com.galvetor.android.GalveTorApplication
import com.galvetor.android.core.network.UploadHubClient
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Test data for the content tests: posts with a photo, made through the upload hub. */
object PostUploads {
    /** A small real JPEG (60x40). */
    val jpeg: ByteArray = ByteArrayOutputStream().also {
        // A blank 60x40 RGB image encoded by ImageIO, built once when the object is first used.
        ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    /** A photo tile of a grid: clickable, with no text and no description. */
    val tile = SemanticsMatcher("photo tile") {
        // Only clickable nodes with neither Text nor ContentDescription match, which leaves out
        // buttons and labelled icons.
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config
    }

    /** Crossfades off: a crossfade redraws until the looper's clock moves, which Compose's idle wait doesn't do. */
    fun noCrossfade(app: GalveTorApplication) = Coil.setImageLoader(
        app.newImageLoader().newBuilder().components {
            // Every request is rebuilt with crossfade(false) before it goes on down the chain. The
            // loader is a copy of app.newImageLoader(), installed as Coil's singleton.
            add(object : Interceptor {
                override suspend fun intercept(chain: Interceptor.Chain) =
                    chain.proceed(chain.request.newBuilder().crossfade(false).build())
            })
        }.build(),
    )

    /** Publishes one post per description for [a] with the app's own UploadHubClient; returns their ids. */
    fun publish(a: AppTest.Account, vararg descriptions: String): List<Int> = runBlocking(Dispatchers.IO) {
        // An unlimited buffer means trySend from a callback never fails or drops an event.
        val events = Channel<Any?>(Channel.UNLIMITED)
        val client = UploadHubClient().apply {
            onConnected = { events.trySend(Unit) }
            // The ready event carries a list, and its first element serves as the file id.
            onReadyForUpload = { events.trySend(it.first()) }
            onUploadComplete = { _, id -> events.trySend(id) }
            // Errors enter the channel as exceptions, so next() rethrows them on the test's
            // thread.
            onError = { _, m -> events.trySend(IllegalStateException(m)) }
        }
        // Each event may take up to 15_000 ms. An Exception value is thrown instead of returned.
        suspend fun next() = withTimeout(15_000) { events.receive() }.also { if (it is Exception) throw it }
        client.connect("local-app-key", a.login, a.token)
        // The first event only signals the connection, so its value is dropped.
        next()
        descriptions.map { d ->
            client.startCreatePost(d, hasVideo = false)
            // After startCreatePost the next event must be the file id string. Any other event
            // makes the cast fail.
            val fileId = next() as String
            val chunks = UploadHubClient.splitToChunks(jpeg)
            // check fails the call if any chunk, given by index i out of chunks.size, is not
            // acknowledged.
            chunks.forEachIndexed { i, c -> check(client.uploadChunkAndAwait(fileId, i, chunks.size, c)) }
            // The Int sent by onUploadComplete is the new post's id.
            next() as Int
        }.also { client.disconnect() }
    }
}
