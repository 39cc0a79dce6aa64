package com.galvetor.android.feature.messages.dialogs

/** Default per-item content type: every item maps to null. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Every item shares the single null content type, so any composed slot can be reused for any
     * item.
     */
    override fun invoke(item: Any?): Any? = null
}
