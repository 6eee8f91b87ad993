/*
 * A location picker whose layout and spinner are set up as soon as it is built. The spinner shows
 * full state names, and the same position in a second array gives the state code that is emitted.
 * A tap on the continue button starts the button spinner and sends a ViewEvent to the subject
 * passed to setEventSubject. That button does nothing until setEventSubject is called.
 * setPersistedLocationSelection selects a saved code in advance, and setSubtitle and setUp fill in
 * the text.
 */
package com.welnevan.androidsdk.widgets.asklocation

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import androidx.constraintlayout.widget.ConstraintLayout
import com.apachat.loadingbutton.core.customViews.CircularProgressButton
import com.welnevan.androidsdk.ArrayRes
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.SecondaryResourceIds
import com.welnevan.androidsdk.coroutines.getString
import com.welnevan.androidsdk.coroutines.hide
import com.welnevan.androidsdk.coroutines.setBoldPrefix
import com.welnevan.androidsdk.coroutines.show
import com.welnevan.androidsdk.coroutines.showToast
import com.welnevan.androidsdk.databinding.AskLocationBinding
import com.welnevan.androidsdk.eventstream.model.ViewEvent
import com.welnevan.androidsdk.session.SdkSession
import io.reactivex.subjects.Subject

class AskLocationView constructor(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {
    private val sessionManager = SdkSession

    private var progressButton: CircularProgressButton? = null
    /**
     * Matched to stateNames by index, so both arrays need the same order and length or a spinner
     * position maps to the wrong code.
     */
    private val locationCodes = resources.getStringArray(ArrayRes.ask_location_states)
    private val stateNames = resources.getStringArray(ArrayRes.ask_location_states_full_name)
    private val stateAdapter = ArrayAdapter<String>(context, LayoutIds.location_spinner_item, stateNames)
    /**
     * Set only when setPersistedLocationSelection gets a code found in locationCodes, so an
     * unknown code keeps the earlier value.
     */
    private var persistedLocation: String? = null

    private var binding: AskLocationBinding? = null

    init {
        inflateLayout(context)
    }

    private fun onContinueClick(clickListener: Subject<ViewEvent>, v: View) {
        setButtonProgress(true)

        // The double-bang throws if the binding or spinner is null.
        val spinnerPosition = binding?.locationSpinner?.selectedItemPosition!!
        val selectedLocation = locationCodes[spinnerPosition]
        // Picking the user's current location sends LocationUnchanged and leaves the button
        // animating for the subscriber to handle.
        if (selectedLocation == sessionManager.currentUser?.currentLocation) {
            clickListener.onNext(ViewEvent.LocationUnchanged)
        } else {
            // The placeholder entry is not a valid location
            if (selectedLocation != getString(SecondaryResourceIds.ask_location_placeholder_code)) {
                clickListener.onNext(ViewEvent.LocationSelected(selectedLocation))
            } else {
                // The placeholder sends no event, so the animation is stopped here or the button
                // would spin forever.
                showToast(SecondaryResourceIds.ask_location_selection_required)
                setButtonProgress(false)
            }
        }
    }

    private fun inflateLayout(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = AskLocationBinding.bind(inflater.inflate(LayoutIds.view_ask_location, this))
        setupSpinner()
    }

    private fun setupSpinner() {
        binding?.locationSpinner?.adapter = stateAdapter
        progressButton = binding?.continueButton
    }

    fun setEventSubject(clickListener: Subject<ViewEvent>) {
        // Each call replaces the earlier listener, so only the latest subject gets events.
        progressButton?.setOnClickListener { onContinueClick(clickListener, it) }
    }

    fun getPersistedLocationSelection() = persistedLocation

    fun setButtonProgress(inProgress: Boolean) {
        if (inProgress) {
            progressButton?.startAnimation()
        } else {
            progressButton?.revertAnimation()
        }
    }

    fun setPersistedLocationSelection(locationSelection: String?) {
        // indexOf returns -1 for a null or unknown code, which sends the flow to the default
        // branch.
        val locationPosition = locationCodes.indexOf(locationSelection)

        if (locationPosition == -1) {
            // Set the default spinner selection
            binding?.locationSpinner?.setSelection(0)
        } else {
            persistedLocation = locationSelection
            // Looking up the name by index and then the position by name returns the same index
            // unless a name appears twice, because getPosition returns the first match. For
            // example, 3 gives the name at 3, which gives 3.
            val state = stateAdapter.getItem(locationPosition)
            val spinnerPosition = stateAdapter.getPosition(state)
            binding?.locationSpinner?.setSelection(spinnerPosition)
        }
    }

    fun setSubtitle(isDependent: Boolean) {
        if (isDependent) {
            // The bold question prefix stays the same, and the flag only picks the dependent or
            // guarantor text that follows it.
            binding?.subtitleText?.setBoldPrefix(
                resources.getString(SecondaryResourceIds.ask_location_subtitle_question),
                resources.getString(SecondaryResourceIds.ask_location_subtitle_dependent)
            )
        } else {
            binding?.subtitleText?.setBoldPrefix(
                resources.getString(SecondaryResourceIds.ask_location_subtitle_question),
                resources.getString(SecondaryResourceIds.ask_location_subtitle_guarantor)
            )
        }
    }

    fun setUp(isDependent: Boolean, patientFirstName: String) {
        // Dependents get no name line, and otherwise the patient's first name is put into the
        // resource string's format slot.
        if (isDependent) {
            binding?.patientNameText?.hide()
        } else {
            binding?.patientNameText?.show()
            binding?.patientNameText?.text = resources.getString(SecondaryResourceIds.ask_location_name_text)
                .format(patientFirstName)
        }
    }
}
