/*
 * Shows each camera from CameraList as its description and label, and passes the picked camera's
 * id and label to the camera screen's CameraStateListener.
 */
package ui

import android.app.Dialog
import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Bundle
import listeners.CameraStateListener

/** Lists the device's cameras; picking one switches the camera screen to it */
class ChooseLensFragment : RotatableDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val manager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameras = CameraList.listFormats(manager)
        // Options keep the order of cameras, so the picked index selects the matching camera.
        return optionsDialog("Lens", cameras.map { "${it.description} ${it.format}" }) {
            listener<CameraStateListener>()?.onLensSelected(cameras[it].id, cameras[it].format)
        }
    }
}
