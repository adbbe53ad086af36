package com.wellania.timelapse.fragments

import model.RankedItem
import java.util.Comparator

/** Orders items by their sort key in descending order */
class DescendingComparator<T> :
    Comparator<RankedItem> {
    override fun compare(o1: RankedItem, o2: RankedItem): Int {
        return compareValues(o2.sortKey(), o1.sortKey())
    }

}
