/*
 * Checks how typed text is split into statements, when an input is still waiting for its end, and
 * how the interpreter picks a command from abbreviated keywords, including the text it passes on
 * as the argument.
 */
package com.telrovio.broadsql.controller.shell.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovio.broadsql.controller.TestConsole;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How typed text becomes statements, and how a statement finds its command. */
class CommandInterpreterRulesTest {

    @TempDir
    Path folder;

    @Test
    void statementsEndAtASemicolonOutsideQuotesAndComments() {
        assertEquals(List.of("SELECT ';' FROM T", "LIST a = 1"),
                CommandInterpreter.splitStatements("SELECT ';' FROM T; -- a; b\n LIST a = 1;;"));
        assertTrue(CommandInterpreter.isPending("SELECT 'it;"));
        // A semicolon inside a line comment does not end the statement.
        assertTrue(CommandInterpreter.isPending("SELECT 1 -- done;"));
        assertFalse(CommandInterpreter.isPending("SELECT 1; -- don't"));
        assertFalse(CommandInterpreter.isPending("  "));
    }

    @Test
    void theLongestKeywordWinsAndTheArgumentIsTheTextAfterTheAliasUsed() {
        CommandInterpreter interpreter = TestConsole.loggedIn(folder).interpreter();
        CommandList commands = interpreter.getCommands();
        // Abbreviated words separated by any number of spaces still match the full two-word
        // keyword.
        assertSame(commands.get("SHOW SESSIONS"), interpreter.find("sh   sess 2026-01-01"));
        assertSame(commands.get("SHOW EXTENSIONS"), interpreter.find("SHOW EXT"));
        // LISTS and VERSIONS are not keywords, so they fall to the default command rather than
        // LIST or VERSION.
        assertSame(commands.getDefaultCommand(), interpreter.find("LISTS"));
        assertSame(commands.getDefaultCommand(), interpreter.find("VERSIONS"));
        // The argument is what follows the alias words, without the spaces before it.
        assertEquals("2026-01-01", commands.get("SHSESS").textAfterKeyword("sh  sess   2026-01-01"));
    }
}
