package com.telrovio.broadsql.tools.release;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Checks the Windows launcher: it invokes the bundled JRE, never {@code JAVA_HOME}, runs from its
 * installation folder with its own variables, starts BroadSQL with the expected settings and
 * classpath, and passes an option to BroadSQL as it was typed.
 */
public final class WindowsLauncherCheck {

    /** Where the launcher finds BroadSQL's own Java: beside it. */
    public static final String BUNDLED_JAVA = "SET \"BROADSQL_JAVA=%~dp0runtime\\bin\\java.exe\"";

    private WindowsLauncherCheck() {
    }

    /** Every way {@code launcher} (a Windows {@code .bat}) betrays BroadSQL's startup rules. */
    public static List<String> problems(Path launcher) throws IOException {
        if (!Files.isRegularFile(launcher)) {
            return List.of(launcher + " does not exist");
        }
        return problems(Files.readString(launcher, StandardCharsets.UTF_8));
    }

    /** Every way the text of a Windows launcher betrays BroadSQL's startup rules. */
    public static List<String> problems(String script) {
        List<String> problems = new ArrayList<>();
        String upper = script.toUpperCase(Locale.ROOT);

        // Exact, case-sensitive match, quotes included.
        if (!script.contains(BUNDLED_JAVA)) {
            problems.add("the bundled runtime is not used (" + BUNDLED_JAVA + ")");
        }
        boolean javaHome = false;
        for (String line : upper.split("\\R")) {
            String trimmed = line.trim();
            // Comment lines (REM, ::) may mention JAVA_HOME; any other line counts, whatever its
            // case.
            if (!trimmed.startsWith("REM") && !trimmed.startsWith("::") && trimmed.contains("JAVA_HOME")) {
                javaHome = true;
            }
        }
        if (javaHome) {
            problems.add("JAVA_HOME is used: the bundled runtime must be used whatever JAVA_HOME says");
        }
        // Case-sensitive, with the quotes exactly as written.
        if (!script.contains("pushd \"%~dp0\"")) {
            problems.add("the launcher does not start from its installation folder (pushd \"%~dp0\")");
        }
        if (!upper.contains("SETLOCAL")) {
            problems.add("no SETLOCAL: the launcher's variables would remain in the user's console");
        }

        int runs = 0;
        for (String line : script.split("\\R")) {
            String trimmed = line.trim();
            // Every line naming the main class, in any case, must meet all three rules below.
            if (!trimmed.toLowerCase(Locale.ROOT).contains("com.telrovio.broadsql.controller.broadsql")) {
                continue;
            }
            runs++;
            // The quoted variable must open the line, followed by a space.
            if (!trimmed.startsWith("\"%BROADSQL_JAVA%\" ")) {
                problems.add("BroadSQL is not started with the quoted \"%BROADSQL_JAVA%\": [" + trimmed + "]");
            }
            if (!trimmed.contains("-Dbsql.settings=conf/broadsql.ini")) {
                problems.add("the settings file conf/broadsql.ini is not used: [" + trimmed + "]");
            }
            if (!trimmed.contains("-cp lib/*;drivers/*;extensions/*")) {
                problems.add("the classpath must be lib/*;drivers/*;extensions/*: [" + trimmed + "]");
            }
        }
        // A script without such a line fails even if every other rule holds.
        if (runs == 0) {
            problems.add("BroadSQL is never started (com.telrovio.broadsql.controller.BroadSQL)");
        }
        // An argument beginning with '-' (as "-v") would reach BroadSQL as a connection name, with
        // "-to=" put before it, unless the launcher tests its first character.
        if (script.contains("BroadSQL -to=%1") && !script.contains("\"%BROADSQL_FIRST:~0,1%\" == \"-\"")) {
            // Checked only when the script forwards its first argument as -to=%1.
            problems.add("an argument that starts with a hyphen becomes a connection name (-to=%1): "
                    + "an option must be passed to BroadSQL as it was typed, after testing its first "
                    + "character (IF \"%BROADSQL_FIRST:~0,1%\" == \"-\")");
        }
        return problems;
    }
}
