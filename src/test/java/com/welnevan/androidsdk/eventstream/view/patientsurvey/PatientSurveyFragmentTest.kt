/*
 * Tests the patient survey that opens over stream 12's screen. Before each test, the stream's
 * survey is reloaded from seed.json and its stored answers are removed. Tests that clear the
 * survey or answer it therefore leave the next test a fresh survey, and the fragment tagged
 * "Patient_Survey" is captured once it has a view. Setting the backend's survey for stream 12 to
 * null makes saving and submitting fail, which the error tests use. page waits until the pager
 * shows a given page, and dialogs are found by title, since the stream underneath can show its own
 * dialogs.
 */
package com.welnevan.androidsdk.eventstream.view.patientsurvey

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.welnevan.androidsdk.CirrusActivity
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.eventstream.view.StreamScreen
import com.welnevan.backend.Backend
import com.welnevan.backend.Json
import com.welnevan.backend.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PatientSurveyFragmentTest {

    private val backend = Backend.shared()
    private lateinit var screen: StreamScreen
    private lateinit var activity: CirrusActivity
    private lateinit var survey: PatientSurveyFragment

    /**
     * Each round sleeps 20 ms of real time and advances the main looper by 100 ms. The wait fails
     * with "timed out" after 10 seconds of wall-clock time.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** The dialog titled [title] that is showing, if any (the stream under the survey shows its own notice now and then). */
    private fun shownDialog(title: String): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title }

    /**
     * Waits for the dialog, then looks it up again, because the value from inside the wait is not
     * kept.
     */
    private fun dialogTitled(title: String): AlertDialog {
        waitFor { shownDialog(title) != null }
        return shownDialog(title)!!
    }

    /** Stream 12 carries the seeded survey (questions 1 and 2 required): opening the stream opens the survey over it. */
    @Before
    fun openSurvey() {
        // The seed file is read relative to the working directory, and only stream 12's survey is
        // copied back into the shared store.
        val seed = Store(Json.obj(File("stubs/backend/seed.json").readText()), backend.baseUrl)
        backend.store.streams.getValue(12).survey = seed.streams.getValue(12).survey
        backend.store.surveyAnswers.remove(12)
        screen = StreamScreen(backend, 12, rows = 1)
        activity = screen.activity
        // Waits until the survey fragment has both been added and created its view.
        waitFor { activity.supportFragmentManager.findFragmentByTag("Patient_Survey")?.view != null }
        survey = activity.supportFragmentManager.findFragmentByTag("Patient_Survey") as PatientSurveyFragment
    }

    @After
    fun tearDown() = screen.close()

    private val pager get() = survey.requireView().findViewById<ViewPager2>(R.id.survey_view_pager)

    /** The answer views of page [index], once the pager shows it. */
    private fun page(index: Int): LinearLayout {
        // Each round lays out the survey view 3000 px tall so ViewPager2 creates its page
        // fragments. It accepts only the fragment whose question id is index + 1 while the pager
        // is on that index.
        var answers: LinearLayout? = null
        waitFor {
            StreamScreen.layOut(survey.requireView(), 3000)
            answers = survey.childFragmentManager.fragments.filterIsInstance<SurveyQuestionFragment>()
                .firstOrNull { it.question.id == index + 1 && it.view != null && pager.currentItem == index }
                ?.requireView()?.findViewById(R.id.survey_question_answers)
            answers != null
        }
        return answers!!
    }

    @Test
    fun answeredPageByPageAndSaved() {
        (page(0).getChildAt(0) as Button).performClick()
        (page(1).getChildAt(0) as RatingBar).rating = 4f
        // Rating page 1 moves the pager on to page 2 by itself.
        waitFor { pager.currentItem == 2 }
        // A saved answer shows the done button before the last page; it takes once both required answers are saved.
        val done = survey.requireView().findViewById<Button>(R.id.survey_submit_button)
        // The done button appears once an answer is saved, before the last page is reached.
        waitFor { done.visibility == View.VISIBLE }
        // The button is clicked only while enabled, and the click is retried each round until both
        // required answers are saved and the "Post_Survey" fragment has a view.
        waitFor {
            if (done.isEnabled) done.performClick()
            activity.supportFragmentManager.findFragmentByTag("Post_Survey")?.view != null
        }
        // Question 1 stores true from its button and question 2 stores the rating 4. Questions 3
        // and 4 were not answered and are stored as null, and skipped is false.
        assertEquals(mapOf("1" to true, "2" to 4, "3" to null, "4" to null, "skipped" to false), backend.store.surveyAnswers[12])
    }

    @Test
    fun aFailedSubmitCanBeSentAgain() {
        (page(0).getChildAt(0) as Button).performClick()
        (page(1).getChildAt(0) as RatingBar).rating = 4f
        val done = survey.requireView().findViewById<Button>(R.id.survey_submit_button)
        waitFor { done.visibility == View.VISIBLE }
        // Removing the survey makes the submit fail, so the retry loop ends when the error dialog
        // shows; its positive button dismisses it.
        val saved = backend.store.streams.getValue(12).survey
        backend.store.streams.getValue(12).survey = null
        val errorTitle = activity.getString(R.string.patient_survey_error_title)
        waitFor {
            if (done.isEnabled) done.performClick()
            shownDialog(errorTitle) != null
        }
        dialogTitled(errorTitle).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // A changed answer shows the done button again, and it sends the survey.
        backend.store.streams.getValue(12).survey = saved
        // Going back to page 1 and changing the rating counts as a changed answer, which shows the
        // done button again.
        pager.currentItem = 1
        (page(1).getChildAt(0) as RatingBar).rating = 5f
        waitFor {
            // The button is clicked only while both visible and enabled, until the post-survey
            // fragment has a view.
            if (done.isEnabled && done.visibility == View.VISIBLE) done.performClick()
            activity.supportFragmentManager.findFragmentByTag("Post_Survey")?.view != null
        }
    }

    @Test
    fun skipped() {
        survey.requireView().findViewById<View>(R.id.survey_skip_link).performClick()
        dialogTitled(activity.getString(R.string.patient_survey_skip_alert_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Skipping through the confirm dialog must store skipped as true for stream 12.
        waitFor { backend.store.surveyAnswers[12]?.get("skipped") == true }
    }

    @Test
    fun aFailedSaveShowsTheError() {
        // With the survey gone, saving the very first answer must fail and show the error dialog
        // with its message text.
        backend.store.streams.getValue(12).survey = null
        (page(0).getChildAt(0) as Button).performClick()
        val dialog = dialogTitled(activity.getString(R.string.patient_survey_error_title))
        assertEquals(activity.getString(R.string.patient_survey_error_message),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
