package com.galvetor.android.feature.messages.dialogs

/** Resolves the content type of the item at a given list index. */
internal class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; indices outside its range throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
