package com.telrovio.broadsql.controller.shell.extension;

import com.telrovio.broadsql.controller.config.SpringPropertiesConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * What BroadSQL reads from the manifests of the extensions it scans, and whether each one can
 * load: the packages to look in, the host API level and the BroadSQL releases it supports.
 */
public final class ExtensionHost {

   /** The version of the interface between BroadSQL and its extensions. */
   public static final int HOST_API_LEVEL = 1;

   /** Extension: comma-separated package names, declaring where the host may look in the jar. */
   public static final String EXTENSION_PACKAGES = "BroadSQL-Extension-Packages";

   /**
    * Extension: the interface level it was built against ({@link #HOST_API_LEVEL}). Optional:
    * when absent the level is not checked; see {@link #incompatibility}.
    */
   public static final String HOST_API = "BroadSQL-Host-Api";

   /** Extension: the BroadSQL release it was built against. */
   public static final String BUILT_AGAINST = "BroadSQL-Built-Against";

   /** Extension: its identity; only an extension declaring it has its supported releases checked. */
   public static final String EXTENSION_ID = "BroadSQL-Extension-Id";

   /**
    * Extension: the comma-separated releases it supports, each a single release number
    * (`1.5.0`), a range joined by a dash (`1.3.0-1.5.0`, both ends included) or an open range
    * (`1.4.0+`).
    */
   public static final String SUPPORTED_VERSIONS = "BroadSQL-Supported-Versions";

   private ExtensionHost() {
   }

   /** The release this installation is: the version every extension is checked against. */
   public static String runningVersion() {
      return SpringPropertiesConfig.APP_VERSION_NUMBER;
   }

   /** A plain release number a-la `1.5.0`, not a development version. */
   private static final String RELEASE_NUMBER = "(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)";

   /** Whether the value is a plain release number of three numeric parts. */
   public static boolean isReleaseNumber(String version) {
      // The whole text must match: "1.5.0" is a release number, while "1.05.0", "1.5" and
      // "1.5.0-SNAPSHOT" are not.
      return version != null && version.matches(RELEASE_NUMBER);
   }

   /**
    * Compares two version numbers, component by component. A missing component counts as 0, a
    * component that is not a number as -1; equal components fall back to comparing the texts.
    */
   public static int compareVersions(String a, String b) {
      // Components compare as numbers, so "1.10.0" sorts after "1.9.0". "1.5" and "1.5.0" are
      // equal component by component; the text comparison then puts "1.5" first.
      String[] as = a.split("\\.");
      String[] bs = b.split("\\.");
      for (int i = 0; i < Math.max(as.length, bs.length); i++) {
         int cmp = Long.compare(i < as.length ? number(as[i]) : 0, i < bs.length ? number(bs[i]) : 0);
         if (cmp != 0) {
            return cmp;
         }
      }
      // Only identical texts compare as 0.
      return a.compareTo(b);
   }

   private static long number(String component) {
      try {
         return Long.parseLong(component);
      } catch (NumberFormatException e) {
         return -1;   // below every number
      }
   }

   /**
    * The package names an extension declares, as entry-name prefixes to scan, or an empty list when
    * it declares none.
    */
   public static List<String> declaredPackages(Manifest manifest) {
      List<String> packages = new ArrayList<>();
      String value = attribute(manifest, EXTENSION_PACKAGES);
      if (value == null) {
         return packages;
      }
      for (String name : value.split(",")) {
         String trimmed = name.trim();
         if (!trimmed.isEmpty()) {
            // Dots become slashes to match jar entry names: "com.example.ext" becomes
            // "com/example/ext".
            packages.add(trimmed.replace('.', '/'));
         }
      }
      return packages;
   }

   /** One declared range of supported release numbers, both ends inclusive; a `null` end is open. */
   public record SupportedRange(String from, String to) {

      @Override
      public String toString() {
         if (to == null) {
            return from + "+";
         }
         return from.equals(to) ? from : from + "-" + to;
      }

      /** The range as shown in the console: single releases as-is, ranges and open ends spelled out. */
      public String describe() {
         if (to == null) {
            return from + " and later";
         }
         return from.equals(to) ? from : from + " to " + to;
      }

      /** Whether the version is a release number inside this range. */
      public boolean covers(String version) {
         // A version that is not a release number, such as a development build, is covered by no
         // range.
         return isReleaseNumber(version)
               && compareVersions(from, version) <= 0
               && (to == null || compareVersions(version, to) <= 0);
      }
   }

   /**
    * The release ranges parsed from {@link #SUPPORTED_VERSIONS}; entries that are not a range are
    * skipped. An absent attribute is an empty list: {@link #supports} then accepts nothing.
    */
   public static List<SupportedRange> supportedRanges(Manifest manifest) {
      List<SupportedRange> ranges = new ArrayList<>();
      String value = attribute(manifest, SUPPORTED_VERSIONS);
      if (value == null) return ranges;
      for (String term : value.split(",")) {
         SupportedRange range = parseRange(term);
         if (range != null) {
            ranges.add(range);
         }
      }
      return ranges;
   }

   /** A range entry: a single a-la `1.5.0`, a range a-la `1.3.0-1.5.0`, or open end a-la `1.4.0+`; otherwise `null` (skipped). */
   public static SupportedRange parseRange(String term) {
      String text = term.trim();
      if (text.isEmpty()) {
         return null;
      }
      // The open-ended form is checked before the dash form. A release number contains no dash, so
      // the first dash always splits a range.
      if (text.endsWith("+")) {
         String from = text.substring(0, text.length() - 1).trim();
         return isReleaseNumber(from) ? new SupportedRange(from, null) : null;
      }
      int dash = text.indexOf('-');
      // A leading dash is not a range. The text then fails the single-release check and is
      // skipped.
      if (dash > 0) {
         String from = text.substring(0, dash).trim();
         String to = text.substring(dash + 1).trim();
         // A reversed range such as "1.5.0-1.3.0" is skipped.
         return isReleaseNumber(from) && isReleaseNumber(to) && compareVersions(from, to) <= 0
               ? new SupportedRange(from, to) : null;
      }
      return isReleaseNumber(text) ? new SupportedRange(text, text) : null;
   }

   /** Whether a release number falls inside any declared {@link SupportedRange range}. */
   public static boolean supports(Manifest manifest, String version) {
      for (SupportedRange range : supportedRanges(manifest)) {
         if (range.covers(version)) {
            return true;
         }
      }
      return false;
   }

   /** The declared ranges, each printed by {@link SupportedRange#toString}. */
   public static Set<String> declaredSupportedVersions(Manifest manifest) {
      // The linked set keeps declaration order and drops a range declared twice.
      Set<String> terms = new LinkedHashSet<>();
      for (SupportedRange range : supportedRanges(manifest)) {
         terms.add(range.toString());
      }
      return terms;
   }

   /**
    * Why this extension must not be loaded, or {@code null} when it can load. A declared host API
    * level has to match; an extension with an id and a release number must also
    * {@link #supports(Manifest, String) declare support} of the running release.
    *
    * @param jarName the jar's file name
    * @param manifest its manifest, possibly absent
    * @param runningVersion the BroadSQL version the extension is checked against
    * @return the reason, with guidance to resolve it, or {@code null}
    */
   public static String incompatibility(String jarName, Manifest manifest, String runningVersion) {
      // The host API level is checked before anything else, whether or not the extension has an
      // id.
      String declared = attribute(manifest, HOST_API);
      if (declared != null) {
         int level;
         try {
            level = Integer.parseInt(declared.trim());
         } catch (NumberFormatException e) {
            return "'" + jarName + "' declares an invalid " + HOST_API + " '" + declared + "': it cannot be loaded";
         }
         if (level != HOST_API_LEVEL) {
            return "'" + jarName + "' needs BroadSQL host API " + level + ", this BroadSQL provides " + HOST_API_LEVEL + ": install the version of the extension that matches this BroadSQL";
         }
      }
      String extensionId = attribute(manifest, EXTENSION_ID);
      // An extension without an id loads without any release check.
      if (extensionId == null) {
         return null;
      }
      // Without release numbers on both sides there is nothing to compare: the extension loads.
      String extensionVersion = attribute(manifest, Attributes.Name.IMPLEMENTATION_VERSION.toString());
      // The extension's version is trimmed before the check, while the running version is used as
      // given.
      if (!isReleaseNumber(extensionVersion == null ? null : extensionVersion.trim())
            || !isReleaseNumber(runningVersion)) {
         return null;
      }
      extensionVersion = extensionVersion.trim();

      String title = attribute(manifest, Attributes.Name.IMPLEMENTATION_TITLE.toString());
      String name = (title == null ? extensionId : title.trim()) + " " + extensionVersion;
      // With no declared ranges supports is false, so an extension with an id and a release number
      // but no supported versions is refused.
      return supports(manifest, runningVersion) ? null
            : "'" + jarName + "' (" + name + ") does not support BroadSQL " + runningVersion + ", so it is not loaded. "
                  + advice(name, manifest);
   }

   /** The ways out, naming the releases the extension supports. */
   private static String advice(String name, Manifest manifest) {
      List<SupportedRange> ranges = supportedRanges(manifest);
      if (ranges.isEmpty()) {
         return name + " declares no BroadSQL release. Install a version of the extension that supports this BroadSQL release; BroadSQL itself works as usual.";
      }
      List<String> described = new ArrayList<>();
      for (SupportedRange range : ranges) {
         described.add(range.describe());
      }
      return name + " supports BroadSQL " + String.join(", ", described)
            + ". Keep using a supported BroadSQL release, or install a version of the extension that supports this one; BroadSQL itself works as usual.";
   }

   /**
    * A blank value counts as absent. The value is returned untrimmed, so callers trim what they
    * parse.
    */
   private static String attribute(Manifest manifest, String name) {
      if (manifest == null) {
         return null;
      }
      String value = manifest.getMainAttributes().getValue(new Attributes.Name(name));
      return value == null || value.isBlank() ? null : value;
   }

}
