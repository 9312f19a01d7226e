package com.solviria.reader.nativ.css.override

object BackgroundDecisionFactory {

    data class BackgroundDecision(
        val imageKept: Boolean,
        val sizeKept: Boolean,
        val positionKept: Boolean,
        val repeatKept: Boolean,
        val attachmentKept: Boolean,
    )

    /**
     * When the image is kept, size/position/repeat/attachment are kept alongside.
     * When the image is dropped, all background-* siblings are dropped too.
     */
    fun create(imageKept: Boolean): BackgroundDecision {
        /**
         * All five flags always share the image's value, so the siblings are never kept without
         * the image or dropped while it stays.
         */
        return if (imageKept) {
            BackgroundDecision(
                imageKept = true,
                sizeKept = true,
                positionKept = true,
                repeatKept = true,
                attachmentKept = true,
            )
        } else {
            BackgroundDecision(
                imageKept = false,
                sizeKept = false,
                positionKept = false,
                repeatKept = false,
                attachmentKept = false,
            )
        }
    }
}
