package offlinetts.models

/** The offline model installed on the device: which model, which version. */
data class InstalledModel(
  val modelId: String,
  val version: String,
)
