package com.telrovio.broadsql.controller.shell.swing;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * Gives text fields undo on Ctrl+Z and redo on Ctrl+Y; password fields are left out.
 */
final class TextUndoSupport {
    private static final String MANAGER_KEY = "broadsql.undoManager";

    private TextUndoSupport() {
    }

    /**
     * Installs the undo behavior on all given text fields, except for password fields;
     * fields that already have it are skipped.
     *
     * @param fields Text fields that should receive the behavior
     */
    static void install(JTextComponent... fields) {
        for (JTextComponent field : fields) {
            // Password fields get no manager, so typed secrets are never kept in an undo history.
            // The client property marks installed fields, so a second install does not record each
            // edit twice.
            if (field == null || field instanceof JPasswordField
                || field.getClientProperty(MANAGER_KEY) != null) {
                continue;
            }

            final UndoManager manager = new UndoManager();
            // Listens to the current document only; edits in a document set later are not
            // recorded.
            field.getDocument().addUndoableEditListener(manager);
            field.putClientProperty(MANAGER_KEY, manager);
            // WHEN_FOCUSED limits the keys to the field that has focus.
            field.getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "broadsql-undo");
            field.getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "broadsql-redo");
            field.getActionMap().put("broadsql-undo", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Undo and redo do nothing while the field is read-only, so they cannot change
                    // its text.
                    if (field.isEditable() && manager.canUndo()) {
                        try {
                            manager.undo();
                        } catch (CannotUndoException ignored) {
                            // Nothing to undo
                        }
                    }
                }
            });
            field.getActionMap().put("broadsql-redo", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (field.isEditable() && manager.canRedo()) {
                        try {
                            manager.redo();
                        } catch (CannotRedoException ignored) {
                            // Nothing to redo
                        }
                    }
                }
            });
        }
    }

    /**
     * Drops the undo history of the given fields.
     *
     * @param fields Text fields; those without the undo behavior are skipped
     */
    static void discardEdits(JTextComponent... fields) {
        for (JTextComponent field : fields) {
            Object manager = field == null ? null : field.getClientProperty(MANAGER_KEY);

            // The instanceof check also covers fields without the property and other values stored
            // under the key.
            if (manager instanceof UndoManager) {
                ((UndoManager) manager).discardAllEdits();
            }
        }
    }
}
