/*
 * Sorts in descending order by each value's Int conversion; values that are not a Number throw
 * ClassCastException.
 */
package dev.galrevan.connect

class SpecialDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as Number).toInt(),  (o1 as Number).toInt())
    }
}
