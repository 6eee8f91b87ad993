package com.welnevan.android.auth.view

import com.welnevan.android.auth.model.PinEnteredEvent
import io.reactivex.Observable

interface PinEntryContract {
    val pinEnteredStream: Observable<PinEnteredEvent>
}
