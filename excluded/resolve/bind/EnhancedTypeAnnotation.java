/*
 * Singleton annotation descriptor whose data accessors, except getFqName, throw
 * IllegalStateException through throwNoMethodCall.
 */
package resolve.bind;

import java.util.Map;

import bt.ConstantArgument;
import kotlin.KotlinNothingValueException;
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement;
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationDescriptor;
import kt.TypeRef;
import xs.QualifiedName;
import xs.SimpleName;

// Marker annotation: only its presence matters, so every member except getFqName fails.
final class EnhancedTypeAnnotation implements AnnotationDescriptor {
    public static final EnhancedTypeAnnotation INSTANCE = new EnhancedTypeAnnotation();

    private EnhancedTypeAnnotation() {
    }

    /**
     * Never returns normally; each caller then throws KotlinNothingValueException only so the
     * method compiles, and that second throw is unreachable.
     */
    private final Void throwNoMethodCall() {
        throw new IllegalStateException("No methods should be called on this descriptor. Only its presence matters");
    }

    public Map<SimpleName, ConstantArgument<?>> getAllValueArguments() {
        throwNoMethodCall();
        throw new KotlinNothingValueException();
    }

    /**
     * The one accessor that does not throw here; it defers to the AnnotationDescriptor default
     * implementation.
     */
    public QualifiedName getFqName() {
        return AnnotationDescriptor.DefaultImpls.getFqName(this);
    }

    public TypeRef getType() {
        throwNoMethodCall();
        throw new KotlinNothingValueException();
    }

    public SourceElement getSource() {
        throwNoMethodCall();
        throw new KotlinNothingValueException();
    }

    /**
     * Fixed text, built without any of the throwing accessors.
     */
    public String toString() {
        return "[EnhancedType]";
    }
}
