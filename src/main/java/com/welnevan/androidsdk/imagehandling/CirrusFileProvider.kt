package com.welnevan.androidsdk.imagehandling

import android.content.Context
import androidx.core.content.FileProvider

/**
 * Hands the camera a content uri for the file the picture is written to.
 */
class CirrusFileProvider : FileProvider() {

    companion object {
        fun getAuthority(context: Context?): String = "${context?.packageName}.cirrusfileprovider"
    }
}
