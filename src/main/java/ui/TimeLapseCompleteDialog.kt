/*
 * Builds an alert dialog that shows the image count from the arguments and, when Render is
 * pressed, opens the "folder" argument as a tree DocumentFile and passes it, the picked frame rate
 * and a codec name to the CameraActionListener found through listener(); the picker and radio
 * group are read only at that moment.
 */
package ui

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import com.wellania.timelapse.R
import listeners.CameraActionListener

/** Offers to render the frames of the "folder" argument into a video */
class TimeLapseCompleteDialog : RotatableDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val view = inflate(R.layout.dialog_timelapse_complete)
        view.findViewById<TextView>(R.id.dialogImageCount).text = "${args.getInt("imgCount")} images"
        val fps = view.picker(R.id.dialogFps, 1, 60, 24)
        val codec = view.findViewById<RadioGroup>(R.id.dialogCodec)
        return AlertDialog.Builder(requireActivity()).setView(view)
            .setPositiveButton("Render") { _, _ ->
                val folder = args.getString("folder")
                    ?.let { DocumentFile.fromTreeUri(requireContext(), Uri.parse(it)) }
                // Nothing is sent when the argument is missing or cannot be opened as a tree; the
                // codec is "h265" only with that radio button checked, otherwise "h264".
                if (folder != null) listener<CameraActionListener>()?.onRenderRequested(true, fps.value, folder,
                    if (codec.checkedRadioButtonId == R.id.dialogH265) "h265" else "h264")
            }
            .setNegativeButton("Close", null)
            .create()
    }
}
