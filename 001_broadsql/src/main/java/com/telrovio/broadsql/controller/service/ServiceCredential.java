package com.telrovio.broadsql.controller.service;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * The master password that unlocks the Connections Definition File in the
 * Linux service, read from a credential file rather than from a configuration
 * file.
 * 
 * <p>
 * Resolution order:
 * 
 * <ol>
 * <li>{@code CREDENTIALS_DIRECTORY} (set by systemd from
 * {@code LoadCredential=}), together with
 * {@code ServiceMasterPasswordCredential}, which names the credential in that
 * directory; {@code broadsql-master-password} when it is not set.</li>
 * <li>{@code ServiceMasterPasswordFile}: the absolute path of a file readable
 * by its owner only ({@code 0400}).</li>
 * </ol>
 * 
 * <p>
 * Every failure is a readable sentence for {@code journalctl -u broadsql}.
 */
public final class ServiceCredential {

    /**
     * The name looked up in CREDENTIALS_DIRECTORY when ServiceMasterPasswordCredential is unset or
     * blank.
     */
    public static final String DEFAULT_CREDENTIAL_NAME = "broadsql-master-password";

    public static final String CREDENTIALS_DIRECTORY = "CREDENTIALS_DIRECTORY";

    public static final String CREDENTIAL_NAME_SETTING = "ServiceMasterPasswordCredential";

    public static final String CREDENTIAL_FILE_SETTING = "ServiceMasterPasswordFile";

    /** A password is never longer than this, and a larger file is refused. */
    static final int MAX_BYTES = 4096;

    private ServiceCredential() {
    }

    /**
     * The master password and the file it was read from, so that the shell may
     * identify the file (never its contents) on the console.
     */
    public record Credential(String password, Path file) {
    }

    /**
     * The failure is readable and carries no credential material.
     */
    public static final class MissingCredentialException extends Exception {

        private static final long serialVersionUID = 1L;

        MissingCredentialException(String message) {
            super(message);
        }

        MissingCredentialException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Locates the credential, checks it, and returns it. Every refusal is a
     * MissingCredentialException whose message names the file but never its contents.
     */
    public static Credential read(Function<String, String> settings, Function<String, String> environment)
            throws MissingCredentialException {
        Path file = locate(settings, environment);
        // NOFOLLOW_LINKS means a symbolic link is refused, even one that points to a regular file.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new MissingCredentialException("the credential " + file
                    + " does not exist, or is not a regular file. " + provisioningHint());
        }
        // This runs before the file is read, so a file others can reach is refused without its
        // contents ever being loaded.
        refusePermissions(file);

        byte[] bytes;
        try {
            long size = Files.size(file);
            if (size > MAX_BYTES) {
                throw new MissingCredentialException("the credential " + file + " is " + size
                        + " bytes: a master password, not a key file or an archive.");
            }
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            throw new MissingCredentialException("the credential " + file + " cannot be read ("
                    + e.getMessage() + "). Check its owner and its mode.", e);
        }

        String password = decode(bytes, file);
        // Only the byte copy is zeroed; the decoded String stays until it is collected.
        Arrays.fill(bytes, (byte) 0);
        // A file holding only a line break decodes to "" and is refused here, like a zero-byte
        // file.
        if (password.isEmpty()) {
            throw new MissingCredentialException("the credential " + file + " is empty. " + provisioningHint());
        }

        return new Credential(password, file);
    }

    /**
     * CREDENTIALS_DIRECTORY wins: when it is set, ServiceMasterPasswordFile is ignored even if it
     * is also set.
     */
    private static Path locate(Function<String, String> settings, Function<String, String> environment)
            throws MissingCredentialException {

        // trimmed turns null and blank values into null, so a setting of spaces counts as unset.
        String directory = trimmed(environment.apply(CREDENTIALS_DIRECTORY));
        String explicit = trimmed(settings.apply(CREDENTIAL_FILE_SETTING));

        if (directory != null) {
            String name = trimmed(settings.apply(CREDENTIAL_NAME_SETTING));
            if (name == null) {
                name = DEFAULT_CREDENTIAL_NAME;
            } else if (name.contains("/") || name.contains("\\") || name.contains("..")) {
                throw new MissingCredentialException("ServiceMasterPasswordCredential='" + name
                        + "' is not a credential name: it is the name used in the unit's LoadCredential=, with no folder in it.");
            }
            return path(directory, CREDENTIALS_DIRECTORY + "='" + directory + "'").resolve(name);
        }

        if (explicit != null) {
            // Rejected when not absolute, so the result never depends on the service's working
            // directory.
            Path file = path(explicit, CREDENTIAL_FILE_SETTING + "='" + explicit + "'");
            if (!file.isAbsolute()) {
                throw new MissingCredentialException(CREDENTIAL_FILE_SETTING + "='" + explicit
                        + "' is not an absolute path. A credential is named by its full path, so that it does not depend on the working directory of the service.");
            }
            return file;
        }

        throw new MissingCredentialException("no master password credential was provided. " + provisioningHint());
    }

    /**
     * Turns InvalidPathException into a readable refusal; what describes the offending setting for
     * the message.
     */
    private static Path path(String value, String what) throws MissingCredentialException {
        try {
            return Path.of(value);
        } catch (InvalidPathException e) {
            throw new MissingCredentialException(what + " is not a path on this system (" + e.getReason()
                    + "). " + provisioningHint(), e);
        }
    }

    /**
     * How a credential is provided, as it appears in the unit file.
     */
    static String provisioningHint() {
        return "Provide it through systemd: LoadCredential=" + DEFAULT_CREDENTIAL_NAME
                + ":/etc/broadsql/master-password in the unit, the file owned by root and mode 0400. "
                + "See the Linux service documentation.";
    }

    /**
     * A file that anyone but its owner may reach is not a credential.
     */
    private static final Set<PosixFilePermission> FORBIDDEN = Set.of(PosixFilePermission.GROUP_READ,
            PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE);

    private static void refusePermissions(Path file) throws MissingCredentialException {
        // With no POSIX view, as on a non-POSIX file system, the mode check is skipped entirely.
        if (Files.getFileAttributeView(file, PosixFileAttributeView.class) == null) {
            return;
        }

        Set<PosixFilePermission> permissions;
        try {
            permissions = Files.getPosixFilePermissions(file, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException | UnsupportedOperationException e) {
            return;
        }

        // Sorted so the message is stable, e.g. a 0644 file lists GROUP_READ, OTHERS_READ. Owner
        // bits are never reported.
        List<String> offending = permissions.stream().filter(FORBIDDEN::contains).map(Enum::name).sorted().toList();
        if (!offending.isEmpty()) {
            throw new MissingCredentialException("the credential " + file + " can be reached by other accounts ("
                    + String.join(", ", offending) + "). Only its owner may: chmod 0400 " + file
                    + ", or let systemd provide it with LoadCredential=.");
        }
    }

    /**
     * A password is UTF-8 text. A trailing line break is not part of it: a
     * mistaken one must not exclude the password that was meant. No other
     * whitespace is removed.
     */
    private static String decode(byte[] bytes, Path file) throws MissingCredentialException {
        String text;
        try {
            // REPORT makes invalid UTF-8 throw instead of being silently replaced by U+FFFD, which
            // would change the password.
            text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            throw new MissingCredentialException("the credential " + file
                    + " is not UTF-8 text. Write the password as plain UTF-8, with no byte order mark.", e);
        }

        // The decoder keeps a leading U+FEFF as a character, so it has to be caught after
        // decoding.
        if (text.startsWith("\uFEFF")) {
            throw new MissingCredentialException("the credential " + file
                    + " starts with a byte order mark, which would become part of the password. Write it without one.");
        }
        // Only one line break is removed: "abc\r\n" gives "abc", and "abc\n\n" gives "abc\n".
        if (text.endsWith("\r\n")) {
            return text.substring(0, text.length() - 2);
        } else if (text.endsWith("\n")) {
            return text.substring(0, text.length() - 1);
        }
        return text;
    }

    private static String trimmed(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
