/*
 * Holds ONNX Runtime session settings for the synthesizer, validates them on construction and
 * renders them as key=value lines for the temporary session config file. The synthesizer reads
 * numThreads and enablePerformanceLogs directly; the other settings reach the engine only through
 * toSessionConfigString.
 */
package offlinetts.models

class SpeechSynthesisRuntimeOptions(
  val numThreads: Int = 1,
  val dynamicBlockBase: Int = 0,
  val allowIntraOpSpinning: Boolean = true,
  val forceSpinningStop: Boolean = false,
  val enableCpuMemArena: Boolean = true,
  val enableMemoryPattern: Boolean = true,
  val enablePrepacking: Boolean = true,
  val useDeviceAllocatorForInitializers: Boolean = false,
  val enablePerformanceLogs: Boolean = false,
) {
  /**
   * Rejects zero or negative thread counts and a negative dynamicBlockBase with
   * IllegalArgumentException; copy goes through this check too.
   */
  init {
    require(numThreads > 0) { "numThreads must be > 0" }
    require(dynamicBlockBase >= 0) { "dynamicBlockBase must be >= 0" }
  }

  /**
   * Every argument is required, unlike a data class copy, and the result is a new instance
   * validated by init.
   */
  fun copy(
    numThreads: Int,
    dynamicBlockBase: Int,
    allowIntraOpSpinning: Boolean,
    forceSpinningStop: Boolean,
    enableCpuMemArena: Boolean,
    enableMemoryPattern: Boolean,
    enablePrepacking: Boolean,
    useDeviceAllocatorForInitializers: Boolean,
    enablePerformanceLogs: Boolean,
  ): SpeechSynthesisRuntimeOptions {
    return SpeechSynthesisRuntimeOptions(
      numThreads,
      dynamicBlockBase,
      allowIntraOpSpinning,
      forceSpinningStop,
      enableCpuMemArena,
      enableMemoryPattern,
      enablePrepacking,
      useDeviceAllocatorForInitializers,
      enablePerformanceLogs,
    )
  }

  /**
   * Emits one line per setting with booleans as 1 or 0, plus a trailing newline. With defaults the
   * output begins EnableCpuMemArena=1, EnableMemPattern=1, dynamic_block_base=0. Prepacking is
   * inverted: enablePrepacking = true writes disable_prepacking=0. numThreads and
   * enablePerformanceLogs are not written.
   */
  fun toSessionConfigString(): String {
    return listOf(
      "EnableCpuMemArena=${enableCpuMemArena.asFlag()}",
      "EnableMemPattern=${enableMemoryPattern.asFlag()}",
      "SessionConfig.session.dynamic_block_base=$dynamicBlockBase",
      "SessionConfig.session.intra_op.allow_spinning=${allowIntraOpSpinning.asFlag()}",
      "SessionConfig.session.force_spinning_stop=${forceSpinningStop.asFlag()}",
      "SessionConfig.session.disable_prepacking=${(!enablePrepacking).asFlag()}",
      "SessionConfig.session.use_device_allocator_for_initializers=${useDeviceAllocatorForInitializers.asFlag()}",
    ).joinToString(separator = "\n", postfix = "\n")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SpeechSynthesisRuntimeOptions) return false

    if (numThreads != other.numThreads) return false
    if (dynamicBlockBase != other.dynamicBlockBase) return false
    if (allowIntraOpSpinning != other.allowIntraOpSpinning) return false
    if (forceSpinningStop != other.forceSpinningStop) return false
    if (enableCpuMemArena != other.enableCpuMemArena) return false
    if (enableMemoryPattern != other.enableMemoryPattern) return false
    if (enablePrepacking != other.enablePrepacking) return false
    if (useDeviceAllocatorForInitializers != other.useDeviceAllocatorForInitializers) return false
    if (enablePerformanceLogs != other.enablePerformanceLogs) return false

    return true
  }

  /**
   * Booleans contribute their 1 or 0 flag, so equal options always hash alike.
   */
  override fun hashCode(): Int {
    var result = numThreads.hashCode()
    result = 31 * result + dynamicBlockBase.hashCode()
    result = 31 * result + allowIntraOpSpinning.asFlag()
    result = 31 * result + forceSpinningStop.asFlag()
    result = 31 * result + enableCpuMemArena.asFlag()
    result = 31 * result + enableMemoryPattern.asFlag()
    result = 31 * result + enablePrepacking.asFlag()
    result = 31 * result + useDeviceAllocatorForInitializers.asFlag()
    result = 31 * result + enablePerformanceLogs.asFlag()
    return result
  }

  override fun toString(): String {
    return "SpeechSynthesisRuntimeOptions(numThreads=$numThreads, dynamicBlockBase=$dynamicBlockBase, allowIntraOpSpinning=$allowIntraOpSpinning, forceSpinningStop=$forceSpinningStop, enableCpuMemArena=$enableCpuMemArena, enableMemoryPattern=$enableMemoryPattern, enablePrepacking=$enablePrepacking, useDeviceAllocatorForInitializers=$useDeviceAllocatorForInitializers, enablePerformanceLogs=$enablePerformanceLogs)"
  }

  /**
   * Maps true to 1 and false to 0 for both the config text and hashing.
   */
  private fun Boolean.asFlag(): Int = if (this) 1 else 0
}
