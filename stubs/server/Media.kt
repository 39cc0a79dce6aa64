// Replacement server (stand-in for the app's backend): in-memory media files (uploaded JPEGs, generated reaction emoji PNGs).
package com.galvetor.stubserver

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** Files under `<base>storage/`: `media/<n>.jpg` (uploads) and `emoji/<code>.png` (placeholders). */
class Media(private val store: Store) {
    class Image(val url: String, val width: Int, val height: Int)

    private val files = ConcurrentHashMap<String, ByteArray>()   // path after "storage/" → bytes
    private val counter = AtomicInteger()

    /** Stores a JPEG and reads its size; throws IllegalArgumentException when it is not a readable JPEG. */
    fun saveJpeg(bytes: ByteArray): Image {
        require(bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) { "The file is not a JPEG image" }
        val img = ImageIO.read(ByteArrayInputStream(bytes)) ?: throw IllegalArgumentException("The image could not be read")
        val name = "media/${counter.incrementAndGet()}.jpg"
        files[name] = bytes
        return Image(store.baseUrl + "storage/" + name, img.width, img.height)
    }

    /** GET on a stored file or an emoji code; null for any other request. */
    operator fun invoke(r: RecordedRequest): MockResponse? {
        val path = r.requestUrl?.encodedPath ?: return null
        if (r.method != "GET" || !path.startsWith("/storage/")) return null
        val name = path.removePrefix("/storage/")
        val code = name.removePrefix("emoji/").removeSuffix(".png")
        val bytes = files[name] ?: if (name.startsWith("emoji/") && name.endsWith(".png") && code.isNotEmpty() && '/' !in code)
            files.computeIfAbsent(name) { emoji(code) } else return null
        return MockResponse().setHeader("Content-Type", if (name.endsWith(".png")) "image/png" else "image/jpeg")
            .setBody(Buffer().write(bytes))
    }

    /** Placeholder emoji: one filled circle on a transparent square, its hue taken from the code. */
    private fun emoji(code: String): ByteArray {
        val img = BufferedImage(72, 72, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.getHSBColor((code.hashCode() and 0xFFFF) / 65536f, 0.75f, 0.95f)
        g.fillOval(4, 4, 64, 64)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
