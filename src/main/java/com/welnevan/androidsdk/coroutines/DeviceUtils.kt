/*
 * Device and platform helpers in one object: a cleaned-up model name, one shared compiled email
 * pattern, lookups in the system resource table, and a photo loader that shrinks large images.
 * Each function stands alone, with no call order or shared mutable state.
 */
package com.welnevan.androidsdk.coroutines

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented
import java.util.regex.Pattern

@Instrumented
object DeviceUtils {
    fun getDeviceModel(): String {
        // Spaces become underscores, so a model "X Y" yields "X_Y"; a null model gives "UNKNOWN".
        return Build.MODEL?.replace(" ", "_") ?: "UNKNOWN"
    }

    fun getEmailPattern(): Pattern {
        return this.emailPattern
    }

    fun getSystemString(resId: Int): String {
        // The system table holds only framework resources, so an app's own resource id does not
        // resolve here.
        return Resources.getSystem().getString(resId)
    }

    fun decodeScaledBitmap(photoPath: String): Bitmap {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactoryInstrumentation.decodeFile(photoPath, options)

        // Calculate the scale ratio
        val originalWidth = options.outWidth
        val originalHeight = options.outHeight
        // Tall images are capped at 4000 px high and wide ones at 2000 px wide. For example,
        // 3000x6000 gives 4000/6000 ≈ 0.667 and a 2000x4000 result, and 5000x3000 gives 0.4 and
        // 2000x1200. Square or smaller images keep 1.0.
        val ratio = when {
            originalHeight > originalWidth && originalHeight > 4000 -> 4000 / originalHeight.toDouble() // PORTRAIT
            originalWidth > originalHeight && originalWidth > 2000 -> 2000 / originalWidth.toDouble() // LANDSCAPE
            else -> 1.0
        }

        val bitmap: Bitmap = BitmapFactoryInstrumentation.decodeFile(photoPath)
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt(), (bitmap.height * ratio).toInt(), true)
    }

    /**
     * Accepts 1 to 256 letters, digits or listed symbols, then "@", a label starting with a letter
     * or digit, and at least one dot-label.
     */
    private val emailPattern: Pattern = Pattern.compile("^[a-zA-Z0-9\\`\\!\\?\\#\\$\\&\\*\\/\\^\\'\\{\\}\\|\\=\\.\\_\\%\\+\\-]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{1,63})+")
}
