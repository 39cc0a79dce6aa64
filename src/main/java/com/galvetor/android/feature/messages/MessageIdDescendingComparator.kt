/*
 * Sorts chat messages by messageId, highest first.
 */
package com.galvetor.android.feature.messages

import com.galvetor.android.core.messaging.realtime.ChatMessage

class MessageIdDescendingComparator: Comparator<ChatMessage> {
  override fun compare(o1: ChatMessage, o2: ChatMessage): Int {
    // Passing o2 before o1 reverses the natural ascending order.
    return compareValuesBy(o2, o1) {
      it.messageId
    }
  }

}
