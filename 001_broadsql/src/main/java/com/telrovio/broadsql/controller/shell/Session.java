package com.telrovio.broadsql.controller.shell;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.dao.CdfProtection;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;

import java.io.File;
import java.nio.file.Files;

/**
 * The authenticated session: the master password unlocks the Connections Definition File (the
 * CDF, ServersFileName), which is created at the first start. LOGOUT ends it.
 */
public class Session {

    private final ConsoleSettings settings;
    private DatabaseDefinitionsVault vault;

    public Session(ConsoleSettings settings) {
        this.settings = settings;
    }

    /** Whether the CDF exists yet; the first start creates it with the master password given. */
    public boolean isCdfPresent() {
        File base = CdfProtection.h2DatabaseBase(settings.getProtectedPlatformsFileName());
        return base == null || Files.exists(CdfProtection.h2DataFile(base));
    }

    /** Unlocks the CDF with the master password, or creates it; a wrong password is refused. */
    public void authenticate(String masterPassword) throws BroadSQLException {
        vault = DatabaseDefinitionsVault.open(settings.getProtectedPlatformsFileName(), masterPassword);
    }

    /** Whether the master password was accepted and the session not ended since. */
    public boolean isAuthenticationCurrent() {
        return vault != null;
    }

    /** Ends the session: the master password must be given again. */
    public void logout() {
        vault = null;
    }

    /** The connections vault the master password unlocked. */
    public DatabaseDefinitionsVault getVault() {
        return vault;
    }
}
