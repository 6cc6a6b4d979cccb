package com.telrovio.broadsql.controller.shell.commands;

import com.telrovio.broadsql.controller.shell.commands.core.config.CommandConfig;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandPurgeConnection;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandPurgeEnvironment;
import com.telrovio.broadsql.controller.shell.commands.core.config.CommandPurgeGroup;
import com.telrovio.broadsql.controller.shell.commands.core.export.CommandExport;
import com.telrovio.broadsql.controller.shell.commands.core.help.CommandVersion;
import com.telrovio.broadsql.controller.shell.commands.core.io.CommandConnect;
import com.telrovio.broadsql.controller.shell.commands.core.io.CommandDisconnect;
import com.telrovio.broadsql.controller.shell.commands.core.io.CommandLogout;
import com.telrovio.broadsql.controller.shell.commands.core.script.CommandListVariable;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowExtensions;
import com.telrovio.broadsql.controller.shell.commands.core.show.CommandShowSessions;
import com.telrovio.broadsql.controller.shell.commands.core.sql.CommandDefault;
import com.telrovio.broadsql.controller.shell.commands.core.sql.CommandExternalFile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The built-in commands of this build, each with the category it is listed under. */
public final class CommandCategoryCatalog {

    private static final Map<Class<? extends Command>, CommandCategory> BUILT_IN = new LinkedHashMap<>();

    static {
        BUILT_IN.put(CommandConnect.class, CommandCategory.CONNECTIONS);
        BUILT_IN.put(CommandDisconnect.class, CommandCategory.CONNECTIONS);
        BUILT_IN.put(CommandLogout.class, CommandCategory.CONNECTIONS);
        BUILT_IN.put(CommandDefault.class, CommandCategory.SQL);
        BUILT_IN.put(CommandExport.class, CommandCategory.SQL);
        BUILT_IN.put(CommandListVariable.class, CommandCategory.SCRIPTING);
        BUILT_IN.put(CommandExternalFile.class, CommandCategory.SCRIPTING);
        BUILT_IN.put(CommandShowSessions.class, CommandCategory.INFORMATION);
        BUILT_IN.put(CommandShowExtensions.class, CommandCategory.INFORMATION);
        BUILT_IN.put(CommandVersion.class, CommandCategory.INFORMATION);
        BUILT_IN.put(CommandConfig.class, CommandCategory.CONFIGURATION);
        BUILT_IN.put(CommandPurgeGroup.class, CommandCategory.CONFIGURATION);
        BUILT_IN.put(CommandPurgeEnvironment.class, CommandCategory.CONFIGURATION);
        BUILT_IN.put(CommandPurgeConnection.class, CommandCategory.CONFIGURATION);
    }

    private CommandCategoryCatalog() {
    }

    /** The built-in command classes, in the order they are registered. */
    static Set<Class<? extends Command>> builtIns() {
        return Collections.unmodifiableSet(BUILT_IN.keySet());
    }

    public static boolean isRegistered(Class<? extends Command> type) {
        return BUILT_IN.containsKey(type);
    }

    public static CommandCategory categoryOf(Class<? extends Command> type) {
        return BUILT_IN.get(type);
    }

    /** Whether the command ships with BroadSQL itself rather than with an extension. */
    public static boolean isBuiltIn(Class<? extends Command> type) {
        return BUILT_IN.containsKey(type) || type.getName().startsWith(CommandCategoryCatalog.class.getPackageName() + ".");
    }
}
