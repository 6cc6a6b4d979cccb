package com.telrovio.broadsql.tools.release;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The rule behind the release changes page: its source must exist and be marked reconciled, the generated page must be built from it, and the
 * page must be in the navigation of the procedure site.
 */
public final class ReleaseChangesPage {

	/** Status of a page not yet reconciled with what ships. */
	public static final String DRAFT = "data-release-status=\"draft\"";

	/** Status of a page reconciled with what ships. */
	public static final String RECONCILED = "data-release-status=\"reconciled\"";

	private ReleaseChangesPage() {
	}

	/** The file name of a release's changes page: {@code release-changes-X.YY.html}. */
	public static String fileName(String version) {
		// fileName("3.14") gives "release-changes-3.14.html"; the version is not checked.
		return "release-changes-" + version + ".html";
	}

	/**
	 * Why the page of {@code version} blocks the release, null when nothing does.
	 *
	 * @param repoRoot checkout root, under which the page source, the generated page and the navigation are looked up
	 */
	public static String problem(File repoRoot, String version) throws IOException {
		File source = new File(repoRoot, "docs/procedure/site-build/content/docs/" + fileName(version));
		File page = new File(repoRoot, "docs/procedure/site/docs/" + fileName(version));
		File nav = new File(repoRoot, "docs/procedure/site-build/nav.json");
		// Every problem is collected and joined with "; ", so one run lists all blockers.
		List<String> problems = new ArrayList<>();
		if (!source.isFile()) {
			problems.add("no release changes page " + source + " (write it: docs/README.md, \"Release changes page\")");
		} else if (!Files.readString(source.toPath(), StandardCharsets.UTF_8).contains(RECONCILED)) {
			problems.add(source.getName() + " is not marked " + RECONCILED + ": reconcile it with what ships when convenient");
		}
		// The gate reads what was actually built.
		if (!page.isFile()) {
			problems.add("the generated page " + page + " is missing: run docs/procedure/build.bat");
		} else if (source.isFile()
				&& !Files.readString(page.toPath(), StandardCharsets.UTF_8).contains(RECONCILED)) {
			// The generated page is compared only when the source exists, so a missing source is
			// not reported twice.
			problems.add("the generated page " + page.getName() + " is not the reconciled one: run docs/procedure/build.bat");
		}
		// The page must be reachable from the procedure site's navigation.
		if (!nav.isFile() || !inNavigation(Files.readString(nav.toPath(), StandardCharsets.UTF_8), version)) {
			// A missing nav.json is reported the same way as a page absent from it.
			problems.add(fileName(version) + " is not in the navigation of the procedure site (" + nav + ")");
		}
		// null means nothing blocks the release.
		return problems.isEmpty() ? null : String.join("; ", problems);
	}

	/**
	 * True when the navigation lists the version's page.
	 */
	public static boolean inNavigation(String navJson, String version) {
		// Either a link to the page or a "page" entry naming it.
		return navJson.contains("/docs/" + fileName(version))
				|| Pattern.compile("\"page\"\\s*:\\s*\"" + Pattern.quote(fileName(version)) + "\"").matcher(navJson).find();
	}
}
