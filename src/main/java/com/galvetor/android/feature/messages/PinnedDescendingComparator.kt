package com.galvetor.android.feature.messages

import com.galvetor.android.core.messaging.realtime.DialogItem

class PinnedDescendingComparator<T>: Comparator<T> {

  override fun compare(o1: T, o2: T): Int {
    // Swapped arguments with false < true put pinned dialogs first.
    return compareValuesBy(o2, o1) {
      (it as DialogItem).isPinned
    }
  }

}
