/*
 * Lists the possible outcomes of a licence check, each with a readable sentence. Only VALID counts
 * as valid, so NOT_YET_VALID and EXPIRED leave isValid false even though their signature verified.
 * When a licence has several problems, LicenceVerifier's order of checks decides which single
 * status it gets.
 */
package com.telrovio.broadsql.desk.licence;

/**
 * The outcome of checking the installed licence. One status per cause.
 */
public enum LicenceStatus {

	/** No licence is installed. */
	MISSING("no licence is installed"),

	/** The file exists but cannot be read. */
	UNREADABLE("the licence file cannot be read"),

	/** Not readable as a BroadSQL Desk licence (empty, binary junk, wrong fields). */
	MALFORMED("the licence file is damaged or not a BroadSQL Desk licence"),

	/** A correctly formed licence, but for another product. */
	WRONG_PRODUCT("the licence is not a BroadSQL Desk licence"),

	/** The signing key is not (yet) known to this BroadSQL Desk. */
	UNKNOWN_KEY("the licence was signed with a key this BroadSQL Desk does not know"),

	/** The signing key was revoked. */
	REVOKED_KEY("the licence was signed with a key that is no longer trusted"),

	/** The file was modified: its content does not fit its signature. */
	BAD_SIGNATURE("the licence file was modified: its signature does not match"),

	/** A valid licence, but the term has not begun yet. */
	NOT_YET_VALID("the licence is not valid yet"),

	/** The last valid day has passed. */
	EXPIRED("the licence has expired"),

	/** Everything fits. */
	VALID("the licence is valid");

	private final String meaning;

	/**
	 * Each constant fixes its sentence at declaration; meaning returns it unchanged.
	 */
	LicenceStatus(String meaning) {
		this.meaning = meaning;
	}

	/** The status in a readable sentence. */
	public String meaning() {
		return meaning;
	}

	/**
	 * @return true only for {@link #VALID}
	 */
	public boolean isValid() {
		// Identity comparison suffices because each enum constant is a single instance.
		return this == VALID;
	}
}
