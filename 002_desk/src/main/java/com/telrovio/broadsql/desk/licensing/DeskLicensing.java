/*
 * Finds, checks and installs the BroadSQL Desk licence. The installed licence is the file
 * broadsql-desk.licence in the licences folder: LicencesPath from the settings, or else the conf
 * folder of the settings file. check() reads it and verifies it with LicenceVerifier against the
 * trusted keys built into the Desk; install() verifies a given file the same way and copies it over
 * the installed one only when it is valid. Without the trusted keys resource no key is known, so
 * every licence is refused (fail-closed).
 */
package com.telrovio.broadsql.desk.licensing;

import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.controller.shell.settings.SettingPaths;
import com.telrovio.broadsql.desk.licence.DeskLicence;
import com.telrovio.broadsql.desk.licence.LicenceStatus;
import com.telrovio.broadsql.desk.licence.LicenceVerifier;
import com.telrovio.broadsql.desk.licence.TrustedLicenceKeys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.LocalDate;

/**
 * The licence of BroadSQL Desk on this installation: where it is, whether it is valid, and how a
 * new one is installed.
 */
public final class DeskLicensing {

	/** The name of the installed licence in the licences folder. */
	public static final String LICENCE_FILE_NAME = "broadsql-desk.licence";

	/**
	 * The outcome of a check.
	 *
	 * @param status  the outcome
	 * @param file    the file checked: the installed licence, or the file given to install
	 * @param licence the licence read, or {@code null} when none could be read
	 * @param reason  why, in a few words; {@code null} when there is nothing to add
	 * @param today   the day the check was made for
	 */
	public record Result(LicenceStatus status, Path file, DeskLicence licence, String reason, LocalDate today) {

		/** The verifier's view of this result, for the days left. */
		public LicenceVerifier.Check check() {
			return new LicenceVerifier.Check(status, licence, reason);
		}

		public boolean isValid() {
			return status.isValid();
		}

		/** The licence and its state in a few lines, for DESK LICENCE. */
		public String describe() {
			if (licence == null) {
				return "BroadSQL Desk licence: " + (status == LicenceStatus.MISSING ? "not installed" : "invalid, " + status.meaning())
						+ (reason == null ? "" : " (" + reason + ")") + "."
						+ (file == null ? "" : "\nFile: " + file)
						+ "\nInstall one with DESK LICENCE INSTALL \"< file>\".";
			}
			return "Licence " + licence.licenceId() + " (" + licence.licenceType() + ") for " + licence.licenseeName() + " <"
					+ licence.licenseeEmail() + ">"
					+ "\nValid from " + licence.validFrom() + " until " + licence.validUntil() + " (inclusive); issued "
					+ licence.issued() + "."
					+ "\nStatus: " + status.meaning() + (reason == null ? "" : " (" + reason + ")") + "."
					+ (file == null ? "" : "\nFile: " + file);
		}

		/** Why BroadSQL Desk does not open with this licence. */
		public String refusal() {
			return "BroadSQL Desk needs a valid licence: " + status.meaning()
					+ (reason == null || status == LicenceStatus.MISSING ? "" : " (" + reason + ")")
					+ ". DESK LICENCE shows the details; DESK LICENCE INSTALL \"< file>\" installs a licence.";
		}
	}

	private final Path licenceFile;
	private final String noPlace;

	private DeskLicensing(Path licenceFile, String noPlace) {
		this.licenceFile = licenceFile;
		this.noPlace = noPlace;
	}

	/** The licensing of the installation the settings belong to. */
	public static DeskLicensing of(ConsoleSettings settings) {
		String raw = settings.getLicencesPathRaw();
		try {
			Path folder = raw == null || raw.isBlank() ? settings.getConfigurationFolder() : SettingPaths.installationRelative(raw);
			return folder == null
					? new DeskLicensing(null, "no licences folder is known: set LicencesPath in the INI file")
					: new DeskLicensing(folder.resolve(LICENCE_FILE_NAME), null);
		} catch (InvalidPathException e) {
			return new DeskLicensing(null, "LicencesPath '" + raw + "' is not a valid folder name");
		}
	}

	/** Where the installed licence is, or {@code null} when no place is known. */
	public Path licenceFile() {
		return licenceFile;
	}

	/** Checks the installed licence today. */
	public Result check() {
		LocalDate today = LocalDate.now();
		if (licenceFile == null) {
			return new Result(LicenceStatus.MISSING, null, null, noPlace, today);
		}
		try {
			return verify(licenceFile, Files.readString(licenceFile, StandardCharsets.UTF_8), today);
		} catch (NoSuchFileException e) {
			return new Result(LicenceStatus.MISSING, licenceFile, null, null, today);
		} catch (IOException e) {
			return new Result(LicenceStatus.UNREADABLE, licenceFile, null, e.getMessage(), today);
		}
	}

	/**
	 * Checks the given licence file and, when it is valid, installs it in place of the installed
	 * one. An invalid file leaves the installed licence as it is.
	 *
	 * @return the check of {@code source}, or of the installed copy when it was installed
	 * @throws IOException when the valid licence cannot be written to {@link #licenceFile()}
	 */
	public Result install(Path source) throws IOException {
		LocalDate today = LocalDate.now();
		if (licenceFile == null) {
			return check();
		}
		String text;
		try {
			text = Files.readString(source, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return new Result(LicenceStatus.UNREADABLE, source, null,
					e instanceof NoSuchFileException ? "the file does not exist" : e.getMessage(), today);
		}
		Result checked = verify(source, text, today);
		if (!checked.isValid()) {
			return checked;
		}
		// The text that was verified is the text installed.
		Files.createDirectories(licenceFile.toAbsolutePath().getParent());
		Files.writeString(licenceFile, text, StandardCharsets.UTF_8);
		return new Result(checked.status(), licenceFile, checked.licence(), checked.reason(), today);
	}

	private static Result verify(Path file, String text, LocalDate today) {
		LicenceVerifier.Check check;
		try {
			check = new LicenceVerifier(TrustedLicenceKeys.builtIn()).verify(text, today);
		} catch (IllegalStateException e) {
			// Damaged trusted keys know no key.
			return new Result(LicenceStatus.UNKNOWN_KEY, file, null, e.getMessage(), today);
		}
		return new Result(check.status(), file, check.licence(), check.reason(), today);
	}

	/** The licence state for SHOW EXTENSIONS (BroadSQL-Extension-Licence-Status in the manifest). */
	public static String licenceStatus(ConsoleSettings settings) {
		Result result = of(settings).check();
		return result.isValid() ? "Valid until " + result.licence().validUntil()
				: result.status() == LicenceStatus.MISSING ? "Not installed" : "Invalid: " + result.status().meaning();
	}
}
