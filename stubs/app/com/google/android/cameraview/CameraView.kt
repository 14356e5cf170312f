// Stand-in for Google's CameraView sample library (not served; a camera is a device): a plain view
// whose takePicture hands its callbacks a JPEG of a plain image.
package com.google.android.cameraview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import java.io.ByteArrayOutputStream

class CameraView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    abstract class Callback {
        open fun onPictureTaken(cameraView: CameraView?, data: ByteArray?) {}
    }

    private val callbacks = mutableListOf<Callback>()

    var isCameraOpened = false
        private set

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun start() {
        isCameraOpened = true
    }

    fun stop() {
        isCameraOpened = false
    }

    fun takePicture() {
        // Without start() this returns and no callback ever runs, unlike CameraView, which throws
        // IllegalStateException.
        if (!isCameraOpened) return
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        Handler(Looper.getMainLooper()).post { callbacks.forEach { it.onPictureTaken(this, jpeg) } }
    }
}
