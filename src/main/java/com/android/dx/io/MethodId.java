/*
 * Holds the three index fields of one method reference and orders them by declaring class, then
 * name, then prototype, each compared as unsigned. It can also write the indices to a section.
 * When a buffer is attached, toString turns the indices into readable type, name and parameter
 * strings.
 */
package com.android.dx.io;

import com.android.dx.util.Unsigned;

/**
 * Represents a method declaration in the DEX file.
 *
 */
public final class MethodId implements Comparable<MethodId> {
    /**
     * May be null; toString then prints the raw indices instead of looking them up.
     */
    private final DexBuffer buffer;
    private final int declaringClassIndex;
    private final int protoIndex;
    private final int nameIndex;

    public MethodId(DexBuffer buffer, int declaringClassIndex, int protoIndex,
                    int nameIndex) {
        this.buffer = buffer;
        this.declaringClassIndex = declaringClassIndex;
        this.protoIndex = protoIndex;
        this.nameIndex = nameIndex;
    }

    public int getDeclaringClassIndex() {
        return declaringClassIndex;
    }

    public int getProtoIndex() {
        return protoIndex;
    }

    public int getNameIndex() {
        return nameIndex;
    }

    public int compareTo(MethodId other) {
        // Ordered by declaring class, then name, then prototype
        if (declaringClassIndex != other.declaringClassIndex) {
            // Unsigned comparison sorts indices at or above 2^31 after smaller ones, where a
            // signed compare would put them first.
            return Unsigned.compare(declaringClassIndex,
                    other.declaringClassIndex);
        }
        if (nameIndex != other.nameIndex) {
            return Unsigned.compare(nameIndex, other.nameIndex);
        }
        return Unsigned.compare(protoIndex, other.protoIndex);
    }

    /**
     * Writes eight bytes: the class and prototype indices as unsigned shorts, then the name index
     * as a four-byte int.
     */
    public void writeTo(DexBuffer.Section out) {
        out.writeUnsignedShort(declaringClassIndex);
        out.writeUnsignedShort(protoIndex);
        out.writeInt(nameIndex);
    }

    @Override
    public String toString() {
        if (buffer == null) {
            return declaringClassIndex + " " + protoIndex + " " + nameIndex;
        }
        // Builds the class type name, a dot and the method name, then appends the parameter type
        // list read from the prototype's parameters offset.
        return buffer.typeNames().get(declaringClassIndex) + "."
                + buffer.strings().get(nameIndex)
                + buffer.readTypeList(buffer.protoIds().get(protoIndex)
                .getParametersOffset());
    }
}
