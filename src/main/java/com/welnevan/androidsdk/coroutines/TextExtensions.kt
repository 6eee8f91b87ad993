package com.welnevan.androidsdk.coroutines

fun String?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()
