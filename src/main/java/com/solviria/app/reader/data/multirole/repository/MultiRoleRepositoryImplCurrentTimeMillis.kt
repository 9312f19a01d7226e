/*
 * Exposes System.currentTimeMillis as a () -> Long function value.
 */
package com.solviria.app.reader.data.multirole.repository

internal object MultiRoleRepositoryImplCurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
