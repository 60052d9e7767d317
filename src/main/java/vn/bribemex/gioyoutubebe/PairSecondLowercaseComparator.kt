/*
 * Sorts string pairs by their second element in lowercase. The first element is ignored.
 */
package vn.bribemex.gioyoutubebe

class PairSecondLowercaseComparator : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>) = compareValues(a.second.lowercase(), b.second.lowercase())
}
