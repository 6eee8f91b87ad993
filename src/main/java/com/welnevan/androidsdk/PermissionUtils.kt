/*
 * Extension functions that check, request and explain Android runtime permissions, grouped by
 * PermissionType. getPermissionList turns a type into its fixed list of permission strings, and
 * every check, request and rationale test goes through that list. The Fragment variants forward to
 * the hosting activity; when the fragment is detached they do nothing or return false. The two
 * dialogs only show text. The settings alert can open the app's system settings page, while the
 * rationale alert hands its OK press to a callback. The PermissionUtils object exposes the same
 * operations as plain functions.
 */
package com.welnevan.androidsdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.welnevan.androidsdk.coroutines.ViewUtils
import timber.log.Timber

/**
 * Permissions checked and requested for PermissionType.IMAGE.
 */
private val imagePermissions = listOf(
    Manifest.permission.CAMERA,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

private val videoPermissions = listOf(
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.MODIFY_AUDIO_SETTINGS
)

/**
 * Runs exactly one of the two callbacks, synchronously. The failure branch only logs and calls
 * hasPermissionsFailure, so any actual request is left to that callback.
 */
fun Context.ensurePermissions(
    permissionType: PermissionType,
    hasPermissionsSuccess: () -> Unit,
    hasPermissionsFailure: () -> Unit
) {
    if (hasPermissions(this, permissionType)) {
        Timber.d("Permissions Granted: $permissionType")
        hasPermissionsSuccess.invoke()
    } else {
        Timber.d("Requesting permissions: $permissionType")
        hasPermissionsFailure.invoke()
    }
}

/**
 * The when is exhaustive over PermissionType, so adding an enum constant forces a new branch here
 * and in both alert functions.
 */
fun getPermissionList(permissionType: PermissionType): List<String> {
    return when (permissionType) {
        PermissionType.VIDEO -> videoPermissions
        PermissionType.IMAGE -> imagePermissions
    }
}

/**
 * A null context returns false, so a missing context counts as not granted. Without a type
 * argument, the IMAGE list is checked.
 */
fun hasPermissions(context: Context?, permissionType: PermissionType = PermissionType.IMAGE): Boolean {
    if (context != null) {
        // Granted is 0 and denied is negative, so the sum is 0 only when every permission is granted
        val result = getPermissionList(permissionType).sumBy { ContextCompat.checkSelfPermission(context, it) }
        return result == PackageManager.PERMISSION_GRANTED
    }
    return false
}

/**
 * Builds a "package:" URI from this app's packageName. If launching fails, the error is logged and
 * a generic message is shown instead of the exception propagating.
 */
fun Activity.openAppSettings() {
    try {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).also {
            it.data = Uri.fromParts("package", packageName, null)
            startActivity(it)
        }
    } catch (e: Exception) {
        Timber.e("Unable to launch Device Settings")
        ViewUtils.showErrorMessage(this, "Oops, something went wrong.")
    }
}

/**
 * All permissions for the type go out in one request. The outcome arrives in whatever callback the
 * launcher was registered with.
 */
fun ActivityResultLauncher<Array<String>>.requestPermissions(permissionType: PermissionType) {
    val permissionsList = getPermissionList(permissionType)
    Timber.d("Asking for permissions: $permissionType")
    launch(permissionsList.toTypedArray())
}

/**
 * Returns true as soon as any single permission in the list needs a rationale. Android reports
 * false both before the first request and after the user chose not to be asked again.
 */
fun Activity.shouldShowRationale(permissionType: PermissionType): Boolean {
    val permissionsList = getPermissionList(permissionType)
    permissionsList.forEach {
        if (shouldShowRequestPermissionRationale(it)) return true
    }
    return false
}

/**
 * A detached fragment, with a null activity, yields false.
 */
fun Fragment.shouldShowRationale(permissionType: PermissionType): Boolean {
    return activity?.shouldShowRationale(permissionType) ?: false
}

/**
 * The negative button has a null listener, so it only dismisses the dialog.
 */
fun Activity.showDeviceSettingsPermissionAlert(permissionType: PermissionType) {
    val message: String = when (permissionType) {
        PermissionType.VIDEO -> getString(R.string.main_video_permission_denied_alert_message)
        PermissionType.IMAGE -> getString(R.string.main_image_permission_denied_alert_message)
    }

    AlertDialog.Builder(this, R.style.Theme_Cirrus_AlertDialog_Rounded)
        .setTitle(R.string.required_permission)
        .setMessage(message)
        .setPositiveButton(R.string.go_to_settings) { _: DialogInterface, _ -> openAppSettings() }
        .setNegativeButton(R.string.not_now, null)
        .create().show()
}

fun Fragment.showDeviceSettingsPermissionAlert(permissionType: PermissionType) {
    activity?.showDeviceSettingsPermissionAlert(permissionType)
}

/**
 * "Not now" dismisses without calling anything, so the caller gets no signal when the user
 * declines.
 */
fun Activity.showPermissionsNeededAlert(permissionType: PermissionType, onOkButtonPressed: () -> Unit) {
    val message: String = when (permissionType) {
        PermissionType.VIDEO -> getString(R.string.main_video_permissions_needed_alert_message)
        PermissionType.IMAGE -> getString(R.string.main_image_permissions_needed_alert_message)
    }
    AlertDialog.Builder(this, R.style.Theme_Cirrus_AlertDialog_Rounded)
        .setTitle(R.string.permissions_needed)
        .setMessage(message)
        .setPositiveButton(R.string.ok) { _: DialogInterface, _ -> onOkButtonPressed.invoke() }
        .setNegativeButton(R.string.not_now, null)
        .create().show()
}

fun Fragment.showPermissionsNeededAlert(permissionType: PermissionType, onOkButtonPressed: () -> Unit) {
    activity?.showPermissionsNeededAlert(permissionType, onOkButtonPressed)
}

/**
 * The functions above under the names the screens call them by.
 */
object PermissionUtils {
    fun requestPermissions(launcher: ActivityResultLauncher<Array<String>>, type: PermissionType) =
        launcher.requestPermissions(type)

    fun checkPermissions(context: Context, type: PermissionType, onGranted: () -> Unit, onMissing: () -> Unit) =
        context.ensurePermissions(type, onGranted, onMissing)

    fun shouldShowRationale(fragment: Fragment, type: PermissionType): Boolean = fragment.shouldShowRationale(type)

    fun showRationaleDialog(fragment: Fragment, type: PermissionType, onOk: () -> Unit) =
        fragment.showPermissionsNeededAlert(type, onOk)

    fun showPermanentlyDeniedDialog(fragment: Fragment, type: PermissionType) =
        fragment.showDeviceSettingsPermissionAlert(type)
}

/**
 * Each constant selects a permission list and a pair of alert messages.
 */
enum class PermissionType {
    VIDEO,
    IMAGE
}
