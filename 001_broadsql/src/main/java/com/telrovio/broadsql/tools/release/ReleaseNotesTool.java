package com.telrovio.broadsql.tools.release;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Folds the unreleased release-notes entry (UNRELEASED.md) into a version-specific file at release
 * time and rebuilds the aggregate release_notes.md in the parent directory.
 *
 * HTML comments (<!-- ... -->) in UNRELEASED.md are stripped before stamping, so template
 * placeholders never end up in the published notes.
 *
 * Fails if UNRELEASED.md has no real content yet (no summary and no New features / Problems solved
 * entries), so it doesn't stamp an empty/placeholder-only file under a real version.
 */
public class ReleaseNotesTool {

    private static final String VERSION_TOKEN = "x.y";
    private static final String H1 = "Release Notes " + VERSION_TOKEN;
    private static final String H_FEATURES = "New features";
    private static final String H_FIXES = "Problems solved";
    private static final String H_INSTALL = "Installing BroadSQL " + VERSION_TOKEN;
    private static final String H_UPGRADE = "Upgrading from previous releases";
    private static final String H_KNOWN_ISSUES = "Known issues";

    private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

    /**
     * @param args <releaseNotesDir> <version> <isoDate>, or --reset-unreleased <releaseNotesDir>
     *             to overwrite UNRELEASED.md with a fresh template without doing anything else,
     *             or --validate <releaseNotesDir> to only check that UNRELEASED.md has real content.
     */
    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && "--reset-unreleased".equals(args[0])) {
            File dir = new File(args[1]);
            Files.write(new File(dir, "UNRELEASED.md").toPath(), freshTemplate().getBytes(StandardCharsets.UTF_8));
            System.out.println("[ReleaseNotesTool] Reset UNRELEASED.md.");
            return;
        }
        // Read-only check - same rules as a real run below, but nothing is written.
        if (args.length >= 2 && "--validate".equals(args[0])) {
            File dir = new File(args[1]);
            File unreleased = new File(dir, "UNRELEASED.md");
            String raw = unreleased.exists() ? Files.readString(unreleased.toPath(), StandardCharsets.UTF_8) : freshTemplate();
            String error = contentError(unreleased, raw);
            if (error != null) {
                System.err.println("[ReleaseNotesTool] " + error);
                System.exit(1);
            }
            System.out.println("[ReleaseNotesTool] " + unreleased + " has real content - ready to stamp.");
            return;
        }

        if (args.length < 3) {
            System.err.println("Usage: ReleaseNotesTool <releaseNotesDir> <version> <isoDate>");
            System.err.println("   or: ReleaseNotesTool --reset-unreleased <releaseNotesDir>");
            System.err.println("   or: ReleaseNotesTool --validate <releaseNotesDir>");
            System.exit(1);
        }
        File dir = new File(args[0]);
        String version = args[1];
        String date = args[2];

        File unreleased = new File(dir, "UNRELEASED.md");
        String raw = unreleased.exists() ? Files.readString(unreleased.toPath(), StandardCharsets.UTF_8) : freshTemplate();

        // Check for empty content before anything is written, so no version-specific file is
        // stamped and the aggregate is not touched.
        String earlyError = contentError(unreleased, raw);
        if (earlyError != null) {
            System.err.println("[ReleaseNotesTool] " + earlyError);
            System.exit(1);
        }

        String intro = stripComments(preamble(raw)).trim();
        Map<String, String> sections = parseSections(raw);
        String features = stripComments(sections.getOrDefault(H_FEATURES, "")).trim();
        String fixes = stripComments(sections.getOrDefault(H_FIXES, "")).trim();
        String install = stripComments(sections.getOrDefault(H_INSTALL, "")).trim();
        String upgrade = stripComments(sections.getOrDefault(H_UPGRADE, "")).trim();
        String knownIssues = stripComments(sections.getOrDefault(H_KNOWN_ISSUES, "")).trim();

        StringBuilder sb = new StringBuilder();
        sb.append("# Release Notes ").append(version).append(" (").append(date).append(")\n\n");
        if (!intro.isBlank()) {
            sb.append(intro).append("\n\n");
        }
        if (!features.isBlank()) {
            sb.append("## ").append(H_FEATURES).append("\n\n").append(features).append("\n\n");
        }
        if (!fixes.isBlank()) {
            sb.append("## ").append(H_FIXES).append("\n\n").append(fixes).append("\n\n");
        }
        sb.append("## Installing BroadSQL ").append(version).append("\n\n")
                .append(install.isBlank() ? "See [Installation](../install.md)." : install).append("\n\n");
        sb.append("## ").append(H_UPGRADE).append("\n\n")
                .append(upgrade.isBlank() ? "No special steps required for this release." : upgrade).append("\n\n");
        sb.append("## ").append(H_KNOWN_ISSUES).append("\n\n")
                .append(knownIssues.isBlank() ? "None known at release time." : knownIssues).append("\n");

        File versionFile = new File(dir, version + ".md");
        Files.write(versionFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));

        rebuildAggregate(dir);
        // UNRELEASED.md is intentionally NOT reset here; it is reset separately via --reset-unreleased.
        System.out.println("[ReleaseNotesTool] Stamped " + versionFile.getName()
                + ", rebuilt release_notes.md. UNRELEASED.md left untouched (accumulates until publish.bat resets it - see docs/RELEASE_PROCESS.md).");
    }

    /** Returns a human-readable problem description if UNRELEASED.md has no real content yet, or null if it does. */
    static String contentError(File unreleased, String raw) {
        String intro = stripComments(preamble(raw)).trim();
        Map<String, String> sections = parseSections(raw);
        String features = stripComments(sections.getOrDefault(H_FEATURES, "")).trim();
        String fixes = stripComments(sections.getOrDefault(H_FIXES, "")).trim();
        if (intro.isBlank() && features.isBlank() && fixes.isBlank()) {
            return unreleased + " has no real content yet - describe what's new, and/or fill in "
                    + H_FEATURES + " / " + H_FIXES + ".";
        }
        return null;
    }

    /** The top-level summary paragraph - everything after the H1 title but before the first H2 section. */
    private static String preamble(String content) {
        int firstH2 = content.indexOf("\n## ");
        String head = firstH2 < 0 ? content : content.substring(0, firstH2);
        return head.replaceFirst("(?m)^#[^\\n]*\\n?", "");
    }

    /** Splits on H2 headings so multi-line bullet lists inside a section are preserved verbatim. */
    private static Map<String, String> parseSections(String content) {
        Map<String, String> sections = new LinkedHashMap<>();
        String[] parts = content.split("(?m)(?=^## )");
        for (String part : parts) {
            if (part.startsWith("## ")) {
                int eol = part.indexOf('\n');
                String header = (eol < 0 ? part.substring(2) : part.substring(2, eol)).trim();
                String body = eol < 0 ? "" : part.substring(eol + 1);
                sections.put(header, body);
            }
        }
        return sections;
    }

    private static String stripComments(String s) {
        return COMMENT.matcher(s).replaceAll("");
    }

    private static String freshTemplate() {
        return "# Release Notes x.y\n\n"
                + "<!-- TODO: one or two sentence summary of this release. -->\n\n"
                + "## New features\n\n"
                + "<!-- TODO: bullet list of new features, or leave this section empty if there are none. -->\n\n"
                + "## Problems solved\n\n"
                + "<!-- TODO: bullet list of bugs fixed, or leave this section empty if there are none. -->\n\n"
                + "## Installing BroadSQL x.y\n\n"
                + "<!-- TODO: installation notes specific to this release, or leave the default below. -->\n"
                + "See [Installation](../install.md).\n\n"
                + "## Upgrading from previous releases\n\n"
                + "<!-- TODO: anything users need to do before/after upgrading, or leave the default below. -->\n"
                + "No special steps required for this release.\n\n"
                + "## Known issues\n\n"
                + "<!-- TODO: bullet list of known issues, or leave the default below. -->\n"
                + "None known at release time.\n";
    }

    private static void rebuildAggregate(File dir) throws IOException {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".md") && !name.equalsIgnoreCase("UNRELEASED.md"));
        List<File> versionFiles = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                versionFiles.add(f);
            }
        }
        versionFiles.sort(Comparator.comparing((File f1) -> versionKey(stripExtension(f1.getName()))).reversed());

        StringBuilder sb = new StringBuilder();
        sb.append("# BroadSQL release notes\n\n");
        sb.append("Generated automatically from releases/documentation/release_notes/*.md - do not edit directly.\n\n");
        for (File f : versionFiles) {
            sb.append(Files.readString(f.toPath(), StandardCharsets.UTF_8).trim()).append("\n\n");
        }
        Files.write(new File(dir.getParentFile(), "release_notes.md").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String stripExtension(String name) {
        return name.endsWith(".md") ? name.substring(0, name.length() - 3) : name;
    }

    /** Zero-pads numeric runs so "1.2" sorts before "1.10". */
    private static String versionKey(String version) {
        Pattern p = Pattern.compile("\\d+|\\D+");
        Matcher m = p.matcher(version);
        StringBuilder key = new StringBuilder();
        while (m.find()) {
            String part = m.group();
            if (Character.isDigit(part.charAt(0))) {
                key.append(String.format("%20s", part).replace(' ', '0'));
            } else {
                key.append(part);
            }
        }
        return key.toString();
    }
}
