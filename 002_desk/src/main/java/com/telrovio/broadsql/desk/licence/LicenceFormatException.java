/*
 * Checked exception that carries a LicenceStatus with its message, so LicenceVerifier can turn a
 * parse failure into a check result with the status chosen where it was thrown.
 */
package com.telrovio.broadsql.desk.licence;

/**
 * A licence file that does not comply with the required format. Carries the {@link LicenceStatus} and the
 * reason.
 */
public class LicenceFormatException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private final LicenceStatus status;

	public LicenceFormatException(LicenceStatus status, String reason) {
		super(reason);
		this.status = status;
	}

	public LicenceStatus getStatus() {
		return status;
	}
}
