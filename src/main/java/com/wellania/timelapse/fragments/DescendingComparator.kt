package com.wellania.timelapse.fragments

import model.RankedItem
import java.util.Comparator

/** Orders items by their sort key in descending order */
class DescendingComparator<T> :
    Comparator<RankedItem> {
    override fun compare(p0: RankedItem, p1: RankedItem): Int {
        return compareValues(p1.sortKey(), p0.sortKey())
    }

}
