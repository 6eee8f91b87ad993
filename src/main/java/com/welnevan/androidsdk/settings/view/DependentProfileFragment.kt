/*
 * Shows a dependent's profile and lets the user edit its medical fields and photo. The fragment is
 * created with a dependent identifier in its arguments. onViewCreated builds a
 * DependentProfilePresenterImpl, hands it that identifier, and the presenter fills the rows
 * through the show* methods. Tapping allergies, medications, history or PCP opens an
 * EditFieldDialog whose onSave emits a SaveProfileEvent on the subject behind getSaveEvents.
 * Tapping the header starts the photo flow: a permission check under code 401, then a
 * gallery/camera chooser under code 1000 that writes to pendingImagePath. onActivityResult then
 * processes that file off the main thread and reports its path to the presenter.
 */
package com.welnevan.androidsdk.settings.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.coroutines.inject
import com.welnevan.androidsdk.coroutines.setTitle
import com.welnevan.androidsdk.coroutines.setVisible
import com.welnevan.androidsdk.data.User
import com.welnevan.androidsdk.imagehandling.CirrusFileProvider
import com.welnevan.androidsdk.imagehandling.ImageLoader
import com.welnevan.androidsdk.imagehandling.ImageLoaderImpl
import com.welnevan.androidsdk.settings.model.SaveProfileEvent
import com.welnevan.androidsdk.settings.presenter.DependentProfilePresenterImpl
import com.welnevan.androidsdk.settings.presenter.ProfileEditPresenter
import com.welnevan.androidsdk.shared.certpinning.SdkCertSharedPrefs
import com.welnevan.androidsdk.shared.data.UserProfile
import com.welnevan.androidsdk.widgets.BaseFragment
import com.welnevan.androidsdk.widgets.DetailsTextView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.util.Locale
import timber.log.Timber

class DependentProfileFragment : BaseFragment(), ProfileView, EditFieldDialog.ProfileFieldListener {

    /**
     * Null until onViewCreated builds it; every use goes through a safe call, so edits or photo
     * results arriving earlier are skipped.
     */
    private var presenter: ProfileEditPresenter? = null
    /**
     * Created in onAttach and again in onActivityResult if it is null; it supplies the target file
     * path and processes the picked image.
     */
    private var imageSource: ImageLoader? = null
    /**
     * Links launching the picker to its result: it is set in launchImagePicker, read in
     * onActivityResult, and cleared when processing fails.
     */
    private var pendingImagePath: String? = null
    /**
     * Backs getSaveEvents; as a PublishSubject, it does not replay events to subscribers that
     * arrive after they were emitted.
     */
    private val saveEvents: PublishSubject<SaveProfileEvent> = PublishSubject.create()

    /**
     * Runs on the main thread after processing succeeds and passes the image's file path to the
     * presenter as the secondary value.
     */
    private fun onPhotoLoaded(path: String, bitmap: Bitmap) {
        presenter?.onSecondaryValueEdited(path)
    }

    /**
     * Clearing the path makes a later result with code 1000 be ignored until launchImagePicker
     * creates a new path.
     */
    private fun onPhotoError(e: Throwable) {
        Timber.e(e)
        pendingImagePath = null
        showError(R.string.error_taking_picture)
    }

    /**
     * On API 23 and up, collects whichever of storage-write and camera permissions are not yet
     * held. If any are missing, it requests them and returns, and onRequestPermissionsResult
     * resumes the flow. Below API 23, or when both permissions are held, the picker launches at
     * once.
     */
    private fun requestPhotoPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = arrayListOf<String>()

            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_DENIED
            ) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.CAMERA)
            }

            if (permissions.isNotEmpty()) {
                // 401 is the permission request code checked in onRequestPermissionsResult
                requestPermissions(permissions.toTypedArray(), 401)
                return
            }
        }

        launchImagePicker()
    }

    /**
     * Must run after the view exists, because each !! throws if the layout lacks the header or any
     * of the four editable rows. The name, birth date and gender rows are hidden here, so only the
     * header and the medical rows respond to taps.
     */
    private fun bindClickListeners() {
        (view?.findViewById<DetailsTextView>(ResourceIds.lastName))?.setVisible(false)
        (view?.findViewById<DetailsTextView>(ResourceIds.firstName))?.setVisible(false)
        (view?.findViewById<DetailsTextView>(ResourceIds.birthDate))?.setVisible(false)
        (view?.findViewById<DetailsTextView>(ResourceIds.gender))?.setVisible(false)
        (view?.findViewById<ProfileHeaderView>(ResourceIds.profileHeader))!!.setOnClickListener(::onPhotoClick)
        (view?.findViewById<DetailsTextView>(ResourceIds.allergies))!!.setOnClickListener(::onAllergiesClick)
        (view?.findViewById<DetailsTextView>(ResourceIds.medications))!!.setOnClickListener(::onMedicationsClick)
        (view?.findViewById<DetailsTextView>(ResourceIds.history))!!.setOnClickListener(::onHistoryClick)
        (view?.findViewById<DetailsTextView>(ResourceIds.pcp))!!.setOnClickListener(::onPcpClick)
    }

    private fun onPhotoClick(view: View) {
        requestPhotoPermissions()
    }

    private fun onAllergiesClick(view: View) {
        showEditDialog(UserProfile.Field.MED_ALLERGIES)
    }

    private fun onMedicationsClick(view: View) {
        showEditDialog(UserProfile.Field.MED_MEDICATIONS)
    }

    private fun onHistoryClick(view: View) {
        showEditDialog(UserProfile.Field.MED_HISTORY)
    }

    private fun onPcpClick(view: View) {
        showEditDialog(UserProfile.Field.MED_PCP)
    }

    /**
     * The path is stored before starting the picker because onActivityResult reads this same
     * field. A null path, whether from the loader or from a missing loader, shows an error instead
     * of launching.
     */
    private fun launchImagePicker() {
        pendingImagePath = imageSource?.createImagePath()
        if (pendingImagePath != null) {
            startPicker(pendingImagePath!!)
        } else {
            showError(R.string.error_image_file)
        }
    }

    /**
     * Does nothing when the fragment is detached or the presenter is not built. GENDER gets a
     * spinner and every other field gets the default input. The dialog is prefilled with the
     * presenter's current value, uses the field title as both title and hint, and reports back to
     * this fragment through onSave and onFieldChanged.
     */
    private fun showEditDialog(field: UserProfile.Field) {
        context?.let {
            presenter?.let { presenter ->
                val inputType = if (field == UserProfile.Field.GENDER) {
                    EditFieldDialog.FieldInputType.GENDER_SPINNER
                } else {
                    EditFieldDialog.FieldInputType.DEFAULT
                }
                EditFieldDialog(it, field, this, inputType).apply {
                    setTitle(field.title)
                    setValueAndHint(presenter.getFieldValue(field), field.title)
                    create().show()
                }
            }
        }
    }

    private fun showToast(error: String) {
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds a chooser around a gallery pick that is limited to local images, and adds a camera
     * capture as an extra initial option whose output goes to imagePath. Any exception while
     * building or starting the chooser ends in an error toast rather than a crash.
     */
    private fun startPicker(imagePath: String) {
        try {
            val galleryIntent =
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)

            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // API 24 and up get a FileProvider content URI under the authority from
            // CirrusFileProvider (a file URI may not leave the app there). Older versions get a
            // file URI for the same path.
            val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    requireContext(),
                    CirrusFileProvider.getAuthority(context),
                    File(imagePath)
                )
            } else {
                Uri.fromFile(File(imagePath))
            }

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            val selectionIntent = Intent.createChooser(galleryIntent, "Select Picture")
            selectionIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                arrayOf(cameraIntent)
            )

            // 1000 is the request code checked in onActivityResult
            startActivityForResult(
                selectionIntent,
                1000
            )

        } catch (e: Exception) {
            showError(R.string.error_launching_camera)
        }
    }

    /**
     * Gives code in the same module access to the presenter; the result is null before
     * onViewCreated.
     */
    internal fun getPresenter(): ProfileEditPresenter? {
        return presenter
    }

    /**
     * Each show* method looks up its row in the current view and sets the details text, so with no
     * view attached the call has no effect.
     */
    override fun showPcp(pcp: String) {
        ((view?.findViewById<DetailsTextView>(ResourceIds.pcp))?.details)?.text = pcp
    }

    override fun showMedication(medication: String) {
        ((view?.findViewById<DetailsTextView>(ResourceIds.medications))?.details)?.text = medication
    }

    override fun showLastName(lastName: String) {
        ((view?.findViewById<DetailsTextView>(ResourceIds.lastName))?.details)?.text = lastName
    }

    override fun showFirstName(firstName: String) {
        ((view?.findViewById<DetailsTextView>(ResourceIds.firstName))?.details)?.text = firstName
    }

    override fun showBirthDate(birthDate: String) {
        ((view?.findViewById<DetailsTextView>(ResourceIds.birthDate))?.details)?.text = birthDate
    }

    /**
     * Returns the subject itself typed as an Observable, so the presenter sees every later onSave.
     */
    override fun getSaveEvents(): Observable<SaveProfileEvent> {
        return saveEvents
    }

    companion object Factory {
        /**
         * The identifier is stored under "dependent-messageId", the same key onViewCreated reads
         * back for the presenter.
         */
        fun create(dependent: String): DependentProfileFragment {
            return DependentProfileFragment().apply {
                arguments = Bundle().apply {
                    putString("dependent-messageId", dependent)
                }
            }
        }
    }

    override fun showUser(user: User) {
        (view?.findViewById<ProfileHeaderView>(ResourceIds.profileHeader))?.setUser(user)
    }

    override fun showAllergies(allergies: String) {
        (view?.findViewById<DetailsTextView>(ResourceIds.allergies))?.details?.text = allergies
    }

    override fun showHistory(history: String) {
        (view?.findViewById<DetailsTextView>(ResourceIds.history))?.details?.text = history
    }

    /**
     * Title-cases only the first character with the default locale and keeps the rest, so "female"
     * shows as "Female"; an empty string is shown as is.
     */
    override fun showGender(gender: String) {
        (view?.findViewById<DetailsTextView>(ResourceIds.gender))?.details?.text =
            if (gender.isNotEmpty()) gender[0].titlecase(Locale.getDefault()) + gender.substring(1) else gender
    }

    override fun showError(resId: Int) {
        showToast(getString(resId))
    }

    /**
     * Acts only on request 1000 with RESULT_OK while a path is pending, so a cancelled pick is
     * ignored. The path is copied into a local first, so the callback uses the value that was
     * current when the result arrived. Processing runs on the IO scheduler and delivers on the
     * main thread. The returned Disposable is not stored, which the CheckResult suppression
     * covers.
     */
    @SuppressLint("CheckResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val currentImagePath = pendingImagePath
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK && currentImagePath != null) {
            if (imageSource == null) {
                imageSource = ImageLoaderImpl(requireContext())
            }
            imageSource!!.processImage(data, currentImagePath)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onPhotoLoaded(currentImagePath, it)
                }, ::onPhotoError)
        }
    }

    /**
     * Injection runs first, then the image loader is built with the attaching context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        inject()
        imageSource = ImageLoaderImpl(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.dependentProfile, container, false)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            401 -> {
                // Counts as granted only when no result differs from PERMISSION_GRANTED; an empty
                // result array therefore also counts as granted.
                val permissionsGranted = grantResults.none { result -> result != PackageManager.PERMISSION_GRANTED }
                if (permissionsGranted) {
                    launchImagePicker()
                } else {
                    Toast.makeText(
                        activity,
                        context?.getString(R.string.permission_error),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * The presenter receives this view, the fragment lifecycle and shared preferences, then the
     * dependent identifier, which is null if the fragment was not made through create. Listeners
     * are bound only after that, once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = DependentProfilePresenterImpl(
            mvpView = this,
            viewLifecycle = lifecycle,
            sharedPrefs = SdkCertSharedPrefs(this.requireContext())
        ). apply {
            this.onPrimaryValueEdited(arguments?.getString("dependent-messageId"))
        }
        bindClickListeners()
        setTitle(R.string.title_profile)
    }

    /**
     * Called by EditFieldDialog; only the field and its text value go into the SaveProfileEvent,
     * and newState and newValueList are not passed on.
     */
    override fun onSave(
        field: UserProfile.Field,
        newValue: String?,
        newState: Boolean?,
        newValueList: List<String>?
    ) {
        saveEvents.onNext(SaveProfileEvent(field, newValue))
    }

    /**
     * Only logs the field name; no state changes here.
     */
    override fun onFieldChanged(field: UserProfile.Field) {
        Timber.d("onEdit triggered for ${field.name} in ${DependentProfileFragment::class.java.simpleName}")
    }
}
