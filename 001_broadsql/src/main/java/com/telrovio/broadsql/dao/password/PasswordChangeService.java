package com.telrovio.broadsql.dao.password;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.dao.DatabaseConnection;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;
import com.telrovio.broadsql.dao.JdbcConnector;
import com.telrovio.broadsql.dao.model.DatabaseDefinition;
import com.telrovio.broadsql.dao.model.EnvironmentDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changes the password of the database account of the active session and saves
 * the new password for the saved connection.
 *
 * <p>The change is verified with a new connection before it is saved. The result
 * distinguishes a statement the database refused, a change whose outcome cannot be
 * established, and a change that was made (saved or not).
 */
public final class PasswordChangeService {

    private static final Logger log = LoggerFactory.getLogger(PasswordChangeService.class);

    private final DatabaseDefinitionsVault identityFactoryService;
    private final DatabaseConnection sessionHolder;

    public PasswordChangeService(DatabaseDefinitionsVault identityFactoryService,
                                 DatabaseConnection sessionHolder) {
        this.identityFactoryService = identityFactoryService;
        this.sessionHolder = sessionHolder;
    }

    /** The message for a connection whose database type is not supported. */
    public static String unsupportedMessage(String connectionId, String dbType) {
        return "SET PASSWORD changes database passwords only on H2 and HSQLDB. Connection '" + connectionId
                + "' is a " + StringUtils.defaultIfBlank(dbType, "database of unknown type") + " connection. "
                + "To change the password of that account, use the tools of that database or your identity provider, "
                + "then update the password BroadSQL saved with EDIT CONNECTION " + connectionId + " or in CONFIG. "
                + "Nothing was changed.";
    }

    /**
     * Everything known about the change before the password is entered.
     *
     * @param environment the saved environment of the connection (may be blank)
     * @param production  whether {@code environment} is flagged as production; when
     *                    the environments cannot be read it is treated as production
     * @param sameAccount other saved connections with the same URL and account name,
     *                    which still hold the previous password after a change
     * @param maxStoredLength how many characters of the saved password may be stored,
     *                    the file password and a space included
     * @param filePassword  the file password of an encrypted H2 database, which is
     *                    prepended to the saved password ({@code null} otherwise)
     */
    public record Target(DatabaseDefinition definition,
                         PasswordChangeProvider provider,
                         String product,
                         String version,
                         String account,
                         String environment,
                         boolean production,
                         List<String> sameAccount,
                         int maxStoredLength,
                         String filePassword) {
        public String connectionId() {
            return definition.getId();
        }
    }

    public enum Status {
        /** Changed in the database and saved in BroadSQL. */
        CHANGED_AND_SAVED,
        /** Changed in the database, saving in BroadSQL failed: the saved password is stale. */
        CHANGED_NOT_SAVED,
        /**
         * The database kept the password: it refused the change, or a new connection
         * works only with the previous password.
         */
        NOT_CHANGED,
        /**
         * A new connection fails with both the previous and the new password, so the
         * outcome of the change cannot be established. BroadSQL still holds the
         * previous password.
         */
        UNKNOWN
    }

    public record Result(Status status, List<String> lines) {
    }

    /**
     * Read-only checks, in this order: active session, supported type, saved connection is the
     * session, engine, session account, no pending work. Each failure throws before anything is
     * changed. The returned Target feeds checkNewPassword and change.
     */
    public Target preflight(String connectionId) throws BroadSQLException {
        if (sessionHolder == null || !sessionHolder.hasConnection() || sessionHolder.getPlatform() == null) {
            throw new BroadSQLException("No active database connection.\nUse CONNECT <connection> first.");
        }

        DatabaseDefinition current = sessionHolder.getPlatform();
        // The saved type chooses the provider. The product check below confirms it against the
        // live database.
        PasswordChangeProvider provider = PasswordChangeProvider.forType(current.getDbType());
        if (provider == null) {
            throw new BroadSQLException(unsupportedMessage(connectionId, current.getDbType()));
        }

        // The new password is saved on the saved connection, so the session must be
        // that connection.
        DatabaseDefinition saved = identityFactoryService.getDatabaseConnection(connectionId);
        // Ids compare case-insensitively.
        if (saved == null || !saved.getId().equalsIgnoreCase(current.getId())) {
            throw new BroadSQLException("SET PASSWORD: connection '" + connectionId
                    + "' is not a saved, active connection. Nothing was changed.");
        }

        String product;
        String version;
        String account;
        try {
            // This is the session's own connection, and it is not closed here.
            Connection connection = sessionHolder.getDirectConnection();
            DatabaseMetaData meta = connection.getMetaData();
            product = meta.getDatabaseProductName();
            version = meta.getDatabaseProductVersion();
            if (!provider.matchesProduct(product)) {
                // The saved type chose the provider; refuse when the database is
                // another engine.
                throw new BroadSQLException("SET PASSWORD refused: connection '" + connectionId
                        + "' is saved as " + current.getDbType() + " but the database is " + product
                        + ". Correct its type with EDIT CONNECTION. Nothing was changed.");
            }
            account = provider.sessionUser(connection);
        } catch (SQLException e) {
            // The saved password is masked in the driver message.
            throw new BroadSQLException("SET PASSWORD refused: the database could not be inspected ("
                    + new SecretRedactor(saved.getUserPassword()).describe(e) + "). Nothing was changed.");
        }

        // The statement changes the password of the session user, which must be the
        // account whose password the saved connection holds.
        if (account == null || StringUtils.isBlank(saved.getUserName())
                || !account.equalsIgnoreCase(saved.getUserName().trim())) {
            throw new BroadSQLException("SET PASSWORD refused: the session is logged in as "
                    + (account == null ? "an unknown account" : account) + ", but connection '" + connectionId
                    + "' saves the password of " + StringUtils.defaultIfBlank(saved.getUserName(), "no account")
                    + ". Nothing was changed.");
        }

        Boolean pending = sessionHolder.pendingWorkState();
        if (!Boolean.FALSE.equals(pending)) {
            // null means the pending state is unknown, which is refused as well.
            throw new BroadSQLException("SET PASSWORD refused: " + (pending == null
                    ? "BroadSQL cannot tell whether this connection has uncommitted changes"
                    : "this connection has uncommitted changes")
                    + ". Run COMMIT or ROLLBACK first. Nothing was changed.");
        }

        String environment = saved.getEnvironment();
        boolean production = isProduction(environment);

        List<String> sameAccount = new ArrayList<>();
        for (DatabaseDefinition other : identityFactoryService.getDatabaseConnections().values()) {
            // A match needs the same trimmed URL and user name, case ignored, and excludes this
            // connection itself.
            if (!other.getId().equalsIgnoreCase(saved.getId())
                    && StringUtils.equalsIgnoreCase(StringUtils.trim(other.getUrl()), StringUtils.trim(saved.getUrl()))
                    && StringUtils.equalsIgnoreCase(StringUtils.trim(other.getUserName()), StringUtils.trim(saved.getUserName()))) {
                sameAccount.add(other.getId());
            }
        }
        // Sorted so the ids are always listed in the same order.
        sameAccount.sort(Comparator.naturalOrder());

        // The saved password of an encrypted H2 database is the file password, a
        // space and the user password.
        String filePassword = null;
        // indexOf > 0 requires a non-empty file password before the first space, so "fp secret"
        // gives "fp". A leading space or no space leaves filePassword null.
        if (isEncryptedH2(saved) && saved.getUserPassword() != null
                && saved.getUserPassword().indexOf(' ') > 0) {
            filePassword = saved.getUserPassword().substring(0, saved.getUserPassword().indexOf(' '));
        }

        // maxStoredLength comes from passwordColumnLength, so checkNewPassword measures against
        // the saved column.
        return new Target(saved, provider, product, version, account, environment, production,
                sameAccount, identityFactoryService.passwordColumnLength(), filePassword);
    }

    /**
     * Validates the new password without changing anything.
     *
     * @return a reason for rejecting the password, or {@code null} when it is usable
     */
    public static String checkNewPassword(Target target, String newPassword) {
        if (newPassword == null || newPassword.isBlank()) {
            return "The new password cannot be empty or blank.";
        }
        for (int i = 0; i < newPassword.length(); i++) {
            char c = newPassword.charAt(i);
            // Rejects C0 control characters and DEL, so tab, CR and LF are refused. Other
            // characters pass, non-ASCII included.
            if (c < 0x20 || c == 0x7F) {
                return "The new password contains a control character (such as a tab).";
            }
        }
        String stored = storedValue(target, newPassword);
        // The limit applies to the stored value. With a limit of 64 and a 10-character file
        // password, the new password may have at most 53 characters (10 + 1 + 53).
        if (stored.length() > target.maxStoredLength()) {
            return "The new password is too long: BroadSQL saves at most " + target.maxStoredLength()
                    + " characters" + (target.filePassword() != null ? " for this encrypted H2 database, "
                    + "its file password and a space included" : "") + ".";
        }
        return null;
    }

    /**
     * The password value BroadSQL saves: the new password on its own, or for an
     * encrypted H2 database the file password, a space and the new password.
     */
    static String storedValue(Target target, String newPassword) {
        // For example, file password fp and new password np are stored as "fp np".
        return target.filePassword() == null ? newPassword : target.filePassword() + " " + newPassword;
    }

    /**
     * Performs the change, verifies it with a new connection and saves the new
     * password.
     */
    public Result change(Target target, String newPassword) {
        // The order matters: change in the database, verify with a new login, save with
        // compare-and-set, then rebind the session. Nothing is saved unless the new password logs
        // in. A failed save does not undo the database change.
        String id = target.connectionId();
        String oldStored = target.definition().getUserPassword();
        String newStored = storedValue(target, newPassword);
        // All three secrets are masked in every message this method returns or logs.
        SecretRedactor redactor = new SecretRedactor(oldStored, newStored, newPassword);
        List<String> lines = new ArrayList<>();

        Remote remote;
        String remoteProblem = null;
        try {
            // Runs on the session's own connection, as the session user checked in preflight.
            target.provider().change(sessionHolder.getDirectConnection(), target.account(), newPassword);
            remote = Remote.APPLIED;
        } catch (SQLException e) {
            remoteProblem = redactor.describe(e);
            // A refusal SQL state means the database kept the password. Any other SQL failure may
            // still have applied the change.
            remote = isRejection(e) ? Remote.REJECTED : Remote.UNKNOWN;
        } catch (RuntimeException e) {
            remoteProblem = redactor.redact(e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()));
            // A runtime failure always counts as an unknown outcome, never as a refusal.
            remote = Remote.UNKNOWN;
        }
        if (remoteProblem != null) {
            log.warn("SET PASSWORD on '{}': the change statement failed: {}", id, remoteProblem);
        }

        // Only a refusal skips verification, so no login is attempted with either password.
        if (remote == Remote.REJECTED) {
            lines.add("The database refused the password change (" + remoteProblem + "). The password was not "
                    + "changed, in the database or in BroadSQL.");
            return new Result(Status.NOT_CHANGED, lines);
        }

        // This also runs after an unknown outcome, since the statement may have taken effect.
        String newLogin = login(target.definition(), newStored, redactor);
        if (newLogin != null) {
            // The new password does not log in: check whether the previous one still does.
            String oldLogin = login(target.definition(), oldStored, redactor);
            // null means the previous password still opened a connection.
            if (oldLogin == null) {
                lines.add((remote == Remote.APPLIED
                        ? "The database accepted the statement, but a new connection with the new password failed ("
                        : "The password change did not complete (" + remoteProblem + "), and a new connection with the "
                        + "new password failed (") + newLogin + "). The database still accepts the previous password: "
                        + "the password was not changed, in the database or in BroadSQL.");
                return new Result(Status.NOT_CHANGED, lines);
            }
            // At most two logins are made in all, because the previous password is tried only
            // after the new one fails.
            lines.add("The outcome of the password change of connection '" + id + "' cannot be established: "
                    + "a new connection fails with the new password (" + newLogin + ") and with the previous one ("
                    + oldLogin + ").");
            lines.add("BroadSQL still holds the previous password. The database may now hold either one. "
                    + "Nothing else was tried, so that the account is not locked by repeated failures.");
            lines.add("To recover: ask an administrator of this database to set a known password for account "
                    + target.account() + ", then save it with EDIT CONNECTION " + id + " (or in CONFIG).");
            return new Result(Status.UNKNOWN, lines);
        }

        lines.add("Database password changed for account " + target.account() + " on " + target.product() + ".");
        lines.add("Verified with a new connection.");

        String saveProblem;
        try {
            // Writes only if the saved password is still oldStored. Exactly one changed row is the
            // only success.
            int changed = identityFactoryService.compareAndSetPassword(id, oldStored, newStored);
            saveProblem = changed == 1 ? null : "the saved connection was changed or deactivated meanwhile";
        } catch (BroadSQLException e) {
            saveProblem = redactor.redact(e.getMessage());
        }
        if (saveProblem != null) {
            // The database change is kept, so only the saved value is stale.
            log.warn("SET PASSWORD on '{}': database password changed, CDF not updated: {}", id, saveProblem);
            lines.add("The database password WAS changed, but BroadSQL could not save it (" + saveProblem + ").");
            lines.add("Save it now with EDIT CONNECTION " + id + " (or in CONFIG). Until then, a new connection to '"
                    + id + "' uses the previous password and fails. The database password was not changed back.");
            return new Result(Status.CHANGED_NOT_SAVED, lines);
        }

        // Let the open session use the newly saved definition.
        sessionHolder.rebindDefinition(identityFactoryService.getDatabaseConnection(id));

        lines.add("Saved in BroadSQL for connection '" + id + "'.");
        if (!target.sameAccount().isEmpty()) {
            lines.add("These saved connections use the same account and still hold the previous password: "
                    + String.join(", ", target.sameAccount()) + ". Update them with EDIT CONNECTION or in CONFIG.");
        }
        return new Result(Status.CHANGED_AND_SAVED, lines);
    }

    private enum Remote { APPLIED, REJECTED, UNKNOWN }

    /**
     * Opens a new connection with a copy of the saved connection that carries
     * {@code storedPassword}, to verify that password.
     *
     * @return {@code null} when the connection was opened, a redacted description otherwise
     */
    private String login(DatabaseDefinition saved, String storedPassword, SecretRedactor redactor) {
        // The copy carries storedPassword in place of the saved one, and the saved definition is
        // left untouched.
        DatabaseDefinition copy = new DatabaseDefinition(saved.getId(), saved.getDbType(), saved.getDbDriver(),
                saved.getUrl(), saved.getUserName(), storedPassword, saved.getDbName());
        copy.setEnvironment(saved.getEnvironment());
        copy.setDatabaseGroup(saved.getDatabaseGroup());
        try (Connection verification = JdbcConnector.openOrdinary(copy, identityFactoryService, "SET PASSWORD")) {
            // A null connection counts as a failed login.
            return verification == null ? "no connection" : null;
        } catch (SQLException e) {
            return redactor.describe(e);
        } catch (BroadSQLException | ReflectiveOperationException | RuntimeException e) {
            return redactor.redact(e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()));
        }
    }

    /**
     * Whether the SQL state of a failed statement marks a refusal by the database
     * (syntax or access rule, authorization, routine, data, grantor or role), as
     * opposed to a failure whose outcome is unknown.
     */
    private static boolean isRejection(SQLException e) {
        // A missing SQL state becomes empty, which is not a refusal, so the outcome counts as
        // unknown.
        String state = StringUtils.defaultString(e.getSQLState()).toUpperCase(Locale.ROOT);
        return state.startsWith("42") || state.startsWith("28") || state.startsWith("2F")
                || state.startsWith("22") || state.startsWith("0L") || state.startsWith("0P");
    }

    private static boolean isEncryptedH2(DatabaseDefinition definition) {
        return "H2".equalsIgnoreCase(definition.getDbType())
                && definition.getUrl() != null
                && definition.getUrl().toUpperCase(Locale.ROOT).replace(" ", "").contains(";CIPHER=");
    }

    /**
     * A blank or unlisted environment id is not production. Only a failure to read the
     * environments counts as production.
     */
    private boolean isProduction(String environment) {
        if (StringUtils.isBlank(environment)) {
            return false;
        }
        try {
            for (EnvironmentDefinition candidate : identityFactoryService.getEnvironmentDetails()) {
                if (environment.equalsIgnoreCase(candidate.getId())) {
                    return candidate.isProduction();
                }
            }
        } catch (BroadSQLException e) {
            // When the environments cannot be read, assume production.
            return true;
        }
        return false;
    }

}
