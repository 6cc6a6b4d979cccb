package com.telrovio.broadsql.controller;

import com.telrovio.broadsql.controller.config.SpringPropertiesConfig;
import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.controller.shell.Session;
import com.telrovio.broadsql.controller.shell.commands.CommandInterpreter;
import com.telrovio.broadsql.controller.shell.output.ShellConsole;
import com.telrovio.broadsql.controller.shell.reader.ConsoleLineReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * A console built as BroadSQL's main builds it, on a settings file in a test folder (the CDF,
 * logs, extensions and scripts there too), whose input is typed by the test.
 */
public final class TestConsole {

    public static final String PASSWORD = "master secret";

    /** A queued line that stands for Ctrl+C typed at the prompt. */
    public static final String CTRL_C = "\u0003";

    public final Path ini;
    public final ConsoleSettings settings;
    public final BroadSQL shell;
    private final Deque<String> input = new ArrayDeque<>();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private TestConsole(Path folder, String... extraLines) throws IOException {
        this.ini = folder.resolve("broadsql.ini");
        Files.createDirectories(folder.resolve("extensions"));
        Files.createDirectories(folder.resolve("scripts"));
        Files.writeString(ini, String.join("\n",
                "ServersFileName=" + folder.resolve("data/broadsql.cdf"),
                "LogFolderName=" + folder.resolve("logs"),
                "IsLogActivated=true",
                "LogFileNamePattern=broadsql",
                "CustomExtensionsFolder=" + folder.resolve("extensions"),
                "ScriptsLibrary=" + folder.resolve("scripts"),
                "Autocommit=true",
                "activatejline=OFF",
                String.join("\n", extraLines)) + "\n");
        ConsoleLineReader reader = new ConsoleLineReader() {
            private boolean cancelled;

            @Override
            public String readLine(String prompt) {
                String line = input.poll();
                cancelled = CTRL_C.equals(line);
                return cancelled ? "" : line;
            }

            @Override
            public boolean consumeInputCancellation() {
                boolean was = cancelled;
                cancelled = false;
                return was;
            }

            @Override
            public char[] readPassword(String prompt) {
                String line = input.poll();
                return line == null ? null : line.toCharArray();
            }
        };
        this.settings = SpringPropertiesConfig.loadSettings(ini);
        shell = new BroadSQL(settings, ini, reader,
                new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** A console on a new settings file in the folder; the extra lines are added to it. */
    public static TestConsole create(Path folder, String... extraLines) {
        try {
            return new TestConsole(folder, extraLines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A console whose master password was accepted, creating the CDF on its first start. */
    public static TestConsole loggedIn(Path folder, String... extraLines) {
        TestConsole console = create(folder, extraLines);
        console.type(PASSWORD, PASSWORD);
        if (!console.shell.login()) {
            throw new IllegalStateException("login failed: " + console.output());
        }
        console.input.clear();
        return console;
    }

    /**
     * Writes an extension jar whose manifest names the packages (and the host API level, when not
     * null), holding one entry.
     */
    public static void extensionJar(Path file, String packages, String hostApi, String entry) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("BroadSQL-Extension-Packages", packages);
        if (hostApi != null) {
            manifest.getMainAttributes().putValue("BroadSQL-Host-Api", hostApi);
        }
        try (OutputStream out = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(out, manifest)) {
            jar.putNextEntry(new JarEntry(entry));
            jar.closeEntry();
        }
    }

    /** Queues lines for the console to read: answers to its questions, or prompt lines. */
    public TestConsole type(String... lines) {
        input.addAll(List.of(lines));
        return this;
    }

    /** Runs the SQL on the CDF in CONNECT $CDF, then leaves it; returns what was printed. */
    public String defineInCdf(String sql) {
        type(PASSWORD);
        return run("CONNECT $CDF;" + sql + "DISCONNECT;");
    }

    /** Runs the text as typed at the prompt; returns what it printed. */
    public String run(String text) {
        out.reset();
        try {
            interpreter().executeTypedText(text);
        } catch (BroadSQLException e) {
            shell.console.error(e.getMessage());
        }
        return output();
    }

    public CommandInterpreter interpreter() {
        return shell.interpreter;
    }

    public ShellConsole console() {
        return shell.console;
    }

    public Session session() {
        return shell.session;
    }

    /** What the console printed since the last run. */
    public String output() {
        return out.toString(StandardCharsets.UTF_8);
    }
}
