package com.telrovio.broadsql.tools.release;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the {@code <!-- release-note: category :: summary -->} markers added to the technical changes file since the last publication and
 * writes them into an {@code UNRELEASED.md} draft.
 *
 * <h3>Categories</h3>
 * <ul>
 *   <li>{@code feature} - new capability</li>
 *   <li>{@code improvement} - meaningful enhancement (listed under "New features";
 *       distinct from a bug fix)</li>
 *   <li>{@code fix} - bug fixed</li>
 *   <li>{@code upgrade} - migration instruction for existing users (config change,
 *       manual step to run after upgrade, known incompatibility)</li>
 *   <li>{@code internal} - invisible to users (refactor, internal API) - excluded from the draft</li>
 * </ul>
 */
public final class ReleaseNotesDraftGenerator {

	// <!-- release-note: <category> :: <summary> -->
	// The category is one of the five markers listed above; the summary is free text on a single line.
	private static final Pattern MARKER = Pattern.compile(
			"<!--\\s*release-note:\\s*(feature|improvement|fix|internal|upgrade)\\s*::\\s*(.+?)\\s*-->",
			Pattern.CASE_INSENSITIVE);

	/**
	 * The x.y placeholders are left for the release number to be filled in by hand.
	 */
	private static final String H1 = "Release Notes x.y";

	private static final String H_FEATURES = "New features";
	private static final String H_FIXES = "Problems solved";
	private static final String H_INSTALL = "Installing BroadSQL x.y";
	private static final String H_UPGRADE = "Upgrading from previous releases";
	private static final String H_KNOWN_ISSUES = "Known issues";

	private ReleaseNotesDraftGenerator() {
	}

	/**
	 * Extracts `release-note` markers only from the added lines of a unified git diff (`+...`),
	 * so a marker already present before the diff's base is not picked up again.
	 */
	public static List<ReleaseNoteEntry> extractFromDiff(String unifiedDiff) {
		// A null diff gives an empty list, not an exception.
		List<ReleaseNoteEntry> entries = new ArrayList<>();
		if (unifiedDiff == null) {
			return entries;
		}
		// \R splits on any line break, so CRLF diffs work too.
		for (String line : unifiedDiff.split("\\R", -1)) {
			// Added lines only: + ... (not +++ which is the diff header)
			if (line.startsWith("+") && !line.startsWith("+++")) {
				// The leading '+' is removed; "+++" lines are the file header and never carry
				// added text.
				Matcher m = MARKER.matcher(line.substring(1));
				// find() takes only the first marker on a line; a second marker on the same line
				// is ignored.
				if (m.find()) {
					// Locale.ROOT keeps "fix" as "FIX" under any default locale. group(1) is one
					// of the five names the pattern allows; valueOf throws if one has no Category
					// constant.
					ReleaseNoteEntry.Category category = ReleaseNoteEntry.Category.valueOf(
							m.group(1).toUpperCase(Locale.ROOT));
					// The summary ends at the first "-->" on the line.
					String summary = m.group(2).trim();
					entries.add(new ReleaseNoteEntry(category, summary));
				}
			}
		}
		return entries;
	}

	/**
	 * Deduplicates entries, keeping each one once in order of first appearance.
	 */
	public static List<ReleaseNoteEntry> dedupe(List<ReleaseNoteEntry> entries) {
		// Duplicates are decided by ReleaseNoteEntry's equals and hashCode.
		return new ArrayList<>(new LinkedHashSet<>(entries));
	}

	/**
	 * Renders an {@code UNRELEASED.md} draft from the entries extracted from the diff since the last publication.
	 *
	 * <p>`## New features`, `## Problems solved` and `## Upgrading` are filled from the deduplicated markers when there are any;
	 * otherwise, and for `## Installing` and `## Known issues`, a `<!-- TODO: ... -->` prompt is left for the developer.
	 * `x.y` placeholders mark the target release number.
	 */
	public static String generateUnreleasedMarkdown(List<ReleaseNoteEntry> entries) {
		// Deduplicating again is harmless: main already passes a deduplicated list.
		List<ReleaseNoteEntry> unique = dedupe(entries);

		// Improvements share the features list, mixed in order of first appearance.
		String features = renderBullets(unique, ReleaseNoteEntry.Category.FEATURE, ReleaseNoteEntry.Category.IMPROVEMENT);
		String fixes = renderBullets(unique, ReleaseNoteEntry.Category.FIX);
		// INTERNAL entries are never rendered into any section.
		String upgrade = renderBullets(unique, ReleaseNoteEntry.Category.UPGRADE);

		StringBuilder sb = new StringBuilder();
		sb.append("# ").append(H1).append("\n\n");
		sb.append("<!-- TODO: one or two sentence summary of this release. -->\n\n");

		sb.append("## ").append(H_FEATURES).append("\n\n");
		sb.append(features.isEmpty()
				? "<!-- TODO: bullet list of new features, or leave this section empty if there are none. -->\n\n"
				: (features + "\n\n"));

		sb.append("## ").append(H_FIXES).append("\n\n");
		sb.append(fixes.isEmpty()
				? "<!-- TODO: bullet list of bugs fixed, or leave this section empty if there are none. -->\n\n"
				: (fixes + "\n\n"));

		sb.append("## ").append(H_INSTALL).append("\n\n");
		sb.append("<!-- TODO: installation notes specific to this release, or leave the default below. -->\n");
		sb.append("See [Installation](../install.md).\n\n");

		sb.append("## ").append(H_UPGRADE).append("\n\n");
		if (upgrade.isEmpty()) {
			sb.append("<!-- TODO: anything users need to do before/after upgrading, or leave the default below. -->\n");
			sb.append("No special steps required for this release.\n\n");
		} else {
			sb.append(upgrade).append("\n\n");
		}

		sb.append("## ").append(H_KNOWN_ISSUES).append("\n\n");
		sb.append("<!-- TODO: bullet list of known issues, or leave the default below. -->\n");
		sb.append("None known at release time.\n");

		return sb.toString();
	}

	/** Renders the bullet list for the categories passed in, empty string when none match. */
	private static String renderBullets(List<ReleaseNoteEntry> entries, ReleaseNoteEntry.Category... included) {
		List<ReleaseNoteEntry.Category> allowed = List.of(included);
		StringBuilder sb = new StringBuilder();
		for (ReleaseNoteEntry entry : entries) {
			if (allowed.contains(entry.getCategory())) {
				sb.append("- ").append(entry.getSummary()).append("\n");
			}
		}
		// The final "\n" is stripped so the caller's "\n\n" leaves exactly one blank line.
		return sb.toString().stripTrailing();
	}

	/**
	 * Runs {@code git diff <publishedVersion> -- <technicalChangeFile>} in the repository and returns its output;
	 * fails when git exits with a non-zero status.
	 */
	private static String gitDiffSincePublished(File repoRoot, String publishedVersion, File technicalChangeFile)
			throws IOException, InterruptedException {

		ProcessBuilder pb = new ProcessBuilder(
				"git", "diff", publishedVersion, "--", technicalChangeFile.getAbsolutePath());
		pb.directory(repoRoot);
		// stderr is kept apart so only diff text reaches the parser.
		pb.redirectErrorStream(false);

		Process process = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream()) {
			// stdout is fully drained before waitFor, so git cannot block on a full pipe.
			in.transferTo(out);
		}
		int exit = process.waitFor();
		if (exit != 0) {
			throw new IOException("git diff " + publishedVersion + " -- " + technicalChangeFile
					+ " exited " + exit);
		}
		// Malformed UTF-8 bytes are replaced, not reported.
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Entry point: regenerates {@code UNRELEASED.md} from the markers added since the last publication.
	 *
	 * @param args {@code <publishedVersion> <technicalChangeFile> <unreleasedMdFile> [<repoRoot>]}
	 *            {@code <repoRoot>} defaults to the parent of the technical changes file's folder.
	 */
	public static void main(String[] args) throws Exception {
		// Exits with status 1 after the usage line.
		if (args.length < 3) {
			System.err.println("Usage: ReleaseNotesDraftGenerator <publishedVersion> <technicalChangeFile> <unreleasedMdFile> [<repoRoot>]");
			System.exit(1);
		}

		String publishedVersion = args[0];
		File technicalChangeFile = new File(args[1]);
		File unreleasedMdFile = new File(args[2]);
		// /repo/docs/changes.md gives /repo. A null parent makes git run in the current directory.
		File repoRoot = args.length >= 4
				? new File(args[3])
				: technicalChangeFile.getAbsoluteFile().getParentFile().getParentFile();

		// git diff against a revision compares the working tree, so uncommitted added markers
		// count too.
		String diff = gitDiffSincePublished(repoRoot, publishedVersion, technicalChangeFile);
		List<ReleaseNoteEntry> entries = dedupe(extractFromDiff(diff));
		String content = generateUnreleasedMarkdown(entries);

		// The draft is overwritten whole; hand edits to it are lost.
		Files.write(unreleasedMdFile.toPath(), content.getBytes(StandardCharsets.UTF_8));

		// Counts come from the deduplicated entries; internal ones are counted although excluded
		// from the draft.
		long features = entries.stream().filter(e -> e.getCategory() == ReleaseNoteEntry.Category.FEATURE
				|| e.getCategory() == ReleaseNoteEntry.Category.IMPROVEMENT).count();
		long fixes = entries.stream().filter(e -> e.getCategory() == ReleaseNoteEntry.Category.FIX).count();
		long internal = entries.stream().filter(e -> e.getCategory() == ReleaseNoteEntry.Category.INTERNAL).count();
		System.out.println("[ReleaseNotesDraftGenerator] " + unreleasedMdFile + " regenerated from changes since "
				+ publishedVersion + " - " + features + " feature/improvement note(s), "
				+ fixes + " fix note(s), " + internal + " internal (excluded).");
	}
}
