package com.solviria.app

import android.app.Application
import android.content.res.Resources
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.reflect.Modifier

/**
 * Walks every field of the 25 given R files (src/main/r), checks that the built R class keeps its
 * id and that the built resource table holds a resource of that type, name and id. Styleable arrays must list attrs whose names match their
 * index fields. A plain Application keeps the app's start-up out of this check.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceTableTest {

    /**
     * Each package becomes its R class name, so com.solviria.app becomes com.solviria.app.R;
     * Class.forName throws if one is not on the test classpath.
     */
    private val givenRClasses = listOf(
        "com.ralravex.offlinetts",
        "com.ralravex.smartviewpager",
        "com.solviria.app",
        "com.solviria.app.analytics",
        "com.solviria.app.analytics.feature",
        "com.solviria.app.analytics.firebase",
        "com.solviria.app.auth",
        "com.solviria.app.core",
        "com.solviria.app.data.dbcore",
        "com.solviria.app.reader",
        "com.solviria.app.reader.data",
        "com.solviria.app.resource",
        "com.solviria.feature.valnetro.data",
        "com.solviria.feature.valnetro.impl",
        "com.solviria.mid.commonbiz",
        "com.solviria.mid.elk",
        "com.solviria.mid.mediaprocessor",
        "com.solviria.reader.nativ",
        "com.solviria.reader.nativ.epublib",
        "com.solviria.rn.bridge",
        "com.solviria.rn.bridge.impl",
        "com.solviria.rn.host",
        "com.synerel.list",
        "com.synerel.refresh",
        "com.zenvivo.customSynthesize.library",
    ).map { "$it.R" }

    @Test
    fun everyGivenRFieldNamesAResourceOfThatTypeNameAndId() {
        val resources = RuntimeEnvironment.getApplication().resources
        val failures = mutableListOf<String>()
        var checked = 0
        for (className in givenRClasses) {
            val rClass = Class.forName(className)
            val given = givenFields(className)
            // The nested classes, such as layout or styleable, give the resource type through
            // their simple name.
            for (typeClass in rClass.declaredClasses) {
                val type = typeClass.simpleName
                for (field in typeClass.declaredFields) {
                    if (!Modifier.isStatic(field.modifiers)) continue
                    // A field that the source does not declare is skipped, so only fields present
                    // in both forms are counted; arrays are stored as 0 in the map, so they are
                    // never skipped here.
                    val givenValue = given[type]?.get(field.name) ?: continue
                    field.isAccessible = true
                    when {
                        // Branch order matters: styleable arrays are checked first, the styleable
                        // index ints are passed over next, and only the remaining int fields reach
                        // the id check; fields of any other type match no branch.
                        type == "styleable" && field.type == IntArray::class.java -> {
                            checked++
                            checkStyleable(resources, typeClass, field.name, field.get(null) as IntArray, failures)
                        }
                        type == "styleable" -> Unit // index fields are checked with their array
                        field.type == Int::class.javaPrimitiveType -> {
                            checked++
                            val id = field.getInt(null)
                            // The failure prefix carries the id in hex, so an id of 2131361810
                            // prints as 0x7f0a0012.
                            val where = "$className.$type.${field.name} (0x${Integer.toHexString(id)})"
                            val found = lookup(resources, id)
                            if (id != givenValue) {
                                failures += "$where: the given id is $givenValue"
                            } else if (found == null) {
                                failures += "$where: no resource with this id"
                            } else if (found.first != type || found.second.replace('.', '_') != field.name) {
                                failures += "$where: the table has ${found.first}/${found.second}"
                            }
                        }
                    }
                }
            }
        }
        assertTrue("no fields found in the given R classes", checked > 0)
        assertTrue(
            "${failures.size} of $checked given R fields do not match the resource table:\n" +
                failures.groupingBy { it.substringAfter(".R.").substringBefore('.') }.eachCount() + "\n" +
                failures.take(200).joinToString("\n"),
            failures.isEmpty(),
        )
    }

    /** type -> field name -> given value (styleable arrays as 0) read from src/main/r. */
    private fun givenFields(className: String): Map<String, Map<String, Int>> {
        val text = java.io.File("src/main/r/" + className.replace('.', '/') + ".java").readText()
        val out = mutableMapOf<String, MutableMap<String, Int>>()
        var type = ""
        val classLine = Regex("static final class (\\w+)\\s*\\{")
        // Matches a full declaration or a bare name = value line. Long.decode reads decimal or 0x
        // values, and toInt keeps the low 32 bits, so 0xffffffff gives -1.
        val intLine = Regex("(?:static final int |^\\s*)(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;")
        val arrayLine = Regex("static final int\\[\\] (\\w+)")
        text.lines().forEach { line ->
            classLine.find(line)?.let { type = it.groupValues[1]; return@forEach }
            arrayLine.find(line)?.let { out.getOrPut(type) { mutableMapOf() }[it.groupValues[1]] = 0; return@forEach }
            intLine.find(line)?.let {
                out.getOrPut(type) { mutableMapOf() }[it.groupValues[1]] = java.lang.Long.decode(it.groupValues[2]).toInt()
            }
        }
        return out
    }

    private fun checkStyleable(
        resources: Resources,
        styleableClass: Class<*>,
        name: String,
        attrs: IntArray,
        failures: MutableList<String>,
    ) {
        val prefix = name + "_"
        for (indexField in styleableClass.declaredFields) {
            if (indexField.type != Int::class.javaPrimitiveType || !indexField.name.startsWith(prefix)) continue
            val attrName = indexField.name.removePrefix(prefix)
            // A longer styleable sharing this prefix owns the field (e.g. Foo_bar vs Foo_bar_baz).
            if (styleableClass.declaredFields.any {
                    it.type == IntArray::class.java && it.name != name && it.name.startsWith(prefix) &&
                        indexField.name.startsWith(it.name + "_")
                }) continue
            indexField.isAccessible = true
            val index = indexField.getInt(null)
            // An index past the end of the array gives null and is reported instead of throwing.
            val id = attrs.getOrNull(index)
            if (id == null) {
                failures += "styleable.$name: index $index of $attrName is outside the array"
                continue
            }
            if (attrName.startsWith("android_")) continue // framework attrs
            val found = lookup(resources, id)
            if (found == null || found.first != "attr" || found.second != attrName) {
                failures += "styleable.$name[$index] (0x${Integer.toHexString(id)}): expected attr/$attrName, " +
                    "found ${found?.let { "${it.first}/${it.second}" } ?: "nothing"}"
            }
        }
    }

    private fun lookup(resources: Resources, id: Int): Pair<String, String>? =
        try {
            // Both calls throw NotFoundException for an id the table lacks, which this turns into
            // null for the callers.
            resources.getResourceTypeName(id) to resources.getResourceEntryName(id)
        } catch (e: Resources.NotFoundException) {
            null
        }
}
