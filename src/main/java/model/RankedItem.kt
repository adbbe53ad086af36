package model

/** An item that lists can order by its key */
interface RankedItem {
    fun sortKey(): Comparable<*>
}
