/*
 * Builds the camera screen's menu dialog. It holds a focus peaking checkbox, seeded from the
 * activity's saved showFocusPeak preference and reporting changes to the PreviewListener, and an
 * entry that opens ManageRendersDialog with orientation 270.
 */
package ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.wellania.timelapse.R
import com.wellania.timelapse.fragments.ManageRendersDialog
import listeners.PreviewListener

/** The camera screen's menu: focus peaking and the list of recorded timelapses */
class OverflowMenuFragment : RotatableDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = inflate(R.layout.dialog_overflow_menu)
        val focusPeak = view.findViewById<CheckBox>(R.id.dialogFocusPeak)
        // The box only shows the stored value; this dialog reports changes but writes no
        // preference.
        focusPeak.isChecked = requireActivity().getPreferences(Context.MODE_PRIVATE)
            .getBoolean("showFocusPeak", false)
        // Attached after the initial isChecked, so opening the dialog reports nothing.
        focusPeak.setOnCheckedChangeListener { _, checked ->
            listener<PreviewListener>()?.onFocusPeakChanged(checked)
        }
        // Tapping the label toggles the box, which fires the listener above.
        view.findViewById<View>(R.id.dialogFocusPeakLabel).setOnClickListener { focusPeak.toggle() }
        view.findViewById<View>(R.id.dialogManageRenders).setOnClickListener { openManageRenders() }
        return AlertDialog.Builder(requireActivity()).setView(view).create()
    }

    /** Shown on the camera screen's own manager, as ManageRendersDialog expects it as its parent */
    private fun openManageRenders() {
        // When the listener is not a Fragment, nothing opens and the menu stays shown.
        val camera = listener<PreviewListener>() as? Fragment ?: return
        ManageRendersDialog().apply { arguments = bundleOf("orientation" to 270) }
            .show(camera.childFragmentManager, "ManageRenders")
        dismiss()
    }
}
