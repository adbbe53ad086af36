/*
 * Wraps a list in a RecyclerView adapter with a single view type: rows come from a no-argument
 * factory, and the bind callback receives the row's view, its item and its position.
 */
package utils

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Shows [dataset] in views made by [itemViewFactory] and filled by [onBind] */
class GenericListAdapter<T>(
    private val dataset: List<T>,
    private val itemViewFactory: () -> View,
    private val onBind: (View, T, Int) -> Unit
) : RecyclerView.Adapter<GenericListAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(itemViewFactory())

    override fun onBindViewHolder(holder: Holder, position: Int) = onBind(holder.itemView, dataset[position], position)

    override fun getItemCount() = dataset.size
}
