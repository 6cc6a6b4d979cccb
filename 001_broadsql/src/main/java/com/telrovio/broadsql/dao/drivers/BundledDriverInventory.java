package com.telrovio.broadsql.dao.drivers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The JDBC drivers listed in the bundled-drivers classpath resource.
 *
 * <p>Everything is static: the list is read from the properties resource once
 * and cached in a {@code volatile} field.
 */
public final class BundledDriverInventory {

    /** Classpath resource listing the bundled drivers. */
    public static final String RESOURCE = "/broadsql/bundled-jdbc-drivers.properties";

    /**
     * One listed driver.
     *
     * @param key identifier of the driver in the resource.
     * @param name human-readable driver name.
     * @param databaseTypes the BroadSQL database types this driver serves.
     * @param className fully qualified JDBC {@code Driver} class name.
     * @param artifact the artifact the jar comes from.
     * @param version the driver version, or {@code null} when it is blank or an
     *            unresolved {@code ${...}} placeholder.
     */
    public record BundledDriver(String key, String name, List<String> databaseTypes, String className,
                                String artifact, String version) {
    }

    private BundledDriverInventory() {
    }

    /**
     * Written once, after the first read. Concurrent first calls may each read the resource, and
     * the last write wins with equal content.
     */
    private static volatile List<BundledDriver> cached;

    /**
     * The drivers listed in {@link #RESOURCE}. Empty when the resource is missing
     * or cannot be read. The result is cached after the first call.
     */
    public static List<BundledDriver> drivers() {
        List<BundledDriver> result = cached;
        if (result == null) {
            try (InputStream in = BundledDriverInventory.class.getResourceAsStream(RESOURCE)) {
                // A missing resource caches an empty list, so the resource is not looked for
                // again.
                result = in == null ? List.of() : parse(in);
            } catch (IOException e) {
                result = List.of();
            }
            cached = result;
        }
        return result;
    }

    /**
     * Parses the properties format: a {@code drivers=a,b} key list, then per key
     * {@code .name}, {@code .types}, {@code .class}, {@code .artifact} and
     * {@code .version}. A key with no {@code .class} is skipped.
     */
    public static List<BundledDriver> parse(InputStream in) throws IOException {
        Properties p = new Properties();
        p.load(in);
        List<BundledDriver> list = new ArrayList<>();
        // Keys are comma-separated and trimmed, so "h2, ,pg" gives h2 and pg. Without a drivers
        // key the list is empty.
        for (String key : p.getProperty("drivers", "").split(",")) {
            String k = key.trim();
            if (k.isEmpty()) continue;
            String className = p.getProperty(k + ".class", "").trim();
            if (className.isEmpty()) continue;
            String version = p.getProperty(k + ".version", "").trim();
            if (version.isEmpty() || version.startsWith("${")) version = null;
            // Blank entries are dropped, so a missing .types gives an empty list.
            List<String> types = Arrays.stream(p.getProperty(k + ".types", "").split(","))
                    .map(String::trim).filter(s -> !s.isEmpty()).toList();
            // A missing .name falls back to the class name, but a name that is present and blank
            // stays empty.
            list.add(new BundledDriver(k,
                    p.getProperty(k + ".name", className).trim(),
                    types,
                    className,
                    p.getProperty(k + ".artifact", "").trim(),
                    version));
        }
        // The returned list is unmodifiable.
        return List.copyOf(list);
    }

    /**
     * Whether {@code className} is one of the listed drivers.
     */
    public static boolean isBundled(String className) {
        // The class name must match exactly, case included. A null class name gives false.
        return drivers().stream().anyMatch(d -> d.className().equals(className));
    }

}
