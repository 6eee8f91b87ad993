/*
 * Plain unit tests, without Robolectric, for shared helpers: preferred names on Dependent and
 * UserProfile, execute and retryIO turning Retrofit calls into ApiResult, the text and date
 * helpers, and disposing a list of Rx disposables.
 */
package com.welnevan.androidsdk.coroutines

import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.shared.data.ApiResult
import com.welnevan.androidsdk.shared.data.UserProfile
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import javax.net.ssl.SSLPeerUnverifiedException

class HelpersTest {

    @Test
    fun namesPreferTheDisplayName() {
        val dependent = Dependent(id = "2", firstName = "Samuel", lastName = "Lee", fullLegalName = "Samuel J Lee")
        // With no display name, the first name is used.
        assertEquals("Samuel", dependent.getPreferredFirstName())
        dependent.displayFirstName = "Sam"
        assertEquals("Sam", dependent.getPreferredFirstName())
        // The full name uses the display first name together with the last name.
        assertEquals("Sam Lee", dependent.getPreferredFullName())
        // no first name at all: the legal name
        assertEquals("Samuel J Lee", Dependent(id = "3", fullLegalName = "Samuel J Lee").getPreferredFullName())

        val profile = UserProfile().apply { firstName = "Patricia"; lastName = "Doe"; displayFirstName = "Pat" }
        assertEquals("Pat Doe", profile.getPreferredFullName())
        // An empty display name is ignored, the same as a missing one.
        profile.displayFirstName = ""
        assertEquals("Patricia", profile.getPreferredFirstName())
    }

    @Test
    fun apiCallsMapResponsesAndPinningFailures() = runBlocking {
        assertEquals(ApiResult.Success("ok"), execute { Response.success("ok") })
        val error = execute<String> { Response.error(422, "{}".toResponseBody()) }
        // A non-2xx response becomes an Error wrapping an HttpException with the same status code.
        assertEquals(422, ((error as ApiResult.Error).throwable as HttpException).code())
        // a pinning failure leaves execute (so the caller retries) but is an Error of the last attempt
        val pinning = SSLPeerUnverifiedException("pin")
        // An identity check: the very same exception object escapes execute, unwrapped.
        assertTrue(runCatching { execute<String> { throw pinning } }.exceptionOrNull() === pinning)
        assertEquals(ApiResult.Error(pinning), retryIO<String> { throw pinning })
    }

    @Test
    fun textRules() {
        // Bold markers and link syntax are stripped, keeping the link text; an underscore inside a
        // word and a lone asterisk are left as typed.
        assertEquals("Waiting for Dr. Ada", "**Waiting** for [Dr. Ada](https://bio/7)".toMarkdown())
        assertEquals("snake_case and *x", "snake_case and *x".toMarkdown())
        // Dates are read as ISO year-month-day and printed as month/day/year. A timestamp keeps
        // only its date, text that is not a date parses to null, and null formats to an empty
        // string.
        assertEquals("04/21/1990", formatDate(parseDate("1990-04-21")))
        assertEquals("04/21/1990", formatDate(4, 21, 1990))
        assertEquals(LocalDate(1990, 4, 21), parseDate("1990-04-21T00:00:00Z"))
        assertNull(parseDate("not a date"))
        assertEquals("", formatDate(null))
        // An image path ending in missing.png counts as invalid.
        assertTrue("/images/original/missing.png".isInvalidImageUrl())
        assertTrue(!"https://img/1.png".isInvalidImageUrl())
        // Whitespace alone does not count as text.
        assertTrue(!" ".hasText() && "a".hasText())
    }

    @Test
    fun disposeAllEndsAndForgets() {
        val kept = Disposables.empty()
        val list = ArrayList<Disposable>()
        list.addDisposable(kept)
        // Adding null must not stop disposeAll from disposing the other entries and emptying the
        // list.
        list.addDisposable(null)
        disposeAll(list)
        assertTrue(kept.isDisposed && list.isEmpty())
    }
}
