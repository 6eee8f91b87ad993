/*
 * Checks that the Moshi instance from ApiClient.createMoshi maps the SDK's models to and from the
 * API's snake_case JSON. Each test parses a literal payload with a class adapter and asserts on
 * the mapped properties. The message and plan tests also write the parsed object back out and
 * parse it again, so a change to either direction shows up. The cases cover absent optional keys
 * reading as null or false, unknown enum strings reading as null, and an extra unknown key being
 * skipped. They also cover a missing sender or config failing with JsonDataException instead of
 * yielding a half-built object.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.shared.data.UserProfile
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelJsonTest {
    /**
     * Every adapter in the class comes from this one instance, so createMoshi must already handle
     * the DateTime created_at and the nested metadata types.
     */
    private val moshi: Moshi = ApiClient.createMoshi()

    /**
     * The unknown_key entry must be skipped without error. The attachment's size is a JSON string
     * while its thumb's size is a number, and the assertions expect a String for one and an Int
     * for the other.
     */
    private val messageJson = """
        {"id":"m1","body":"See your note","message_type":"ProgressNote","stream_id":"12",
         "metadata":{"action":"admin dismiss","progressNote":{"title":"Visit","body":"Rest"},
           "action_button":{"action":"video_now","label":"Join","stream_id":"12","expires_at":"2024-05-01T11:00:00.000Z"}},
         "created_at":"2024-05-01T10:15:30.000Z",
         "sender":{"id":"7","name":"Dr. Ada","type":"Provider","image_url":"https://img/7.png","pronouns":"she/her"},
         "headline":"Progress note","unknown_key":1,
         "attachment":{"url":"https://files/a.jpg","size":"2048","width":640,"height":480,
           "thumb":{"url":"https://files/t.jpg","size":100,"type":"image/jpeg","width":64,"height":48}}}
    """.trimIndent()

    @Test
    fun messageRoundTrip() {
        val adapter = moshi.adapter(Message::class.java)
        // fromJson returns a nullable value, and the !! fails the test if the payload parses to
        // null.
        val message = adapter.fromJson(messageJson)!!
        assertMessage(message)
        // what the SDK writes reads back the same
        assertMessage(adapter.fromJson(adapter.toJson(message))!!)
    }

    private fun assertMessage(message: Message) {
        assertEquals("m1", message.id)
        assertEquals("12", message.streamId)
        // message_type "ProgressNote" must set isProgress and clear isMessage; the second test
        // checks the opposite with "Message".
        assertTrue(message.isProgress)
        assertFalse(message.isMessage)
        // The JSON values "admin dismiss" and "video_now" differ from the constant names
        // ADMIN_DISMISS and VIDEO, so the enums need their own JSON names.
        assertEquals(MessageMetaData.Action.ADMIN_DISMISS, message.encounterAction)
        assertEquals(ActionButton.Action.VIDEO, message.metadata?.actionButton?.action)
        assertEquals("Rest", message.metadata?.progressNote?.body)
        // The expected instant is built in UTC and compared as millis, so the check does not
        // depend on the default time zone of the machine running it.
        assertEquals(DateTime(2024, 5, 1, 10, 15, 30, DateTimeZone.UTC).millis, message.createdAt.millis)
        assertEquals("Dr. Ada", message.sender._name)
        assertEquals("she/her", message.sender._pronouns)
        // A sender whose type is "Provider" must not count as a patient.
        assertFalse(isPatient(message.sender))
        assertEquals("Progress note", message.headline)
        val attachment = message.attachment!!
        assertEquals("2048", attachment.size)
        assertEquals(640, attachment.width)
        assertEquals(100, attachment.thumb?.size)
        // preview is absent from the payload and stays null; it is not filled from thumb.
        assertNull(attachment.preview)
        assertFalse(message.isTemporary)
    }

    @Test
    fun messageDefaultsAndRequiredSender() {
        val adapter = moshi.adapter(Message::class.java)
        // This payload lacks stream_id and headline, has a created_at with no fraction of a
        // second, and carries an action the enum does not know.
        val message = adapter.fromJson(
            """{"id":"m2","body":"Hi","message_type":"Message","created_at":"2024-05-01T10:15:30Z",
               "metadata":{"action":"something new"},"sender":{"id":"1","name":"Pat","type":"Patient"}}"""
        )!!
        assertNull(message.streamId)
        assertNull(message.headline)
        assertNull(message.encounterAction) // unknown action values read as null
        assertTrue(message.isMessage)
        assertTrue(isPatient(message.sender))

        // Without a sender the parse must throw JsonDataException, which runCatching captures,
        // rather than return a Message with no sender.
        val missingSender = runCatching { adapter.fromJson("""{"id":"m3","body":"x","message_type":"Message","created_at":"2024-05-01T10:15:30Z"}""") }
        assertTrue(missingSender.exceptionOrNull() is JsonDataException)
        // temporary messages get an id of their own
        assertFalse(Message(body = "a", sender = MessageParticipant()).id == Message(body = "a", sender = MessageParticipant()).id)
    }

    @Test
    fun planDefaultsAndRoundTrip() {
        val adapter = moshi.adapter(Plan::class.java)
        // Only name and config are given, so id reads as null and patientLocationSelectionEnabled
        // falls back to false.
        val plan = adapter.fromJson("""{"name":"Primary care","config":{"inactive_stream_message":"Closed"}}""")!!
        assertNull(plan.id)
        assertFalse(plan.patientLocationSelectionEnabled)
        assertEquals("Closed", plan.config.inactiveStreamMessage)

        val full = adapter.fromJson(
            """{"id":3,"name":"Urgent","config":{},"logo_image_url":"https://l.png","external_id":"x-3","patient_location_selection_enabled":true}"""
        )!!
        // The round trip must keep the id, the external id and the true flag that the defaults
        // would otherwise replace.
        val again = adapter.fromJson(adapter.toJson(full))!!
        assertEquals(3, again.id)
        assertEquals("Urgent", again.name)
        assertEquals("x-3", again.externalId)
        assertTrue(again.patientLocationSelectionEnabled)
        // config is required; a plan without it fails to parse.
        assertTrue(runCatching { adapter.fromJson("""{"name":"No config"}""") }.exceptionOrNull() is JsonDataException)
    }

    @Test
    fun streamAndProfileRead() {
        val stream = moshi.adapter(Stream::class.java).fromJson(
            """{"id":"12","is_active":false,"queue_length":0,
               "patient":{"id":"2","first_name":"Sam","last_name":"Lee","full_legal_name":"Samuel Lee","display_first_name":"Sammy"},
               "patient_queue_status":{"headline":"Off hours","status":"off_hours"},
               "patient_survey":{"fields":[{"id":1,"type":"star_rating","required":true},{"id":2,"type":"new_kind"}]}}"""
        )!!
        assertFalse(stream.isActive)
        assertEquals("2", stream.patient?._id)
        assertEquals("Sammy", stream.patient?._displayFirstName)
        assertEquals(QueueStatus.OFF_HOURS, stream.patientQueueStatus?.status)
        assertEquals(SurveyQuestion.Type.STAR_RATING, stream.patientSurvey?.fields?.get(0)?.type)
        // The unknown question type "new_kind" reads as a null type, and the rest of the stream
        // still parses.
        assertNull(stream.patientSurvey?.fields?.get(1)?.type)

        val profile = moshi.adapter(UserProfile::class.java).fromJson(
            """{"id":"1","first_name":"Pat","last_name":"Doe","gender_identity":["Woman","Non-binary"],
               "agree_to_marketing_push":true,"dependents":[{"id":"2","first_name":"Sam","last_name":"Lee"}]}"""
        )!!
        assertEquals("1", profile._id)
        assertEquals("Pat", profile._firstName)
        assertEquals("Sam", profile.dependents[0].firstName)
        // A list field is joined with ", " into one string, and a boolean field comes back as
        // "true".
        assertEquals("Woman, Non-binary", profile.getValueForField(UserProfile.Field.GENDER_IDENTITY))
        assertEquals("true", profile.getValueForField(UserProfile.Field.MARKETING_MESSAGES))
        // A field absent from the JSON gives an empty list, not null.
        assertEquals(emptyList<String>(), profile.getListValueForField(UserProfile.Field.RACE_OR_ETHNICITY))
    }
}
