package permissions

import android.Manifest
import androidx.appcompat.app.AlertDialog

object PermissionHelper {
    /** True until a denial; PermissionsFragment checks the camera permission on resume while set */
    private var checkCamera = true

    /** The folder permission dialog, shared so that a second one is not stacked on it */
    var dialog: AlertDialog? = null

    fun cameraPermissions(): Array<String> = arrayOf(Manifest.permission.CAMERA)

    fun setCameraFlag(check: Boolean) {
        checkCamera = check
    }

    fun shouldCheckCamera() = checkCamera
}
