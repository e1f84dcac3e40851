package com.drabefen.app

/** Default key for lazy list items: every item gets a null key. */
object ClipboardTabItemsDefaultKey : (Any?) -> Void? {
    /**
     * Void? can only hold null, so every item's key is always null.
     */
    override fun invoke(it: Any?): Void? = null
}
