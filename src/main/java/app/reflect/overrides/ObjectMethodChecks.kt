/*
 * Decides whether a Java member is an interface method with the shape of toString, hashCode or
 * equals. It checks the containing class first, then the method name, then the parameters.
 */
package app.reflect.overrides

import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaClass
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaClassifierType
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaMember
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaMethod
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaValueParameter

object ObjectMethodChecks {
    private fun hasSingleObjectParam(rule: JavaMethod): Boolean {
        // Only the first parameter is examined, and a method with no parameters yields false.
        val valueParameter: JavaValueParameter =
            rule.valueParameters.firstOrNull() ?: return false
        val valueParameterType: JavaClassifierType =
            (valueParameter.type as? JavaClassifierType) ?: return false
        val classifier = valueParameterType.classifier
        if (classifier is JavaClass) {
            val fqName = classifier.fqName
            // A null fully qualified name counts as no match.
            return fqName != null && fqName.asString() == "java.lang.Object"
        }
        return false
    }

    private fun isObjectMethodSignature(rule: JavaMethod): Boolean {
        return when (rule.name.asString()) {
            "toString", "hashCode" -> rule.valueParameters.isEmpty()
            "equals" -> hasSingleObjectParam(rule)
            else -> false
        }
    }

    /**
     * True only for a JavaMethod declared in an interface that matches toString(), hashCode() or
     * equals(Object).
     */
    fun isObjectMethodOverride(member: JavaMember): Boolean {
        // The is-check smart-casts member to JavaMethod for the signature test, which runs only
        // after both cheaper checks pass.
        return (member.containingClass.isInterface && member is JavaMethod) && isObjectMethodSignature(member)
    }
}
