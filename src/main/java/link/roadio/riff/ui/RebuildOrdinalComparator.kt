/*
 * Orders database rebuild values by ordinal. Elements must be PlayerDatabaseRebuild, or the cast
 * throws ClassCastException.
 */
package link.roadio.riff.ui

import link.roadio.riff.player.core.settings.PlayerDatabaseRebuild

class RebuildOrdinalComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val left = left as PlayerDatabaseRebuild
        val right = right as PlayerDatabaseRebuild
        return compareValues(left.ordinal, right.ordinal)
    }
}
