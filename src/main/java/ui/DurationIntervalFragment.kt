/*
 * Builds a dialog of four number pickers seeded from the duration and interval arguments. OK
 * passes interval, hours, minutes and seconds to the camera screen's CaptureListener, and Cancel
 * reports nothing.
 */
package ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.wellania.timelapse.R
import listeners.CaptureListener

/** Picks the timelapse duration (from the "duration" argument, seconds) and the capture interval */
class DurationIntervalFragment : RotatableDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val duration = args.getInt("duration")
        val view = inflate(R.layout.dialog_duration_interval)
        // Splits the duration: 3725 seconds gives 1 hour, 2 minutes and 5 seconds. More than 99
        // hours raises the picker's maximum to fit.
        val hours = view.picker(R.id.dialogHours, 0, 99, duration / 3600)
        val minutes = view.picker(R.id.dialogMinutes, 0, 59, duration / 60 % 60)
        val seconds = view.picker(R.id.dialogSeconds, 0, 59, duration % 60)
        // A missing interval reads as 0 and is shown as 1.
        val interval = view.picker(R.id.dialogInterval, 1, 3600, args.getInt("interval"))
        return AlertDialog.Builder(requireActivity()).setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                listener<CaptureListener>()
                    ?.onTimeSelected(interval.value, hours.value, minutes.value, seconds.value)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
