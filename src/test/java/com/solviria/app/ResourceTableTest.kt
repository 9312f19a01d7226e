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
 * Walks every field of the 25 given R classes and checks that the built resource table holds a
 * resource of that type, name and id. Styleable arrays must list attrs whose names match their
 * index fields. A plain Application keeps the app's start-up out of this check.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceTableTest {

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
            for (typeClass in rClass.declaredClasses) {
                val type = typeClass.simpleName
                for (field in typeClass.declaredFields) {
                    if (!Modifier.isStatic(field.modifiers)) continue
                    field.isAccessible = true
                    when {
                        type == "styleable" && field.type == IntArray::class.java -> {
                            checked++
                            checkStyleable(resources, typeClass, field.name, field.get(null) as IntArray, failures)
                        }
                        type == "styleable" -> Unit // index fields are checked with their array
                        field.type == Int::class.javaPrimitiveType -> {
                            checked++
                            val id = field.getInt(null)
                            val where = "$className.$type.${field.name} (0x${Integer.toHexString(id)})"
                            val found = lookup(resources, id)
                            if (found == null) {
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
            resources.getResourceTypeName(id) to resources.getResourceEntryName(id)
        } catch (e: Resources.NotFoundException) {
            null
        }
}
