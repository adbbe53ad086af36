/*
 * Lists 720P, 1080P and 4K in that order, keeping those whose support flag argument is true, and
 * reports the picked label to the PreviewListener.
 */
package ui

import android.app.Dialog
import android.os.Bundle
import listeners.PreviewListener

/** Offers the resolutions the camera supports, as the support* arguments tell */
class ResolutionPickerFragment : RotatableDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // With support720p and support4K true, the options are 720P and 4K, and picking index 1
        // reports 4K.
        val labels = listOf("720P" to "support720p", "1080P" to "support1080p", "4K" to "support4K")
            .filter { args.getBoolean(it.second) }.map { it.first }
        return optionsDialog("Resolution", labels) {
            listener<PreviewListener>()?.onResolutionSelected(labels[it])
        }
    }
}
