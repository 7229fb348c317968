/*
 * Content-type function that ignores its item and always returns null.
 */
package com.taldaza.store.ui

object NoContentType : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
