/*
 * Tests that the workspace console passes printed text and errors to the current output only while
 * one is set, counts errors, and hands questions to a prompter except hidden ones.
 */
package com.telrovio.broadsql.desk.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telrovio.broadsql.controller.shell.context.ExecutionContext;
import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;
import com.telrovio.broadsql.controller.shell.output.ShellConsole;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WorkspaceConsoleTest {

    @Test
    void printedTextReachesTheOutputWholeAndQuestionsTheBrowser() {
        WorkspaceConsole console = new WorkspaceConsole(new ShellConsole(null, System.out));
        // Printed before any output is set, this line is dropped; the joined chunks checked below
        // do not contain it.
        console.println("dropped: no block runs");
        List<String> chunks = new ArrayList<>();
        console.setOutput(chunks::add);
        // Inside a bound execution context, one error makes errorSerial read 1.
        try (ExecutionContexts.Binding ignored = ExecutionContexts.bind(new ExecutionContext("test"))) {
            console.println("one");
            console.println("two");
            console.error("three", false);
            assertEquals(1, ShellConsole.errorSerial());
        }
        console.setOutput(null);
        String nl = System.lineSeparator();
        assertEquals("one" + nl + "two" + nl + "ERROR: three" + nl, String.join("", chunks));

        console.setPrompter(question -> "answer to " + question);
        assertEquals("answer to Name?", console.ask("Name?", false));
        // A question asked with the second argument true, such as a password, gets null rather
        // than the prompter's answer.
        assertNull(console.ask("Password:", true));
    }
}
