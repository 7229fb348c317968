/*
 * Maps every item to a null content type, whatever the item is.
 */
package com.taldaza.store.ui

import kotlin.jvm.functions.Function1

object LibrarySavedItemsContentTypeLambda : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
