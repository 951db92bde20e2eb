/*
 * Turns a chosen image into three JPEG sizes and stores them in Firebase Storage under the user's
 * profileImages folder. processAndUploadImage starts one resizeAndUpload per size. Each of those
 * decodes the URI, scales and compresses the image, and returns a CompletableDeferred that the
 * upload listeners complete. The caller awaits the three results and reports success only when all
 * three uploads succeed. isValidImage is a separate check that reads only an image file's bounds.
 */
package com.miraro.dimensional.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import kotlinx.coroutines.CompletableDeferred
import java.io.ByteArrayOutputStream
import java.io.File

suspend fun processAndUploadImage(context: Context, imageUri: Uri, userId: String?): Boolean {
    if (userId == null) {
        throw IllegalArgumentException("User ID cannot be null")
    }

    val storageInstance = FirebaseStorage.getInstance()
    val thumbnailRef = storageInstance.getReference("profileImages/$userId/thumbnail.jpg")
    val croppedRef = storageInstance.getReference("profileImages/$userId/cropped.jpg")
    val fullSizeRef = storageInstance.getReference("profileImages/$userId/fullSize.jpg")

    // resizeAndUpload is not suspending, so each call decodes, scales and compresses before it
    // returns. The three decodes therefore run one after another on the caller's thread, while the
    // uploads proceed together.
    val uploadThumbnailSuccess = resizeAndUpload(context, imageUri, thumbnailRef, 150, 150)
    val uploadCroppedSuccess = resizeAndUpload(context, imageUri, croppedRef, 480, 480)
    val uploadFullSizeSuccess = resizeAndUpload(context, imageUri, fullSizeRef, 1242, 1636)

    // Wait for the uploads in order, stopping at the first failure
    if (!uploadThumbnailSuccess.await()) return false
    // An early return here does not cancel the uploads that are still running.
    if (!uploadCroppedSuccess.await()) return false
    return uploadFullSizeSuccess.await()
}

private fun resizeAndUpload(context: Context, imageUri: Uri, storageRef: StorageReference, targetWidth: Int, targetHeight: Int): CompletableDeferred<Boolean> {
    val result = CompletableDeferred<Boolean>()

    try {
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        // Directly decode the image using the URI
        val originalBitmap = context.contentResolver.openInputStream(imageUri).use { inputStream ->
            BitmapFactory.decodeStream(inputStream, null, options)
        } ?: throw IllegalArgumentException("Failed to decode image")

        // Resizing code
        val width = originalBitmap.width
        val height = originalBitmap.height
        val widthRatio = targetWidth.toFloat() / width
        val heightRatio = targetHeight.toFloat() / height
        // Taking the smaller ratio keeps the aspect ratio and fits the image inside the box. A
        // 3000x2000 photo with a 480x480 box gives ratios 0.16 and 0.24, so 0.16 is used and the
        // result is 480x320. Images smaller than the box are scaled up, because the ratio is then
        // above 1.
        val scaleFactor = minOf(widthRatio, heightRatio)

        val matrix = Matrix().apply { postScale(scaleFactor, scaleFactor) }
        val resizedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix, true)
        originalBitmap.recycle() // Recycle the original after resizing

        ByteArrayOutputStream().use { outputStream ->
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            val dataToUpload = outputStream.toByteArray()
            resizedBitmap.recycle() // Now we can recycle after compression

            val uploadTask = storageRef.putBytes(dataToUpload)
            uploadTask.addOnSuccessListener {
                result.complete(true)
            }.addOnFailureListener { exception ->
                Log.e("Upload", "Failed to upload image: ${exception.message}", exception)
                result.complete(false)
            }
        }

    } catch (e: Exception) {
        Log.e("ResizeUpload", "Error processing and uploading image: ${e.message}", e)
        // For a failed open, decode or compress, the deferred resolves to false, so the awaiting
        // caller gets false rather than an exception.
        result.complete(false)
    }

    return result
}

/** True when the file decodes as an image with a width and a height. */
fun isValidImage(file: File): Boolean {
    // inJustDecodeBounds reads only the header and allocates no pixels, so a file that cannot be
    // decoded leaves the width and height not positive.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, options)
    return options.outWidth > 0 && options.outHeight > 0
}
