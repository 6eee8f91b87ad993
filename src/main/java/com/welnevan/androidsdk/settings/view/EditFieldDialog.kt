/*
 * Builds an AlertDialog for editing one UserProfile field and reports the result through
 * ProfileFieldListener. The constructor's type picks the input: DEFAULT makes a text box and
 * GENDER_SPINNER makes a GenderSpinner. Any other type sets no view, and the caller then adds
 * choices with showMarketingMessageDialog or showMultiChoiceDialog. Each input path registers its
 * own Save button. Because builder setters replace earlier ones, the last positive button set is
 * the one the dialog shows.
 */
package com.welnevan.androidsdk.settings.view

import android.content.Context
import android.content.DialogInterface
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.coroutines.dpToPx
import com.welnevan.androidsdk.shared.data.UserProfile

class EditFieldDialog(context: Context, field: UserProfile.Field, settingsInteractionListener: ProfileFieldListener, type: FieldInputType = FieldInputType.DEFAULT) : AlertDialog.Builder(context, R.style.AlertDialog) {
    private val profileField: UserProfile.Field = field
    private val listener: ProfileFieldListener = settingsInteractionListener
    private var textInput: EditText? = null
    private var genderSpinner: GenderSpinner? = null

    enum class FieldInputType {
        DEFAULT,
        GENDER_SPINNER,
        MARKETING_SPINNER,
        GENDER_IDENTITY_MULTISELECT,
        RACE_OR_ETHNICITY_MULTISELECT
    }

    init {
        // Only DEFAULT and GENDER_SPINNER produce a view. All other types leave the dialog body
        // empty until one of the show methods adds items.
        createInputView(type, context)?.also { view ->
            setView(view)
        }
        // Cancel has no handler, so the dialog closes without calling the listener.
        setNegativeButton("Cancel", null)
    }

    private fun createTextView(context: Context): View {
        val textInput = PaddedEditText(context)

        // Example: EMAIL gets a text keyboard for email addresses. Any field not listed here gets
        // plain text.
        textInput.inputType = when (profileField) {
            UserProfile.Field.EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            UserProfile.Field.DOB -> InputType.TYPE_CLASS_DATETIME
            UserProfile.Field.ZIP -> InputType.TYPE_CLASS_NUMBER
            UserProfile.Field.PHONE -> InputType.TYPE_CLASS_PHONE
            else -> InputType.TYPE_CLASS_TEXT
        }

        // Each filter assignment replaces the whole filter array. ZIP is capped at 5 characters
        // and PRONOUNS at 25.
        if (profileField == UserProfile.Field.ZIP) {
            textInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
        }
        if (profileField == UserProfile.Field.PRONOUNS) {
            textInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(25))
        }

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        val margin = context.dpToPx(8)
        params.setMargins(margin, 0, margin, 0)
        textInput.layoutParams = params
        this.textInput = textInput
        setPositiveButton("Save", this::onTextSave)
        // For these two fields, onFieldChanged fires as soon as the view is built, before the user
        // types anything.
        if (profileField == UserProfile.Field.PRONOUNS || profileField == UserProfile.Field.DISPLAY_FIRST_NAME) {
            listener.onFieldChanged(profileField)
        }
        return textInput
    }

    private fun onTextSave(dialog: DialogInterface?, which: Int) {
        listener.onSave(profileField, textInput?.text.toString())
    }

    private fun createGenderSpinnerView(context: Context): View {
        val spinner = GenderSpinner(context)
        setPositiveButton("Save", this::onGenderSave)
        genderSpinner = spinner
        return spinner
    }

    private fun onGenderSave(dialog: DialogInterface?, which: Int) {
        listener.onSave(profileField, genderSpinner?.selectedItem.toString())
    }

    private fun createInputView(inputType: FieldInputType, context: Context): View? {
        return when (inputType) {
            FieldInputType.DEFAULT -> createTextView(context)
            FieldInputType.GENDER_SPINNER -> createGenderSpinnerView(context)
            else -> null
        }
    }

    /**
     * Mirrors the tap into the shared selected array that onMultiChoiceSave reads later. Every
     * toggle also notifies the listener.
     */
    private fun onMultiChoiceToggled(selected: BooleanArray, which: Int, isChecked: Boolean) {
        selected[which] = isChecked
        listener.onFieldChanged(profileField)
    }

    /**
     * Only affects the text box, so on the spinner and choice paths the call does nothing. It
     * returns this so calls can be chained.
     */
    fun setValueAndHint(currentValue: String, hint: String): EditFieldDialog {
        textInput?.hint = hint
        textInput?.setText(currentValue, TextView.BufferType.EDITABLE)
        return this
    }

    fun showMarketingMessageDialog(context: Context, currentChoice: String?) {
        val messageOptions = context.resources.getStringArray(R.array.marketing_messages)
        var selectedChoice: String? = currentChoice
        // Only the first two options can be preselected. Any other value, or null, gives -1, which
        // means nothing is checked.
        val selectedIndex: Int = when (currentChoice) {
            messageOptions[0] -> 0
            messageOptions[1] -> 1
            else -> -1
        }

        setSingleChoiceItems(messageOptions, selectedIndex) { dialog, which ->
            selectedChoice = messageOptions[which]
        }
        // If the user never taps an option, the preselected currentChoice is saved. If that is
        // null, Save calls nothing. Only the exact string "Yes" saves true, and every other choice
        // saves false.
        setPositiveButton("Save") { _, _ ->
            selectedChoice?.let {
                when (it) {
                    "Yes" -> listener.onSave(profileField, booleanValue = true)
                    else -> listener.onSave(profileField, booleanValue = false)
                }
            }
        }
    }

    interface ProfileFieldListener {
        /**
         * The value, booleanValue and list parameters default to null. Each save path fills only
         * the parameter that matches its input.
         */
        fun onSave(field: UserProfile.Field, value: String? = null, booleanValue: Boolean? = null, list: List<String>? = null)
        fun onFieldChanged(field: UserProfile.Field)
        }

    /**
     * The selected array is shared by the toggle listener and Save, so checks made in the dialog
     * reach onMultiChoiceSave. Example: choices [A,B,C] and current [C,X] give [false,false,true],
     * because X is skipped. With duplicate choices, only the first match is marked.
     */
    fun showMultiChoiceDialog(choices: Array<String>, currentChoices: List<String>?) {
        val selected = BooleanArray(choices.size)
        selected.fill(false)
        currentChoices?.let {
            it.forEach { option ->
                if (option in choices) {
                    selected[choices.indexOf(option)] = true
                }
            }
        }
        setMultiChoiceItems(
            choices, selected
        ) { _, which, isChecked ->
            onMultiChoiceToggled(selected, which, isChecked)
        }
        setPositiveButton("Save") { dialog, which ->
            onMultiChoiceSave(selected, choices, dialog, which)
        }
    }

    /**
     * Builds the list of selected options in choice order. If nothing is checked, an empty list is
     * saved.
     */
    private fun onMultiChoiceSave(selected: BooleanArray, options: Array<String>, dialog: DialogInterface?, which: Int) {
        val list: MutableList<String> = mutableListOf()
        for (i in selected.indices) {
            if (selected[i]) {
                list.add(options[i])
            }
        }
        listener.onSave(profileField, list=list)
    }
}
