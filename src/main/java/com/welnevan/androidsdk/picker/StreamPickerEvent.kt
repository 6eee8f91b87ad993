package com.welnevan.androidsdk.picker

/** A change of the picker's list, with the position that the adapter must refresh. */
sealed class StreamPickerEvent {
    object DataChanged : StreamPickerEvent()
    data class ItemInserted(val position: Int) : StreamPickerEvent()
    data class ItemChanged(val position: Int) : StreamPickerEvent()
    data class ItemRemoved(val position: Int) : StreamPickerEvent()
}
