package com.galvetor.android.feature.messages

import com.galvetor.android.core.messaging.realtime.DialogItem

class LastMessageTimeDescendingComparator<T>(
  private val previous: Comparator<T>
): Comparator<T> {

  override fun compare(o1: T, o2: T): Int {
    // The wrapped comparator decides first; only its ties fall through.
    val comparingResult = previous.compare(o1, o2)

    if (comparingResult != 0) return comparingResult

    // Ties sort by lastMessageTime descending, most recent dialog first.
    return compareValuesBy(o2, o1) {
      (it as DialogItem).lastMessageTime
    }
  }

}
