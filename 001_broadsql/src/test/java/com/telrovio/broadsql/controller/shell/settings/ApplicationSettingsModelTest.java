/*
 * Drives ApplicationSettingsModel, the editable view of broadsql.ini. Each Row pairs a known
 * setting or an unknown key with its value in the file, the value in use and a Status. Before each
 * test a small INI is written and loaded into ConsoleSettings, and the model is built on both. An
 * edit goes through stage, which checks one value and returns its error or null, then save, which
 * checks the staged values together, writes the file with a backup and reports messages and
 * per-key errors. revert drops the staged values, and reload rereads the file while keeping them.
 */
package com.telrovio.broadsql.controller.shell.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.config.SpringPropertiesConfig;
import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.controller.shell.settings.ApplicationSettingsModel.Row;
import com.telrovio.broadsql.controller.shell.settings.ApplicationSettingsModel.SaveOutcome;
import com.telrovio.broadsql.controller.shell.settings.ApplicationSettingsModel.Status;
import com.telrovio.broadsql.tools.release.IniTemplateValidator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationSettingsModelTest {

    /**
     * Holds one invalid value, MaxRowsOnScreen=-1, and one key, maxrowxlsx, that differs from a
     * setting only in case; the lines starting with ; must survive a save.
     */
    private static final String INI = "; Output\nDefaultExtFileName=report\nMaxRowsOnScreen=-1\n"
            + "; Logging\nIsLogActivated=false\nLogFolderName=logs\nmaxrowxlsx=5\n";

    @TempDir
    Path dir;

    private Path ini;
    private ConsoleSettings settings;
    private ApplicationSettingsModel model;

    @BeforeEach
    void open() throws IOException {
        ini = dir.resolve("broadsql.ini");
        Files.writeString(ini, INI);
        settings = SpringPropertiesConfig.loadSettings(ini);
        model = new ApplicationSettingsModel(settings, ini);
    }

    /**
     * Finds the row of a key compared with exact case; a missing key throws.
     */
    private Row row(String key) {
        return model.rows().stream().filter(r -> r.key().equals(key)).findFirst().orElseThrow();
    }

    @Test
    void everySettingShowsItsFileValueItsValueInUseAndItsStatus() {
        assertEquals(List.of("report", "report", Status.IN_EFFECT),
                List.of(row("DefaultExtFileName").inFile(), row("DefaultExtFileName").inUse(),
                        row("DefaultExtFileName").status()));
        // A setting absent from the file shows a placeholder as its file value and its default as
        // the value in use.
        assertEquals(List.of("(not in the file)", "ODS", Status.DEFAULT),
                List.of(row("DefaultFileFormat").inFile(), row("DefaultFileFormat").inUse(),
                        row("DefaultFileFormat").status()));
        // An invalid value is shown with the default that is used in its place.
        assertEquals(Status.INVALID, row("MaxRowsOnScreen").status());
        // The note gives the allowed range and the value used instead: -1 is below 0, so 100 is
        // used.
        assertEquals("Rows shown on screen must be a whole number from 0 to 999999999."
                + " BroadSQL uses 100 until it is corrected.", row("MaxRowsOnScreen").note());
        assertEquals(100, settings.getMaxRowsOnScreen());
        assertEquals(Status.READ_ONLY, row("ServersFileName").status());
        // An unknown key gets a hint naming the setting it matches when case is ignored, and
        // otherKeys lists it.
        assertEquals("Not a BroadSQL setting; did you mean MaxRowXLSX? Keys are case-sensitive.",
                row("maxrowxlsx").note());
        assertEquals(List.of("maxrowxlsx"), model.otherKeys());
    }

    @Test
    void theShippedSampleIsValidAndEveryGetterGivesTheValueInTheFile() throws IOException {
        // The sample is read through a relative path, so this test needs the module folder as
        // working directory.
        Path sample = Path.of("src/main/dist/conf/broadsql.ini");
        assertEquals(List.of(), IniTemplateValidator.validate(sample));
        ConsoleSettings shipped = SpringPropertiesConfig.loadSettings(sample);
        for (Row row : new ApplicationSettingsModel(shipped, sample).rows()) {
            assertNotNull(row.definition(), row.key());
            assertTrue(Set.of(Status.IN_EFFECT, Status.DEFAULT, Status.READ_ONLY).contains(row.status()),
                    row.key() + " " + row.status());
            // Secret settings and the two named keys are exempt from the non-null check; every
            // other getter must give a value.
            if (!row.definition().isSecret() && !List.of("apiproxyusername", "InstanceId").contains(row.key())) {
                assertNotNull(row.definition().effectiveValue(shipped), row.key());
            }
        }
    }

    @Test
    void savedChangesKeepTheOtherLinesMakeABackupAndNeedARestart() throws IOException {
        assertNull(model.stage("DefaultExtFileName", "daily"));
        assertNull(model.stage("LogRetentionDays", "30"));
        assertNull(model.stage("ProductionConfirmEveryChange", "FALSE"));
        // A staged value marks its row EDITED until it is saved or reverted.
        assertEquals(Status.EDITED, row("DefaultExtFileName").status());

        SaveOutcome outcome = model.save();

        assertTrue(outcome.saved());
        // Edited keys change in place and new ones are added: LogRetentionDays after the last key
        // of its Logging group, ProductionConfirmEveryChange at the end; the comments, the invalid
        // value and the unknown key stay as they were.
        assertEquals("; Output\nDefaultExtFileName=daily\nMaxRowsOnScreen=-1\n; Logging\nIsLogActivated=false\n"
                + "LogFolderName=logs\nLogRetentionDays=30\nmaxrowxlsx=5\nProductionConfirmEveryChange=FALSE\n",
                Files.readString(ini));
        // The second message names the backup; its file name is cut out of the sentence and
        // resolved beside the INI file.
        Path backup = ini.resolveSibling(outcome.messages().get(1)
                .replace("The previous file was kept as ", "").replaceAll("\\.$", ""));
        assertEquals(INI, Files.readString(backup));
        // Saving valid edits still warns about a value that remains invalid in the file.
        assertEquals("Reminder: MaxRowsOnScreen still holds an invalid value in the file.", outcome.messages().get(2));
        // Confirm every change on Production applies at once, the others at the next start.
        assertFalse(settings.isProductionConfirmEveryChange());
        assertEquals(Status.IN_EFFECT, row("ProductionConfirmEveryChange").status());
        assertEquals(Status.RESTART_NEEDED, row("DefaultExtFileName").status());
        assertEquals(Status.RESTART_NEEDED, row("LogRetentionDays").status());
    }

    @Test
    void invalidValuesAreRefusedWithTheirMessage() throws IOException {
        // A refused value is not staged, so after these three refusals nothing is pending.
        assertEquals("Rows shown on screen must be a whole number from 0 to 999999999.",
                model.stage("MaxRowsOnScreen", "lots"));
        assertEquals("Default export format must be one of: XLSX, ODS, CSV, TXT.", model.stage("DefaultFileFormat", "xml"));
        // ServersFileName is read-only, and the refusal explains why.
        assertTrue(model.stage("ServersFileName", "other.cdf").startsWith("Configuration database file: changing the CDF"));
        assertFalse(model.hasUnsavedChanges());

        // Values that are valid alone can be refused together.
        assertNull(model.stage("apiproxymode", "manual"));
        SaveOutcome outcome = model.save();
        assertFalse(outcome.saved());
        assertEquals(List.of("Nothing was saved: correct the values marked in error."), outcome.messages());
        // The combined check files its error under the key that needs a value, apiproxyhost, not
        // the one staged, and the file is left unchanged.
        assertEquals("Proxy mode MANUAL needs a proxy host.", outcome.errors().get("apiproxyhost"));
        assertEquals(INI, Files.readString(ini));
    }

    @Test
    void revertDropsTheEditsAndReloadReadsTheFileAgain() throws IOException {
        assertNull(model.stage("DefaultExtFileName", "daily"));
        // revert forgets the staged value; the file was never changed.
        model.revert();
        assertFalse(model.hasUnsavedChanges());
        assertEquals("report", row("DefaultExtFileName").inFile());

        assertNull(model.stage("JsScripts", "js"));
        // The file changes behind the model; reload reads the new value but keeps the staged
        // JsScripts edit.
        Files.writeString(ini, INI.replace("report", "weekly"));
        model.reload();
        assertEquals("weekly", row("DefaultExtFileName").inFile());
        assertEquals(List.of("JsScripts"), model.editedKeys());
    }

    @Test
    void aMissingFolderIsCreatedOnlyWhenTheUserAgrees() throws IOException {
        Path folder = dir.resolve("library/sql");
        // The folder does not exist yet; stage accepts the path, and the folder is checked at
        // save.
        assertNull(model.stage("ScriptsLibrary", folder.toString()));

        // The callback decides whether a missing folder is created; false refuses the save,
        // records an error on the key and creates nothing.
        SaveOutcome refused = model.save(missing -> false);
        assertFalse(refused.saved());
        assertEquals("The folder " + folder + " does not exist.", refused.errors().get("ScriptsLibrary"));
        assertFalse(Files.exists(folder));

        List<String> questions = new ArrayList<>();
        // List.add returns true, so this callback records the question and agrees, and the save
        // creates the folder and writes the key.
        SaveOutcome saved = model.save(missing -> questions.add(missing.question()));
        assertTrue(saved.saved());
        assertEquals(List.of("The folder given for Scripts Library folder does not exist:\n" + folder + "\n\nCreate it?"),
                questions);
        assertTrue(Files.isDirectory(folder));
        assertEquals(folder.toString(), IniFileEditor.open(ini).value("ScriptsLibrary"));
    }
}
