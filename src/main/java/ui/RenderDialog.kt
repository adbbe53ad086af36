/*
 * Starts RenderingService as a foreground service with the frame folder, output folder, fps and
 * codec from its arguments, unless resuming or recreated, and shows the render's progress. While
 * the dialog is started, a local broadcast receiver turns progress and completion broadcasts into
 * the circular indicator, the percentage and the status text. The views are found in
 * onCreateDialog, before onStart registers the receiver.
 */
package ui

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.wellania.timelapse.R
import com.wellania.timelapse.RenderingService
import kotlin.math.roundToInt

/** Renders the frames of "folderDir" into "dcimDir" with RenderingService and shows its progress */
class RenderDialog : RotatableDialogFragment() {
    private lateinit var status: TextView
    private lateinit var percent: TextView
    private lateinit var progress: CircularProgressIndicator

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A broadcast carrying completeCode ends the render: 0 means success and fills the bar
            // to 100, and any other code appears in the failure text.
            if (intent.hasExtra("completeCode")) {
                val code = intent.getIntExtra("completeCode", -1)
                status.text = if (code == 0) "Render complete" else "Render failed ($code)"
                if (code == 0) setProgress(100f)
            } else {
                // Other broadcasts carry progress as a float percentage, read as 0 when absent.
                setProgress(intent.getFloatExtra("progress", 0f))
            }
        }
    }

    /** [resume] is true when a render is already running: its progress is shown, nothing is started */
    fun showDialog(manager: FragmentManager, tag: String, resume: Boolean) {
        // Keeps the existing arguments, such as fps and the folders, and only adds resume.
        arguments = (arguments ?: Bundle()).apply { putBoolean("resume", resume) }
        show(manager, tag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments ?: return
        // A restored dialog or a resumed render does not start a second render.
        if (savedInstanceState != null || args.getBoolean("resume")) return
        // Argument keys map to service extras: folderDir becomes inputFolder, and dcimDir becomes
        // dcimFolder.
        ContextCompat.startForegroundService(requireContext(),
            Intent(requireContext(), RenderingService::class.java)
                .putExtra("fps", args.getInt("fps"))
                .putExtra("codec", args.getString("codec"))
                .putExtra("inputFolder", args.getString("folderDir"))
                .putExtra("dcimFolder", args.getString("dcimDir")))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = inflate(R.layout.dialog_render)
        status = view.findViewById(R.id.dialogRenderStatus)
        percent = view.findViewById(R.id.dialogRenderPercent)
        progress = view.findViewById(R.id.dialogRenderProgress)
        // Close has no handler, so it only dismisses the dialog.
        return AlertDialog.Builder(requireActivity()).setView(view).setNegativeButton("Close", null).create()
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(receiver, IntentFilter(RenderingService.broadcastAction))
    }

    /**
     * Unregistered on stop, so broadcasts that arrive while the dialog is stopped do not update
     * the views.
     */
    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        super.onStop()
    }

    private fun setProgress(value: Float) {
        // For example, 42.6 shows 43%, and values outside 0 to 100 are clamped.
        val rounded = value.roundToInt().coerceIn(0, 100)
        progress.setProgressCompat(rounded, true)
        percent.text = "$rounded%"
    }
}
