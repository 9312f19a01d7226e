/*
 * Holds a replaceable text provider; getText invokes whichever function setProvider stored last.
 */
package app.image.source

class TextSupplier {
    private var provider: () -> String = ::empty
    fun getText(): String {
        return provider.invoke()
    }

    private fun empty(): String {
        return ""
    }

    fun setProvider(provider: () -> String) {
        this.provider = provider
    }
}
