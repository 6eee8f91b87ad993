/*
 * A settings screen that shows the user's profile rows and lets some of them be edited, with a
 * photo picker on the header. onViewCreated builds a ProfileInfoPresenterImpl around this
 * fragment, and the SettingsView setters below write values into the rows. Tapping a row opens an
 * EditFieldDialog, whose onSave callback turns the input into a SaveProfileEvent on the saveEvents
 * subject exposed by getSaveEvents. Results come back on presenter.saveResults, subscribed in
 * onResume, and drive the progress bar and toasts. Tapping the header checks permissions, opens a
 * gallery/camera chooser that writes to pendingImagePath, and onActivityResult processes the image
 * before handing the path to the presenter.
 */
package com.welnevan.androidsdk.settings.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.welnevan.androidsdk.ArrayRes
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.SecondaryResourceIds
import com.welnevan.androidsdk.coroutines.ViewUtils
import com.welnevan.androidsdk.data.User
import com.welnevan.androidsdk.imagehandling.CirrusFileProvider
import com.welnevan.androidsdk.imagehandling.ImageLoader
import com.welnevan.androidsdk.imagehandling.ImageLoaderImpl
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.model.SaveProfileEvent
import com.welnevan.androidsdk.settings.model.SaveProfileResult
import com.welnevan.androidsdk.settings.presenter.ProfileInfoPresenterImpl
import com.welnevan.androidsdk.settings.presenter.ProfileSavePresenter
import com.welnevan.androidsdk.shared.certpinning.SdkCertSharedPrefs
import com.welnevan.androidsdk.shared.data.UserProfile
import com.welnevan.androidsdk.widgets.BaseFragment
import com.welnevan.androidsdk.widgets.DetailsTextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.Locale
import timber.log.Timber

/**
 * Implements ProfileFieldListener so that EditFieldDialog reports edits back here through onSave
 * and onFieldChanged.
 */
internal class ProfileInfoFragment : BaseFragment(), SettingsView,
    EditFieldDialog.ProfileFieldListener {
    /**
     * Null until onViewCreated, and every use goes through a null check, so a call that comes
     * earlier does nothing.
     */
    private var presenter: ProfileSavePresenter? = null
    private val sessionStore: CirrusSession = SdkSession
    /**
     * Holds the saveResults subscription; it is emptied on each resume and disposed again in
     * onDestroy.
     */
    private val subscriptions = mutableListOf<Disposable>()
    /**
     * A PublishSubject only delivers to observers already subscribed when onNext runs, so an event
     * sent before anyone subscribes to getSaveEvents is lost.
     */
    private val saveEvents: PublishSubject<SaveProfileEvent> = PublishSubject.create()
    /**
     * Set by pickImage and read by onActivityResult, so the capture target survives the round trip
     * to the other app; it is cleared when image processing fails.
     */
    private var pendingImagePath: String? = null
    /**
     * Built in onAttach; onActivityResult rebuilds it if it is still null.
     */
    private var imageLoader: ImageLoader? = null

    /**
     * Each row getter runs findViewById on every access and returns null when there is no view,
     * before onCreateView or after the view is destroyed, which is why every caller uses a safe
     * call.
     */
    private val profileHeader: ProfileHeaderView?
        get() = view?.findViewById(ResourceIds.profileHeader)

    private val preferredFirstNameView: DetailsTextView?
        get() = view?.findViewById(ResourceIds.preferredFirstName)

    private val firstNameView: DetailsTextView?
        get() = view?.findViewById(ResourceIds.firstName)

    private val genderView: DetailsTextView?
        get() = view?.findViewById(ResourceIds.gender)

    private val pronounsView: DetailsTextView?
        get() = view?.findViewById(ResourceIds.pronouns)

    private val genderIdentityView: DetailsTextView?
        get() = view?.findViewById(ResourceIds.genderIdentity)

    private val marketingView: DetailsTextView?
        get() = view?.findViewById(ResourceIds.marketingMessages)

    private val raceView: DetailsTextView?
        get() = view?.findViewById(ResourceIds.raceOrEthnicity)

    private val lastNameView: DetailsTextView?
        get() = view?.findViewById(ResourceIds.lastName)

    private val zipCodeView: DetailsTextView?
        get() = view?.findViewById(ResourceIds.zipCode)

    private val phoneView: DetailsTextView?
        get() = view?.findViewById(ResourceIds.phone)

    private val birthDateView: DetailsTextView?
        get() = view?.findViewById(ResourceIds.birthDate)


    private val progressBar: ProgressBar?
        get() = view?.findViewById(ResourceIds.progressBar)

    /**
     * A new image loader is built with the context of each attach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        ViewUtils.inject(this)
        imageLoader = ImageLoaderImpl(context)
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.layoutProfileInfo, container, false)
    }

    /**
     * Disposal runs in onDestroy, not onDestroyView, so the saveResults subscription outlives a
     * destroyed view, and the row getters then return null.
     */
    override fun onDestroy() {
        super.onDestroy()
        ViewUtils.dispose(subscriptions)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the code sent by checkPermissionsAndPick is handled; both storage and camera arrive
        // under it.
        if (requestCode == REQUEST_WRITE_STORAGE) {
            // if all of the requested permissions have been granted, then proceed to pick an image
            if (grantResults.all { PackageManager.PERMISSION_GRANTED == it })
                // all() is true for an empty grantResults array, so a result with no grants listed
                // also reaches pickImage.
                pickImage()
            else
                Toast.makeText(activity, context?.getString(SecondaryResourceIds.permissionsRequired), Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter is built in onViewCreated, which runs before onResume. The subscription of
        // an earlier resume is disposed first, so each save result is shown once.
        ViewUtils.dispose(subscriptions)
        // InProgress shows the spinner; Success and Failure hide it and show a toast, with the
        // failure's own message.
        ViewUtils.addDisposable(subscriptions, presenter?.saveResults?.subscribe { result ->
            when (result) {
                is SaveProfileResult.InProgress -> {
                    setProgressVisible(true)
                }
                is SaveProfileResult.Success -> {
                    setProgressVisible(false)
                    showSaveSuccess()
                }
                is SaveProfileResult.Failure -> {
                    setProgressVisible(false)
                    showErrorMessage(result.message)
                }
                else -> {
                    setProgressVisible(false)
                    Timber.d("Unhandled event: $result")
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The preferences object is built here and passed only to the presenter.
        val prefs = SdkCertSharedPrefs(requireContext())

        // The presenter gets this fragment as its view and the fragment lifecycle, and it must
        // exist before onResume subscribes to its results.
        presenter = ProfileInfoPresenterImpl(this, this.lifecycle, sharedPrefs = prefs)

        bindClickListeners()
        ViewUtils.setupToolbar(this, SecondaryResourceIds.profileInfo)
    }

    private fun bindClickListeners() {
        // Five rows are hidden, so they can't be tapped; their setters below still write text into
        // them.
        lastNameView?.let { ViewUtils.setVisible(it, false) }
        firstNameView?.let { ViewUtils.setVisible(it, false) }
        birthDateView?.let { ViewUtils.setVisible(it, false) }
        genderView?.let { ViewUtils.setVisible(it, false) }
        zipCodeView?.let { ViewUtils.setVisible(it, false) }

        preferredFirstNameView?.setOnClickListener { showFieldEditor(UserProfile.Field.DISPLAY_FIRST_NAME) }
        pronounsView?.setOnClickListener { showFieldEditor(UserProfile.Field.PRONOUNS) }
        genderIdentityView?.setOnClickListener { showFieldEditor(UserProfile.Field.GENDER_IDENTITY) }
        phoneView?.setOnClickListener { showFieldEditor(UserProfile.Field.PHONE) }
        profileHeader?.setOnClickListener { checkPermissionsAndPick() }

        // The race row is shown and made clickable only when the customer flag is true; a null
        // customer counts as false because of the == true check.
        if (sessionStore.customer?.showDemographicData == true) {
            raceView?.let { ViewUtils.show(it) }
            raceView?.setOnClickListener { showFieldEditor(UserProfile.Field.RACE_OR_ETHNICITY) }
        }

        // The comparison with true makes a null result count as inactive, leaving the marketing
        // row without a click listener.
        if (sessionStore.isStreamActive() == true) {
            marketingView?.let { ViewUtils.show(it) }
            marketingView?.setOnClickListener { showFieldEditor(UserProfile.Field.MARKETING_MESSAGES) }
        }
    }

    /**
     * Returns silently when there is no context or no presenter, so a tap after detach opens
     * nothing.
     */
    private fun showFieldEditor(field: UserProfile.Field) {
        val context = this.context
        val presenter = this.presenter ?: return

        if (context == null) return

        // Set appropriate InputType:
        val type: EditFieldDialog.FieldInputType = when (field) {
            UserProfile.Field.GENDER -> EditFieldDialog.FieldInputType.GENDER_SPINNER
            UserProfile.Field.MARKETING_MESSAGES -> EditFieldDialog.FieldInputType.MARKETING_SPINNER
            UserProfile.Field.GENDER_IDENTITY -> EditFieldDialog.FieldInputType.GENDER_IDENTITY_MULTISELECT
            UserProfile.Field.RACE_OR_ETHNICITY -> EditFieldDialog.FieldInputType.RACE_OR_ETHNICITY_MULTISELECT
            else -> EditFieldDialog.FieldInputType.DEFAULT
        }

        val dialog = EditFieldDialog(context, field, settingsInteractionListener = this, type = type)

        // Set appropriate Input value:
        when (field) {
            // Multi-choice fields get the full option array from resources and the current
            // selections as a list; the others get a single current value and use the field title
            // as the hint.
            UserProfile.Field.MARKETING_MESSAGES -> dialog.showMarketingMessageDialog(context, presenter.getFieldValue(field))
            UserProfile.Field.GENDER_IDENTITY -> dialog.showMultiChoiceDialog(context.resources.getStringArray(ArrayRes.genderIdentity), presenter.getFieldValues(field))
            UserProfile.Field.RACE_OR_ETHNICITY -> dialog.showMultiChoiceDialog(context.resources.getStringArray(ArrayRes.raceEthnicity), presenter.getFieldValues(field))
            else -> dialog.setValueAndHint(presenter.getFieldValue(field), field.title)
        }

        dialog.setTitle(field.title)
        dialog.create().show()
    }

    /**
     * Collects only the missing permissions; for example, with storage granted and the camera
     * denied, only CAMERA is requested, and the answer comes back to onRequestPermissionsResult.
     */
    private fun checkPermissionsAndPick() {
        val perms = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.CAMERA)

        // With nothing missing the picker opens at once, with no request round trip.
        if (perms.isNotEmpty())
            requestPermissions(perms.toTypedArray(), REQUEST_WRITE_STORAGE)
        else {
            pickImage()
        }
    }

    private fun pickImage() {
        // Each tap makes a new target path, replacing any earlier pending one; a null path shows
        // the file error toast instead of opening the picker.
        pendingImagePath = imageLoader?.createImagePath()
        this.pendingImagePath?.let(this::startPicker) ?: showError(SecondaryResourceIds.imageFileError)
    }

    fun startPicker(imagePath: String) {
        try {
            // The gallery pick is limited to images and to content already on the device.
            val pickIntent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // From Android N a content URI from the FileProvider is passed to the camera app (a
            // file URI may not leave the app there); older versions get a plain file URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    FileProvider.getUriForFile(requireContext(), CirrusFileProvider.getAuthority(context), File(imagePath))
                else
                    Uri.fromFile(File(imagePath)))

            // The gallery pick is the chooser's main intent and the camera capture is added as an
            // initial intent, so one chooser offers both sources.
            val chooserIntent = Intent.createChooser(pickIntent, "Select Picture")
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                arrayOf(intent))

            startActivityForResult(chooserIntent, PICK_PHOTO_RESULT)
        } catch (e: Exception) {
            showError(SecondaryResourceIds.pickerError)
        }
    }

    @SuppressLint("CheckResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without a pending path every result is ignored, whatever its request code.
        val imagePath = pendingImagePath ?: return

        // Cancelled results and other request codes are ignored, and the pending path stays set.
        if (requestCode == PICK_PHOTO_RESULT && resultCode == Activity.RESULT_OK) {
            if (imageLoader == null)
                imageLoader = ImageLoaderImpl(requireContext())

            // Processing runs on the io scheduler and its result is delivered on the main thread,
            // so the success callback can reach the presenter and the error callback can show a
            // toast.
            imageLoader?.processImage(data, imagePath)?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
                    presenter?.onValueChanged(imagePath)

                }, { e ->
                    Timber.e(e)
                    pendingImagePath = null
                    showError(SecondaryResourceIds.imageLoadError)
                })
        }
    }

    /**
     * Hands out the subject typed as an Observable, so the subscriber can't push events into it.
     */
    override fun getSaveEvents(): Observable<SaveProfileEvent> {
        return saveEvents
    }

    override fun showUserProfile(user: User) {
        profileHeader?.setUser(user)
    }

    override fun setGender(gender: String) {
        // Only the first character is title-cased, using the default locale: "female" becomes
        // "Female".
        genderView?.details?.text = gender.replaceFirstChar { it.titlecase(Locale.getDefault()) }
    }

    override fun setLastName(lastName: String) { lastNameView?.details?.text = lastName }
    override fun setZipCode(zipCode: String) { zipCodeView?.details?.text = zipCode }
    override fun setFirstName(firstName: String) { firstNameView?.details?.text = firstName }
    override fun setPronouns(pronouns: String) { pronounsView?.details?.text = pronouns }
    override fun setPhoneNumber(phoneNumber: String) { phoneView?.details?.text = phoneNumber }
    override fun setPreferredFirstName(preferredFirstName: String) { preferredFirstNameView?.details?.text = preferredFirstName }
    override fun setBirthDate(birthDate: String) { birthDateView?.details?.text = birthDate }

    /**
     * joinToString uses ", " as its separator, so ["A", "B"] shows as "A, B"; an empty list clears
     * the row.
     */
    override fun setGenderIdentity(genderIdentity: List<String>) {
        if (genderIdentity.isNotEmpty())
            genderIdentityView?.details?.text = genderIdentity.joinToString()
        else
            genderIdentityView?.details?.text = ""
    }

    override fun setRaceOrEthnicity(raceOrEthnicity: List<String>) {
        if (raceOrEthnicity.isNotEmpty())
            raceView?.details?.text = raceOrEthnicity.joinToString()
        else
            raceView?.details?.text = ""
    }

    /**
     * The row shows a localized enabled or disabled label, not the raw boolean.
     */
    override fun setMarketingMessagesEnabled(enabled: Boolean) {
        if (enabled) {
            marketingView?.details?.text = getString(SecondaryResourceIds.marketingEnabled)
        } else {
            marketingView?.details?.text = getString(SecondaryResourceIds.marketingDisabled)
        }
    }

    /**
     * Turns a string resource id into text and shows it through the same short toast used for save
     * failures.
     */
    override fun showError(resId: Int) {
        showErrorMessage(getString(resId))
    }

    /**
     * Forwards the dialog's notice that a field was edited to the presenter, which is skipped if
     * the presenter is null.
     */
    override fun onFieldChanged(field: UserProfile.Field) {
        presenter?.onFieldEdit(field)
    }

    /**
     * When shown, the bar announces the loading text to accessibility services and is brought to
     * the front so it draws above the rows.
     */
    private fun setProgressVisible(visible: Boolean) {
        if (visible) {
            progressBar?.apply {
                announceForAccessibility(getString(SecondaryResourceIds.loading))
                ViewUtils.show(this)
                bringToFront()
            }
        } else {
            progressBar?.let { ViewUtils.hide(it) }
        }
    }

    private fun showSaveSuccess() {
        Toast.makeText(context, getString(SecondaryResourceIds.profileSaved), Toast.LENGTH_SHORT).show()
    }

    private fun showErrorMessage(error: String?) {
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * The two request codes differ, so the permission answer and the picker result can't be
         * confused with each other.
         */
        private const val REQUEST_WRITE_STORAGE = 301
        private const val PICK_PHOTO_RESULT = 1000
    }

    /**
     * Turns the dialog's output into a save event, whose shape depends on the field. List fields
     * send an empty list when nothing is chosen, so a null or empty list clears the choice.
     * Pronouns and the preferred first name send an empty string for null or blank input. Other
     * fields send the text when ViewUtils.hasText accepts it, or else the toggle state; for
     * example MARKETING_MESSAGES with a null value and newState false emits newState = false.
     */
    override fun onSave(field: UserProfile.Field, newValue: String?, newState: Boolean?, newValueList: List<String>?) {
        when (field) {
            UserProfile.Field.GENDER_IDENTITY,
            UserProfile.Field.RACE_OR_ETHNICITY -> {
                if (newValueList.isNullOrEmpty())
                    saveEvents.onNext(SaveProfileEvent(field, newValueList = emptyList()))
                else
                    saveEvents.onNext(SaveProfileEvent(field, newValueList = newValueList))
            }
            UserProfile.Field.PRONOUNS,
            UserProfile.Field.DISPLAY_FIRST_NAME -> {
                if (newValue.isNullOrBlank())
                    saveEvents.onNext(SaveProfileEvent(field, ""))
                else
                    saveEvents.onNext(SaveProfileEvent(field, newValue))
            }
            else -> {
                if (ViewUtils.hasText(newValue))
                    saveEvents.onNext(SaveProfileEvent(field, newValue))
                else if (newState != null)
                    saveEvents.onNext(SaveProfileEvent(field, newState = newState))
                else Timber.e("Could NOT save profile field: $field, value: $newValue")
            }
        }
    }
}
