package com.galvetor.android.feature.messages.chat

// Default content type for list items: none.
private object MessagesListNoContentType : (Any?) -> Any? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
