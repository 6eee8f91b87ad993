package com.welnevan.androidsdk.widgets.verify.ui

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Image request listener that returns false from both callbacks, so Glide
 * handles the loaded resource or the failure itself.
 */
class ImageLoadListener internal constructor() : RequestListener<Drawable> {

    /**
     * Returning false lets Glide go on to notify the target of the failure. The exception may be
     * null and is ignored.
     */
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        return false
    }

    /**
     * Returning true here would stop Glide from setting the drawable on the target.
     */
    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        return false
    }
}
