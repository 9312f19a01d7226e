package app.report

import app.tracking.TrackParam

/**
 * Interface for request controllers
 */
interface RequestController {
    /**
     * Each controller handles one kind of tracking request.
     */
    fun handle(param: TrackParam)
}
