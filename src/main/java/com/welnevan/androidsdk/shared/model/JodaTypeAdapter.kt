package com.welnevan.androidsdk.shared.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

/** Reads and writes Joda DateTimes as ISO-8601 text, e.g. "2024-05-01T10:15:30.000Z". */
class JodaTypeAdapter {
    @FromJson
    fun fromJson(value: String): DateTime = ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(value)

    @ToJson
    fun toJson(value: DateTime): String = ISODateTimeFormat.dateTime().print(value)
}
