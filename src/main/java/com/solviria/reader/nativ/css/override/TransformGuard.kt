package com.solviria.reader.nativ.css.override

 object TransformGuard {

     enum class Decision { KEEP, RESET_TO_NONE }

     private val SKIPPED_TAGS = setOf("svg", "th")
     private val DECORATIVE_CLASSES = listOf("icon", "math-equation", "formula", "decoration")

     /**
      * Decide whether to keep or reset a `transform` value on the given element.
      *
      * Three conditions to KEEP (do not reset):
      *   1. Tag is SVG or TH (structural/table layout)
      *   2. Any class contains a known decorative/iconic pattern
      *   3. All transform values are within acceptable viewport-relative bounds
      *
      * Otherwise, if the transform exceeds thresholds → RESET_TO_NONE.
      */
     fun decide(
         tagName: String,
         classes: List<String>,
         transformValue: String?,
         viewportWidthPx: Int,
         viewportHeightPx: Int,
     ): Decision {
         // A null or blank transform has nothing to reset and is always kept.
         if (transformValue == null || transformValue.isBlank()) return Decision.KEEP

         // Condition 1: SVG / TH — never reset, structural
         if (tagName in SKIPPED_TAGS) return Decision.KEEP

         // Condition 2: Decorative class match — never reset
         if (classes.any { cls -> DECORATIVE_CLASSES.any { cls.contains(it, ignoreCase = true) } }) {
             return Decision.KEEP
         }

         // Condition 3: Check transform values against viewport-relative thresholds
         val exceeds = exceedsViewport(transformValue, viewportWidthPx, viewportHeightPx)
         return if (exceeds) Decision.RESET_TO_NONE else Decision.KEEP
     }

     /**
      * Check whether a transform value exceeds viewport-relative thresholds.
      *
      * Thresholds:
      * - translate > 50% of viewport size (width for X, height for Y)
      * - rotate > 5deg
      * - scale < 0.7
      *
      * Parses simple transform functions: translate(), translateX(), translateY(),
      * rotate(), scale().
      */
     fun exceedsViewport(
         transformValue: String,
         viewportWidthPx: Int,
         viewportHeightPx: Int,
     ): Boolean {
         val trimmed = transformValue.trim()

         // Split into individual transform functions
         // Handle multi-function transforms like "translateX(50%) rotate(10deg)"
         val parts = trimmed.split(Regex("\\)\\s+")).map { part ->
             part.trimEnd(')') + ")"
         }

         for (part in parts) {
             // Unparseable functions are skipped rather than treated as exceeding.
             val parsed = parseTransformFunction(part) ?: continue

             when (parsed.first) {
                 "translatex", "translatey", "translate" -> {
                     // translate(X, Y) or translateX(X) or translateY(Y)
                     if (parsed.first == "translatex" || parsed.first == "translate") {
                         val valueX = parsed.second
                         // Percentages arrive unconverted, so 60% is compared as 60px; with a
                         // 400px viewport the limit is 200.
                         if (Math.abs(valueX) > viewportWidthPx * 0.5f) {
                             return true
                         }
                     }
                     if (parsed.first == "translatey" || parsed.first == "translate") {
                         val valueY = if (parsed.first == "translatey") parsed.second else
                             part.substringAfter('(').substringBeforeLast(')').split(",").getOrNull(1)?.let { parseLength(it) }
                         if (valueY != null && Math.abs(valueY) > viewportHeightPx * 0.5f) {
                             return true
                         }
                     }
                 }
                 "rotate" -> {
                     // The number is taken as given, so "rotate(0.5turn)" fails to parse and is
                     // skipped, and "rotate(1rad)" compares 1 against 5.
                     if (Math.abs(parsed.second) > 5.0f) {
                         return true
                     }
                 }
                 "scale" -> {
                     val scaleValue = parsed.second
                     // Only the first scale argument is checked, and only shrinking below 0.7
                     // resets; any enlargement is kept.
                     if (scaleValue < 0.7f) {
                         return true
                     }
                 }
             }
         }

         return false
     }

     /**
      * Parse a single CSS transform function into name and primary numeric value.
      *
      * Returns Pair(functionName, primaryValue) or null if unparseable.
      * For translate(x, y), returns Pair("translate", x_value).
      *
      * Values with px/em units are converted to px.
      * Values with % are kept as-is (relative to element size, not viewport).
      * deg values stored as-is.
      */
     fun parseTransformFunction(raw: String): Pair<String, Float>? {
         val trimmed = raw.trim()
         val openParen = trimmed.indexOf('(')
         if (openParen < 0 || !trimmed.endsWith(")")) return null

         val name = trimmed.substring(0, openParen).trim().lowercase()
         val argsStr = trimmed.substring(openParen + 1, trimmed.length - 1)

         // Split by comma for multi-value functions (e.g. translate(x, y))
         val args = argsStr.split(",").map { it.trim() }
         // Returns null when the first argument has no recognized number, so "translate()" is
         // unparseable.
         val primaryValue = args.firstOrNull()?.let { parseLength(it) } ?: return null

         return name to primaryValue
     }

     /**
      * Parse a CSS length value to a numeric float.
      * Handles: px, em (approximated as 16px), %, deg, bare numbers.
      */
     private fun parseLength(raw: String): Float? {
         val trimmed = raw.trim().lowercase()
         return when {
             // The px check comes before em and deg because each suffix test is an endsWith on the
             // whole token.
             trimmed.endsWith("px") -> trimmed.dropLast(2).trim().toFloatOrNull()
             trimmed.endsWith("em") -> {
                 // Approximate: 1em ≈ 16px for threshold purposes
                 val v = trimmed.dropLast(2).trim().toFloatOrNull() ?: return null
                 // Uses 16px per em, so 2em becomes 32px.
                 v * 16f
             }
             trimmed.endsWith("%") -> {
                 // Keep as percentage value
                 trimmed.dropLast(1).trim().toFloatOrNull()
             }
             trimmed.endsWith("deg") -> {
                 trimmed.dropLast(3).trim().toFloatOrNull()
             }
             else -> trimmed.toFloatOrNull()
         }
     }
 }
