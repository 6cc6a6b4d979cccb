package com.telrovio.broadsql.desk.workspace;

import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.commands.CommandCategoryCatalog;
import com.telrovio.broadsql.controller.shell.commands.CommandList;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandConfig;
import com.telrovio.broadsql.controller.shell.commands.core.export.CommandExport;
import com.telrovio.broadsql.controller.shell.commands.core.help.CommandVersion;
import com.telrovio.broadsql.controller.shell.commands.core.io.CommandConnect;
import com.telrovio.broadsql.controller.shell.commands.core.io.CommandDisconnect;
import com.telrovio.broadsql.controller.shell.commands.core.io.CommandLogout;
import com.telrovio.broadsql.controller.shell.commands.core.script.CommandListVariable;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowSessions;
import com.telrovio.broadsql.controller.shell.commands.core.sql.CommandDefault;
import com.telrovio.broadsql.controller.shell.commands.core.sql.CommandExternalFile;
import com.telrovio.broadsql.desk.CommandWeb;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Decides which console commands may run inside BroadSQL Desk.
 *
 * <p>Built-in commands are either on an explicit allowlist or refused: a refused command is kept visible
 * and turned into {@link WorkspaceUnavailableCommand}, which explains the limitation. A built-in command
 * that the policy does not classify is refused as not yet available. A command type that is not built in
 * is not refused by this policy.</p>
 */
public final class WorkspaceCommandPolicy {

    // Messages shown to the user, explaining what to do instead.
    static final String CONFIGURATION = "configuration is done in the BroadSQL console (or with CONFIG on Windows). A web configuration is planned.";
    static final String EDITOR        = "it opens the BroadSQL Editor. Type it in the BroadSQL console.";
    static final String PASSWORD      = "it asks for a password, which is never typed in the browser. Type it in the BroadSQL console.";
    static final String MAINTENANCE   = "it is a configuration maintenance command. Type it in the BroadSQL console.";
    static final String LOGOUT        = "it ends the whole BroadSQL session. Type it in the BroadSQL console; the Workspace closes with it.";
    static final String CLS           = "the journal is never cleared. Use Collapse all to tidy the page.";
    static final String RUNTIME       = "it runs an operating system command, which the Workspace does not offer.";
    static final String WEB           = "it controls BroadSQL Desk from the BroadSQL console.";
    static final String SHAWER        = "it controls ShaWeR, the web server that shows BroadSQL Desk, and asks for passwords. Type it in the BroadSQL console.";
    static final String SHAWER_COMMAND = "com.telrovio.shawer.command.CommandShawer";
    static final String EXIT          = "EXIT ends BroadSQL: type it in the BroadSQL console. To leave the Workspace, close the tab or type DESK STOP in the console.";
    static final String NOT_CLASSIFIED = "it is not yet available in BroadSQL Desk. Type it in the BroadSQL console.";
    // Refusal for a connection to the configuration database ($CDF).
    static final String CDF           = "CONNECT $CDF opens the configuration database with the master password. Type it in the BroadSQL console.";

    // Refused commands, each with the reason shown to the user.
    private static final Map<Class<? extends Command>, String> UNAVAILABLE = new LinkedHashMap<>();

    // Commands allowed to run in the Workspace.
    private static final Set<Class<? extends Command>> ALLOWED = new LinkedHashSet<>();

    static {
        // — Configuration management.
        UNAVAILABLE.put(CommandConfig.class, CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandConfigApi", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageConnectionAdd", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageConnectionEdit", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageConnectionDelete", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandDuplicateConnection", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageConnectionReactivate", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageGroupAdd", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageGroupEdit", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageGroupDelete", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageEnvironmentAdd", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageEnvironmentEdit", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageEnvironmentDelete", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageLoginScriptLineAdd", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageLoginScriptLineEdit", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageLoginScriptLineDelete", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageLoginScriptLineMove", CONFIGURATION);

        // — External editor entry points.
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.extensions.CommandEdit", EDITOR);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibEdit", EDITOR);

        // — Password prompts.
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.set.CommandSetConnectionPassword", PASSWORD);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.set.CommandSetMasterPassword", PASSWORD);

        // — Remaining configuration maintenance and session end.
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageConnectionDeleteHard", MAINTENANCE);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.io.CommandReloadVault", MAINTENANCE);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandFixInstanceEnvironmentSwap", MAINTENANCE);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandSyncTypeCatalog", MAINTENANCE);
        UNAVAILABLE.put(CommandLogout.class, LOGOUT);

        // — Console-only screen control and host integration.
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.misc.CommandCls", CLS);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.misc.CommandRuntime", RUNTIME);

        // — Desk control.
        UNAVAILABLE.put(CommandWeb.class, WEB);

        // — Commands allowed in the Workspace.
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.api.CommandApiExecuteEndpoint");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.api.CommandApiImportBruno");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.api.CommandRun");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.api.CommandShowAllApis");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.api.CommandShowApiEnvironment");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.api.CommandShowApiEnvironments");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.api.CommandShowEndpoint");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.api.CommandShowEndpoints");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.api.CommandSyntax");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.api.CommandVar");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.compare.CommandCompareTableStructure");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.export.CommandCopyResult");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.export.CommandDumpTable");
        ALLOWED.add(CommandExport.class);
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.help.CommandHelp");
        ALLOWED.add(CommandVersion.class);
        ALLOWED.add(CommandConnect.class);
        ALLOWED.add(CommandDisconnect.class);
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.io.CommandEnv");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.io.CommandTestConnection");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibDel");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibFind");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibLint");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibList");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibRestore");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibRun");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibShow");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibTree");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibUndo");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.misc.CommandLinkTable");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.misc.CommandPrint");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.script.CommandEcho");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.script.CommandLet");
        ALLOWED.add(CommandListVariable.class);
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.script.CommandOnError");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.script.CommandOutput");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.script.CommandShowScriptVariables");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.scripting.CommandJsEval");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.scripting.CommandJsFind");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.scripting.CommandJsList");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.scripting.CommandJsRun");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.set.CommandSetAutoCommit");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.set.CommandSetListMode");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.set.CommandSetSchema");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.set.CommandSetSeparator");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.set.CommandSetTraceMode");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandDescr");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandFindForeignKeys");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandFindIndexes");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowAllConnections");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowAllEnvironments");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowAllGroups");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowAutoCommit");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowCatalogs");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowColumn");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowConnection");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowDbInfo");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowDrivers");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowExtensionErrors");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowForeignKeys");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowEnvironments");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowInactiveConnections");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowIndexes");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowLoginScript");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowPrimaryKeys");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowQuery");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowReferences");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowSchemas");
        ALLOWED.add(CommandShowSessions.class);
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowTables");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowViews");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.sql.CommandAll");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.sql.CommandCnt");
        ALLOWED.add(CommandDefault.class);
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.sql.CommandExpand");
        ALLOWED.add(CommandExternalFile.class);
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.sql.CommandFormat");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.sql.CommandRepeat");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.extensions.CommandDirectLoadBatch");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.extensions.CommandDirectLoadDirect");
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.extensions.CommandScriptEngines");

        // — Types that may be missing from the class-path. Each is added only when it can be loaded.
        allowIfPresent("com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowExtensions");
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandPurgeGroup", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandPurgeEnvironment", CONFIGURATION);
        refuseIfPresent("com.telrovio.broadsql.controller.shell.commands.core.config.CommandPurgeConnection", CONFIGURATION);
    }

    private static void allowIfPresent(String className) {
        Class<? extends Command> commandClass = commandClass(className);
        if (commandClass != null) {
            ALLOWED.add(commandClass);
        }
    }

    private static void refuseIfPresent(String className, String reason) {
        Class<? extends Command> commandClass = commandClass(className);
        if (commandClass != null) {
            UNAVAILABLE.put(commandClass, reason);
        }
    }

    private static Class<? extends Command> commandClass(String className) {
        try {
            return Class.forName(className, false, WorkspaceCommandPolicy.class.getClassLoader()).asSubclass(Command.class);
        } catch (ClassNotFoundException | ClassCastException exception) {
            return null;
        } catch (LinkageError error) {
            // A class that cannot be linked is treated as absent.
            return null;
        }
    }

    private WorkspaceCommandPolicy() {}

    /**
     * Returns the reason a command class is not available in the Workspace, or {@code null} when the
     * command may run there.
     *
     * <p>A built-in command that is neither allowed nor refused gets a generic "not yet available" reason;
     * a command that is not built in gets {@code null}.</p>
     *
     * @param commandClass the command class found in the command list
     * @return the refusal reason for the Workspace, or {@code null} if the command can run in it
     */
    public static String unavailableReason(Class<? extends Command> commandClass) {
        if (commandClass.getName().equals(SHAWER_COMMAND)) {
            return SHAWER;
        }
        String reason = UNAVAILABLE.get(commandClass);
        if (reason == null && !ALLOWED.contains(commandClass)) {
            // Only built-in commands that the policy does not classify are refused here.
            if (!CommandCategoryCatalog.isBuiltIn(commandClass)) {
                return null;
            }

            return NOT_CLASSIFIED;
        }

        return reason;
    }

    /**
     * The built-in command types allowed to run in the Workspace.
     *
     * @return an immutable view of the allowed command types
     */
    public static Set<Class<? extends Command>> allowedCommands() {
        return Collections.unmodifiableSet(ALLOWED);
    }

    /**
     * The built-in command types kept out of the Workspace, with the reason shown to the user.
     *
     * @return an immutable view of the refused command types and their reasons
     */
    public static Map<Class<? extends Command>, String> unavailableCommands() {
        return Collections.unmodifiableMap(UNAVAILABLE);
    }

    /**
     * Replaces, in a command list built for the Workspace, every command that has an unavailable reason with
     * a refusal that explains the limitation. The command class and keywords are kept so that a user is
     * not left guessing which command was typed; its behaviour becomes an explanation. Other commands
     * are left untouched.
     *
     * <p>The console and its printer are wired onto each replacement here, so that the refusal has
     * somewhere to print its explanation.</p>
     *
     * @param workspaceCommands a command list that already holds the commands offered in the Workspace
     */
    public static void apply(CommandList workspaceCommands) {
        // A command registered under several IDs is the same object in the list, so it must be replaced once.
        // A map of identity (not equality) avoids both repeating the work and depending on equals().
        Map<Command, WorkspaceUnavailableCommand> replaced = new IdentityHashMap<>();

        for (Map.Entry<String, Command> entry : workspaceCommands.entrySet()) {
            Command command = entry.getValue();
            String reason = unavailableReason(command.getClass());
            if (reason == null) {
                continue;
            }

            WorkspaceUnavailableCommand refusal = replaced.computeIfAbsent(command,
                    original -> new WorkspaceUnavailableCommand(original.getClass(), original.getKeywords(), reason));
            refusal.setConsole(command.getConsole());
            refusal.setShellConsolePrinter(command.getShellConsolePrinter());
            entry.setValue(refusal);
        }
    }

    /**
     * Refuses, before the line reaches any command, EXIT and QUIT and a connection to the configuration
     * database ({@code $CDF}).
     *
     * <p>Every other line reaches the dispatcher as usual and is handled by the policy in
     * {@link #apply(CommandList)}.</p>
     *
     * @param line the full line the user typed; trailing semicolons are ignored
     * @return the refusal to send to the user, or {@code null} when the line may be dispatched
     */
    public static String refusalBeforeDispatch(String line) {
        if (line == null) {
            return null;
        }

        String text = line.trim();
        while (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }

        // EXIT and QUIT get the same refusal.
        String upper = text.toUpperCase(Locale.ROOT);
        if (upper.equals("EXIT") || upper.equals("QUIT")) {
            return EXIT;
        }

        String[] words = upper.split("\\s+");
        if (words.length >= 2) {
            String verb = words[0];
            if ((verb.equals("CONNECT") || verb.equals("OPEN") || verb.equals("CONN") || verb.equals("CON"))
                    && words[1].equals("$CDF")) {
                return CDF;
            }
        }

        return null;
    }
}
