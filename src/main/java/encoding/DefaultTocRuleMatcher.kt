/*
 * Chooses a regex for splitting plain-text books into chapters by counting how often each enabled
 * rule from a bundled JSON asset matches a text sample. Rules load lazily, so the asset is read
 * once per instance, on the first findBestPattern or getTocRules call. Each rule is recompiled on
 * every call, rules that fail to compile are logged and skipped, and a fixed built-in pattern is
 * used when no rule scores.
 */
package encoding

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import app.book.TxtTocRule as TocRule
import logging.AppLog
import java.io.File
import java.nio.charset.Charset
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

class DefaultTocRuleMatcher(appCtx: Context) : TocRuleMatcher {

    companion object Companion {

    private fun loadTocRules(context: Context): List<TocRule> {
        // The path is built with File.separator; the bytes are decoded as UTF-8 into a JSON array
        // of rules, and any parse error propagates to the caller.
        val bts = context.assets.open("defaultData" + File.separator + "txtTocRule.json")
            .readBytes()
        return Json.decodeFromString(
            ListSerializer(TocRule.serializer()),
            bts.toString(Charsets.UTF_8),
        ).filter {
            it.enable
        }.toList()
    }

}

    @get:JvmName("lazyTocRules")
    private val tocRules: List<TocRule> by lazy {
        loadTocRules(appCtx)
    }

    private fun compileRule(ruleName: String, rule: String): Pattern? =
        try {
            Pattern.compile(rule, Pattern.MULTILINE)
        } catch (e: PatternSyntaxException) {
            AppLog.error(e, "$ruleName")
            null
        }

    override suspend fun findBestPattern(sampleContent: String, charset: Charset): Pattern? {
        var bestPattern: Pattern? = null
        // Starting at 1 means a rule needs at least one counted match, and >= below lets a later
        // rule with an equal count replace an earlier one, so ties go to the last rule in file
        // order.
        var maxMatchCount = 1

        getTocRules().forEach { rule ->
            val pattern = compileRule(rule.name, rule.rule) ?: return@forEach
            val matcher = pattern.matcher(sampleContent)
            var matchCount = 0
            var lastEnd = 0
            // Matches starting within 1000 chars of the last counted one are not counted
            while (matcher.find()) {
                // lastEnd == 0 also holds before any match is counted, so the first match always
                // counts; e.g. matches at 0–10, 500 and 1200 count the first and third, giving 2.
                if (lastEnd == 0 || matcher.start() - lastEnd > 1000) {
                    matchCount++
                    lastEnd = matcher.end()
                }
            }
            if (matchCount >= maxMatchCount) {
                bestPattern = pattern
                maxMatchCount = matchCount
            }
        }

        if (bestPattern == null) {
            AppLog.warn("getMatchedTocRule: no matched pattern, use fallback pattern=(?im)^(?!\\s*<).{0,6}(?:[\u5f15\u6954]\u5b50|\u6b63\u6587(?!\u5b8c|\u7ed3)|[\u5f15\u5e8f\u524d]\u8a00|[\u5e8f\u7ec8]\u7ae0|\u6249\u9875|[\u4e0a\u4e2d\u4e0b][\u90e8\u7bc7\u5377]|\u5377\u9996\u8bed|\u540e\u8bb0|\u5c3e\u58f0|\u756a\u5916|={2,4}|\u7b2c\\s{0,4}[\\d\u3007\u96f6\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u58f9\u8d30\u53c1\u8086\u4f0d\u9646\u67d2\u634c\u7396\u62fe\u4f70\u4edf]+?\\s{0,4}(?:\u7ae0|\u8282(?!\u8bfe)|\u5377|\u9875[\u3001 \u3000]|\u96c6(?![\u5408\u548c])|\u90e8(?![\u5206\u662f\u95e8\u843d])|\u7bc7(?!\u5f20))).{0,40}$|^(?!\\s*<).{0,6}[\\d\u3007\u96f6\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u58f9\u8d30\u53c1\u8086\u4f0d\u9646\u67d2\u634c\u7396\u62fe\u4f70\u4edfa-z]{1,8}[\u3001. \u3000].{0,20}$")

            // Returns null only if this fallback fails to compile.
            val fallbackPattern = compileRule("fallbackPattern", "(?im)^(?!\\s*<).{0,6}(?:[\u5f15\u6954]\u5b50|\u6b63\u6587(?!\u5b8c|\u7ed3)|[\u5f15\u5e8f\u524d]\u8a00|[\u5e8f\u7ec8]\u7ae0|\u6249\u9875|[\u4e0a\u4e2d\u4e0b][\u90e8\u7bc7\u5377]|\u5377\u9996\u8bed|\u540e\u8bb0|\u5c3e\u58f0|\u756a\u5916|={2,4}|\u7b2c\\s{0,4}[\\d\u3007\u96f6\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u58f9\u8d30\u53c1\u8086\u4f0d\u9646\u67d2\u634c\u7396\u62fe\u4f70\u4edf]+?\\s{0,4}(?:\u7ae0|\u8282(?!\u8bfe)|\u5377|\u9875[\u3001 \u3000]|\u96c6(?![\u5408\u548c])|\u90e8(?![\u5206\u662f\u95e8\u843d])|\u7bc7(?!\u5f20))).{0,40}$|^(?!\\s*<).{0,6}[\\d\u3007\u96f6\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u58f9\u8d30\u53c1\u8086\u4f0d\u9646\u67d2\u634c\u7396\u62fe\u4f70\u4edfa-z]{1,8}[\u3001. \u3000].{0,20}$")

            return fallbackPattern
        }

        return bestPattern
    }

    fun getTocRules(): List<TocRule> = tocRules

}
