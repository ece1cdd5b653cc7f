/*
 * Callback that delivers a typed result on success, or reports failure without any data.
 */
package com.caldalia.arseblog.interface_

interface GenericDataReturnInterface<T> {
    fun success(data: T)
    fun failure()
}
