package com.telrovio.broadsql.desk.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.desk.licence.DeskLicence;
import com.telrovio.broadsql.desk.licence.LicenceFormat;
import com.telrovio.broadsql.desk.licence.LicenceStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeskLicensingTest {

    @TempDir
    Path dir;

    private DeskLicensing licensing(String licencesPath) {
        Properties settings = new Properties();
        if (licencesPath != null) {
            settings.setProperty("LicencesPath", licencesPath);
        }
        return DeskLicensing.of(new ConsoleSettings(settings, dir.resolve("conf/broadsql.ini")));
    }

    /** A well-formed licence signed with a key of our own, which no BroadSQL Desk trusts. */
    private Path signedLicence() throws Exception {
        LocalDate today = LocalDate.now();
        DeskLicence licence = LicenceFormat.sign(new DeskLicence("DL-2026-7K3M9Q", "individual", "Ada Tester",
                "ada@example.com", today, today, today.plusDays(300), "lic-test", null),
                KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        return Files.writeString(dir.resolve("ada.licence"), LicenceFormat.write(licence));
    }

    @Test
    void withoutATrustedKeyEveryLicenceIsRefusedAndNothingIsInstalled() throws Exception {
        DeskLicensing licensing = licensing(null);
        assertEquals(dir.resolve("conf").resolve(DeskLicensing.LICENCE_FILE_NAME), licensing.licenceFile());
        DeskLicensing.Result missing = licensing.check();
        assertEquals(LicenceStatus.MISSING, missing.status());
        assertTrue(missing.refusal().startsWith("BroadSQL Desk needs a valid licence: no licence is installed."));

        DeskLicensing.Result result = licensing.install(signedLicence());
        assertEquals(LicenceStatus.UNKNOWN_KEY, result.status());
        assertFalse(result.isValid());
        assertEquals("DL-2026-7K3M9Q", result.licence().licenceId());
        assertFalse(Files.exists(licensing.licenceFile()));
        assertEquals(LicenceStatus.MISSING, licensing.check().status());
    }

    @Test
    void anInvalidFileIsRefusedAndTheInstalledOneStaysAsItWas() throws Exception {
        DeskLicensing licensing = licensing(dir.resolve("licences").toString());
        Files.createDirectories(licensing.licenceFile().getParent());
        Files.writeString(licensing.licenceFile(), "the installed one");

        DeskLicensing.Result junk = licensing.install(Files.writeString(dir.resolve("junk.licence"), "not a licence"));
        assertEquals(LicenceStatus.MALFORMED, junk.status());
        assertEquals(dir.resolve("junk.licence"), junk.file());
        DeskLicensing.Result absent = licensing.install(dir.resolve("absent.licence"));
        assertEquals(LicenceStatus.UNREADABLE, absent.status());
        assertEquals("the file does not exist", absent.reason());
        assertEquals("the installed one", Files.readString(licensing.licenceFile()));
        assertEquals(LicenceStatus.MALFORMED, licensing.check().status());
    }

    @Test
    void withoutAFolderThereIsNoPlaceForALicence() throws Exception {
        DeskLicensing licensing = DeskLicensing.of(new ConsoleSettings(new Properties(), null));
        assertNull(licensing.licenceFile());
        assertEquals("no licences folder is known: set LicencesPath in the INI file", licensing.check().reason());
        assertFalse(licensing.install(signedLicence()).isValid());
    }
}
