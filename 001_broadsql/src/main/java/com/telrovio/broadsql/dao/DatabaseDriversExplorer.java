package com.telrovio.broadsql.dao;

import com.telrovio.broadsql.dao.drivers.BundledDriverInventory;
import com.telrovio.broadsql.dao.model.DatabaseDriver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.sql.Driver;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers the JDBC drivers visible to this installation and gathers the
 * information available about each one: the bundled drivers and the JAR
 * files found in the drivers folder.
 *
 * <p>The bundled drivers are materialised from the given
 * {@link BundledDriverInventory} entries. External drivers are discovered in
 * the drivers folder and its subfolders; only those at the top level can be
 * loaded by BroadSQL. Inspection of an external JAR never opens a database
 * connection: the only classes loaded from the JAR are the driver classes
 * declared in {@code META-INF/services/java.sql.Driver} (with a class scan as
 * fallback), loaded by a throwaway {@link URLClassLoader} whose parent is the
 * platform class loader and, when needed, instantiated directly.
 *
 * <p>Information that cannot be obtained is reported on the affected driver
 * or in the problems list and never stops the exploration.
 */
public class DatabaseDriversExplorer {

    /**
     * Debug output only; problems meant for the user go to the problems list or to driver notes.
     */
    private static final Logger log = LoggerFactory.getLogger(DatabaseDriversExplorer.class);

    /**
     * The ServiceLoader registration file for JDBC drivers. Its lines name the driver classes a
     * JAR declares.
     */
    private static final String SERVICES = "META-INF/services/java.sql.Driver";

    /**
     * Everything found by one exploration.
     *
     * @param drivers      the complete inventory: bundled drivers first, then
     *                     external ones sorted by name and JAR file
     * @param problems     human-readable problems that made some information
     *                     impossible to obtain (never blocking)
     * @param driversFolder the folder that was explored for external drivers
     */
    public record Result(
            List<DatabaseDriver> drivers,
            List<String> problems,
            Path driversFolder) {

        /** @return how many drivers come from the given source */
        public long count(DatabaseDriver.Source source) {
            // Counts by identity on the enum constant, so a driver whose source is null is never
            // counted.
            return drivers.stream().filter(d -> d.getSource() == source).count();
        }
    }

    private final List<BundledDriverInventory.BundledDriver> bundled;
    private final Path driversFolder;
    private final ClassLoader runtime;
    private final Map<String, List<String>> typesByDriverClass;

    /**
     * @param bundled           the bundled driver entries
     * @param driversFolder     the folder to explore for external drivers,
     *                          or {@code null} when there is none
     * @param runtime           the runtime class loader, used to find the
     *                          driver classes this instance has loaded
     * @param typesByDriverClass driver class name → the database types mapped
     *                          to it; informational only
     */
    public DatabaseDriversExplorer(List<BundledDriverInventory.BundledDriver> bundled,
                                   Path driversFolder,
                                   ClassLoader runtime,
                                   Map<String, List<String>> typesByDriverClass) {
        this.bundled = bundled;
        this.driversFolder = driversFolder;
        this.runtime = runtime;
        this.typesByDriverClass = typesByDriverClass;
    }

    /**
     * Runs one full exploration. Bundled drivers come first in their inventory order, then the
     * deduplicated external drivers sorted by name and then by JAR path.
     */
    public Result explore() {
        List<DatabaseDriver> drivers = new ArrayList<>();
        List<String> problems = new ArrayList<>();

        for (BundledDriverInventory.BundledDriver b : bundled) {
            drivers.add(bundledDriver(b));
        }

        List<DatabaseDriver> external = new ArrayList<>();
        // JARs come in path order, so when equal drivers are found in several JARs, the first path
        // keeps its entry.
        for (Path jar : jarFiles(problems)) {
            for (DatabaseDriver d : driversOf(jar, problems)) {
                // Keep one entry per equal driver
                if (!external.contains(d)) {
                    external.add(d);
                }
            }
        }
        // Names are compared in lower case, so "h2" and "H2" sort together. String.valueOf turns a
        // null name into "null" instead of failing. Equal names are ordered by JAR path.
        external.sort(Comparator
                .comparing((DatabaseDriver d) -> String.valueOf(d.getName()).toLowerCase())
                .thenComparing(DatabaseDriver::getJarFile));
        drivers.addAll(external);

        // Both lists are returned as unmodifiable copies, so later changes to the working lists
        // cannot reach the result.
        return new Result(List.copyOf(drivers), List.copyOf(problems), driversFolder);
    }

    // ------------------------------------------------------------------
    //  Bundled drivers — from the runtime class loader
    // ------------------------------------------------------------------

    private DatabaseDriver bundledDriver(BundledDriverInventory.BundledDriver b) {
        DatabaseDriver d = new DatabaseDriver();
        d.setSource(DatabaseDriver.Source.BUNDLED);
        d.setName(b.name());
        d.setClassName(b.className());
        d.setVersion(b.version());
        d.getDatabaseTypes().addAll(b.databaseTypes());

        try {
            // initialize=false means the lookup alone runs no static initialiser. Instantiation
            // inside inspect does run them.
            Class<?> cls = Class.forName(b.className(), false, runtime);
            d.setJarFile(locationOf(cls));
            // The version is read from an instance only when the inventory
            // does not provide it
            inspect(d, cls, d.getVersion() == null, true);
        } catch (ClassNotFoundException | LinkageError e) {
            d.setStatus(DatabaseDriver.Status.NOT_LOADABLE);
            d.addNote("The bundled class " + b.className()
                    + " is missing from this installation: " + describe(e));
        }
        return d;
    }

    // ------------------------------------------------------------------
    //  External drivers — from the JAR files in the drivers folder
    // ------------------------------------------------------------------

    private List<Path> jarFiles(List<String> problems) {
        // A missing folder, or one that is not a directory, just means there are no external
        // drivers. It is not a problem.
        if (driversFolder == null || !Files.isDirectory(driversFolder)) {
            return List.of();
        }
        // Files.walk descends into subfolders so that misplaced JARs are reported too. The stream
        // holds directory handles and must be closed.
        try (Stream<Path> files = Files.walk(driversFolder)) {
            return files
                    .filter(f -> Files.isRegularFile(f)
                            && f.getFileName().toString().toLowerCase().endsWith(".jar"))
                    .sorted()
                    .toList();
        } catch (IOException | RuntimeException e) {
            problems.add("Cannot read the drivers folder " + driversFolder
                    + ": " + describe(e));
            return List.of();
        }
    }

    /**
     * The drivers contained in one JAR. JARs placed outside the top level of
     * the drivers folder are reported as not loaded: BroadSQL loads external
     * drivers from the top level of the folder only.
     */
    private List<DatabaseDriver> driversOf(Path jar, List<String> problems) {
        List<DatabaseDriver> found = new ArrayList<>();
        final Manifest manifest;
        Set<String> candidates;
        try (JarFile jf = new JarFile(jar.toFile())) {
            manifest = jf.getManifest();
            // Candidates are read while the JarFile is open. The manifest is null when the JAR has
            // none.
            candidates = declaredDrivers(jf);
            if (candidates.isEmpty()) {
                // Fallback: scan the classes assignable to java.sql.Driver
                candidates = scannedDrivers(jf, jar);
            }
        } catch (IOException | RuntimeException e) {
            problems.add("Cannot read " + jar + ": " + describe(e));
            return found;
        }
        // A JAR that contains no driver is silently left out of the inventory.
        if (candidates.isEmpty()) {
            return found;
        }

        // Paths from Files.walk start with driversFolder, so a top-level JAR's parent equals the
        // folder itself. driversFolder is non-null here, because jarFiles returns nothing
        // otherwise.
        boolean topLevel = jar.toAbsolutePath().getParent()
                .equals(driversFolder.toAbsolutePath());

        // Loader over the JAR alone: inspects the driver's own classes
        // without delegating to whatever this JVM already has loaded
        try (URLClassLoader isolated = new URLClassLoader(
                new URL[]{jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            for (String className : candidates) {
                found.add(externalDriver(jar, className, manifest, topLevel, isolated));
            }
        } catch (IOException e) {
            problems.add("Cannot read " + jar + ": " + describe(e));
        }
        return found;
    }

    private DatabaseDriver externalDriver(Path jar,
                                          String className,
                                          Manifest manifest,
                                          boolean topLevel,
                                          ClassLoader isolated) {
        DatabaseDriver d = new DatabaseDriver();
        d.setSource(DatabaseDriver.Source.EXTERNAL);
        d.setClassName(className);
        d.setJarFile(jar.toAbsolutePath().toString());
        // typesByDriverClass must not be null. A class with no mapping gets an empty type list.
        d.getDatabaseTypes().addAll(typesByDriverClass
                .getOrDefault(className, List.of()));

        // Name, version and vendor from the manifest
        applyManifest(d, manifest);
        // Bundle-Version is only a last resort, used after the manifest's Implementation-Version
        // and the instance's own version.
        String bundleVersion = manifest == null
                ? null
                : first(manifest.getMainAttributes(), "Bundle-Version");

        if (d.getName() == null) {
            // Examples: types [PostgreSQL] give "PostgreSQL JDBC driver". No types and class
            // org.h2.Driver give "Driver".
            d.setName(d.getDatabaseTypes().isEmpty()
                    ? simpleName(className)
                    : String.join(", ", d.getDatabaseTypes()) + " JDBC driver");
        }

        // Does this instance already use the class, and from which JAR?
        Class<?> loaded = null;
        try {
            // Looks the class up through the runtime loader without initialising it, only to learn
            // whether this instance can see it and from where.
            loaded = Class.forName(className, false, runtime);
        } catch (ClassNotFoundException | LinkageError ignored) {
            // not loaded
        }

        // A class with the same name may come from another JAR or from the bundled libraries. Only
        // a matching location counts as this JAR being in use.
        if (loaded != null && samePath(locationOf(loaded), jar)) {
            // This instance really loaded the class from this JAR: it is in use
            inspect(d, loaded, d.getVersion() == null, true);
            if (d.getVersion() == null) {
                d.setVersion(bundleVersion);
            }
            return d;
        }
        // The runtime holds this class name from a different location, so this JAR's copy can
        // never be the one used.
        if (loaded != null) {
            d.setStatus(DatabaseDriver.Status.NOT_LOADABLE);
            d.addNote("Not used: the same driver class is already loaded from "
                    + locationOf(loaded) + ".");
        } else if (!topLevel) {
            d.setStatus(DatabaseDriver.Status.NOT_LOADABLE);
            d.addNote("Not loaded: BroadSQL loads only the JAR files placed directly in "
                    + driversFolder + ", not in a subfolder.");
        } else {
            // In the folder but not loaded: this instance started before the
            // JAR was added, or the driver cannot be loaded at all
            d.setStatus(DatabaseDriver.Status.RESTART_NEEDED);
            d.addNote("Not loaded yet: the drivers folder is read when BroadSQL starts. "
                    + "Restart BroadSQL to use this driver.");
        }

        // Probe the class from the isolated loader, without ever letting it
        // delegate to a same-named class this instance already loaded from
        // another JAR — that instance's version would be filed under this one
        if (d.getVersion() == null) {
            try {
                // Non-decisive probe that always wants the version. A failure here keeps the
                // status and note already set above.
                inspect(d, Class.forName(className, false, isolated), true, false);
            } catch (ClassNotFoundException | LinkageError ignored) {
                // not loadable from this JAR on its own
            }
        }
        if (d.getVersion() == null) {
            d.setVersion(bundleVersion);
        }
        return d;
    }

    // ------------------------------------------------------------------
    //  Reflection-level inspection
    // ------------------------------------------------------------------

    /**
     * Reads what a {@code Driver} instance knows about itself: its version
     * (when wanted) and its JDBC compliance. The instance is created with JUL
     * output of this thread captured, and the captured messages are kept as
     * notes.
     *
     * <p>When this is not the decisive inspection a failure leaves the driver
     * untouched, so the diagnostic already set is not overwritten.
     *
     * @param decisive {@code true} when a failure means the driver truly
     *                 cannot be used; {@code false} when it only means the
     *                 probe has nothing to show for this JAR
     */
    private void inspect(DatabaseDriver d, Class<?> cls, boolean wantVersion, boolean decisive) {
        // Non-decisive probes skip non-driver, interface and abstract classes silently. The
        // decisive check below would otherwise mark them NOT_LOADABLE.
        if (!decisive && (!Driver.class.isAssignableFrom(cls) || cls.isInterface()
                || java.lang.reflect.Modifier.isAbstract(cls.getModifiers()))) {
            return; // not a usable JDBC driver: nothing a probe could tell
        }
        if (!Driver.class.isAssignableFrom(cls)
                || cls.isInterface()
                || java.lang.reflect.Modifier.isAbstract(cls.getModifiers())) {
            d.setStatus(DatabaseDriver.Status.NOT_LOADABLE);
            d.addNote(cls.getName() + " is not a usable java.sql.Driver class.");
            return;
        }
        // Drivers often log through JUL while they are created. That output becomes notes instead
        // of reaching the console.
        try (JulCapture capture = JulCapture.start()) {
            Driver driver = (Driver) cls.getDeclaredConstructor().newInstance();
            if (wantVersion) {
                d.setVersion(driver.getMajorVersion() + "." + driver.getMinorVersion());
            }
            d.setJdbcCompliant(driver.jdbcCompliant());
            capture.messages().forEach(m -> d.addNote("While loading: " + m));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Reflective creation wraps constructor failures in InvocationTargetException. The
            // cause carries the driver's own message.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (!decisive) {
                log.debug("Version of driver {} not readable before it is loaded",
                        cls.getName(), e);
                return;
            }
            d.setStatus(DatabaseDriver.Status.NOT_LOADABLE);
            d.addNote("The driver cannot be created: " + describe(cause));
            log.debug("Driver {} cannot be instantiated", cls.getName(), e);
        }
    }

    /** The driver class names declared in {@code META-INF/services}. */
    private static Set<String> declaredDrivers(JarFile jf) throws IOException {
        // LinkedHashSet keeps the file order and drops duplicate lines.
        Set<String> names = new LinkedHashSet<>();
        JarEntry services = jf.getJarEntry(SERVICES);
        if (services == null) {
            return names;
        }
        try (InputStream in = jf.getInputStream(services);
             BufferedReader r = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Follows the service file format: text after '#' is a comment. For example,
                // "org.h2.Driver  # main" gives "org.h2.Driver". Blank lines are skipped.
                int hash = line.indexOf('#');
                String name = (hash >= 0 ? line.substring(0, hash) : line).trim();
                if (!name.isEmpty()) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /** Heuristic discovery: public concrete classes assignable to Driver. */
    private static Set<String> scannedDrivers(JarFile jf, Path jar) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        // A separate loader, closed as soon as the scan ends. Classes loaded here are not reused
        // by driversOf.
        try (URLClassLoader isolated = new URLClassLoader(
                new URL[]{jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                String entry = entries.nextElement().getName();
                // META-INF entries are skipped, which covers multi-release class versions.
                // module-info and nested classes are never top-level driver candidates.
                if (!entry.endsWith(".class")
                        || entry.startsWith("META-INF/")
                        || entry.endsWith("module-info.class")
                        || entry.contains("$")) { // nested classes are skipped
                    continue;
                }
                // For example, "org/h2/Driver.class" becomes "org.h2.Driver".
                String className = entry.substring(0, entry.length() - ".class".length())
                        .replace('/', '.');
                try {
                    // Not initialised, so scanning runs no static initialiser of the JAR's
                    // classes.
                    Class<?> c = Class.forName(className, false, isolated);
                    if (Driver.class.isAssignableFrom(c)
                            && !c.isInterface()
                            && java.lang.reflect.Modifier.isPublic(c.getModifiers())
                            && !java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
                        names.add(className);
                    }
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // a class this loader cannot resolve is skipped
                }
            }
        }
        return names;
    }

    // ------------------------------------------------------------------
    //  Helpers
    // ------------------------------------------------------------------

    private static void applyManifest(DatabaseDriver d, Manifest manifest) {
        if (manifest == null) {
            return;
        }
        Attributes a = manifest.getMainAttributes();
        // Implementation-Title wins over Bundle-Name. Both absent leaves the name null, and the
        // caller then derives one.
        d.setName(first(a, "Implementation-Title", "Bundle-Name"));
        // The version is taken only from Implementation-Version; Bundle-Version is applied later
        // as a fallback.
        d.setVersion(first(a, "Implementation-Version"));
        d.setVendor(first(a, "Implementation-Vendor", "Bundle-Vendor"));
    }

    /**
     * Returns the first attribute that is present and not blank, trimmed. It returns null when
     * none qualifies.
     */
    private static String first(Attributes a, String... names) {
        for (String n : names) {
            String v = a.getValue(n);
            if (v != null && !v.isBlank()) {
                return v.trim();
            }
        }
        return null;
    }

    /** The JAR or directory a class was loaded from, or {@code null}. */
    static String locationOf(Class<?> cls) {
        try {
            // Classes from the platform usually have no CodeSource, which yields null.
            java.security.CodeSource cs = cls.getProtectionDomain().getCodeSource();
            if (cs == null || cs.getLocation() == null) {
                return null;
            }
            return Path.of(cs.getLocation().toURI()).toAbsolutePath().toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean samePath(String location, Path jar) {
        if (location == null) {
            return false;
        }
        try {
            // isSameFile follows links and needs both files to exist. When it fails, the fallback
            // compares normalised absolute paths.
            return Files.isSameFile(Path.of(location), jar);
        } catch (IOException | RuntimeException e) {
            return Path.of(location).toAbsolutePath().normalize()
                    .equals(jar.toAbsolutePath().normalize());
        }
    }

    private static String simpleName(String className) {
        int dot = className.lastIndexOf('.');
        return dot < 0 ? className : className.substring(dot + 1);
    }

    /**
     * For example, "SQLException (No suitable driver)". A null or blank message gives just
     * "SQLException".
     */
    private static String describe(Throwable e) {
        String m = e.getMessage();
        return e.getClass().getSimpleName()
                + (m == null || m.isBlank() ? "" : " (" + m.trim() + ")");
    }

    /**
     * Captures the JUL messages logged by this thread between {@link #start()}
     * and {@link #close()}, while the root logger's original handlers are
     * detached. Messages from other threads are passed on to the original
     * handlers.
     */
    static final class JulCapture implements AutoCloseable {

        private final java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        private final Handler[] saved;
        private final List<String> messages = new java.util.ArrayList<>();
        /**
         * The thread is fixed at construction, so start() must be called on the thread whose
         * logging is to be captured.
         */
        private final long thread = Thread.currentThread().threadId();

        private final Handler capturing = new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (r == null) {
                    return;
                }
                // Records are matched by thread. Other threads still log normally during the
                // capture, through the saved handlers.
                if (r.getLongThreadID() == thread) {
                    // Substitute the record's parameters into its message
                    String text = r.getMessage();
                    if (r.getParameters() != null && text != null) {
                        try {
                            // Renders JUL's {0}-style parameters. For example, "Loaded {0}" with
                            // [x] gives "Loaded x".
                            text = java.text.MessageFormat.format(text, r.getParameters());
                        } catch (IllegalArgumentException ignored) {
                            // keep the raw pattern rather than drop the note
                        }
                    }
                    // publish may be called from any thread, so access to the list is synchronised
                    // with messages().
                    synchronized (messages) {
                        messages.add(r.getLevel() + ": " + text);
                    }
                } else {
                    // Another thread keeps its logs
                    for (Handler h : saved) {
                        h.publish(r);
                    }
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        };

        private JulCapture() {
            // The original handlers are detached and restored in close(). The capture must
            // therefore always be closed, as try-with-resources does in inspect.
            this.saved = root.getHandlers();
            for (Handler h : saved) {
                root.removeHandler(h);
            }
            root.addHandler(capturing);
        }

        static JulCapture start() {
            return new JulCapture();
        }

        List<String> messages() {
            synchronized (messages) {
                return List.copyOf(messages);
            }
        }

        @Override
        public void close() {
            // The capturing handler is removed before the originals return, so no record reaches
            // both.
            root.removeHandler(capturing);
            for (Handler h : saved) {
                root.addHandler(h);
            }
        }
    }
}
