/*
 * Sends a rule's raw, unsanitized declarations to the override filter's audit pass, tagged as
 * rule-sourced; apply writes no style itself.
 */
package app.color

import com.solviria.reader.nativ.css.override.AuthorSource
import com.solviria.reader.nativ.css.override.DeclarationOverrideFilter
import com.solviria.reader.nativ.css.override.Theme
import reader.style.CssAuditLogger

object CssRuleApplier {

  fun apply(
    rule: CssRule,
    tagName: String,
    classes: List<String>,
    attributes: Map<String, String>,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    theme: Theme,
    auditLogger: CssAuditLogger?,
  ): Unit {
    // Without a logger there is nothing to record, so auditing is skipped entirely.
    auditLogger ?: return
    val raw = rule.rawDeclarations
    if (raw.isEmpty()) return
    DeclarationOverrideFilter.auditDeclarations(
      tagName, classes, attributes, raw, viewportWidthPx, viewportHeightPx,
      theme, auditLogger, AuthorSource.RULE,
    )
  }
}
