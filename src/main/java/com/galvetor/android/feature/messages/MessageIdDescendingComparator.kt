package com.galvetor.android.feature.messages

import com.galvetor.android.core.messaging.realtime.ChatMessage

class MessageIdDescendingComparator<T>: Comparator<T> {
  override fun compare(o1: T, o2: T): Int {
    // Arguments are swapped, so higher messageId sorts first (newest first).
    return compareValuesBy(o2, o1) {
      (it as ChatMessage).messageId
    }
  }

}
