/*
 * Stateless BookRepository that overrides nothing; ReaderEngineState holds it until configure
 * supplies another repository.
 */
package app.reader.engine

object EmptyBookRepository : BookRepository
