/*
 * Exposes only the imported-URI check from IBookRepository.
 */
package com.solviria.app.data.repository.book

interface IBookRepositoryDelegate {
    suspend fun existsBookBeenImported(uriMd5: String): Boolean
}
