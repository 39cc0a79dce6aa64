/*
 * Sorts dialog items by isPinned in descending order.
 */
package com.galvetor.android.feature.messages

import com.galvetor.android.core.messaging.realtime.DialogItem

class PinnedDescendingComparator: Comparator<DialogItem> {

  override fun compare(o1: DialogItem, o2: DialogItem): Int {
    // Passing o2 before o1 reverses the natural order of isPinned.
    return compareValuesBy(o2, o1) {
      it.isPinned
    }
  }

}
