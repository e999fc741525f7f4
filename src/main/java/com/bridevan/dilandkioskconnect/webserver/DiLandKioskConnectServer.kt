/*
 * Runs an embedded HTTP server on port 52000 that lets a kiosk read and download the photos held
 * as selected in PhotosManager. serve() routes each request by URI prefix and reads parameters
 * from the rest of the URI, split on '&' and '='. The selected list is returned as XML of ids and
 * names, and one photo's bytes are streamed by id. A confirmation call then removes that photo
 * from the manager, so it drops out of later listings and downloads.
 */
package com.bridevan.dilandkioskconnect.webserver

import android.util.Log
import android.util.Xml
import com.bridevan.dilandkioskconnect.Photo
import com.bridevan.dilandkioskconnect.PhotosManager
import com.bridevan.dilandkioskconnect.helpers.attribute
import com.bridevan.dilandkioskconnect.helpers.document
import com.bridevan.dilandkioskconnect.helpers.element
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.util.LinkedList

class DiLandKioskConnectServer(private val photosManager: PhotosManager) : NanoHTTPD(
    PORT
) {

    companion object {
        private const val PORT = 52000
    }

    override fun serve(session: IHTTPSession?): Response {
        // A null session skips this block and falls through to the INTERNAL_ERROR reply below.
        session?.let {
            Log.d("KioskConnectServer", it.uri)
            // Branches are checked in order with startsWith, so the first matching prefix wins;
            // for example "/testing" also answers OK TEST.
            return when {
                it.uri.startsWith("/test") ->  createStringResponse("OK TEST")
                it.uri.startsWith("/sendKioskIp") -> {
                    val parameters = parseQueryString(it.uri.replace("/sendKioskIp&", ""))
                    Log.d(
                        "KioskConnectServer",
                        "Kiosk name: ${parameters["kioskName"]} - Kiosk IP: ${parameters["kioskIp"]}"
                    )
                    createStringResponse("200 OK")
                }
                it.uri.startsWith("/getSelectedPhotos") -> createStringResponse(
                    Response.Status.OK,
                    "text/xml",
                    generatedSelectedPhotosXmlString(photosManager.selectedPhotos)
                )
                it.uri.startsWith("/getPhoto") -> {
                    val parameters = parseQueryString(it.uri.replace("/getPhoto&", ""))
                    val photoId = parameters["photoId"]
                    // The returns inside let and run leave serve directly: a missing photoId gives
                    // 400, and an id not among the selected photos gives 404.
                    photoId?.let { id ->
                        photosManager.selectedPhotos.firstOrNull { photo ->  photo.id == id }.let { photo ->
                            return if (photo != null) {
                                // Chunked transfer is used because the stream's length is not
                                // given; the manager supplies the stream by id.
                                newChunkedResponse(Response.Status.OK, "application/octet-stream", photosManager.getInputStream(photo.id))
                            } else {
                                createStringResponse(
                                    Response.Status.NOT_FOUND,
                                    "text/plain",
                                    "PHOTO NOT FOUND"
                                )
                            }
                        }
                    } ?: run {
                        return createStringResponse(
                            Response.Status.BAD_REQUEST,
                            "text/plain",
                            "PhotoId QUERY STRING PARAMETER IS MISSING"
                        )
                    }

                }
                it.uri.startsWith("/sendPhotoReceptionConfirmation") -> {
                    // The remaining "/sendPhotoReceptionConfirmation" segment has no '=', so
                    // parseQueryString filters it out and photoId is still found.
                    val parameters = parseQueryString(it.uri.replace("/getPhoto&", ""))
                    val photoId = parameters["photoId"]
                    photoId?.let { id ->
                        photosManager.removePhoto(id)
                        return createStringResponse("200 OK")
                    } ?: run {
                        return createStringResponse(
                            Response.Status.NOT_FOUND,
                            "text/plain",
                            "PHOTO NOT FOUND"
                        )
                    }
                }
                else -> createStringResponse(
                    Response.Status.NOT_FOUND,
                    "text/plain",
                    "NOT FOUND"
                )
            }
        }
        return createStringResponse(
            Response.Status.INTERNAL_ERROR,
            "text/plain",
            "ERROR"
        )
    }

    private fun createStringResponse(message: String) =
        createStringResponse(Response.Status.OK, "text/plain", message)

    private fun createStringResponse(
        status: Response.IStatus,
        mimeType: String,
        message: String
    ): Response {
        // Kotlin's UTF_16 writes a byte-order mark and then two bytes per char, so "200 OK"
        // becomes 2 + 12 = 14 bytes, and that exact size is sent as the content length.
        val messageByteArray = message.toByteArray(Charsets.UTF_16)
        return newFixedLengthResponse(
            status,
            mimeType,
            ByteArrayInputStream(messageByteArray), messageByteArray.size.toLong()
        )
    }

    /**
     * Every '?' is removed, then segments that are empty, lack '=', or start with '=' are dropped.
     * For example, "a=1&&=x&c&b=2=3" yields a=1 and b=2, since only the text between the first and
     * second '=' is kept. A repeated key keeps its last value, and "k=" maps k to an empty string.
     */
    private fun parseQueryString(queryString: String) =
        queryString.replace("?", "")
            .split("&")
            .filter { it.isNotEmpty() }
            .filter { it.contains("=") }
            .filter { it[0] != '=' }
            .map { property ->
                property.split("=")
            }.let { keyValuePairs ->
                val parameters = HashMap<String, String>()

                keyValuePairs.forEach{
                    val key = it[0]
                    val value = it[1]
                    parameters[key] = value
                }
                parameters
            }

    /**
     * The XML nests Data, Albums and one Album named Selected, which holds a Photo element per
     * selected photo in list order; an empty list leaves the Album with no children.
     */
    private fun generatedSelectedPhotosXmlString(selectedPhotos: LinkedList<Photo>): String {
        val xmlSerializer = Xml.newSerializer()
        return xmlSerializer.document {
            element("Data") {
                element("Albums") {
                   element("Album") {
                       attribute("Name", "Selected")

                       selectedPhotos.forEach { photo ->
                           element("Photo") {
                               attribute("Id", photo.id)
                               attribute("Name", photo.name)
                           }
                       }
                   }
                }
            }
        }
    }
}
