// Stand-in for Easemob's com.superrtc.sdk.VideoView (not served): a video renderer is not rebuilt.
package com.superrtc.sdk

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class VideoView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs) {
    enum class EMCallViewScaleMode { EMCallViewScaleModeAspectFit, EMCallViewScaleModeAspectFill }

    class Renderer {
        fun dispose() {}
    }

    val renderer = Renderer()

    private var scaleMode = EMCallViewScaleMode.EMCallViewScaleModeAspectFill

    fun setScaleMode(mode: EMCallViewScaleMode) {
        scaleMode = mode
    }
}
