package com.welnevan.androidsdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.jsibbold.zoomage.ZoomageView
import com.welnevan.androidsdk.R

/**
 * View binding of R.layout.image_viewer (full-screen image).
 */
class ImageViewerBinding private constructor(val root: View) {
    val buttonClose: Button = root.findViewById(R.id.buttonClose)
    val zoomImageView: ZoomageView = root.findViewById(R.id.zoomImageView)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ImageViewerBinding {
            val root = inflater.inflate(R.layout.image_viewer, parent, false)
            if (attachToParent) parent?.addView(root)
            return ImageViewerBinding(root)
        }
    }
}
