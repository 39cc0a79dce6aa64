package com.galvetor.android.feature.messages.dialogs

/** Resolves the key of the item at a given list index. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; indices outside its range throw.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
