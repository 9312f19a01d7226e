package model

sealed class Variant {
    /**
     * Hashes the printed name, so the hash agrees with toString for every case.
     */
    override fun hashCode(): Int = toString().hashCode()

    // Each case is printed as the simple name of its class.
    override fun toString(): String = this::class.simpleName!!

    object Primary : Variant()
    object Secondary : Variant()
}
