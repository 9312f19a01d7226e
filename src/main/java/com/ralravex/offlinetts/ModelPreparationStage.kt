package com.ralravex.offlinetts

/** Ordered setup stages exposed through [ModelPreparationProgress]. */
enum class ModelPreparationStage {
    /**
     * First stage, reported before any download starts.
     */
    MANIFEST,

    /** Downloading the package. */
    DOWNLOADING,

    /** Verifying downloaded or existing package bytes. */
    VERIFYING,

    /** Installing the model files from the package. */
    DECRYPTING,

    /** Setup is complete. */
    COMPLETED
}
