/*
 * Tests photo picking from MainActivity's ready step: the info dialog and its stored choice, the
 * GET_CONTENT picker intent, the photos the stub picker hands back, and removing one from
 * PhotosManager. Each test starts from launchReady, which resets the PhotosManager and preference
 * singletons, so the selection begins empty.
 */
package com.bridevan.dilandkioskconnect

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.CheckBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Picker
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class PhotosTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var main: ActivityController<MainActivity>
    private val activity get() = main.get()
    /**
     * Read from the singleton each time, since a relaunch replaces it.
     */
    private val photos get() = PhotosManager.getInstance(activity).selectedPhotos

    @Before
    fun launch() {
        main = Phone.launchReady()
    }

    @After
    fun close() = Phone.close(main)

    private fun confirmInfoDialog(dontShowAgain: Boolean) {
        val dialog = Phone.infoDialog(activity)!!
        // OK calls onConfirm on MainActivity with the box's state, so the box is set before the
        // click.
        dialog.findViewById<CheckBox>(R.id.chkDontShowAgain)!!.isChecked = dontShowAgain
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Phone.idleUntil { true }
    }

    private fun assertPickerOpened() {
        // Consumes the started intent, so a later check sees only newer starts.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    }

    @Test
    fun infoDialogShowsAgainUnlessDontShowAgainIsTicked() {
        Phone.tapChooseImage(activity)
        confirmInfoDialog(dontShowAgain = false)
        assertPickerOpened()
        Phone.tapChooseImage(activity)
        // Left unticked, the dialog shows on every tap.
        assertNotNull(Phone.infoDialog(activity))
    }

    @Test
    fun dontShowAgainIsStoredAndSkipsTheDialog() {
        Phone.tapChooseImage(activity)
        confirmInfoDialog(dontShowAgain = true)
        assertPickerOpened()
        // Closing and relaunching resets the singletons but keeps stored preferences, so the
        // choice must have been persisted, not just held in memory.
        Phone.close(main)

        main = Phone.launchReady()
        Phone.tapChooseImage(activity)
        assertNull(Phone.infoDialog(activity))
        assertPickerOpened()
    }

    @Test
    fun pickedImagesAreAddedWithNameAndBytes() {
        val files = listOf("a.jpg", "b.jpg").map { name ->
            folder.newFile(name).apply { writeBytes("bytes of $name".toByteArray()) }
        }
        Phone.pickPhotos(activity, files)
        assertEquals(listOf("a.jpg", "b.jpg"), photos.map { it.name })
        // Ids are content URIs under the stub picker's authority.
        assertTrue(photos.all { it.id.startsWith("content://${Picker.AUTHORITY}/document/image:") })
        assertEquals("bytes of b.jpg", photos[1].fileStream!!.readBytes().decodeToString())

        Phone.tapChooseImage(activity)
        confirmInfoDialog(dontShowAgain = false)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // A cancelled picker leaves the earlier selection as it was.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertEquals(2, photos.size)
    }

    @Test
    fun removingAPhotoClosesItsStream() {
        Phone.pickPhotos(activity, listOf(folder.newFile("a.jpg").apply { writeText("a") }))
        val photo = photos.single()
        // An unknown id returns false and changes nothing.
        assertFalse(PhotosManager.getInstance(activity).removePhoto("content://unknown"))
        assertEquals(1, photos.size)
        assertTrue(PhotosManager.getInstance(activity).removePhoto(photo.id))
        assertTrue(photos.isEmpty())
        // Removing a photo closes its stream, so reading it afterwards throws IOException.
        assertTrue(runCatching { photo.fileStream!!.read() }.exceptionOrNull() is IOException)
    }
}
