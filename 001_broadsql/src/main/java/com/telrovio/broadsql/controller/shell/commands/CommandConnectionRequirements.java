package com.telrovio.broadsql.controller.shell.commands;

import java.util.Set;

/**
 * Classifies commands by whether they require an active database connection.
 *
 * <p>Matching is by the command's simple class name, so the classification
 * stays independent of package layout.</p>
 */
public final class CommandConnectionRequirements {

    /**
     * Commands whose need for a database depends on the statement they run.
     */
    static final Set<String> STATEMENT_DEPENDENT = Set.of(
            "CommandLet", "CommandDumpTable", "CommandCopyResult");

    /**
     * Commands that need an open database connection — everything that reads or
     * writes the connected database or reaches its objects.
     */
    static final Set<String> WITH_DATABASE = Set.of(
            "CommandDefault", "CommandAll",
            "CommandCnt", "CommandExpand", "CommandRepeat", "CommandDescr",
            "CommandFindForeignKeys", "CommandFindIndexes",
            "CommandShowAutoCommit", "CommandShowCatalogs", "CommandShowColumn",
            "CommandShowDbInfo", "CommandShowForeignKeys", "CommandShowIndexes",
            "CommandShowPrimaryKeys", "CommandShowReferences", "CommandShowSchemas",
            "CommandShowTables", "CommandShowViews",
            "CommandSetAutoCommit", "CommandSetSchema", "CommandSetConnectionPassword",
            "CommandExport",
            "CommandCompareTableStructure", "CommandLinkTable",
            "CommandDirectLoadDirect", "CommandDirectLoadBatch"
    );

    /**
     * Commands that work without a database connection — configuration,
     * connection management, the Function Library, the JavaScript Library, and
     * client-side utilities.
     */
    static final Set<String> WITHOUT_DATABASE = Set.of(
            "CommandHelp", "CommandVersion", "CommandSyntax", "CommandCls", "CommandPrint", "CommandEcho", "CommandRuntime",
            "CommandShowDrivers", "CommandShowExtensionErrors", "CommandShowSessions",
            "CommandScriptEngines", "CommandShowQuery", "CommandFormat", "CommandShowScriptVariables", "CommandListVariable",
            "CommandConnect", "CommandDisconnect", "CommandEnv", "CommandLogout",
            "CommandTestConnection", "CommandReloadVault", "CommandConfig", "CommandConfigApi",
            "CommandManageConnectionAdd", "CommandManageConnectionEdit",
            "CommandManageConnectionDelete", "CommandManageConnectionDeleteHard",
            "CommandManageConnectionReactivate", "CommandDuplicateConnection",
            "CommandManageGroupAdd", "CommandManageGroupEdit", "CommandManageGroupDelete",
            "CommandManageEnvironmentAdd", "CommandManageEnvironmentEdit", "CommandManageEnvironmentDelete",
            "CommandPurgeGroup", "CommandPurgeEnvironment", "CommandPurgeConnection",
            "CommandShowExtensions",
            "CommandManageLoginScriptLineAdd", "CommandManageLoginScriptLineEdit",
            "CommandManageLoginScriptLineDelete", "CommandManageLoginScriptLineMove",
            "CommandShowLoginScript", "CommandSyncTypeCatalog", "CommandFixInstanceEnvironmentSwap",
            "CommandShowAllConnections", "CommandShowConnection", "CommandShowInactiveConnections",
            "CommandShowAllGroups", "CommandShowAllEnvironments", "CommandShowEnvironments",
            "CommandSetMasterPassword", "CommandSetListMode", "CommandSetSeparator", "CommandSetTraceMode",
            "CommandLibList",
            "CommandLibFind", "CommandLibShow", "CommandLibTree", "CommandLibLint", "CommandLibDel",
            "CommandLibUndo", "CommandLibRestore", "CommandLibEdit", "CommandLibRun", "CommandExternalFile", "CommandEdit",
            "CommandOnError", "CommandOutput",
            "CommandJsList", "CommandJsFind", "CommandJsRun", "CommandJsEval", "CommandRun", "CommandVar",
            "CommandShowAllApis", "CommandShowApiEnvironment", "CommandShowApiEnvironments",
            "CommandShowEndpoint", "CommandShowEndpoints",
            "CommandApiExecuteEndpoint",
            "CommandApiImportBruno"
    );

    private CommandConnectionRequirements() {
    }

    /**
     * Returns {@code true} when the given command needs an open database
     * connection to run, i.e. it is not in {@link #WITHOUT_DATABASE};
     * unclassified commands therefore require a database.
     */
    public static boolean requiresDatabase(Command command) {
        // Only WITHOUT_DATABASE is consulted, so members of WITH_DATABASE and STATEMENT_DEPENDENT
        // both return true, as does any command missing from all three sets. A new command
        // therefore needs a database until it is listed here. A null command throws a
        // NullPointerException.
        return !WITHOUT_DATABASE.contains(command.getClass().getSimpleName());
    }

    /**
     * Returns {@code true} when the given command class is classified in one of
     * the three sets.
     */
    public static boolean isClassified(Class<? extends Command> commandClass) {
        // Matching is by simple name only, so two classes with the same simple name in different
        // packages are classified alike.
        String name = commandClass.getSimpleName();
        // True if the name is in any of the sets. A name listed in more than one set is still
        // simply classified, and nothing here rejects such overlaps.
        return WITHOUT_DATABASE.contains(name)
                || WITH_DATABASE.contains(name)
                || STATEMENT_DEPENDENT.contains(name);
    }

}
