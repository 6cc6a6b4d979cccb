/*
 * Defines the licence text format and every operation on it. parse turns file text into a
 * DeskLicence, checking field order, form and signature length. checkFields holds the field rules
 * shared by signing and reading. canonicalText rebuilds the exact bytes that sign signs with
 * Ed25519 and that signatureMatches verifies, and write appends the Signature line to that same
 * text. Both signing and verifying rebuild the bytes from the record rather than from the file. So
 * line endings or surrounding spaces in a file never affect the signature, but any change to
 * canonicalText invalidates every licence already issued.
 */
package com.telrovio.broadsql.desk.licence;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The file format of a BroadSQL Desk licence.
 *
 * <p>
 * The licence is plain text: eleven fields, one per line, in a fixed order.
 * </p>
 *
 * <pre>
 * BroadSQL-Desk-Licence: 1
 * Licence-Id: DL-2026-7K3M2P
 * Product: broadsql-desk
 * Licence-Type: individual
 * Licensee-Name: &lt;name&gt;
 * Licensee-Email: &lt;email&gt;
 * Issued: 2026-05-23
 * Valid-From: 2026-05-23
 * Valid-Until: 2027-05-22
 * Key-Id: lic-2026-first
 * Signature: &lt;base64 of a 64 byte Ed25519 signature&gt;
 * </pre>
 *
 * <p>
 * The <b>signed part is the plain text from the BroadSQL-Desk-Licence line up to and including the Key-Id
 * line</b>, exactly as one {@code Name: value} per line with a single LF at the end of every line. Blank
 * lines are ignored when reading; anything else that is not one of the fields is rejected.
 * </p>
 */
public final class LicenceFormat {

	/** The only file format understood by this version of BroadSQL Desk. */
	public static final String FORMAT = "1";

	/** A licence that belongs to another BroadSQL product must not be accepted here. */
	public static final String PRODUCT = "broadsql-desk";

	/** The only licence type supported. */
	public static final String TYPE_INDIVIDUAL = "individual";

	/**
	 * Field names are matched exactly and case-sensitively by parse, and they are part of the
	 * signed bytes, so renaming one breaks every existing licence.
	 */
	public static final String F_FORMAT = "BroadSQL-Desk-Licence";
	public static final String F_ID = "Licence-Id";
	public static final String F_PRODUCT = "Product";
	public static final String F_TYPE = "Licence-Type";
	public static final String F_NAME = "Licensee-Name";
	public static final String F_EMAIL = "Licensee-Email";
	public static final String F_ISSUED = "Issued";
	public static final String F_FROM = "Valid-From";
	public static final String F_UNTIL = "Valid-Until";
	public static final String F_KEY = "Key-Id";
	public static final String F_SIGNATURE = "Signature";

	/** The eleven fields in the one order they may appear in. */
	public static final List<String> FIELDS = List.of(F_FORMAT, F_ID, F_PRODUCT, F_TYPE, F_NAME, F_EMAIL, F_ISSUED, F_FROM, F_UNTIL, F_KEY, F_SIGNATURE);

	/** DL-2026-7K3M2P: the year of issue and six Crockford base32 characters. */
	public static final Pattern LICENCE_ID = Pattern.compile("DL-[0-9]{4}-[0-9A-HJKMNP-TV-Z]{6}");

	/** A key ID is lic- followed by lower case letters, digits and hyphens: lic-2026-first. */
	public static final Pattern KEY_ID = Pattern.compile("lic-[a-z0-9][a-z0-9-]{0,39}");

	/** A deliberately loose email check. */
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	/** Length limits for the licensee name and email. */
	public static final int MAX_NAME = 200;
	/**
	 * Both limits count UTF-16 chars as returned by String.length, not bytes.
	 */
	public static final int MAX_EMAIL = 254;

	/** Ed25519 signatures are exactly 64 bytes. */
	public static final int SIGNATURE_BYTES = 64;

	/**
	 * uuuu is the proleptic year, which STRICT resolution accepts without an era field. STRICT
	 * rejects days that do not exist in the month instead of moving them to the month end. The
	 * same formatter writes and reads dates, so a parsed date re-renders to identical text.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);

	/** Crockford base32: no I, L, O or U. */
	private static final String CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

	/** The signature algorithm. */
	public static final String ALGORITHM = "Ed25519";

	/**
	 * Only static members, so no instances.
	 */
	private LicenceFormat() {
	}

	/**
	 * The exact bytes that the signature covers: the fields in fixed order, {@code Name: value}, one LF at the
	 * end of every line. No Signature line.
	 *
	 * @param licence a licence whose fields are set
	 * @return the signed part with one LF at the end of the last line (whether {@code licence} is already
	 *         signed or not)
	 */
	public static String canonicalText(DeskLicence licence) {
		// Built only from the record, never from file text. The format and product lines come from
		// the constants, and the signature field is ignored, so a signed and an unsigned copy give
		// identical bytes.
		StringBuilder text = new StringBuilder();
		line(text, F_FORMAT, FORMAT);
		line(text, F_ID, licence.licenceId());
		line(text, F_PRODUCT, PRODUCT);
		line(text, F_TYPE, licence.licenceType());
		line(text, F_NAME, licence.licenseeName());
		line(text, F_EMAIL, licence.licenseeEmail());
		// Months and days are zero-padded by the pattern, matching what parse accepts.
		line(text, F_ISSUED, DATE.format(licence.issued()));
		line(text, F_FROM, DATE.format(licence.validFrom()));
		line(text, F_UNTIL, DATE.format(licence.validUntil()));
		line(text, F_KEY, licence.keyId());
		return text.toString();
	}

	/**
	 * Values are not escaped. The ID and key patterns, the email pattern excluding whitespace, and
	 * the control-character check on the name all keep values free of line breaks, so each field
	 * stays on one line.
	 */
	private static void line(StringBuilder text, String name, String value) {
		text.append(name).append(": ").append(value).append('\n');
	}

	/**
	 * The licence text: the signed part plus the Signature line.
	 *
	 * @param licence a licence whose {@link DeskLicence#signature()} is set
	 * @return the text as it is stored in the file
	 * @throws IllegalArgumentException when the licence is not signed
	 */
	public static String write(DeskLicence licence) {
		// An unsigned licence would give a file that parse rejects as missing its Signature field.
		if (licence.signature() == null) {
			throw new IllegalArgumentException("The licence is not signed.");
		}
		// The Signature line follows the signed part, so parse reads it back as the eleventh field
		// in its fixed place.
		return canonicalText(licence) + F_SIGNATURE + ": " + licence.signature() + "\n";
	}

	/**
	 * Sign a licence: check the fields and sign the signed part with the given key.
	 *
	 * @param licence    the licence without signature
	 * @param privateKey the Ed25519 issuer key
	 * @return the same licence carrying its signature
	 * @throws LicenceFormatException when a field does not pass {@link #checkFields(DeskLicence)} or signing
	 *                                fails
	 */
	public static DeskLicence sign(DeskLicence licence, PrivateKey privateKey) throws LicenceFormatException {
		// Fields are checked first, so a licence that parse would later reject is never signed.
		checkFields(licence);
		try {
			// Fails with a GeneralSecurityException when no provider offers Ed25519 or the key is
			// not an Ed25519 private key. That failure is reported below as MALFORMED.
			Signature signer = Signature.getInstance(ALGORITHM);
			signer.initSign(privateKey);
			// Signer and verifier must both hash the UTF-8 bytes of canonicalText; a name with
			// non-ASCII letters would otherwise give different bytes.
			signer.update(canonicalText(licence).getBytes(StandardCharsets.UTF_8));
			// Standard base64 with padding: 64 signature bytes become 88 characters, the form
			// parse decodes and length-checks.
			return licence.withSignature(Base64.getEncoder().encodeToString(signer.sign()));
		} catch (GeneralSecurityException e) {
			throw new LicenceFormatException(LicenceStatus.MALFORMED, "the licence could not be signed (" + e.getMessage() + ")");
		}
	}

	/**
	 * Does the signature fit the signed part?
	 *
	 * @param licence   a licence whose fields are set and whose signature is base64
	 * @param publicKey the public key of the key named in the licence
	 * @return true when the signature verifies against the signed part; false otherwise or on any error
	 */
	public static boolean signatureMatches(DeskLicence licence, PublicKey publicKey) {
		// Any security or decoding failure returns false instead of throwing, so LicenceVerifier
		// reports every mismatch uniformly as BAD_SIGNATURE.
		try {
			Signature verifier = Signature.getInstance(ALGORITHM);
			verifier.initVerify(publicKey);
			verifier.update(canonicalText(licence).getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getDecoder().decode(licence.signature()));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Read a licence file: eleven fields in the fixed order, the last one a base64 signature, nothing more.
	 *
	 * @param text the file content
	 * @return the licence (the signature is checked for its form and length only, not verified)
	 * @throws LicenceFormatException when the required format is not used
	 */
	public static DeskLicence parse(String text) throws LicenceFormatException {
		// A null or whitespace-only file is MALFORMED before any line is looked at.
		if (text == null || text.isBlank()) {
			throw malformed("the file is empty");
		}
		// One leading byte order mark is dropped, so files saved by editors that add it still
		// parse.
		String normalized = text.startsWith("\uFEFF") ? text.substring(1) : text;
		// CRLF is replaced first so it becomes one line break. Lone CRs are then turned into LF
		// too; any blank lines this leaves are skipped below.
		normalized = normalized.replace("\r\n", "\n").replace('\r', '\n');

		Map<String, String> values = new LinkedHashMap<>();
		for (String raw : normalized.split("\n")) {
			// Surrounding whitespace is ignored, so indented or trailing-space lines are accepted.
			String line = raw.strip();
			if (line.isEmpty()) {
				continue;
			}
			// Only the first colon splits, so a value may itself contain colons. A line with no
			// colon, or one starting with a colon, is rejected.
			int colon = line.indexOf(':');
			if (colon <= 0) {
				throw malformed("the line '" + shorten(line) + "' is not 'Name: value'");
			}
			String name = line.substring(0, colon).strip();
			String value = line.substring(colon + 1).strip();
			if (!FIELDS.contains(name)) {
				throw malformed("unknown field '" + shorten(name) + "'");
			}
			// The duplicate test runs before the position test, so a repeated field reports
			// "appears twice" rather than "out of place".
			if (values.containsKey(name)) {
				throw malformed("the field '" + name + "' appears twice");
			}
			// A field's index must equal the count already read. After Licence-Id, two fields are
			// stored, so only Product (index 2) may come next. A Licence-Type line there reports
			// "expected Product".
			int expected = FIELDS.indexOf(name);
			if (expected != values.size()) {
				throw malformed("the field '" + name + "' is out of place (expected " + FIELDS.get(values.size()) + ")");
			}
			// Control characters are rejected in every value, including the signature, before
			// anything is stored.
			if (hasControlCharacter(value)) {
				throw malformed("the field '" + name + "' contains a control character");
			}
			values.put(name, value);
		}

		// Because order is enforced, everything before index size is present, so FIELDS.get(size)
		// names the first absent field. A file ending after Key-Id has size 10 and reports
		// Signature as missing.
		if (values.size() != FIELDS.size()) {
			throw malformed("the field '" + FIELDS.get(values.size()) + "' is missing");
		}
		if (!FORMAT.equals(values.get(F_FORMAT))) {
			throw malformed("format '" + shorten(values.get(F_FORMAT)) + "' is not supported by this BroadSQL Desk (supported: " + FORMAT + ")");
		}
		// A separate WRONG_PRODUCT status lets a well-formed licence for another product be
		// reported apart from damaged files.
		if (!PRODUCT.equals(values.get(F_PRODUCT))) {
			throw new LicenceFormatException(LicenceStatus.WRONG_PRODUCT,
					"it is a licence for '" + shorten(values.get(F_PRODUCT)) + "', not for BroadSQL Desk");
		}

		// Each date() call throws MALFORMED naming the field whose text is not a valid date.
		DeskLicence licence = new DeskLicence(values.get(F_ID), values.get(F_TYPE), values.get(F_NAME), values.get(F_EMAIL), date(values, F_ISSUED),
				date(values, F_FROM), date(values, F_UNTIL), values.get(F_KEY), values.get(F_SIGNATURE));
		// The same rules as signing, so a file can only parse if it could have been signed.
		checkFields(licence);

		byte[] signature;
		try {
			// The basic decoder is strict: embedded whitespace or URL-safe characters fail here as
			// "not base64".
			signature = Base64.getDecoder().decode(licence.signature());
		} catch (IllegalArgumentException e) {
			throw malformed("the signature is not base64");
		}
		// An Ed25519 signature is exactly 64 bytes; other lengths can never verify, so they are
		// rejected as malformed.
		if (signature.length != SIGNATURE_BYTES) {
			throw malformed("the signature has " + signature.length + " bytes instead of " + SIGNATURE_BYTES);
		}
		// The signature is not verified here, because that needs the key named in Key-Id, which
		// LicenceVerifier looks up.
		return licence;
	}

	/**
	 * Check all fields of a licence before it is signed or after it is read.
	 *
	 * @param licence the licence
	 * @throws LicenceFormatException when a field does not pass
	 */
	public static void checkFields(DeskLicence licence) throws LicenceFormatException {
		// Checks stop at the first failure, so their order decides which message a licence with
		// several problems gets.
		if (licence.licenceId() == null || !LICENCE_ID.matcher(licence.licenceId()).matches()) {
			throw malformed("the licence ID '" + shorten(licence.licenceId()) + "' is not DL-YYYY-XXXXXX");
		}
		// Comparing from the constant keeps a null type from throwing and reports it as
		// unsupported.
		if (!TYPE_INDIVIDUAL.equals(licence.licenceType())) {
			throw malformed("the licence type '" + shorten(licence.licenceType()) + "' is not supported (supported: " + TYPE_INDIVIDUAL + ")");
		}
		String name = licence.licenseeName();
		// The name must be non-blank, at most 200 chars and free of surrounding spaces and control
		// characters. The control-character test is repeated here because sign calls this without
		// going through parse.
		if (name == null || name.isBlank() || name.length() > MAX_NAME || !name.equals(name.strip()) || hasControlCharacter(name)) {
			throw malformed("the licensee name must be 1 to " + MAX_NAME + " characters, without surrounding spaces");
		}
		String email = licence.licenseeEmail();
		// A blank email never matches, since the pattern needs characters on both sides of the @
		// and a dot after it.
		if (email == null || email.length() > MAX_EMAIL || !EMAIL.matcher(email).matches()) {
			throw malformed("the licensee email '" + shorten(email) + "' is not an email address");
		}
		// Only possible for records built in code; parse always supplies all three dates or fails
		// earlier.
		if (licence.issued() == null || licence.validFrom() == null || licence.validUntil() == null) {
			throw malformed("a date is missing");
		}
		// Equal dates pass, giving a one-day licence.
		if (licence.validFrom().isAfter(licence.validUntil())) {
			throw malformed("Valid-From " + licence.validFrom() + " is after Valid-Until " + licence.validUntil());
		}
		// Issued may lie before or after Valid-From, as long as it is not past Valid-Until.
		if (licence.issued().isAfter(licence.validUntil())) {
			throw malformed("Issued " + licence.issued() + " is after Valid-Until " + licence.validUntil());
		}
		// The key ID is lic- followed by 1 to 40 chars, starting with a lower case letter or
		// digit.
		if (licence.keyId() == null || !KEY_ID.matcher(licence.keyId()).matches()) {
			throw malformed("the key ID '" + shorten(licence.keyId()) + "' is not lic-...");
		}
	}

	/**
	 * The yearly licence rule: valid for one calendar year from Valid-From, minus one day. Valid-From
	 * 2026-05-23 runs to 2027-05-22, Valid-From 2026-02-28 to 2027-02-27. From Valid-From 2028-02-29 the last
	 * day is 2029-02-28, because the anniversary in 2029 falls on 1 March.
	 *
	 * @param validFrom the first valid day
	 * @return the last valid day, inclusive
	 */
	public static LocalDate defaultValidUntil(LocalDate validFrom) {
		// plusYears clamps the 29th of February to the 28th in the next year, which is never a
		// leap year.
		LocalDate anniversary = validFrom.plusYears(1);
		// For a start on the 29th of February, the clamped anniversary is moved to the 1st of
		// March. Subtracting one day then gives the 28th rather than the 27th. Every other start
		// keeps its day, so the result is the day before the anniversary.
		if (validFrom.getMonthValue() == 2 && validFrom.getDayOfMonth() == 29 && anniversary.getDayOfMonth() == 28) {
			anniversary = anniversary.plusDays(1);
		}
		return anniversary.minusDays(1);
	}

	/**
	 * A licence ID in the style DL-2026-7K3M2P (Crockford base32).
	 *
	 * @param issued the year is taken from here
	 * @param random the source of the six random characters
	 * @return DL-YYYY-XXXXXX
	 */
	public static String newLicenceId(LocalDate issued, SecureRandom random) {
		// %04d pads the year to four digits, as LICENCE_ID requires.
		StringBuilder id = new StringBuilder("DL-").append(String.format("%04d", issued.getYear())).append('-');
		// Six draws from 32 symbols give 32^6 = 1,073,741,824 possible IDs per year; nextInt(32)
		// picks each symbol uniformly.
		for (int i = 0; i < 6; i++) {
			id.append(CROCKFORD.charAt(random.nextInt(CROCKFORD.length())));
		}
		return id.toString();
	}

	/**
	 * Read a YYYY-MM-DD date.
	 *
	 * @param text  the date, leading or trailing spaces do not matter
	 * @param what  for the error message, for instance "Valid-From"
	 * @throws LicenceFormatException when the text is not a date
	 */
	public static LocalDate parseDate(String text, String what) throws LicenceFormatException {
		try {
			// Null becomes an empty string, so it fails as a parse error reported as MALFORMED
			// instead of a NullPointerException.
			return LocalDate.parse(text == null ? "" : text.strip(), DATE);
		} catch (DateTimeParseException e) {
			throw malformed(what + " '" + shorten(text) + "' is not a date YYYY-MM-DD");
		}
	}

	public static String formatDate(LocalDate date) {
		// Same formatter as canonicalText, so text shown or stored matches the signed form.
		return DATE.format(date);
	}

	private static LocalDate date(Map<String, String> values, String field) throws LicenceFormatException {
		// The field name doubles as the label in the error message.
		return parseDate(values.get(field), field);
	}

	/** ISO control characters plus the Unicode line and paragraph separators. */
	private static boolean hasControlCharacter(String value) {
		// isISOControl covers U+0000–U+001F and U+007F–U+009F, including tab, CR and LF. The two
		// Unicode separators are not ISO controls but still break lines, so they are tested
		// separately.
		return value.chars().anyMatch(c -> Character.isISOControl(c) || c == 0x2028 || c == 0x2029);
	}

	private static String shorten(String value) {
		if (value == null) {
			return "";
		}
		// Messages stay bounded: a longer value becomes its first 57 chars plus "...", 60 in all.
		// Null prints as empty.
		return value.length() <= 60 ? value : value.substring(0, 57) + "...";
	}

	private static LicenceFormatException malformed(String reason) {
		// Every format error except the wrong product carries MALFORMED.
		return new LicenceFormatException(LicenceStatus.MALFORMED, reason);
	}
}
