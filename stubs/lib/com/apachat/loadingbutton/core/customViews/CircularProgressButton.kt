// Stand-in for com.apachat.loadingbutton's CircularProgressButton (a button that shows progress), which cannot be
// had here: startAnimation() shows a spinning circle beside the label, revertAnimation() takes it away and brings
// back the label that the button had before.
package com.apachat.loadingbutton.core.customViews

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec
import com.google.android.material.progressindicator.IndeterminateDrawable

class CircularProgressButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatButton(context, attrs) {

    private var label: CharSequence? = null

    var isAnimating = false
        private set

    fun startAnimation() {
        if (isAnimating) return
        isAnimating = true
        label = text
        val spinner = IndeterminateDrawable.createCircularDrawable(context, CircularProgressIndicatorSpec(context, null))
        setCompoundDrawablesRelativeWithIntrinsicBounds(spinner, null, null, null)
        spinner.start()
    }

    fun revertAnimation() {
        if (!isAnimating) return
        isAnimating = false
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        text = label
    }

    fun setButtonText(@StringRes resId: Int) {
        text = context.getString(resId)
    }
}
