/*
 * Stores each tracked event as a JSON row in the local database rather than sending it. The event
 * is mapped using the processor's buffer and a rolling sequence number, then serialized and
 * logged. It is inserted together with its type and the current time.
 */
package app.report

import com.zenvivo.symevan.processor.SymeVanProcessor
import symevan.entity.SymeVanDataEntity
import app.renratia.CbasInitializer
import app.tracking.EventMapper
import app.tracking.TrackParam
import common.JsonUtil
import com.orhanobut.logger.Logger

/**
 * Report controller
 */
class RecordController(
    private val processor: SymeVanProcessor,
) : RequestController {

    // Sequence number increment
    private var sequenceNumber: Int = 1

    /**
     * Returns the current value and then advances it, wrapping after 10000: a call at 10000
     * returns 10000 and the next call returns 1.
     */
    private fun nextSequenceNumber(): Int {
        val result = sequenceNumber
        sequenceNumber = if (sequenceNumber >= 10000) 1 else sequenceNumber + 1
        return result
    }

    // Handle track request
    override fun handle(
        param: TrackParam,
    ) {
        saveRecord(param)
    }

    // Save track request model to database
    fun saveRecord(
        param: TrackParam,
    ): Boolean {

        val book = processor.buffer

        val dataRecord = EventMapper.toModel(
            param,
            book,
            nextSequenceNumber()
        )

        val dataJson = JsonUtil.toJson(dataRecord)

        Logger.json(dataJson)

        Logger.i("DataRecord : \n$dataJson")

        if (dataJson.isNullOrEmpty()) {
            return false
        }

        // Without an initialized database manager the record is dropped, but its sequence number
        // has already been consumed.
        val manager = CbasInitializer.databaseManager ?: return false

        manager.insertData(
            SymeVanDataEntity(
                null,
                param.type,
                dataJson,
                System.currentTimeMillis(),
            )
        )

        // Returns true once the record has been inserted.
        return true
    }
}
