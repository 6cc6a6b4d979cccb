/*
 * Checks the CONFIG command and its Swing window. The static question hook is replaced by a queue
 * of answers, so closing the window gets STAY first and SAVE second without a dialog. All
 * component work runs through invokeAndWait on the event thread, and find walks the window's
 * component tree to reach the table, the text field, the button and the scroll pane. The test
 * edits a setting, applies it, closes once and stays with the file unchanged, then closes again
 * and saves. The finally block disposes the frame and restores the real dialog for other tests.
 */
package com.telrovio.broadsql.controller.shell.commands.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.telrovio.broadsql.controller.TestConsole;
import com.telrovio.broadsql.controller.config.SpringPropertiesConfig;
import com.telrovio.broadsql.controller.shell.swing.api.UnsavedChangesDialog;
import com.telrovio.broadsql.controller.shell.swing.api.UnsavedChangesDialog.Decision;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandConfigTest {

    @TempDir
    Path dir;

    @Test
    void configIsACommandOfTheConsole() {
        // CONFIG with an argument is refused with a message instead of opening the window.
        assertTrue(TestConsole.loggedIn(dir).run("CONFIG now;").contains("CONFIG takes no argument"));
    }

    @Test
    void theWindowAsksBeforeItClosesOnUnsavedChanges() throws Exception {
        // The window test needs a display, so it is skipped on a headless JVM.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        Path ini = dir.resolve("broadsql.ini");
        Files.writeString(ini, "DefaultExtFileName=report\n");
        List<Decision> answers = new ArrayList<>(List.of(Decision.STAY, Decision.SAVE));
        // Each close request takes the next answer from the list.
        CommandConfig.question = (parent, message) -> answers.remove(0);
        List<String> texts = new ArrayList<>();
        JFrame frame = CommandConfig.open(SpringPropertiesConfig.loadSettings(ini), ini);
        try {
            SwingUtilities.invokeAndWait(() -> {
                JTable table = find(frame, JTable.class).get(0);
                for (int row = 0; row < table.getRowCount(); row++) {
                    // Selecting the row makes the detail pane show that setting in its text field.
                    if ("Default export file name".equals(table.getValueAt(row, 0))) {
                        table.setRowSelectionInterval(row, row);
                    }
                }
                JTextField field = find(frame, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField))
                        .findFirst().orElseThrow();
                // The undo action is found through the key binding for ctrl Z.
                Action undo = field.getActionMap().get(field.getInputMap().get(KeyStroke.getKeyStroke("ctrl Z")));
                field.setCaretPosition(field.getText().length());
                field.replaceSelection("s");
                // Undo removes the typed s and leaves the loaded value report.
                undo.actionPerformed(null);
                texts.add(field.getText());
                field.setText("daily");
                find(frame, AbstractButton.class).stream().filter(b -> "Apply".equals(b.getText())).findFirst()
                        .orElseThrow().doClick();
                // After Apply, undo leaves daily in place.
                undo.actionPerformed(null);
                texts.add(field.getText());
            });
            // Ctrl+Z undoes typing, but not back to what the detail pane showed before; the pane stays at its left edge.
            assertEquals(List.of("report", "daily"), texts);
            // The first answer is STAY, so the window stays open and the file keeps report.
            SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            assertEquals(0, find(frame, JScrollPane.class).stream().filter(p -> !(p.getViewport().getView() instanceof JTable))
                    .findFirst().orElseThrow().getViewport().getViewPosition().x);
            assertTrue(frame.isDisplayable());
            assertEquals("DefaultExtFileName=report\n", Files.readString(ini));

            // The second answer is SAVE, so daily is written and the window is disposed.
            SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            assertFalse(frame.isDisplayable());
            assertEquals("DefaultExtFileName=daily\n", Files.readString(ini));
            assertTrue(answers.isEmpty());
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
            // The hook is static, so it is set back to the real dialog even when an assertion
            // fails.
            CommandConfig.question = UnsavedChangesDialog::ask;
        }
    }

    /**
     * Searches depth first in component order and also looks inside nested containers, so get(0)
     * returns the first match as laid out.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container inner) {
                found.addAll(find(inner, type));
            }
        }
        return found;
    }
}
