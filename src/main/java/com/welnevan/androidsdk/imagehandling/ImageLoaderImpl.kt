/*
 * Stores camera and gallery pictures as files in app-private storage and decodes them to bitmaps.
 * createImagePath supplies the target file, and processImage later fills it and reads it back.
 */
package com.welnevan.androidsdk.imagehandling

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.reactivex.Observable
import java.io.File
import java.io.IOException

class ImageLoaderImpl(context: Context) : ImageLoader {

    private val appContext = context.applicationContext

    override fun createImagePath(): String? {
        val dir = File(appContext.filesDir, IMAGE_DIR)
        // Returns null only when the folder is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) return null
        // Names are built from the current millisecond time, in the form stream-<millis>.jpg.
        return File(dir, "stream-${System.currentTimeMillis()}.jpg").absolutePath
    }

    /**
     * fromCallable defers the copy and decode until subscription, and a thrown IOException reaches
     * the subscriber as an error.
     */
    override fun processImage(data: Intent?, path: String): Observable<Bitmap> = Observable.fromCallable {
        val file = File(path)
        // A gallery pick comes back as a content uri; a camera shot has already been written to path.
        data?.data?.let { uri ->
            val input = appContext.contentResolver.openInputStream(uri) ?: throw IOException("Cannot read $uri")
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
        }
        // decodeFile returns null for a missing or undecodable file, and that null is turned into
        // an error.
        BitmapFactory.decodeFile(path) ?: throw IOException("No image at $path")
    }

    companion object {
        const val IMAGE_DIR = "images"
    }
}
