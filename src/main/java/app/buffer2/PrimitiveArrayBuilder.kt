package app.buffer2

/** Grows a primitive array as values are appended (see DoubleArrayBuilder). */
abstract class PrimitiveArrayBuilder<Array> {
    /** How many values hold data. */
    abstract fun size(): Int

    /** Makes room for at least [requiredCapacity] values; by default for one more. */
    abstract fun ensureCapacity(requiredCapacity: Int = size() + 1)

    /** The values appended so far, without spare capacity. */
    abstract fun toArray(): Array
}
