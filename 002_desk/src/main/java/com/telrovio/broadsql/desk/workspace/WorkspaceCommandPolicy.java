package com.telrovio.broadsql.desk.workspace;

import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.commands.CommandCategoryCatalog;
import com.telrovio.broadsql.controller.shell.commands.CommandList;
import com.telrovio.broadsql.controller.shell.commands.core.api.CommandApiExecuteEndpoint;
import com.telrovio.broadsql.controller.shell.commands.core.api.CommandApiImportBruno;
import com.telrovio.broadsql.controller.shell.commands.core.api.CommandRun;
import com.telrovio.broadsql.controller.shell.commands.core.api.CommandShowAllApis;
import com.telrovio.broadsql.controller.shell.commands.core.api.CommandShowApiEnvironment;
import com.telrovio.broadsql.controller.shell.commands.core.api.CommandShowApiEnvironments;
import com.telrovio.broadsql.controller.shell.commands.core.api.CommandShowEndpoint;
import com.telrovio.broadsql.controller.shell.commands.core.api.CommandShowEndpoints;
import com.telrovio.broadsql.controller.shell.commands.core.api.CommandSyntax;
import com.telrovio.broadsql.controller.shell.commands.core.api.CommandVar;
import com.telrovio.broadsql.controller.shell.commands.core.compare.CommandCompareTableStructure;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandConfig;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandConfigApi;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandDuplicateConnection;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandFixInstanceEnvironmentSwap;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageConnectionAdd;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageConnectionDelete;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageConnectionDeleteHard;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageConnectionEdit;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageConnectionReactivate;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageEnvironmentAdd;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageEnvironmentDelete;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageEnvironmentEdit;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageGroupAdd;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageGroupDelete;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageGroupEdit;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageLoginScriptLineAdd;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageLoginScriptLineDelete;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageLoginScriptLineEdit;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandManageLoginScriptLineMove;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandSyncTypeCatalog;
import com.telrovio.broadsql.controller.shell.commands.core.export.CommandCopyResult;
import com.telrovio.broadsql.controller.shell.commands.core.export.CommandDumpTable;
import com.telrovio.broadsql.controller.shell.commands.core.export.CommandExport;
import com.telrovio.broadsql.controller.shell.commands.core.help.CommandHelp;
import com.telrovio.broadsql.controller.shell.commands.core.help.CommandVersion;
import com.telrovio.broadsql.controller.shell.commands.core.io.CommandConnect;
import com.telrovio.broadsql.controller.shell.commands.core.io.CommandDisconnect;
import com.telrovio.broadsql.controller.shell.commands.core.io.CommandEnv;
import com.telrovio.broadsql.controller.shell.commands.core.io.CommandLogout;
import com.telrovio.broadsql.controller.shell.commands.core.io.CommandReloadVault;
import com.telrovio.broadsql.controller.shell.commands.core.io.CommandTestConnection;
import com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibDel;
import com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibEdit;
import com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibFind;
import com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibLint;
import com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibList;
import com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibRestore;
import com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibRun;
import com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibShow;
import com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibTree;
import com.telrovio.broadsql.controller.shell.commands.core.library.CommandLibUndo;
import com.telrovio.broadsql.controller.shell.commands.core.misc.CommandCls;
import com.telrovio.broadsql.controller.shell.commands.core.misc.CommandLinkTable;
import com.telrovio.broadsql.controller.shell.commands.core.misc.CommandPrint;
import com.telrovio.broadsql.controller.shell.commands.core.misc.CommandRuntime;
import com.telrovio.broadsql.controller.shell.commands.core.script.CommandEcho;
import com.telrovio.broadsql.controller.shell.commands.core.script.CommandLet;
import com.telrovio.broadsql.controller.shell.commands.core.script.CommandListVariable;
import com.telrovio.broadsql.controller.shell.commands.core.script.CommandOnError;
import com.telrovio.broadsql.controller.shell.commands.core.script.CommandOutput;
import com.telrovio.broadsql.controller.shell.commands.core.script.CommandShowScriptVariables;
import com.telrovio.broadsql.controller.shell.commands.core.scripting.CommandJsEval;
import com.telrovio.broadsql.controller.shell.commands.core.scripting.CommandJsFind;
import com.telrovio.broadsql.controller.shell.commands.core.scripting.CommandJsList;
import com.telrovio.broadsql.controller.shell.commands.core.scripting.CommandJsRun;
import com.telrovio.broadsql.controller.shell.commands.core.set.CommandSetAutoCommit;
import com.telrovio.broadsql.controller.shell.commands.core.set.CommandSetConnectionPassword;
import com.telrovio.broadsql.controller.shell.commands.core.set.CommandSetListMode;
import com.telrovio.broadsql.controller.shell.commands.core.set.CommandSetMasterPassword;
import com.telrovio.broadsql.controller.shell.commands.core.set.CommandSetSchema;
import com.telrovio.broadsql.controller.shell.commands.core.set.CommandSetSeparator;
import com.telrovio.broadsql.controller.shell.commands.core.set.CommandSetTraceMode;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandDescr;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandFindForeignKeys;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandFindIndexes;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowAllConnections;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowAllEnvironments;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowAllGroups;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowAutoCommit;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowCatalogs;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowColumn;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowConnection;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowDbInfo;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowDrivers;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowEnvironments;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowExtensionErrors;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowForeignKeys;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowInactiveConnections;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowIndexes;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowLoginScript;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowPrimaryKeys;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowQuery;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowReferences;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowSchemas;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowSessions;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowTables;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowViews;
import com.telrovio.broadsql.controller.shell.commands.core.sql.CommandAll;
import com.telrovio.broadsql.controller.shell.commands.core.sql.CommandCnt;
import com.telrovio.broadsql.controller.shell.commands.core.sql.CommandDefault;
import com.telrovio.broadsql.controller.shell.commands.core.sql.CommandExpand;
import com.telrovio.broadsql.controller.shell.commands.core.sql.CommandExternalFile;
import com.telrovio.broadsql.controller.shell.commands.core.sql.CommandFormat;
import com.telrovio.broadsql.controller.shell.commands.core.sql.CommandRepeat;
import com.telrovio.broadsql.controller.shell.commands.extensions.CommandDirectLoadBatch;
import com.telrovio.broadsql.controller.shell.commands.extensions.CommandDirectLoadDirect;
import com.telrovio.broadsql.controller.shell.commands.extensions.CommandEdit;
import com.telrovio.broadsql.controller.shell.commands.extensions.CommandScriptEngines;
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
        UNAVAILABLE.put(CommandConfigApi.class, CONFIGURATION);
        UNAVAILABLE.put(CommandManageConnectionAdd.class, CONFIGURATION);
        UNAVAILABLE.put(CommandManageConnectionEdit.class, CONFIGURATION);
        UNAVAILABLE.put(CommandManageConnectionDelete.class, CONFIGURATION);
        UNAVAILABLE.put(CommandDuplicateConnection.class, CONFIGURATION);
        UNAVAILABLE.put(CommandManageConnectionReactivate.class, CONFIGURATION);
        UNAVAILABLE.put(CommandManageGroupAdd.class, CONFIGURATION);
        UNAVAILABLE.put(CommandManageGroupEdit.class, CONFIGURATION);
        UNAVAILABLE.put(CommandManageGroupDelete.class, CONFIGURATION);
        UNAVAILABLE.put(CommandManageEnvironmentAdd.class, CONFIGURATION);
        UNAVAILABLE.put(CommandManageEnvironmentEdit.class, CONFIGURATION);
        UNAVAILABLE.put(CommandManageEnvironmentDelete.class, CONFIGURATION);
        UNAVAILABLE.put(CommandManageLoginScriptLineAdd.class, CONFIGURATION);
        UNAVAILABLE.put(CommandManageLoginScriptLineEdit.class, CONFIGURATION);
        UNAVAILABLE.put(CommandManageLoginScriptLineDelete.class, CONFIGURATION);
        UNAVAILABLE.put(CommandManageLoginScriptLineMove.class, CONFIGURATION);

        // — External editor entry points.
        UNAVAILABLE.put(CommandEdit.class, EDITOR);
        UNAVAILABLE.put(CommandLibEdit.class, EDITOR);

        // — Password prompts.
        UNAVAILABLE.put(CommandSetConnectionPassword.class, PASSWORD);
        UNAVAILABLE.put(CommandSetMasterPassword.class, PASSWORD);

        // — Remaining configuration maintenance and session end.
        UNAVAILABLE.put(CommandManageConnectionDeleteHard.class, MAINTENANCE);
        UNAVAILABLE.put(CommandReloadVault.class, MAINTENANCE);
        UNAVAILABLE.put(CommandFixInstanceEnvironmentSwap.class, MAINTENANCE);
        UNAVAILABLE.put(CommandSyncTypeCatalog.class, MAINTENANCE);
        UNAVAILABLE.put(CommandLogout.class, LOGOUT);

        // — Console-only screen control and host integration.
        UNAVAILABLE.put(CommandCls.class, CLS);
        UNAVAILABLE.put(CommandRuntime.class, RUNTIME);

        // — Desk control.
        UNAVAILABLE.put(CommandWeb.class, WEB);

        // — Commands allowed in the Workspace.
        ALLOWED.add(CommandApiExecuteEndpoint.class);
        ALLOWED.add(CommandApiImportBruno.class);
        ALLOWED.add(CommandRun.class);
        ALLOWED.add(CommandShowAllApis.class);
        ALLOWED.add(CommandShowApiEnvironment.class);
        ALLOWED.add(CommandShowApiEnvironments.class);
        ALLOWED.add(CommandShowEndpoint.class);
        ALLOWED.add(CommandShowEndpoints.class);
        ALLOWED.add(CommandSyntax.class);
        ALLOWED.add(CommandVar.class);
        ALLOWED.add(CommandCompareTableStructure.class);
        ALLOWED.add(CommandCopyResult.class);
        ALLOWED.add(CommandDumpTable.class);
        ALLOWED.add(CommandExport.class);
        ALLOWED.add(CommandHelp.class);
        ALLOWED.add(CommandVersion.class);
        ALLOWED.add(CommandConnect.class);
        ALLOWED.add(CommandDisconnect.class);
        ALLOWED.add(CommandEnv.class);
        ALLOWED.add(CommandTestConnection.class);
        ALLOWED.add(CommandLibDel.class);
        ALLOWED.add(CommandLibFind.class);
        ALLOWED.add(CommandLibLint.class);
        ALLOWED.add(CommandLibList.class);
        ALLOWED.add(CommandLibRestore.class);
        ALLOWED.add(CommandLibRun.class);
        ALLOWED.add(CommandLibShow.class);
        ALLOWED.add(CommandLibTree.class);
        ALLOWED.add(CommandLibUndo.class);
        ALLOWED.add(CommandLinkTable.class);
        ALLOWED.add(CommandPrint.class);
        ALLOWED.add(CommandEcho.class);
        ALLOWED.add(CommandLet.class);
        ALLOWED.add(CommandListVariable.class);
        ALLOWED.add(CommandOnError.class);
        ALLOWED.add(CommandOutput.class);
        ALLOWED.add(CommandShowScriptVariables.class);
        ALLOWED.add(CommandJsEval.class);
        ALLOWED.add(CommandJsFind.class);
        ALLOWED.add(CommandJsList.class);
        ALLOWED.add(CommandJsRun.class);
        ALLOWED.add(CommandSetAutoCommit.class);
        ALLOWED.add(CommandSetListMode.class);
        ALLOWED.add(CommandSetSchema.class);
        ALLOWED.add(CommandSetSeparator.class);
        ALLOWED.add(CommandSetTraceMode.class);
        ALLOWED.add(CommandDescr.class);
        ALLOWED.add(CommandFindForeignKeys.class);
        ALLOWED.add(CommandFindIndexes.class);
        ALLOWED.add(CommandShowAllConnections.class);
        ALLOWED.add(CommandShowAllEnvironments.class);
        ALLOWED.add(CommandShowAllGroups.class);
        ALLOWED.add(CommandShowAutoCommit.class);
        ALLOWED.add(CommandShowCatalogs.class);
        ALLOWED.add(CommandShowColumn.class);
        ALLOWED.add(CommandShowConnection.class);
        ALLOWED.add(CommandShowDbInfo.class);
        ALLOWED.add(CommandShowDrivers.class);
        ALLOWED.add(CommandShowExtensionErrors.class);
        ALLOWED.add(CommandShowForeignKeys.class);
        ALLOWED.add(CommandShowEnvironments.class);
        ALLOWED.add(CommandShowInactiveConnections.class);
        ALLOWED.add(CommandShowIndexes.class);
        ALLOWED.add(CommandShowLoginScript.class);
        ALLOWED.add(CommandShowPrimaryKeys.class);
        ALLOWED.add(CommandShowQuery.class);
        ALLOWED.add(CommandShowReferences.class);
        ALLOWED.add(CommandShowSchemas.class);
        ALLOWED.add(CommandShowSessions.class);
        ALLOWED.add(CommandShowTables.class);
        ALLOWED.add(CommandShowViews.class);
        ALLOWED.add(CommandAll.class);
        ALLOWED.add(CommandCnt.class);
        ALLOWED.add(CommandDefault.class);
        ALLOWED.add(CommandExpand.class);
        ALLOWED.add(CommandExternalFile.class);
        ALLOWED.add(CommandFormat.class);
        ALLOWED.add(CommandRepeat.class);
        ALLOWED.add(CommandDirectLoadBatch.class);
        ALLOWED.add(CommandDirectLoadDirect.class);
        ALLOWED.add(CommandScriptEngines.class);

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
        String packageName = commandClass.getName();
        if (packageName.equals(SHAWER_COMMAND)) {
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
    public static java.util.Set<Class<? extends Command>> allowedCommands() {
        return java.util.Collections.unmodifiableSet(ALLOWED);
    }

    /**
     * The built-in command types kept out of the Workspace, with the reason shown to the user.
     *
     * @return an immutable view of the refused command types and their reasons
     */
    public static java.util.Map<Class<? extends Command>, String> unavailableCommands() {
        return java.util.Collections.unmodifiableMap(UNAVAILABLE);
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
        java.util.Map<Command, WorkspaceUnavailableCommand> replaced = new java.util.IdentityHashMap<>();

        for (java.util.Map.Entry<String, Command> entry : workspaceCommands.entrySet()) {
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
        String upper = text.toUpperCase(java.util.Locale.ROOT);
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
