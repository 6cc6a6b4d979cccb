/*
 * Tests the desk's command policy: which command classes it refuses and with what reason. It
 * checks how apply swaps refused commands in a loaded command list for replacements that keep
 * their keywords and throw on execute. It also checks which typed lines are refused before
 * reaching any command.
 */
package com.telrovio.broadsql.desk.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.commands.CommandList;
import com.telrovio.broadsql.controller.shell.commands.ConsoleCommandLoader;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandPurgeGroup;
import com.telrovio.broadsql.controller.shell.commands.core.help.CommandVersion;
import com.telrovio.broadsql.controller.shell.commands.core.io.CommandLogout;
import com.telrovio.broadsql.controller.shell.commands.core.misc.CommandCls;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowExtensions;
import com.telrovio.broadsql.controller.shell.output.ShellConsole;

import org.junit.jupiter.api.Test;

class WorkspaceCommandPolicyTest {

    /** An extension's command. */
    public static class Extension extends CommandCls {
    }

    @Test
    void verdictsAllowedRefusedByClassOrByNameAndNotYetAvailable() throws Exception {
        // A null reason means the command is allowed; otherwise the text is the refusal given for
        // it.
        assertNull(WorkspaceCommandPolicy.unavailableReason(CommandVersion.class));
        assertNull(WorkspaceCommandPolicy.unavailableReason(CommandShowExtensions.class));
        assertEquals(WorkspaceCommandPolicy.LOGOUT, WorkspaceCommandPolicy.unavailableReason(CommandLogout.class));
        // Named only by class name: found when it is on the class path.
        assertEquals(WorkspaceCommandPolicy.CONFIGURATION, WorkspaceCommandPolicy.unavailableReason(CommandPurgeGroup.class));
        // The class named by SHAWER_COMMAND is loaded by name, so this line throws
        // ClassNotFoundException when it is absent from the class path.
        assertEquals(WorkspaceCommandPolicy.SHAWER, WorkspaceCommandPolicy.unavailableReason(
                Class.forName(WorkspaceCommandPolicy.SHAWER_COMMAND).asSubclass(Command.class)));
        // Not built in (an extension's command): not refused; built in but not named: not yet available.
        assertNull(WorkspaceCommandPolicy.unavailableReason(Extension.class));
        assertEquals(WorkspaceCommandPolicy.NOT_CLASSIFIED, WorkspaceCommandPolicy.unavailableReason(CommandCls.Unnamed.class));
    }

    @Test
    void applyReplacesRefusedCommandsKeepingTheirKeywords() {
        // Loads the console's full built-in command list, with a shell console writing to standard
        // output.
        CommandList commands = new ConsoleCommandLoader().load(null, new ShellConsole(null, System.out));
        Command version = commands.get("VERSION");
        // Allowed entries must stay the very same objects; refused ones become
        // WorkspaceUnavailableCommand instances that remember the class they replaced.
        WorkspaceCommandPolicy.apply(commands);

        assertSame(version, commands.get("VERSION"));
        WorkspaceUnavailableCommand logout = (WorkspaceUnavailableCommand) commands.get("LOGOUT");
        assertSame(CommandLogout.class, logout.getReplaced());
        assertTrue(commands.get("PURGE GROUP") instanceof WorkspaceUnavailableCommand);
        // The thrown message joins the keyword, a fixed text and the policy's reason.
        BroadSQLException refused = assertThrows(BroadSQLException.class, () -> logout.execute("LOGOUT"));
        assertEquals("LOGOUT is not available in BroadSQL Desk: " + WorkspaceCommandPolicy.LOGOUT, refused.getMessage());
    }

    @Test
    void exitAndConnectCdfAreRefusedBeforeDispatch() {
        // Refusal ignores case, surrounding blanks and trailing semicolons; a word that only
        // starts with EXIT, a CONNECT to another name, and null are not refused.
        assertEquals(WorkspaceCommandPolicy.EXIT, WorkspaceCommandPolicy.refusalBeforeDispatch(" exit ;;"));
        assertEquals(WorkspaceCommandPolicy.CDF, WorkspaceCommandPolicy.refusalBeforeDispatch("connect $cdf;"));
        assertNull(WorkspaceCommandPolicy.refusalBeforeDispatch("CONNECT WORLD;"));
        assertNull(WorkspaceCommandPolicy.refusalBeforeDispatch("EXITS"));
        assertNull(WorkspaceCommandPolicy.refusalBeforeDispatch(null));
    }
}
