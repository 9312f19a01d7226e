package org.readium.r2.shared.publication

/** The services a publication service factory can look up ([Publication.Service.Context.services]). */
typealias ServiceContainer = PublicationServicesHolder
