/*
 * Holds the fields of one licence file as an immutable record. withSignature rebuilds the record
 * with every other field unchanged, so signing attaches a signature without altering the unsigned
 * input.
 */
package com.telrovio.broadsql.desk.licence;

import java.time.LocalDate;

/**
 * One BroadSQL Desk licence as it is written inside the licence file.
 *
 * <p>
 * The record is just the fields of the file. Whether the signature matches and whether the licence is
 * valid today is decided by {@link LicenceVerifier}, not by the record.
 * </p>
 */
public record DeskLicence(String licenceId, String licenceType, String licenseeName, String licenseeEmail, LocalDate issued, LocalDate validFrom,
		LocalDate validUntil, String keyId, String signature) {

	/**
	 * @return the same licence carrying a new signature
	 */
	public DeskLicence withSignature(String signature) {
		return new DeskLicence(licenceId, licenceType, licenseeName, licenseeEmail, issued, validFrom, validUntil, keyId, signature);
	}

	/**
	 * @return true when the day is inside the validity period, both days included
	 */
	public boolean isValidOn(LocalDate day) {
		// Both bounds are inclusive because validUntil is the last usable day. A licence whose
		// validFrom equals its validUntil is valid on exactly that one day.
		return !day.isBefore(validFrom) && !day.isAfter(validUntil);
	}
}
