/*
 * Follows a profile image from the bridge through CropperActivity and the uCrop activity back to
 * MainActivity. It then checks the sizes of the cropped file and the uploaded files.
 * firebase.storage.dir points at a temporary folder, where the test looks for profileImages/<uid>.
 * Other tests check that an unreadable input ends the cropper cancelled and that non-image bytes
 * start nothing.
 */
package com.miraro.dimensional

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import com.yalantis.ucrop.UCropActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ProfileImageTest : AppTest() {

    @get:Rule
    val storage = TemporaryFolder()

    @Before
    fun localStorage() {
        System.setProperty("firebase.storage.dir", storage.root.path)
        // currentUser lives in the companion object, so without this a previous test's user would
        // remain.
        MainActivity.currentUser = null
    }

    /** Plays Android's part: starts the activities the app asks for and hands each result back. */
    private fun selectAndCrop(image: String): Uri {
        bridge.selectImage(image)
        // Each started intent is run by hand, and its result is handed back to the activity that
        // asked for it.
        val cropperIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(cropperIntent.hasExtra("imageUri"))
        val cropper = Robolectric.buildActivity(CropperActivity::class.java, cropperIntent).setup().get()
        val uCropIntent = shadowOf(cropper).nextStartedActivityForResult.intent
        val uCrop = Robolectric.buildActivity(UCropActivity::class.java, uCropIntent).setup().get()
        // uCrop's result goes to the cropper first and the cropper's to MainActivity second, the
        // order a real run follows.
        shadowOf(cropper).receiveResult(uCropIntent, shadowOf(uCrop).resultCode, shadowOf(uCrop).resultIntent)
        shadowOf(activity).receiveResult(cropperIntent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        idle()
        return shadowOf(cropper).resultIntent.getParcelableExtra("croppedImageUri")!!
    }

    private fun size(file: File) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(file.path, it) }.let { listOf(it.outWidth, it.outHeight, it.outMimeType) }

    @Test
    fun selectedImageIsCroppedSquareAndUploadedForTheSignedInUser() {
        start()
        selectAndCrop(base64Image(900, 600))
        // No user is signed in yet, so the upload is reported as false.
        assertTrue(lastScript().contains("\"profileImageUploaded\":false"))

        bridge.sendIdToken("user-token")
        idle()
        val cropped = selectAndCrop(base64Image(900, 600))
        // The 900 by 600 input is expected back as a 450 by 450 JPEG.
        assertEquals(listOf(450, 450, "image/jpeg"), size(File(cropped.path!!)))
        assertTrue(lastScript().contains("\"profileImageUploaded\":true"))
        val folder = File(storage.root, "profileImages/${MainActivity.currentUser!!.uid}")
        // Three square JPEGs are expected under the user's folder: 150, 480 and 1242 pixels.
        assertEquals(listOf(150, 150, "image/jpeg"), size(File(folder, "thumbnail.jpg")))
        assertEquals(listOf(480, 480, "image/jpeg"), size(File(folder, "cropped.jpg")))
        assertEquals(listOf(1242, 1242, "image/jpeg"), size(File(folder, "fullSize.jpg")))
    }

    @Test
    fun aCropperThatCannotReadTheImageFinishesCancelled() {
        start()
        bridge.selectImage(base64Image(900, 600))
        val cropperIntent = shadowOf(activity).nextStartedActivityForResult.intent
        // Removing this cache file before the cropper starts leaves it nothing to read.
        File(activity.cacheDir, "croppedImage.jpg").delete()
        val cropper = Robolectric.buildActivity(CropperActivity::class.java, cropperIntent).setup().get()
        assertTrue(cropper.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).resultCode)
    }

    @Test
    fun bytesThatAreNoImageOpenNothing() {
        start()
        // Valid base64 whose bytes are not an image, so no cropper is started.
        bridge.selectImage("data:image/png;base64,bm90IGFuIGltYWdl")
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
