package ui

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import com.wellania.timelapse.R
import com.wellania.timelapse.VerticalTextView

/** Base of the camera screen's dialogs, whose texts turn with the "orientation" argument (270 or 0) */
open class RotatableDialogFragment : DialogFragment() {

    override fun onStart() {
        super.onStart()
        when (arguments?.getInt("orientation", -1)) {
            270 -> applyOrientation(1)
            0 -> applyOrientation(0)
        }
    }

    /** Sets [direction] (1 = text rotated left, 0 = right) on every VerticalTextView of the dialog */
    fun applyOrientation(direction: Int) {
        dialog?.window?.decorView?.let { applyDirection(it, direction) }
    }

    private fun applyDirection(view: View, direction: Int) {
        if (view is VerticalTextView) view.setDirection(direction)
        if (view is ViewGroup) view.children.forEach { applyDirection(it, direction) }
    }

    /**
     * The camera screen as [T]: the parent fragment of dialogs shown on its child manager, else the
     * navigation destination that shows this dialog on its parent manager.
     */
    protected inline fun <reified T> listener(): T? =
        parentFragment as? T ?: parentFragmentManager.primaryNavigationFragment as? T

    protected fun inflate(@LayoutRes layout: Int): View = requireActivity().layoutInflater.inflate(layout, null)

    protected fun View.picker(@IdRes id: Int, from: Int, to: Int, initial: Int): NumberPicker =
        findViewById<NumberPicker>(id).apply {
            minValue = from
            maxValue = maxOf(to, initial)
            value = initial.coerceAtLeast(from)
            // Not editable, so the value read on OK is the one shown
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

    /** A dialog titled [title] listing [labels]; picking one calls [onPick] with its index and closes it */
    protected fun optionsDialog(title: String, labels: List<String>, onPick: (Int) -> Unit): Dialog {
        val view = inflate(R.layout.dialog_options)
        view.findViewById<TextView>(R.id.dialogTitle).text = title
        val options = view.findViewById<LinearLayout>(R.id.dialogOptions)
        labels.forEachIndexed { index, label ->
            val option = requireActivity().layoutInflater.inflate(R.layout.dialog_option, options, false) as TextView
            option.text = label
            option.setOnClickListener {
                onPick(index)
                dismiss()
            }
            options.addView(option)
        }
        return AlertDialog.Builder(requireActivity()).setView(view).create()
    }
}
