/*
 * Keeps one process-wide list of selected photos and opens their content by id. The single
 * instance comes from getInstance and holds only the application context, so it can outlive any
 * activity. getInputStream parses a photo id as a URI for the content resolver. removePhoto closes
 * a photo's stream before it drops the photo from the list.
 */
package com.bridevan.dilandkioskconnect

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.LinkedList

class PhotosManager private constructor(ctx: Context) {

    private val context: Context = ctx.applicationContext

    var selectedPhotos: LinkedList<Photo> = LinkedList()

    fun addPhoto(photoId: String, photoName: String, fileStream: InputStream?){
        selectedPhotos.add(Photo(photoId, photoName, fileStream))
    }

    fun removePhoto(photoId: String): Boolean{
        // Only the first photo with a matching id is removed; the method returns false when none
        // matches.
        selectedPhotos.find {
            it.id == photoId
        }?.let {
            it.fileStream?.close()
            selectedPhotos.remove(it)
            return true
        }
        return false
    }

    @Throws(FileNotFoundException::class)
    fun getInputStream(photoId: String) =
        context.contentResolver.openInputStream(Uri.parse(photoId))

    companion object {

        private var instance: PhotosManager? = null

        fun getInstance(ctx: Context): PhotosManager {
            if (instance == null) {
                instance = PhotosManager(ctx)
            }
            return instance!!
        }

    }
}
