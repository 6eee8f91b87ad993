package com.welnevan.androidsdk.coroutines

import android.content.Context
import android.text.format.DateFormat
import android.widget.EditText
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

fun String?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()

fun isNullOrEmpty(value: String?): Boolean = value.isNullOrEmpty()

/** True when the text holds more than white space. */
fun String?.hasText(): Boolean = !this.isNullOrBlank()

fun String?.hasContent(): Boolean = hasText()

/** The text of the field, "" when empty. */
fun EditText.stringValue(): String = text?.toString().orEmpty()

/** Markdown text as display text: emphasis and code marks, heading marks and link targets are dropped. */
fun String.toMarkdown(): String = this
    .replace(Regex("\\[([^\\]]*)]\\([^)]*\\)"), "$1")
    .replace(Regex("(\\*\\*|__)(.+?)\\1"), "$2")
    .replace(Regex("(?<![\\w*])([*_])(?!\\s)(.+?)(?<!\\s)\\1(?![\\w*])"), "$2")
    .replace(Regex("`([^`]*)`"), "$1")
    .replace(Regex("(?m)^#{1,6}\\s+"), "")

/** A profile image URL that cannot be loaded: anything but an http(s) address. */
fun String.isInvalidImageUrl(): Boolean = !(startsWith("https://") || startsWith("http://"))

private const val DISPLAY_DATE = "MM/dd/yyyy"

/** Date of a server value such as "1990-04-21" (time part ignored); null when absent or unreadable. */
fun parseDate(value: String?): LocalDate? =
    value?.takeIf { it.isNotBlank() }?.let {
        try {
            ISODateTimeFormat.dateTimeParser().parseLocalDate(it)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

/** The date as shown to the user, e.g. "04/21/1990"; "" for none. */
fun formatDate(date: LocalDate?): String = date?.toString(DISPLAY_DATE) ?: ""

/** A picked date (month 1-12) as shown to the user. */
fun formatDate(month: Int, day: Int, year: Int): String = formatDate(LocalDate(year, month, day))

/** Formatter of a day heading ("Tuesday, May 7"), with the time in the user's 12/24-hour style when [withTime]. */
fun Context.dateFormatter(withTime: Boolean): DateTimeFormatter {
    val time = if (DateFormat.is24HourFormat(this)) "HH:mm" else "h:mm a"
    return DateTimeFormat.forPattern(if (withTime) "EEEE, MMMM d, $time" else "EEEE, MMMM d")
}
