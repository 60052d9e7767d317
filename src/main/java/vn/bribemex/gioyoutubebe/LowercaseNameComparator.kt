/*
 * Sorts strings without regard to case by comparing their lowercase forms.
 */
package vn.bribemex.gioyoutubebe

class LowercaseNameComparator : Comparator<String> {
    override fun compare(a: String, b: String) = compareValues(a.lowercase(), b.lowercase())
}
