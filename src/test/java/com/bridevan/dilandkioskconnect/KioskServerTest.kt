/*
 * Tests the HTTP server that MainActivity runs on port 52000 once the kiosk network is available,
 * calling it over loopback with HttpURLConnection. Each test starts from launchReady, so the
 * server is already listening. selectedPhotos parses the XML photo list. The photo test picks real
 * temporary files through the stub picker, then lists, fetches and confirms them over HTTP.
 */
package com.bridevan.dilandkioskconnect

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.w3c.dom.Element
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
class KioskServerTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun launch() {
        main = Phone.launchReady()
    }

    @After
    fun close() = Phone.close(main)

    private class Answer(val status: Int, val type: String?, val body: ByteArray) {
        // Java's UTF-16 charset reads a byte order mark if there is one and otherwise takes
        // big-endian.
        val text get() = String(body, Charsets.UTF_16)
    }

    private fun get(path: String): Answer {
        val connection = URL("http://127.0.0.1:52000$path").openConnection() as HttpURLConnection
        // HttpURLConnection throws from inputStream for error codes, so the bodies of 4xx and 5xx
        // answers come from errorStream.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return Answer(connection.responseCode, connection.contentType, stream.use { it.readBytes() })
    }

    /** (Id, Name) of each Photo in the one album. */
    private fun selectedPhotos(): List<Pair<String, String>> {
        val answer = get("/getSelectedPhotos")
        assertEquals("text/xml", answer.type)
        // Parses the raw bytes, so the parser rather than the test settles the text encoding.
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(answer.body.inputStream()).documentElement
        // item(0) must exist even when no photo is selected, since an empty selection is an Album
        // with no Photo children.
        val album = root.getElementsByTagName("Album").item(0) as Element
        assertEquals(listOf("Data", "Albums", "Selected"), listOf(
            root.tagName, (album.parentNode as Element).tagName, album.getAttribute("Name")
        ))
        val photos = album.getElementsByTagName("Photo")
        return (0 until photos.length).map { photos.item(it) as Element }
            .map { it.getAttribute("Id") to it.getAttribute("Name") }
    }

    @Test
    fun answersTestKioskIpAndUnknownPaths() {
        assertEquals(200, get("/test").status)
        assertEquals("OK TEST", get("/test").text)

        // Parameters follow the path after '&' with no '?', which is the form these routes are
        // asserted to answer.
        val kiosk = get("/sendKioskIp&kioskName=K1&kioskIp=127.0.0.2")
        assertEquals(200 to "200 OK", kiosk.status to kiosk.text)
        assertTrue(ShadowLog.getLogsForTag("KioskConnectServer")
            .any { it.msg == "Kiosk name: K1 - Kiosk IP: 127.0.0.2" })

        val unknown = get("/nothing")
        assertEquals(404 to "NOT FOUND", unknown.status to unknown.text)
    }

    @Test
    fun listsServesAndForgetsTheSelectedPhotos() {
        assertEquals(emptyList<Pair<String, String>>(), selectedPhotos())
        // The 3000 bytes cycle through all 256 byte values about twelve times, so the served body
        // is compared byte for byte.
        val bytes = ByteArray(3000) { it.toByte() }
        Phone.pickPhotos(main.get(), listOf(
            folder.newFile("a.jpg").apply { writeBytes(bytes) },
            folder.newFile("b.jpg").apply { writeText("b") }
        ))
        val photos = selectedPhotos()
        assertEquals(listOf("a.jpg", "b.jpg"), photos.map { it.second })
        val (id, _) = photos[0]

        // Fetching twice must give the same full bytes, so serving a photo does not remove it from
        // the list.
        repeat(2) {
            // The id is a content URI, so it is URL-encoded here; the confirmation call below
            // sends it unencoded.
            val photo = get("/getPhoto&photoId=" + URLEncoder.encode(id, "UTF-8"))
            assertEquals(200, photo.status)
            assertArrayEquals(bytes, photo.body)
        }
        assertEquals(404 to "PHOTO NOT FOUND", get("/getPhoto&photoId=content://none").let { it.status to it.text })
        // A missing photoId is a bad request here, while a confirmation without one answers 404
        // below.
        assertEquals(400, get("/getPhoto").status)

        val confirmation = get("/sendPhotoReceptionConfirmation&photoId=$id")
        assertEquals(200 to "200 OK", confirmation.status to confirmation.text)
        // Confirming removes only that photo from the served list.
        assertEquals(listOf(photos[1]), selectedPhotos())
        val missing = get("/sendPhotoReceptionConfirmation")
        assertEquals(404 to "PHOTO NOT FOUND", missing.status to missing.text)
    }
}
