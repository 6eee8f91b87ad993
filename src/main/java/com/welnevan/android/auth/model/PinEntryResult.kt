package com.welnevan.android.auth.model

/**
 * The passcode presenter's answer to an entry; progress is the number of digits to show filled.
 */
sealed class PinEntryResult(val progress: Int) {
    /** Digits entered so far, short of a whole passcode. */
    class Progress(progress: Int) : PinEntryResult(progress)

    /** The first entry of a new passcode: enter it again to confirm. */
    class Confirm : PinEntryResult(0)

    /** The passcode was set or entered correctly. */
    class Verified(progress: Int) : PinEntryResult(progress)

    sealed class Error : PinEntryResult(0) {
        object InvalidCharacters : Error()
        object TooManyAttempts : Error()
        object IncorrectPin : Error()
        object EncryptionError : Error()
        object PinMismatch : Error()
        object DoctorAlert : Error()
        object RootedDevice : Error()
    }
}
