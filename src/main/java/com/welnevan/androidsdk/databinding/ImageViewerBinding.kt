/*
 * Holds the close button and zoomable image of the full-screen image layout.
 */
package com.welnevan.androidsdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.jsibbold.zoomage.ZoomageView
import com.welnevan.androidsdk.R

/**
 * View binding of the full-screen image layout, R.layout.fragment_zoom_image (shared with ZoomImageFragment).
 */
class ImageViewerBinding private constructor(val root: View) {
    val buttonClose: Button = root.findViewById(R.id.close_button)
    /**
     * A missing id makes this assignment throw NullPointerException.
     */
    val zoomImageView: ZoomageView = root.findViewById(R.id.zoom_image)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ImageViewerBinding {
            // Inflated with parent but unattached so it gets layout params from the parent; the
            // attaching happens on the next line.
            val root = inflater.inflate(R.layout.fragment_zoom_image, parent, false)
            if (attachToParent) parent?.addView(root)
            return ImageViewerBinding(root)
        }
    }
}
