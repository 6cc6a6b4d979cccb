/*
 * Generates, validates and stores a 16-character installation identifier in the INI file. resolve
 * first checks that the file exists. It then hands IniFileEditor.update a callback that leaves an
 * existing value untouched, flagging it when it is malformed or duplicated, or else draws exactly
 * one candidate from the generator and returns it as the only key to write. The callback reports
 * back through one-element arrays, which resolve reads after update returns to choose between an
 * invalid, a created or an existing Result. Any failure becomes an unavailable Result with error
 * set to true.
 */
package com.telrovio.broadsql.controller.shell.settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The stable identity of an installation (Instance ID), generated once, persisted in the INI file,
 * and recorded in the Session logs.
 */
public final class InstanceIdentity {

    /** Crockford Base32: digits 0 to 9, then uppercase letters without I, L, O and U. */
    static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    /** 10 bytes = 80 random bits, an exact multiple of 5, so no padding and nothing lost. */
    static final int RANDOM_BYTES = 10;

    /** The length of an Instance ID, in characters. */
    public static final int LENGTH = 16;

    /**
     * One generator shared by every generate call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The result of {@link #resolve(Path)}. {@code instanceId} is {@code null} when the Instance ID is unavailable or invalid. */
    public record Result(String instanceId, boolean created, String notice, boolean error) {}

    private InstanceIdentity() {}

    /** Returns a freshly generated Instance ID: 16 characters of {@link #ALPHABET}, from 80 random bits. */
    public static String generate() {

        byte[] bytes = new byte[RANDOM_BYTES];
        RANDOM.nextBytes(bytes);

        return encode(bytes);

    }

    /** Crockford Base32 of the given bytes, exactly 8 characters per 5 bytes. */
    static String encode(byte[] bytes) {

        // Capacity is bits divided by 5: for 10 bytes, 80 / 5 = 16 characters.
        StringBuilder out = new StringBuilder((bytes.length * 8) / 5);
        int buffer = 0;
        int bits = 0;

        for (byte b : bytes) {

            // Bits accumulate on the right; bits shifted out on the left are never read, because
            // at most 12 pending bits are ever used. Only whole 5-bit groups are emitted, so an
            // input whose length is not a multiple of 5 leaves its last 1 to 4 bits out. Example:
            // the byte 0xFF gives (255 >> 3) & 0x1F = 31, the last letter of ALPHABET, and leaves
            // 3 bits pending.
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;

            while (bits >= 5) {

                out.append(ALPHABET.charAt((buffer >> (bits - 5)) & 0x1F));
                bits -= 5;

            }

        }

        return out.toString();

    }

    /** True when {@code value} is exactly 16 characters of {@link #ALPHABET}: "0123456789 A-Z", without I, L, O and U. Case-sensitive. */
    public static boolean isValid(String value) {

        // Null or a wrong length is rejected before any character is scanned.
        if (value == null || value.length() != LENGTH) {
            return false;
        }

        for (int i = 0; i < value.length(); i++) {
            // Lowercase letters are not in ALPHABET, so a value such as "abc..." fails here.
            if (ALPHABET.indexOf(value.charAt(i)) < 0) {
                return false;
            }
        }

        return true;

    }

    /** Reads the Instance ID from the INI file, generating and storing it on first use. */
    public static Result resolve(Path iniFile) {
        return resolve(iniFile, InstanceIdentity::generate);
    }

    /** Core of {@link #resolve(Path)}: {@code generator} produces the one and only candidate. */
    static Result resolve(Path iniFile, Supplier<String> generator) {

        String key = "InstanceId";

        // A null path, a folder or a missing file returns unavailable, and nothing is created.
        if (iniFile == null || !Files.isRegularFile(iniFile)) {
            return unavailable("the INI file " + iniFile + " cannot be found");
        }

        // Lambda captures must be effectively final, so these single-slot arrays carry the outcome
        // out of the update callback.
        String[] created = new String[1];
        String[] invalid = new String[1];

        try {

            IniFileEditor editor = IniFileEditor.update(iniFile, current -> {

                String existing = current.value(key);

                // The identity already exists. It is never replaced, whatever its form. It is validated and, if invalid,
                // left untouched: an invalid Instance ID is not a trigger for a new identity.
                if (existing != null) {

                    // The value is trimmed before the check, so surrounding spaces are tolerated.
                    // A second occurrence of the key is flagged even when both values are valid.
                    if (!isValid(existing.trim()) || current.occurrences(key).size() > 1) {
                        invalid[0] = current.occurrences(key).size() > 1 ? "it is defined more than once"
                                : "it is not 16 characters of 0-9 and A-Z (without I, L, O, U)";
                    }

                    // An empty map tells the editor that nothing is to be written.
                    return Map.of();

                }

                // No line exists yet: a fresh identity is generated and added.
                String fresh = generator.get();

                // A bad candidate throws, and the RuntimeException handler below turns it into an
                // unavailable Result.
                if (!isValid(fresh)) {
                    throw new IllegalStateException("generated Instance ID is invalid");
                }

                created[0] = fresh;

                return Map.of(key, fresh);

            }, k -> {

                // Maps a key to its settings group. It gives null for a key the registry does not
                // know.
                SettingDefinition definition = SettingsRegistry.get().find(k);
                return definition == null ? null : definition.group();

            });

            // Checked before created: the callback sets at most one of the two slots.
            if (invalid[0] != null) {

                return new Result(null, false, "Invalid BroadSQL setting '" + key + "' in " + iniFile.getFileName() + ": "
                        + invalid[0] + ". BroadSQL does not replace it: correct it, or, to give this "
                        + "installation a new identity, delete the " + key + " line while BroadSQL is closed. Session logs "
                        + "record the Instance ID as unavailable until then.", true);

            }

            if (created[0] != null) {

                // A backup name is added only when the editor actually kept a previous copy.
                String backup = editor.lastBackup() == null ? "" :
                        " (previous file kept as " + editor.lastBackup().getFileName() + ")";

                return new Result(created[0], true,
                        "This installation now has the Instance ID " + created[0] + ", saved in "
                                + iniFile.getFileName() + backup + ".", false);

            }

            // Existing and valid: the value is read back from the editor and trimmed, matching the
            // form that was validated.
            return new Result(editor.value(key).trim(), false, null, false);

        } catch (IniFileEditor.IniEditException e) {

            return unavailable(e.getMessage());

        } catch (RuntimeException e) {

            // Only the exception's class name is reported, for example IllegalStateException from
            // a rejected candidate.
            return unavailable("it could not be created (" + e.getClass().getSimpleName() + ")");

        }

    }

    private static Result unavailable(String reason) {

        // A period is added only when the reason lacks one, so it is never doubled.
        return new Result(null, false, "The Instance ID of this installation is unavailable: "
                + (reason.endsWith(".") ? reason : reason + ".")
                + " Session logs record it as unavailable; BroadSQL tries again at the next start.", true);

    }

}
