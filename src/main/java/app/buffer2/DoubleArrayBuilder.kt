/*
 * Builds a double array that starts with every value of the given one and grows as appends follow;
 * toArray copies out only the first size slots.
 */
package app.buffer2


class DoubleArrayBuilder(bufferWithData: DoubleArray) : PrimitiveArrayBuilder<DoubleArray>() {
    private var buffer: DoubleArray
    private var size: Int

    init {
        this.buffer = bufferWithData
        this.size = bufferWithData.size
        ensureCapacity(10)
    }

    override fun ensureCapacity(requiredCapacity: Int) {
        if (buffer.size < requiredCapacity) {
            // Example: a length-3 buffer asked for 10 grows to max(10, 6) = 10, and size stays 3.
            this.buffer = buffer.copyOf(maxOf(requiredCapacity, buffer.size * 2))
        }
    }

    override fun size(): Int {
        return size
    }

    fun append(value: Double) {
        this.ensureCapacity()
        buffer[size++] = value
    }


    override fun toArray(): DoubleArray {
        return buffer.copyOf(size())
    }
}
