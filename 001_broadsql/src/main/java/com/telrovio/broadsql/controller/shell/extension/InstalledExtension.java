package com.telrovio.broadsql.controller.shell.extension;

import com.telrovio.broadsql.controller.shell.ConsoleSettings;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * One extension jar as listed on the extensions screen, named from its manifest, with a single
 * {@link #state} a person can act on.
 *
 * @param file         the jar file name, or {@code ?} when the path is unknown
 * @param path         the jar's path, possibly {@code null}
 * @param name         the human name: the extension's {@code Implementation-Title}, else its
 *                     extension id, else its file name
 * @param version      the extension's {@code Implementation-Version}, or {@code null} when it
 *                     declares none
 * @param state        the single state a person acts on
 * @param manifest     the jar's manifest, possibly {@code null}
 */
public record InstalledExtension(String file, Path path, String name, String version, State state, Manifest manifest) {

   /** The single state of an extension, in plain words for the extensions screen. */
   public enum State {
      LOADED("Loaded"),
      PARTLY_LOADED("Partly loaded"),
      FAILED("Failed"),
      INCOMPATIBLE("Incompatible"),
      DAMAGED("Damaged"),
      NOT_ON_CLASSPATH("Not on classpath");

      private final String label;

      State(String label) {
         this.label = label;
      }

      /** The wording shown on the extensions screen. */
      public String label() {
         return label;
      }

      /** Whether it was loaded, fully or in part. */
      public boolean isLoaded() {
         return this == LOADED || this == PARTLY_LOADED;
      }
   }

   /** Whether the extension needs a licence: {@code none} or {@code required}. */
   public static final String LICENCE = "BroadSQL-Extension-Licence";

   /** The class#method the extension checks its licence with; run only when the extension is loaded. */
   public static final String LICENCE_STATUS = "BroadSQL-Extension-Licence-Status";

   /** An extension as it appears on the extensions screen, named from its manifest. */
   public static InstalledExtension of(Path path, Manifest manifest, State state) {
      String file = path == null ? "?" : path.getFileName().toString();
      String title = attribute(manifest, Attributes.Name.IMPLEMENTATION_TITLE.toString());
      String id = attribute(manifest, ExtensionHost.EXTENSION_ID);
      return new InstalledExtension(file,
                                    path,
                                    title != null ? title
                                          : (id != null ? id : file), attribute(manifest, Attributes.Name.IMPLEMENTATION_VERSION.toString()), state, manifest);
   }

   /**
    * The state an extension's licence is in, for the extensions screen.
    * <p>A loaded extension that declares a licence check has it run; otherwise only the declaration
    * is reported.
    *
    * @param settings the settings the licence check runs against
    *
    * @return this extension's licence state
    * */
   public String licence(ConsoleSettings settings) {
      String declared = attribute(manifest, LICENCE);
      String status = attribute(manifest, LICENCE_STATUS);
      // The check runs only when a status method is declared and the extension loaded. Otherwise
      // the declaration is reported, and "none" takes precedence over a declared status.
      if (status == null || !state.isLoaded()) {
         if (declared != null && declared.trim().equalsIgnoreCase("none")) {
            return "Not required";
         }
         if ((declared != null && declared.trim().equalsIgnoreCase("required")) || status != null) {
            return "Required, not checked";
         }
         return "Not declared";
      }
      return checkedLicence(status.trim(), settings);
   }

   /** Runs the extension's own static check, only when its class comes from this jar. */
   private String checkedLicence(String target, ConsoleSettings settings) {
      int hash = target.indexOf('#');
      // Text is required on both sides of '#': "#check" and "a.B#" are invalid.
      if (hash <= 0 || hash == target.length() - 1) {
         return "Not checked (invalid " + LICENCE_STATUS + ")";
      }
      try {
         // Loaded without initialising, so no static initialiser of the class runs before
         // comesFrom confirms it comes from this jar.
         Class<?> type = Class.forName(target.substring(0, hash), false, InstalledExtension.class.getClassLoader());
         if (!comesFrom(type, path)) {
            return "Not checked (the check is not in " + file + ")";
         }
         // getMethod finds only a public method taking a single ConsoleSettings.
         Method method = type.getMethod(target.substring(hash + 1), ConsoleSettings.class);
         if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != String.class) {
            return "Not checked (invalid " + LICENCE_STATUS + ")";
         }
         // The receiver is null because only static methods get here.
         Object result = method.invoke(null, settings);
         return result == null || result.toString().isBlank() ? "Not checked" : result.toString().trim();
      } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
         return "Not checked (" + e.getClass().getSimpleName() + ")";
      }
   }

   /**
    * Whether the class was loaded from the given jar, so that a jar cannot name a class shipped
    * elsewhere on the classpath as its check.
    */
   static boolean comesFrom(Class<?> type, Path jar) {
      if (jar == null || type.getProtectionDomain() == null || type.getProtectionDomain().getCodeSource() == null
            || type.getProtectionDomain().getCodeSource().getLocation() == null) {
         return false;
      }
      try {
         Path source = Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
         // isSameFile compares the files themselves, not the path texts. Any failure to resolve
         // them counts as not from this jar.
         return Files.isSameFile(source, jar);
      } catch (URISyntaxException | IOException | RuntimeException e) {
         return false;
      }
   }

   private static String attribute(Manifest manifest, String name) {
      if (manifest == null) {
         return null;
      }
      String value = manifest.getMainAttributes().getValue(new Attributes.Name(name));
      // Unlike ExtensionHost.attribute, this trims the value.
      return value == null || value.isBlank() ? null : value.trim();
   }

   /** Sorts the screen by name then file, ignoring case. */
   public String sortKey() {
      // "\0" sorts below every other character, so "ab" always sorts before "abc" whatever the
      // file names.
      return name.toLowerCase(Locale.ROOT) + "\0" + file.toLowerCase(Locale.ROOT);
   }

}
