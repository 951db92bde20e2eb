// Small replacement for uCrop, which no registry here serves: the same calls, and an activity that
// does the real work without the gesture UI. It cuts the largest centred region of the asked aspect
// ratio, scales it down to the max result size and writes it as JPEG to the destination file.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

class UCrop private constructor(source: Uri, destination: Uri) {
    private val extras = Bundle().apply {
        putParcelable(EXTRA_INPUT_URI, source)
        putParcelable(EXTRA_OUTPUT_URI, destination)
    }

    fun withAspectRatio(x: Float, y: Float) = apply { extras.putFloat(EXTRA_ASPECT_RATIO, x / y) }

    fun withMaxResultSize(width: Int, height: Int) = apply {
        extras.putInt(EXTRA_MAX_WIDTH, width)
        extras.putInt(EXTRA_MAX_HEIGHT, height)
    }

    fun withOptions(options: Options) = apply { extras.putAll(options.extras) }

    fun start(activity: Activity) =
        activity.startActivityForResult(Intent(activity, UCropActivity::class.java).putExtras(extras), REQUEST_CROP)

    class Options {
        internal val extras = Bundle()
        // These three flags are only stored, since UCropActivity reads just the quality, whereas
        // uCrop's own crop screen draws with them.
        fun setCircleDimmedLayer(circle: Boolean) = extras.putBoolean("circleDimmedLayer", circle)
        fun setShowCropGrid(show: Boolean) = extras.putBoolean("showCropGrid", show)
        fun setShowCropFrame(show: Boolean) = extras.putBoolean("showCropFrame", show)
        fun setCompressionQuality(quality: Int) = extras.putInt(EXTRA_QUALITY, quality)
    }

    companion object {
        const val REQUEST_CROP = 69
        const val RESULT_ERROR = 96
        internal const val EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri"
        internal const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"
        internal const val EXTRA_ERROR = "com.yalantis.ucrop.Error"
        internal const val EXTRA_ASPECT_RATIO = "com.yalantis.ucrop.AspectRatio"
        internal const val EXTRA_MAX_WIDTH = "com.yalantis.ucrop.MaxSizeX"
        internal const val EXTRA_MAX_HEIGHT = "com.yalantis.ucrop.MaxSizeY"
        internal const val EXTRA_QUALITY = "com.yalantis.ucrop.CompressionQuality"

        @JvmStatic
        fun of(source: Uri, destination: Uri) = UCrop(source, destination)

        @JvmStatic
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)

        @JvmStatic
        fun getError(result: Intent): Throwable? = result.getSerializableExtra(EXTRA_ERROR) as Throwable?
    }
}

class UCropActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val output = intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
            val source = contentResolver.openInputStream(intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)!!)
                .use { BitmapFactory.decodeStream(it) } ?: throw IOException("The source is not an image")
            val ratio = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO, source.width.toFloat() / source.height)
            val width = minOf(source.width, (source.height * ratio).roundToInt())
            val height = minOf(source.height, (source.width / ratio).roundToInt())
            val scale = minOf(
                1f,
                intent.getIntExtra(UCrop.EXTRA_MAX_WIDTH, width).toFloat() / width,
                intent.getIntExtra(UCrop.EXTRA_MAX_HEIGHT, height).toFloat() / height
            )
            val cropped = Bitmap.createBitmap(
                source, (source.width - width) / 2, (source.height - height) / 2, width, height,
                Matrix().apply { setScale(scale, scale) }, true
            )
            File(output.path!!).outputStream().use {
                cropped.compress(Bitmap.CompressFormat.JPEG, intent.getIntExtra(UCrop.EXTRA_QUALITY, 90), it)
            }
            setResult(RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        } catch (e: Exception) {
            setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, e))
        }
        finish()
    }
}
