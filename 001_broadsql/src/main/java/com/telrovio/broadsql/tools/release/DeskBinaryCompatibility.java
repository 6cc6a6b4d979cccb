package com.telrovio.broadsql.tools.release;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks that BroadSQL Desk can be loaded against a given BroadSQL jar.
 *
 * <p>Every BroadSQL class Desk refers to, and every field or method a reference names — on the class itself or on one
 * of its superclasses or interfaces — must be present in the BroadSQL jar at hand. Members inherited from JDK classes
 * are looked up in the running JDK.
 */
public final class DeskBinaryCompatibility {

    static final String BROADSQL = "com/telrovio/broadsql/";

    /** The extension host class, by internal name. */
    static final String EXTENSION_HOST = "com/telrovio/broadsql/controller/shell/extension/ExtensionHost";

    private DeskBinaryCompatibility() {
    }

    /**
     * Every BroadSQL class, field or method that the Desk classes reference but the BroadSQL jar does not define.
     * Sorted.
     */
    public static List<String> missing(Path deskJar, Path broadsqlJar) throws IOException {
        // A TreeSet sorts and drops repeats. One missing item used by two Desk classes still gives
        // two entries, since each message names its user.
        Set<String> missing = new TreeSet<>();
        try (ZipFile desk = new ZipFile(deskJar.toFile());
             ZipFile broadsql = new ZipFile(broadsqlJar.toFile())) {
            // Cache of parsed BroadSQL classes by internal name, shared by all lookups. A class
            // absent from the jar is cached as null.
            Map<String, ClassFileInfo> classes = new HashMap<>();
            // Desk's own classes join the cache, so that a member Desk reaches through one of them,
            // such as a method a Desk command inherits, is looked up in that class and then in its
            // BroadSQL ancestors.
            for (ZipEntry entry : Collections.list(desk.entries()))
                if (entry.getName().startsWith(DeskFreeCheck.DESK_PACKAGE) && entry.getName().endsWith(".class"))
                    classes.put(entry.getName().substring(0, entry.getName().length() - ".class".length()),
                            read(desk, entry));
            int classesChecked = 0;
            Enumeration<? extends ZipEntry> entries = desk.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
                // Only classes under the Desk package are checked; other classes in the Desk jar
                // are skipped.
                if (!entry.getName().startsWith(DeskFreeCheck.DESK_PACKAGE)) continue;
                classesChecked++;
                String internalName = entry.getName().substring(0, entry.getName().length() - ".class".length());
                // Read into the cache above.
                ClassFileInfo desksClass = classes.get(internalName);
                String desksClassName = internalName.replace('/', '.');
                for (String referenced : desksClass.classRefs) {
                    // Array references are checked by their element class. Primitive arrays give
                    // an empty name, which isBroadsql rejects.
                    String owner = elementType(referenced);
                    if (isBroadsql(owner) && lookup(broadsql, owner, classes) == null)
                        missing.add("class " + owner.replace('/', '.') + " (used by " + desksClassName + ")");
                }
                for (ClassFileInfo.MemberRef ref : desksClass.memberRefs) {
                    String owner = elementType(ref.owner());
                    // Members called on an array type, such as clone, belong to no class in the
                    // jar and are skipped. Members of Desk's own classes are checked as well.
                    if (!owner.startsWith(BROADSQL) || ref.owner().startsWith("[")) continue;
                    // A missing owner is reported once as a class, and its members are not checked
                    // one by one.
                    if (lookup(broadsql, owner, classes) == null) {
                        missing.add("class " + owner.replace('/', '.') + " (used by " + desksClassName + ")");
                        continue;
                    }
                    // Each reference gets a fresh visited set.
                    if (!resolves(broadsql, owner, ref, classes, new HashSet<>()))
                        missing.add(ref.kind() + " " + owner.replace('/', '.') + "." + ref.name() + " "
                                + ref.descriptor() + " (used by " + desksClassName + ")");
                }
            }
            // Without this, a jar holding no Desk class would report nothing missing and pass.
            if (classesChecked == 0)
                throw new IOException(deskJar + " contains no BroadSQL Desk class");
        }
        return new ArrayList<>(missing);
    }

    /** The HOST_API_LEVEL constant of the extension host in this jar, or 0 when it is not found. */
    public static int hostApiLevel(Path broadsqlJar) throws IOException {
        try (ZipFile broadsql = new ZipFile(broadsqlJar.toFile())) {
            ClassFileInfo host = lookup(broadsql, EXTENSION_HOST, new HashMap<>());
            // 0 also results from a missing host class or from a constant that is not an Integer.
            Object level = host == null ? null : host.constants.get("HOST_API_LEVEL");
            return level instanceof Integer n ? n : 0;
        }
    }

    /** BroadSQL's own classes, minus those owned by Desk itself. */
    private static boolean isBroadsql(String internalName) {
        return internalName.startsWith(BROADSQL) && !internalName.startsWith(DeskFreeCheck.DESK_PACKAGE);
    }

    /** The class an array type is made of; empty for primitive arrays, which no jar can define. */
    private static String elementType(String referenced) {
        // Examples: '[[Lcom/x/A;' gives 'com/x/A', '[I' gives '', and a plain 'com/x/A' is
        // returned unchanged.
        String type = referenced;
        while (type.startsWith("[")) type = type.substring(1);
        if (type.startsWith("L") && type.endsWith(";"))
            return type.substring(1, type.length() - 1);
        return referenced.startsWith("[") ? "" : type;
    }

    /** Does the class define the member, on itself or, unless it is a constructor, on an ancestor? */
    private static boolean resolves(ZipFile jar, String className, ClassFileInfo.MemberRef ref,
                                    Map<String, ClassFileInfo> classes, Set<String> visited) throws IOException {
        // The visited set stops repeated walks through shared interfaces. A null name ends the
        // chain above a class that has no superclass.
        if (className == null || !visited.add(className)) return false;
        ClassFileInfo info = lookup(jar, className, classes);
        // A class not in the jar, such as a JDK superclass or interface, is searched in the
        // running JDK.
        if (info == null) return declaredByTheJdk(className, ref);
        boolean field = ref.kind().equals("field");
        // Fields match as name:descriptor and methods as the name followed by the descriptor, so
        // an overload with another descriptor does not count.
        if (field ? info.fields.contains(ref.name() + ":" + ref.descriptor())
                : info.methods.contains(ref.name() + ref.descriptor())) return true;
        // Constructors are not inherited: only the class itself is searched.
        if (ref.name().equals("<init>")) return false;
        if (info.superName != null && resolves(jar, info.superName, ref, classes, visited)) return true;
        for (String interfaceName : info.interfaces)
            if (resolves(jar, interfaceName, ref, classes, visited)) return true;
        return false;
    }

    /**
     * Whether a class of the running JDK, or one of its ancestors, declares the member. The class is loaded through
     * the platform class loader without being initialized; a BroadSQL class it cannot load declares nothing, and a
     * class of another library, which cannot be read here, counts as declaring it.
     */
    static boolean declaredByTheJdk(String className, ClassFileInfo.MemberRef ref) {
        Class<?> clazz;
        try {
            // The class is not initialized, so no static initializer runs. The platform loader
            // does not see the application class path, so only JDK classes are found.
            clazz = Class.forName(className.replace('/', '.'), false, ClassLoader.getPlatformClassLoader());
        } catch (ClassNotFoundException | LinkageError notTheJdks) {
            return !className.startsWith(BROADSQL);
        }
        // Walks superclasses and interfaces depth-first; the visited set skips an interface
        // reached twice.
        ArrayDeque<Class<?>> pending = new ArrayDeque<>(List.of(clazz));
        Set<Class<?>> visited = new HashSet<>();
        while (!pending.isEmpty()) {
            Class<?> current = pending.pop();
            if (!visited.add(current)) continue;
            // The type descriptor is compared too, so a field with the same name but another type
            // does not count.
            if (ref.kind().equals("field")) {
                for (Field field : current.getDeclaredFields())
                    if (field.getName().equals(ref.name())
                            && field.getType().descriptorString().equals(ref.descriptor()))
                        return true;
            } else if (ref.name().equals("<init>")) {
                // Constructors are not inherited: only the class itself is searched.
                for (Constructor<?> constructor : current.getDeclaredConstructors())
                    if (MethodType.methodType(void.class, constructor.getParameterTypes())
                            .toMethodDescriptorString().equals(ref.descriptor()))
                        return true;
                return false;
            } else {
                // The descriptor is rebuilt from the reflected types; for example, indexOf(int)
                // returning int gives '(I)I'.
                for (Method method : current.getDeclaredMethods())
                    if (method.getName().equals(ref.name())
                            && MethodType.methodType(method.getReturnType(), method.getParameterTypes())
                            .toMethodDescriptorString().equals(ref.descriptor()))
                        return true;
            }
            if (current.getSuperclass() != null) pending.push(current.getSuperclass());
            pending.addAll(List.of(current.getInterfaces()));
            // Interfaces also see the members of Object.
            if (current.isInterface()) pending.add(Object.class);
        }
        return false;
    }

    /** Accepts both layouts a BroadSQL product jar has: classes at the root, or under {@code BOOT-INF/classes/}. */
    private static ClassFileInfo lookup(ZipFile jar, String className, Map<String, ClassFileInfo> classes)
            throws IOException {
        // containsKey rather than a null check, so a class already known to be absent is not
        // looked up again.
        if (classes.containsKey(className)) return classes.get(className);
        ZipEntry entry = jar.getEntry(className + ".class");
        // The root layout is tried first, then BOOT-INF/classes/.
        if (entry == null) entry = jar.getEntry("BOOT-INF/classes/" + className + ".class");
        ClassFileInfo info = entry == null ? null : read(jar, entry);
        classes.put(className, info);
        return info;
    }

    private static ClassFileInfo read(ZipFile jar, ZipEntry entry) throws IOException {
        try (InputStream in = jar.getInputStream(entry)) {
            return ClassFileInfo.read(in.readAllBytes());
        } catch (IOException e) {
            // Adds the entry and jar names to the message and keeps the original exception as the
            // cause.
            throw new IOException(entry.getName() + " in " + jar.getName() + " cannot be read: " + e.getMessage(), e);
        }
    }
}
