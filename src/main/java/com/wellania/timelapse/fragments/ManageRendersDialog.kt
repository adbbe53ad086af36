/*
 * Lists time-lapse folders in a dialog where the user can check folders to delete or pick one to
 * open in the parent CameraFragment. onCreateDialog inflates the layout, fills the lateinit views,
 * and registers this dialog as both adapter listeners, so callbacks before it runs would throw on
 * those views. onSelectionChanged keeps selectedFolders and the view visibility in step with the
 * adapter, and the delete button hands that list to the adapter and empties it. onStart applies
 * the orientation read from the arguments.
 */
package com.wellania.timelapse.fragments

import adapters.FolderListAdapter
import adapters.LineDividerDecoration
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.wellania.timelapse.R
import ui.RotatableDialogFragment

class ManageRendersDialog : RotatableDialogFragment(), FolderListAdapter.OnFolderSelectedListener, FolderListAdapter.OnSelectionChangedListener {
    private var orientation: Int? = null
    lateinit var manageTLAdapter: FolderListAdapter
    private lateinit var deleteButton: Button
    private lateinit var noTimeLapsesText: TextView
    private lateinit var loadingBar: ProgressBar
    /**
     * Entries pair a folder with its selectAll flag; removal matches the whole pair, so the flag
     * must equal the one used when adding.
     */
    private var selectedFolders = ArrayList<Pair<DocumentFile, Boolean>>()

    private fun deleteSelected() {
        manageTLAdapter.deleteFolders(selectedFolders)
        selectedFolders.clear()
        deleteButton.isEnabled = selectedFolders.isNotEmpty()
    }

    override fun onStart() {
        super.onStart()
        // Any value other than 270 or 0, including null, leaves the dialog as built.
        when (orientation) {
            270 -> applyOrientation(1)
            0 -> applyOrientation(0)
        }
    }


    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            // getInt returns 0 for a missing key, so no orientation argument takes the 0 branch in
            // onStart.
            arguments?.let { args -> orientation = args.getInt("orientation") }
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater
            val v = inflater.inflate(R.layout.manage_renders_layout, null)
            val folderList: RecyclerView = v.findViewById(R.id.timelapse_folderlist)
            loadingBar = v.findViewById(R.id.manage_loadingBar)
            deleteButton = v.findViewById(R.id.deleteRenders)
            noTimeLapsesText = v.findViewById(R.id.no_timelapses)
            deleteButton.setOnClickListener { deleteSelected() }

            folderList.addItemDecoration(
                LineDividerDecoration(requireContext(), R.drawable.line_divider)
            )

            manageTLAdapter = FolderListAdapter(
                    2,
                    lifecycleScope,
                    requireContext()
            )
            // Both listeners are set before the adapter is attached to the list.
            manageTLAdapter.setOnFolderSelectedListener(this)
            manageTLAdapter.setOnSelectionChangedListener(this)

            folderList.adapter = manageTLAdapter

            folderList.layoutManager = WrapContentLinearLayoutManager(requireContext())
            builder.setView(v)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }


    // Swallows the IndexOutOfBoundsException that RecyclerView can throw while laying out children
    class WrapContentLinearLayoutManager : LinearLayoutManager {
        constructor(context: Context?) : super(context) {}
        constructor(
            context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int
        ) : super(context, attrs, defStyleAttr, defStyleRes) {
        }

        override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
            try {
                super.onLayoutChildren(recycler, state)
            } catch (e: IndexOutOfBoundsException) {
                // The exception is logged under the literal tag "TAG" and not rethrown, so that
                // layout pass ends early.
                Log.e("TAG", "meet a IOOBE in RecyclerView")
            }
        }
    }

    override fun onFolderSelected(selectedFolder: DocumentFile, loops: Int) {
        // The dialog is dismissed before the parent is told; requireParentFragment throws
        // IllegalStateException when there is no parent fragment.
        this.dismiss()
        // The cast throws ClassCastException unless the dialog was shown from a CameraFragment.
        val callingFragment = requireParentFragment()
        (callingFragment as CameraFragment).showTimeLapseComplete(loops, selectedFolder)
    }

    override fun onSelectionChanged(
            createClicked: Boolean,
            itemChecked: Boolean,
            folder: DocumentFile?,
            selectAll: Boolean?,
            emptyView: Boolean
    ) {
        // The two branches are independent; if emptyView and createClicked are both true, the
        // createClicked visibilities are applied last and win.
        if (emptyView) {
            loadingBar.visibility = View.INVISIBLE
            deleteButton.visibility = View.INVISIBLE
            noTimeLapsesText.visibility = View.VISIBLE
        }

        if (createClicked) {
            loadingBar.visibility = View.INVISIBLE
            deleteButton.visibility = View.VISIBLE
            noTimeLapsesText.visibility = View.INVISIBLE
            // itemChecked indicates whether or not we are adding or removing from this list
            if (folder != null) {
                // selectAll!! throws NullPointerException when a folder arrives without the flag.
                if (itemChecked) selectedFolders.add(Pair(folder, selectAll!!))
                else selectedFolders.remove(Pair(folder, selectAll!!))
            }
            // Enabled exactly when at least one folder is selected.
            deleteButton.isEnabled = selectedFolders.isNotEmpty()
        }
    }

}
