/*
 * Kotlin Function1 singleton that casts its argument to String and returns TypeStrings.parse of
 * it.
 */
package types.mapping;

import kotlin.jvm.functions.Function1;

class StringToTypeMapper implements Function1 {

    public static final StringToTypeMapper INSTANCE = new StringToTypeMapper();

    public StringToTypeMapper() {}

    @Override
    public Object invoke(Object obj) {
        return TypeStrings.parse((String) obj);
    }
}
