/*
 * Declares a generic factory that returns an implementation for a given service interface class.
 */
package app.network2

interface ServiceProvider {
    fun <Service> createService(serviceClass: Class<Service>): Service
}
