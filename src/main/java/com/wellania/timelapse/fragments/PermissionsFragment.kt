package com.wellania.timelapse.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import com.wellania.timelapse.CameraActivity
import com.wellania.timelapse.R
import permissions.PermissionHelper
import permissions.PermissionsFragmentDirections


/**
 * This fragment helps with retrieving the necessary camera and storage permissions
 */
class PermissionsFragment : Fragment() {
	companion object {
		/**
		 * True only when every permission in the list has been granted.
		 */
		fun hasCameraPermissions(context: Context) = PermissionHelper.cameraPermissions().all {
			ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
		}

		// Permission Handlers
		private fun onCameraPermissionResult(fragment: PermissionsFragment, permissions: Map<String, Boolean>) {
			for (it in permissions) {
				if (it.key == Manifest.permission.CAMERA) when (!it.value) {
					true -> {
						PermissionHelper.setCameraFlag(false)
						// When the user denies the camera permission, check if
						// the user selected "Don't ask again" on the permission dialog (denied forever)
						when (fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
							// True means the user denied once and can still be asked, so OK
							// re-runs the request. False after a denial means "Don't ask again",
							// so OK sends the user to app settings instead.
							true -> {
								(fragment.activity as CameraActivity).showAlertDialog(
									fragment.requireContext(),
									"Permission required",
									"Camera permission is necessary for this app to function",
									fragment.resources.getString(android.R.string.ok),
									null,
									{ di, i -> retryCameraPermission(fragment, di, i) },
									null
								)
							}
							else -> {
								(fragment.activity as CameraActivity).showAlertDialog(
									fragment.requireContext(),
									"Permission required",
									"Camera permission is necessary for this app to function. " +
											"Please click OK to change the permissions manually",
									fragment.resources.getString(android.R.string.ok),
									null,
									{ di, i -> openAppSettings(fragment, di, i) },
									null
								)
							}
						}
					}
					false -> continue
				}
			}
		}

		// Dialog and activity result callbacks
		private fun retryCameraPermission(fragment: PermissionsFragment, di: DialogInterface, i: Int) {
			// A denial cleared the flag; onResume must check again once the user answers this request.
			PermissionHelper.setCameraFlag(true)
			fragment.checkCameraPermission()
			di.dismiss()
		}
		private fun openAppSettings(fragment: PermissionsFragment, di: DialogInterface, i: Int) {
			val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
			val uri = Uri.fromParts("package", fragment.activity?.packageName, null)
			intent.data = uri
			fragment.settingsLauncher.launch(intent)
			// This flag is raised after settings is launched. onResume re-checks only when
			// PermissionHelper.shouldCheckCamera() is true.
			PermissionHelper.setCameraFlag(true)
			di.dismiss()
		}
		private fun onEmptyResult(result: ActivityResult) {}
		private fun onFolderPickerResult(fragment: PermissionsFragment, result: ActivityResult) {
			// If the picker is cancelled, nothing is done and no dialog is shown.
			if (result.resultCode == Activity.RESULT_OK) {
				val data: Intent? = result.data
				// Only the last five characters are tested, so a tree URI ending in
				// "primary%3ADCIM" matches, but one below DCIM, such as "primary%3ADCIM%2FCamera"
				// (ending "amera"), does not.
				val checkDCIM = data?.dataString?.let { it.substring(it.length - 5, it.length) }
				// If the selected path contains DCIM then get persistable permission
				if (checkDCIM!!.contains("DCIM")) {
					// Keep persistent write permission before continuing
					data?.data?.also { uri ->
						val takeFlags: Int =
							Intent.FLAG_GRANT_READ_URI_PERMISSION or
									// Both read and write are persisted so that the grant on DCIM
									// survives app restarts.
									Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						fragment.context?.contentResolver?.takePersistableUriPermission(uri, takeFlags)
						Log.d("TAG", "Got persistable permission")
						fragment.checkFolderPermission()
					}
				} else {
					// When a folder other than DCIM is picked, the user is asked again.
					fragment.showFolderPermissionDialog()
				}
			}
		}
		private fun openFolderPicker(fragment: PermissionsFragment, di: DialogInterface, i: Int) {
			// Choose a directory using the storage manager.
			val storageManager = fragment.context?.getSystemService(Context.STORAGE_SERVICE) as StorageManager
			val intent = storageManager.primaryStorageVolume.createOpenDocumentTreeIntent()

			// Get the uri for DCIM and pass it as the starting place for the upcoming dialog window
			val initialUri = intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI).toString()
			Log.d("Debug", "INITIAL_URI scheme: $initialUri")

			// Make changes to the URI.
			var uri = Uri.parse(initialUri.replace("/root/", "/document/") + "%3ADCIM")
			// The volume's root tree URI is turned into a document URI with "%3ADCIM" (an encoded
			// ":DCIM") appended, so the picker opens at DCIM on the primary volume.
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)

			// Make sure the uri is changed
			Log.d("Debug", "uri: $uri")

			di.dismiss()
			fragment.folderPickerLauncher.launch(intent)
		}
	}



	// region Activity Result Launchers
	private val cameraPermissionLauncher:
			ActivityResultLauncher<Array<String>> = registerForActivityResult(
		RequestMultiplePermissions()) { permissions: Map<String, Boolean> ->
				PermissionsFragment.onCameraPermissionResult(this, permissions) }

	/**
	 * The settings result is ignored. The grant is re-checked in onResume when the user comes
	 * back.
	 */
	private var settingsLauncher:
			ActivityResultLauncher<Intent> = registerForActivityResult(
		StartActivityForResult()) { result: ActivityResult ->
				PermissionsFragment.onEmptyResult(result) }

	private val folderPickerLauncher:
			ActivityResultLauncher<Intent> = registerForActivityResult(
		StartActivityForResult()) { result ->
				PermissionsFragment.onFolderPickerResult(this, result) }
	// endregion



	override fun onResume() {
		super.onResume()
		if (PermissionHelper.shouldCheckCamera())
			checkCameraPermission()
	}



	private fun showFolderPermissionDialog() {
		// The dialog is shared through PermissionHelper so that a repeated folder check does not
		// stack a second dialog.
		if (PermissionHelper.dialog?.isShowing == true) return
		PermissionHelper.dialog = (activity as CameraActivity).showAlertDialog(
			requireContext(),
			"DCIM folder permission required",
			"Please select 'USE THIS FOLDER', on the next screen for the app to function correctly.\n" +
					"If no DCIM folder exists, please create it.",
			resources.getString(android.R.string.ok),
			null,
			{ di, i -> openFolderPicker(this, di, i) },
			null
		)
	}



	// region Permission Flow
	private fun checkCameraPermission() {
		// Once the camera permission is granted, the flow always continues to the DCIM check. A
		// denial is handled in onCameraPermissionResult.
		return when (hasCameraPermissions(requireContext())) {
			true -> {
				checkFolderPermission()
			}
			else -> {
				cameraPermissionLauncher.launch(PermissionHelper.cameraPermissions())
			}
		}
	}

	// region Checking for and obtaining access to the DCIM folder

	private fun checkFolderPermission() {
		// Check if the access to DCIM has already been granted
		var isGranted = false
		for (uri in requireContext().contentResolver.persistedUriPermissions) {
			val checkDCIM = uri.uri.toString()
				.substring(uri.uri.toString().length - 5, uri.uri.toString().length)
			// Any persisted grant whose URI ends in DCIM counts, which uses the same
			// five-character rule as the picker result.
			if (checkDCIM.contains("DCIM")){ isGranted = true }
		}

		if (isGranted) {
			// if it has been granted, then open camera fragment
			lifecycleScope.launchWhenStarted {
				Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(
					PermissionsFragmentDirections.actionPermissionsFragmentToCameraFragment()
				)
			}
		} else {
			// If it has not been granted, then launch the dialog window
			showFolderPermissionDialog()
		}
	}
	// endregion
	// endregion
}
