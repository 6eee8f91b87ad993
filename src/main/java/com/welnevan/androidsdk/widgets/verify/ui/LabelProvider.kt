/*
 * Any object that supplies one text label through getLabel.
 */
package com.welnevan.androidsdk.widgets.verify.ui

interface LabelProvider {
    fun getLabel(): String
}
