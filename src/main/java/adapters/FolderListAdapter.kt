/*
 * Lists timelapse frame folders as checkable rows for a RecyclerView. Construction starts a
 * background load through StorageHelper that counts each folder's .jpg frames, then publishes the
 * sorted list on the main thread and reports the empty or filled state. Row 0 is the select-all
 * row, so each folder sits one position below its index in folders. Check changes are reported to
 * the selection listener, and tapping a folder that has frames hands it to the folder listener.
 * deleteFolders drops what was deleted on disk and clears every check.
 */
package adapters

import android.content.Context
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import com.wellania.timelapse.R
import com.wellania.timelapse.fragments.DescendingComparator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.RankedItem
import storage.StorageHelper

/**
 * The timelapse frame folders (Timelapse/<start time>) of the first [rootCount] storage roots,
 * primary then a mounted, writable secondary one, newest first below a "Select all" row.
 */
class FolderListAdapter(
    private val rootCount: Int,
    private val scope: CoroutineScope,
    private val context: Context
) : RecyclerView.Adapter<FolderListAdapter.Holder>() {

    /**
     * Receives a tapped folder that has frames; loops is that folder's .jpg frame count.
     */
    interface OnFolderSelectedListener {
        fun onFolderSelected(selectedFolder: DocumentFile, loops: Int)
    }

    /**
     * Each check change calls this with createClicked true and the folder's state. After loading,
     * or when a deletion empties the list, it is called with createClicked telling whether folders
     * exist, no folder, a null selectAll, and emptyView set when there are none.
     */
    interface OnSelectionChangedListener {
        fun onSelectionChanged(
            createClicked: Boolean,
            itemChecked: Boolean,
            folder: DocumentFile?,
            selectAll: Boolean?,
            emptyView: Boolean
        )
    }

    /** [byAll] tells whether "Select all" checked it; unchecking reports the same flag */
    private class Folder(val dir: DocumentFile, val name: String, val count: Int, private val modified: Long) :
        RankedItem {
        /**
         * Check state lives in the model because recycled holders are rebound from it.
         */
        var checked = false
        var byAll = false
        override fun sortKey() = modified
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val check: CheckBox = view.findViewById(R.id.folderCheck)
        val name: TextView = view.findViewById(R.id.folderName)
    }

    /**
     * Loaded folders in display order; row n shows folders[n - 1].
     */
    private val folders = ArrayList<Folder>()
    /**
     * State of the select-all row, cleared when any folder is unchecked by hand.
     */
    private var allChecked = false
    private var folderListener: OnFolderSelectedListener? = null
    private var selectionListener: OnSelectionChangedListener? = null

    /**
     * Loading runs on the IO dispatcher, and the list is only changed on the main thread, where
     * the adapter's notifications run.
     */
    init {
        scope.launch(Dispatchers.IO) {
            val found = loadFolders()
            withContext(Dispatchers.Main) {
                folders.addAll(found)
                notifyDataSetChanged()
                reportState()
            }
        }
    }

    fun setOnFolderSelectedListener(listener: OnFolderSelectedListener) {
        folderListener = listener
    }

    fun setOnSelectionChangedListener(listener: OnSelectionChangedListener) {
        selectionListener = listener
    }

    /** Deletes the folders, then unchecks the rows left */
    fun deleteFolders(selected: ArrayList<Pair<DocumentFile, Boolean>>) {
        val targets = selected.map { it.first }
        scope.launch(Dispatchers.IO) {
            // Keeps the URIs of only the folders whose delete succeeded, so folders that failed
            // stay listed.
            val deleted = targets.filter { it.delete() }.map { it.uri }
            withContext(Dispatchers.Main) {
                folders.removeAll { it.dir.uri in deleted }
                // Remaining rows are unchecked without reporting each one to the selection
                // listener.
                folders.forEach { it.checked = false }
                allChecked = false
                notifyDataSetChanged()
                // State is reported only when nothing is left; for example, deleting both of two
                // folders reports emptyView true.
                if (folders.isEmpty()) reportState()
            }
        }
    }

    /**
     * Adds one row for select-all, but shows no rows when there are no folders: 3 folders give 4
     * rows, and 0 give 0.
     */
    override fun getItemCount() = if (folders.isEmpty()) 0 else folders.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_folder, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Cleared before isChecked is set, so a recycled holder's old listener does not fire
        // during the rebind.
        holder.check.setOnCheckedChangeListener(null)
        holder.itemView.setOnClickListener { holder.check.toggle() }
        if (position == 0) {
            holder.name.text = "Select all"
            holder.check.isChecked = allChecked
            holder.check.setOnCheckedChangeListener { _, checked -> selectAll(checked) }
            return
        }
        val folder = folders[position - 1]
        holder.name.text = "${folder.name} (${folder.count} images)"
        holder.check.isChecked = folder.checked
        holder.check.setOnCheckedChangeListener { _, checked -> setChecked(folder, checked, false) }
        // Folders with frames replace the toggle with opening them; empty folders only toggle.
        if (folder.count > 0) {
            holder.itemView.setOnClickListener { folderListener?.onFolderSelected(folder.dir, folder.count) }
        }
    }

    private fun selectAll(checked: Boolean) {
        allChecked = checked
        // Only folders whose state differs are changed, each passed all = true and reported on its
        // own.
        folders.filter { it.checked != checked }.forEach { setChecked(it, checked, true) }
        // Rebinds every folder row, positions 1 through folders.size.
        notifyItemRangeChanged(1, folders.size)
    }

    private fun setChecked(folder: Folder, checked: Boolean, all: Boolean) {
        // byAll is only set when checking, so an uncheck reports how the folder was checked.
        if (checked) folder.byAll = all
        folder.checked = checked
        selectionListener?.onSelectionChanged(true, checked, folder.dir, folder.byAll, false)
        // A manual uncheck while everything was checked clears the select-all row. Its rebind
        // removes the header's listener first, so selectAll(false) does not run.
        if (!checked && !all && allChecked) {
            allChecked = false
            notifyItemChanged(0)
        }
    }

    private fun reportState() =
        selectionListener?.onSelectionChanged(folders.isNotEmpty(), false, null, null, folders.isEmpty())

    private fun loadFolders(): List<Folder> {
        val storage = StorageHelper(context)
        val roots = listOf(storage.getPrimaryRoot(),
            storage.getSecondaryRoot()?.takeIf { storage.isSecondaryMounted() && it.canWrite() })
        // take runs before filterNotNull, so with rootCount 1 a missing primary root gives no
        // folders instead of falling back to the secondary root.
        return roots.take(rootCount).filterNotNull()
            .flatMap { it.findFile("Timelapse")?.listFiles()?.filter { file -> file.isDirectory }.orEmpty() }
            .map { Folder(it, it.name.orEmpty(), countFrames(it), it.lastModified()) }
            .sortedWith(DescendingComparator<Folder>())
    }

    /** The ".jpg" files in [dir], read in one query rather than one per file */
    private fun countFrames(dir: DocumentFile): Int {
        // Builds the child-documents URI for the folder within its tree, keyed by the folder's
        // document id.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(dir.uri, DocumentsContract.getDocumentId(dir.uri))
        // A null cursor skips to returning 0; use closes the cursor when the count is returned.
        context.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null, null, null)?.use { cursor ->
            var count = 0
            // Counts only names ending in lowercase .jpg.
            while (cursor.moveToNext()) if (cursor.getString(0)?.endsWith(".jpg") == true) count++
            return count
        }
        return 0
    }
}
