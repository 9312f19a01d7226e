/*
 * Pairs a model folder with the app Context needed to load it.
 */
package offlinetts.models

import android.content.Context
import java.io.File

class ModelDirectory constructor(
  val directory: File,
  val applicationContext: Context
)
