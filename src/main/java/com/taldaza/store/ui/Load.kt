/*
 * Result state: loading, a loaded value, or a failure's throwable.
 */
package com.taldaza.store.ui

sealed interface Load<out T> {
    data object Loading : Load<Nothing>
    data class Ok<T>(val value: T) : Load<T>
    data class Err(val error: Throwable) : Load<Nothing>
}
