/*
 * Turns licence file text into a Check by running fixed steps: parse for format and product, then
 * revocation, key lookup, signature, and finally the term. The first failing step decides the
 * status. The day is passed in rather than read from a clock, so results are reproducible. The
 * TrustedLicenceKeys given at construction is only read.
 */
package com.telrovio.broadsql.desk.licence;

import java.security.PublicKey;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Checks the content of a licence file: format, product, signing key, signature and term.
 *
 * <p>
 * Pure logic without a user interface.
 * </p>
 */
public final class LicenceVerifier {

	/** A valid licence with fewer days left than this counts as expiring soon. */
	public static final int EXPIRY_NOTICE_DAYS = 30;

	private final TrustedLicenceKeys keys;

	public LicenceVerifier(TrustedLicenceKeys keys) {
		this.keys = keys;
	}

	/**
	 * The result of a check.
	 *
	 * @param status  the outcome
	 * @param licence the licence, unless the file could not be read
	 * @param reason  why, in one sentence; {@code null} when the licence is valid
	 */
	public record Check(LicenceStatus status, DeskLicence licence, String reason) {

		/** Days until Valid-Until, negative when already expired, -1 without a licence. */
		public long daysLeft(LocalDate today) {
			// Counts whole days from today to the last valid day: 0 on the last day, 1 the day
			// before, negative after it.
			return licence == null ? -1 : ChronoUnit.DAYS.between(today, licence.validUntil());
		}

		/**
		 * @return true when the licence is valid but the term runs out in less than
		 *         {@link LicenceVerifier#EXPIRY_NOTICE_DAYS} days
		 */
		public boolean isExpiringSoon(LocalDate today) {
			// Less than 30 means 29 days left or fewer, including 0 on the last valid day.
			return status.isValid() && daysLeft(today) < EXPIRY_NOTICE_DAYS;
		}
	}

	/**
	 * Check the content of a licence file.
	 *
	 * @param text  the file content
	 * @param today the day for which validity is checked
	 */
	public Check verify(String text, LocalDate today) {
		DeskLicence licence;
		try {
			// On a parse failure there is no licence, and the status is the exception's, MALFORMED
			// or WRONG_PRODUCT.
			licence = LicenceFormat.parse(text);
		} catch (LicenceFormatException e) {
			return new Check(e.getStatus(), null, e.getMessage());
		}
		// Revocation is checked before lookup, so a revoked ID reports REVOKED_KEY whether or not
		// its key is still listed.
		if (keys.isRevoked(licence.keyId())) {
			return new Check(LicenceStatus.REVOKED_KEY, licence, "key " + licence.keyId() + " is no longer trusted");
		}
		PublicKey key = keys.key(licence.keyId());
		if (key == null) {
			return new Check(LicenceStatus.UNKNOWN_KEY, licence, "key " + licence.keyId() + " is not one this BroadSQL Desk knows");
		}
		// The term is checked only after the signature, so edited dates end as BAD_SIGNATURE, not
		// as a term result.
		if (!LicenceFormat.signatureMatches(licence, key)) {
			return new Check(LicenceStatus.BAD_SIGNATURE, licence, "the content does not match its signature");
		}
		// Same inclusive bounds as DeskLicence.isValidOn: the Valid-From and Valid-Until days both
		// reach VALID.
		if (today.isBefore(licence.validFrom())) {
			return new Check(LicenceStatus.NOT_YET_VALID, licence, "it is valid from " + licence.validFrom());
		}
		if (today.isAfter(licence.validUntil())) {
			return new Check(LicenceStatus.EXPIRED, licence, "its last valid day was " + licence.validUntil());
		}
		return new Check(LicenceStatus.VALID, licence, null);
	}
}
