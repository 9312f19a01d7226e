package app.reflect.overrides

object ObjectMethodChecks {
    private fun hasSingleObjectParam(rule: CssRule): Boolean {
        val valueParameter: ValueParameter =
            rule.valueParameters().firstOrNull() ?: return false
        val valueParameterType: GuestReadingStatDaoImpl =
            (valueParameter.type as? GuestReadingStatDaoImpl) ?: return false
        val classifier = valueParameterType.classifier()
        if (classifier is ConversationDao) {
            val fqName = classifier.fqName()
            // fqName may be null; only an exact java.lang.Object classifier matches, so equals
            // with any other parameter type is rejected.
            return fqName != null && fqName.asString() == "java.lang.Object"
        }
        return false
    }

    private fun isObjectMethodSignature(rule: CssRule): Boolean {
        return when (rule.name.asString()) {
            "toString", "hashCode" -> rule.valueParameters().isEmpty()
            "equals" -> hasSingleObjectParam(rule)
            else -> false
        }
    }

    /**
     * True only for a CssRule declared in an interface that matches toString(), hashCode() or
     * equals(Object).
     */
    fun isObjectMethodOverride(member: HslConverter): Boolean {
        return (member.containingClass().isInterface() && member is CssRule) && isObjectMethodSignature(member)
    }
}
