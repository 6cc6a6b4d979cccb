/*
 * Checks ClassFileInfo.read, which parses the bytes of a class file into its constant fields,
 * field and method descriptors, member and class references, super class and interfaces. It also
 * checks DeskBinaryCompatibility, which uses that data to list what classes in a Desk jar refer to
 * but a BroadSQL jar does not provide. The class bytes come from compiled test and tool classes
 * through ReleaseFiles.classFile. The jars are assembled in a temporary folder with zip and write,
 * and each pairing of jars isolates one kind of gap.
 */
package com.telrovio.broadsql.tools.release;

import static com.telrovio.broadsql.tools.release.ReleaseFiles.classFile;
import static com.telrovio.broadsql.tools.release.ReleaseFiles.write;
import static com.telrovio.broadsql.tools.release.ReleaseFiles.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.shell.extension.ExtensionHost;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassFileInfoTest {

    /** Constants of every kind, long and double taking two pool slots each. */
    static final class Pool implements Runnable {
        /**
         * 1L << 40 does not fit in an int, so it has to come back as a Long.
         */
        static final long LONG = 1L << 40;
        static final double DOUBLE = 0.5;
        static final int INT = 7;
        static final String TEXT = "t";

        @Override
        public void run() {
        }
    }

    /** Calls Pool's constructor, which the class of that name in a BroadSQL jar may lack. */
    static final class Maker {
        Object make() {
            return new Pool();
        }
    }

    @Test
    void readsWhatTheBinaryCheckNeeds() throws IOException {
        // ExtensionHost's own bytes give the expected names. Fields appear as name:descriptor, and
        // methods as the name followed by the descriptor.
        ClassFileInfo host = ClassFileInfo.read(classFile(ExtensionHost.class));
        assertEquals(ExtensionHost.HOST_API_LEVEL, host.constants.get("HOST_API_LEVEL"));
        assertTrue(host.fields.contains("HOST_API_LEVEL:I"));
        assertTrue(host.methods.contains("isReleaseNumber(Ljava/lang/String;)Z"));
        // A call inside ExtensionHost to String.matches is recorded as a method reference with its
        // owner, name and descriptor.
        assertTrue(host.memberRefs.contains(new ClassFileInfo.MemberRef("method", "java/lang/String", "matches",
                "(Ljava/lang/String;)Z")));
        assertTrue(host.classRefs.contains("java/util/ArrayList"));
        assertEquals("java/lang/Object", host.superName);

        ClassFileInfo pool = ClassFileInfo.read(classFile(Pool.class));
        // Each constant comes back boxed according to its type (Long, Double, Integer or String),
        // so the map compares equal.
        assertEquals(Map.of("LONG", 1L << 40, "DOUBLE", 0.5, "INT", 7, "TEXT", "t"), pool.constants);
        assertEquals(List.of("java/lang/Runnable"), pool.interfaces);
        // The implicit no-argument constructor is listed as <init>()V.
        assertTrue(pool.methods.contains("<init>()V"));
    }

    @Test
    void refusesWhatIsNoClassFile() throws IOException {
        byte[] bytes = classFile(ExtensionHost.class);
        // A real class cut to 200 bytes and bytes that are not a class both make read throw an
        // IOException.
        assertThrows(IOException.class, () -> ClassFileInfo.read(Arrays.copyOf(bytes, 200)));
        assertThrows(IOException.class, () -> ClassFileInfo.read("not a class".getBytes()));
    }

    @Test
    void binaryCheckFindsWhatDeskUsesAndBroadsqlLacks(@TempDir Path dir) throws Exception {
        // Entry names are internal class names followed by .class, as they appear inside a jar.
        String host = DeskBinaryCompatibility.EXTENSION_HOST + ".class";
        String user = PublishPreflight.class.getName().replace('.', '/') + ".class";
        // A Desk class calling ExtensionHost.isReleaseNumber and compareVersions.
        Path desk = write(dir.resolve("desk.jar"), zip(null, DeskFreeCheck.DESK_PACKAGE + "Probe.class",
                classFile(PublishPreflight.class)));
        // full has ExtensionHost and the class it uses, and hostless lacks ExtensionHost. other
        // stores Pool's bytes under ExtensionHost's name, so the class exists but without the
        // methods the probe calls.
        Path full = write(dir.resolve("full.jar"), zip(null, host, classFile(ExtensionHost.class), user,
                classFile(PublishPreflight.class)));
        Path hostless = write(dir.resolve("hostless.jar"), zip(null, user, classFile(PublishPreflight.class)));
        Path other = write(dir.resolve("other.jar"), zip(null, host, classFile(Pool.class), user,
                classFile(PublishPreflight.class)));

        // Each missing entry gives the kind, the class or member, and the Desk class that uses it
        // in brackets. An empty list means the BroadSQL jar covers every reference.
        assertEquals(List.of(), DeskBinaryCompatibility.missing(desk, full));
        assertEquals(ExtensionHost.HOST_API_LEVEL, DeskBinaryCompatibility.hostApiLevel(full));
        String probe = " (used by com.telrovio.broadsql.desk.Probe)";
        assertEquals(List.of("class " + ExtensionHost.class.getName() + probe), DeskBinaryCompatibility.missing(desk, hostless));
        // hostApiLevel reads the constant from the host class and gives 0 when that class is
        // absent.
        assertEquals(0, DeskBinaryCompatibility.hostApiLevel(hostless));
        assertTrue(DeskBinaryCompatibility.missing(desk, other).contains("method " + ExtensionHost.class.getName()
                + ".isReleaseNumber (Ljava/lang/String;)Z" + probe));
        // hostless holds no class in the Desk package, and given as the Desk jar it makes missing
        // throw.
        assertThrows(IOException.class, () -> DeskBinaryCompatibility.missing(hostless, full));

        // A constructor is not inherited: Object's does not stand in for the one the class lacks.
        Path maker = write(dir.resolve("maker.jar"), zip(null, DeskFreeCheck.DESK_PACKAGE + "Maker.class",
                classFile(Maker.class)));
        // ShawerReleaseTool's bytes are stored under Pool's name. That class has no no-argument
        // constructor, which is the one Maker calls.
        Path noDefault = write(dir.resolve("nodefault.jar"), zip(null, Pool.class.getName().replace('.', '/')
                + ".class", classFile(ShawerReleaseTool.class)));
        assertTrue(DeskBinaryCompatibility.missing(maker, noDefault).contains("method " + Pool.class.getName()
                + ".<init> ()V (used by com.telrovio.broadsql.desk.Maker)"));
    }
}
