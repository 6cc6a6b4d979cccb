package com.telrovio.broadsql.tools.release;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What {@link DeskBinaryCompatibility} reads off one class file: the classes, fields and methods it refers to, the
 * fields and methods it declares, its ancestors and its field constants. Everything else is skipped.
 */
final class ClassFileInfo {

    /** A field or method reference of the constant pool; {@code kind} is {@code "field"} or {@code "method"}. */
    record MemberRef(String kind, String owner, String name, String descriptor) {
    }

    /** Every class the constant pool names, as internal names or array descriptors. */
    final Set<String> classRefs = new LinkedHashSet<>();

    /** Every field, method and interface method reference of the constant pool. */
    final List<MemberRef> memberRefs = new ArrayList<>();

    /** The declared fields, as {@code name:descriptor}. */
    final Set<String> fields = new HashSet<>();

    /** The declared methods, as the name followed by the descriptor, such as {@code <init>()V}. */
    final Set<String> methods = new HashSet<>();

    /** The superclass, or {@code null} for a class without one. */
    final String superName;

    /** The direct interfaces. */
    final List<String> interfaces = new ArrayList<>();

    /** The ConstantValue of each field that has one, by field name: Integer, Long, Float, Double or String. */
    final Map<String, Object> constants = new HashMap<>();

    private final int[] tags;
    private final Object[] values;

    /** Parses one class file; a malformed or truncated one throws. */
    static ClassFileInfo read(byte[] classFile) throws IOException {
        try {
            return new ClassFileInfo(new DataInputStream(new ByteArrayInputStream(classFile)));
        } catch (EOFException e) {
            throw new IOException("the class file is truncated", e);
        } catch (RuntimeException e) {
            // An index pointing outside the pool or at an entry of the wrong kind.
            throw new IOException("the class file is malformed: " + e, e);
        }
    }

    private ClassFileInfo(DataInputStream in) throws IOException {
        if (in.readInt() != 0xCAFEBABE) {
            throw new IOException("not a class file");
        }
        in.readUnsignedShort(); // minor version
        in.readUnsignedShort(); // major version
        int count = in.readUnsignedShort();
        tags = new int[count];
        values = new Object[count];
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            tags[i] = tag;
            switch (tag) {
                case 1 -> values[i] = in.readUTF();
                case 3 -> values[i] = in.readInt();
                case 4 -> values[i] = in.readFloat();
                // Long and double take two slots; the second one stays empty.
                case 5 -> values[i++] = in.readLong();
                case 6 -> values[i++] = in.readDouble();
                // Class, String, MethodType, Module, Package: one index.
                case 7, 8, 16, 19, 20 -> values[i] = in.readUnsignedShort();
                // Field, method and interface method references, name and type, dynamic constants
                // and invokedynamic: two indexes.
                case 9, 10, 11, 12, 17, 18 -> values[i] = new int[] {in.readUnsignedShort(), in.readUnsignedShort()};
                case 15 -> values[i] = new int[] {in.readUnsignedByte(), in.readUnsignedShort()};
                default -> throw new IOException("unknown constant pool tag " + tag + " at index " + i);
            }
        }
        for (int i = 1; i < count; i++) {
            if (tags[i] == 7) {
                classRefs.add(className(i));
            } else if (tags[i] == 9 || tags[i] == 10 || tags[i] == 11) {
                int[] ref = (int[]) values[i];
                int[] nameAndType = (int[]) values[ref[1]];
                memberRefs.add(new MemberRef(tags[i] == 9 ? "field" : "method", className(ref[0]),
                        utf8(nameAndType[0]), utf8(nameAndType[1])));
            }
        }

        in.readUnsignedShort(); // access flags
        in.readUnsignedShort(); // this class
        int superClass = in.readUnsignedShort();
        superName = superClass == 0 ? null : className(superClass);
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            interfaces.add(className(in.readUnsignedShort()));
        }
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            in.readUnsignedShort(); // access flags
            String name = utf8(in.readUnsignedShort());
            fields.add(name + ":" + utf8(in.readUnsignedShort()));
            for (int a = in.readUnsignedShort(); a > 0; a--) {
                String attribute = utf8(in.readUnsignedShort());
                int length = in.readInt();
                if (attribute.equals("ConstantValue")) {
                    int index = in.readUnsignedShort();
                    constants.put(name, tags[index] == 8 ? utf8((Integer) values[index]) : values[index]);
                } else {
                    in.readFully(new byte[length]);
                }
            }
        }
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            in.readUnsignedShort(); // access flags
            methods.add(utf8(in.readUnsignedShort()) + utf8(in.readUnsignedShort()));
            for (int a = in.readUnsignedShort(); a > 0; a--) {
                in.readUnsignedShort();
                in.readFully(new byte[in.readInt()]);
            }
        }
        // The class attributes that follow are not needed.
    }

    private String utf8(int index) {
        return (String) values[index];
    }

    private String className(int index) {
        return utf8((Integer) values[index]);
    }
}
