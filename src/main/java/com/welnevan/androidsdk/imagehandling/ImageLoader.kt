package com.welnevan.androidsdk.imagehandling

import android.content.Intent
import android.graphics.Bitmap
import io.reactivex.Observable

interface ImageLoader {

    /**
     * A new file path for the camera to write to, or null when none can be made.
     */
    fun createImagePath(): String?

    /**
     * Writes the picked (gallery) or taken (camera) picture to [path] and emits it.
     */
    fun processImage(data: Intent?, path: String): Observable<Bitmap>
}
