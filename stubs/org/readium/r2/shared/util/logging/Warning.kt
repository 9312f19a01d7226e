// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a non-fatal problem reported while parsing.
package org.readium.r2.shared.util.logging

public interface Warning {
    public enum class SeverityLevel { MINOR, MODERATE, MAJOR }
    public val tag: String
    public val severity: SeverityLevel
    public val message: String
}
