/*
 * Receives an image Uri in the "imageUri" extra and copies it into the cache directory. It then
 * launches uCrop for a square crop and returns the cropped file's Uri to its caller under
 * "croppedImageUri". Every setup failure sets RESULT_CANCELED and finishes. The crop result comes
 * back through onActivityResult, which always finishes this activity.
 */
package com.miraro.dimensional

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.yalantis.ucrop.UCrop

import java.io.File
import java.io.FileOutputStream

class CropperActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageUri = intent.getParcelableExtra<Uri>("imageUri")
        if (imageUri != null) {
            startCrop(imageUri)
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun startCrop(sourceUri: Uri) {
        try {
            // Check if source URI is valid
            contentResolver.openInputStream(sourceUri)?.close() ?: run {
                Log.e("CropperActivity", "Source URI is not accessible")
                setResult(RESULT_CANCELED)
                finish()
                return
            }

            // Copy source image to a file in the cache directory
            val inputFile = File(cacheDir, "inputImage.jpg")
            contentResolver.openInputStream(sourceUri)?.use { inputStream ->
                FileOutputStream(inputFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }

            // Guards against the copy having produced no file, for instance when the second open
            // returns null.
            if (!inputFile.exists()) {
                Log.e("CropperActivity", "Failed to copy source image to cache directory")
                setResult(RESULT_CANCELED)
                finish()
                return
            }

            val destinationUri = Uri.fromFile(File(cacheDir, "croppedImage.jpg"))
            val options = UCrop.Options().apply {
                setCircleDimmedLayer(true)
                setShowCropGrid(false)
                setShowCropFrame(false)
                // Quality 100 keeps compression loss to a minimum on the saved crop.
                setCompressionQuality(100)
            }
            // The crop is locked to a 1:1 ratio and scaled to at most 450 by 450 pixels.
            UCrop.of(Uri.fromFile(inputFile), destinationUri)
                .withAspectRatio(1F, 1F)
                .withMaxResultSize(450, 450)
                .withOptions(options)
                .start(this)
        } catch (e: Exception) {
            Log.e("CropperActivity", "Error starting crop: ${e.message}", e)
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // REQUEST_CROP matches the request code used by start(this) above.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            val resultUri: Uri? = UCrop.getOutput(data!!)
            val resultIntent = Intent()
            resultIntent.putExtra("croppedImageUri", resultUri)
            setResult(RESULT_OK, resultIntent)
        } else if (resultCode == UCrop.RESULT_ERROR) {
            val cropError: Throwable? = UCrop.getError(data!!)
            cropError?.printStackTrace()
            setResult(RESULT_CANCELED)
        }
        finish()
    }
}
