/*
 * Function object that maps any item, null included, to a null key.
 */
package com.taldaza.store.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
