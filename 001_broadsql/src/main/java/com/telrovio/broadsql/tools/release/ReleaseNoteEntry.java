package com.telrovio.broadsql.tools.release;

import java.util.Objects;

/**
 * One {@code <!-- release-note: category :: summary -->} marker of the technical changes file. Two entries with the
 * same category and summary are equal.
 */
public final class ReleaseNoteEntry {

	/** The marker categories, named as the markers spell them. */
	public enum Category { FEATURE, IMPROVEMENT, FIX, INTERNAL, UPGRADE }

	private final Category category;
	private final String summary;

	public ReleaseNoteEntry(Category category, String summary) {
		this.category = category;
		this.summary = summary;
	}

	public Category getCategory() {
		return category;
	}

	public String getSummary() {
		return summary;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ReleaseNoteEntry entry && category == entry.category
				&& Objects.equals(summary, entry.summary);
	}

	@Override
	public int hashCode() {
		return Objects.hash(category, summary);
	}
}
