/*
 * Edits the settings file through an ApplicationSettingsModel, which holds the rules and the
 * pending edits, while the panel only displays and asks. After every action (construction, apply,
 * clear, save, revert, reload) refresh pulls a fresh row list from the model and reselects the
 * previously selected key. The table selection drives showSelected, which fills the detail pane
 * and switches to one of three editor cards. Apply and Clear stage a value in the model, and only
 * Save writes the file. The rows field is shared state: RowsModel reads it and every table index
 * is used directly as an index into it.
 */
package com.telrovio.broadsql.controller.shell.swing;

import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.controller.shell.settings.ApplicationSettingsModel;
import com.telrovio.broadsql.controller.shell.settings.SettingDefinition;
import com.telrovio.broadsql.controller.shell.settings.SettingPaths;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.DefaultCaret;

/**
 * The editor of the settings file: a table of the settings with their file value and,
 * where known, their value in use, the selected setting's explanation plus a matching
 * editor, and buttons for saving, reverting and reloading.
 *
 * <p>The rules live in {@link ApplicationSettingsModel}; the panel displays the model and
 * asks the user.
 */
public class JApplicationSettingsPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final ApplicationSettingsModel model;
    private final RowsModel rowsModel = new RowsModel();
    /**
     * Replaced as a whole by refresh; RowsModel reads this field directly, so the table must be
     * told of the change after each replacement.
     */
    private List<ApplicationSettingsModel.Row> rows = new ArrayList<>();

    private final JTable table = new JTable(rowsModel);
    private final JLabel title = new JLabel();
    private final JTextArea description = text();
    private final JTextArea facts = text();

    /**
     * Holds the three editors under the card names "choice", "field" and "secret"; setEditable
     * switches between them by those exact names.
     */
    private final JPanel editorCards = new JPanel(new CardLayout());
    private final JComboBox<String> choice = new JComboBox<>();
    private final JTextField field = new JTextField(30);
    private final JPasswordField secret = new JPasswordField(30);
    private final JButton apply = new JButton("Apply");
    private final JButton clear = new JButton("Clear");
    /**
     * Starts as a single space rather than empty text, so the label keeps its line height when
     * there is no message; showSelected resets it to the same space.
     */
    private final JLabel error = new JLabel(" ");

    private final JTextArea result = text();

    /**
     * Creates the editor over the settings file.
     *
     * @param settings The current settings
     * @param iniFile  The file that is read and written
     * @throws IOException When the file cannot be read
     */
    public JApplicationSettingsPanel(ConsoleSettings settings, Path iniFile) throws IOException {
        super(new BorderLayout());
        // The model must exist before build, which reads model.file() for the header text.
        this.model = new ApplicationSettingsModel(settings, iniFile);
        build();
        // With a null key, refresh selects the first row.
        refresh(null);
    }

    /**
     * Builds a read-only, word-wrapped, transparent text area without a border, used like a
     * multi-line label.
     */
    private static JTextArea text() {
        JTextArea area = new JTextArea(2, 40);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setBorder(null);
        // The caret stays at the start when the text is set, so the detail pane is not scrolled to its end.
        ((DefaultCaret) area.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        return area;
    }

    private void build() {
        JTextArea header = text();
        header.setText("Settings file: " + model.file().toAbsolutePath() + "\n"
            + "Changes are written to this file when you click Save. "
            + "Only \"Confirm every change on Production\" applies at once; "
            + "every other change takes effect at the next start of BroadSQL.\n"
            + "Type paths as they are (C:\\temp\\exports, /home/me/exports). "
            + "A relative path is relative to the installation folder "
            + SettingPaths.installationFolder() + ", except for the command and script history, "
            + "relative to .broadsql in your home folder.");
        header.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        add(header, BorderLayout.NORTH);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Without a row sorter, a view row index equals the index into rows, which selectedKey,
        // showSelected and applyEdit rely on.
        table.setAutoCreateRowSorter(false);
        table.getSelectionModel().addListSelectionListener(e -> {
            // Skips intermediate events while a selection is still being dragged, so the detail
            // pane is filled once per change.
            if (!e.getValueIsAdjusting()) {
                showSelected();
            }
        });

        JPanel detail = new JPanel(new GridBagLayout());
        detail.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // Each part of the detail pane goes into column 0 of the next grid row; the following
        // steps raise gridy before each add.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(2, 0, 4, 0);
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        detail.add(title, c);
        c.gridy++;
        detail.add(description, c);
        c.gridy++;
        detail.add(facts, c);

        // The secret editor gets no copy and paste.
        secret.setTransferHandler(null);
        // These card names must match the ones passed to setEditable.
        editorCards.add(choice, "choice");
        editorCards.add(field, "field");
        editorCards.add(secret, "secret");

        c.gridy++;
        detail.add(editorCards, c);

        JPanel editButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        editButtons.add(apply);
        editButtons.add(clear);
        c.gridy++;
        detail.add(editButtons, c);

        error.setForeground(new Color(180, 0, 0));
        c.gridy++;
        detail.add(error, c);

        c.gridy++;
        // The filler panel with weighty 1 takes the spare height, keeping the parts above at the
        // top.
        c.weighty = 1;
        detail.add(new JPanel(), c);

        // Only the plain text editor gets undo; the password editor is skipped by TextUndoSupport
        // in any case.
        TextUndoSupport.install(field);
        apply.addActionListener(e -> applyEdit());
        clear.addActionListener(e -> clearSecret());

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(table),
            new JScrollPane(detail));
        split.setDividerLocation(560);
        add(split, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton save = new JButton("Save");
        JButton revert = new JButton("Revert");
        JButton reload = new JButton("Reload");
        save.addActionListener(e -> save());
        revert.addActionListener(e -> revert());
        reload.addActionListener(e -> reload());
        buttons.add(save);
        buttons.add(revert);
        buttons.add(reload);
        bottom.add(buttons, BorderLayout.WEST);
        result.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        bottom.add(result, BorderLayout.SOUTH);
        add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Tells whether edits are pending so a containing dialog can guard its close.
     *
     * @return {@code true} when {@link #save()} has something to write
     */
    public boolean hasUnsavedChanges() {
        return model.hasUnsavedChanges();
    }

    /**
     * Drops every edit that was not written to the file.
     */
    public void revert() {
        // The selection stays on the same key after the model drops the pending edits.
        model.revert();
        result.setText("Edits not saved were dropped.");
        refresh(selectedKey());
    }

    /**
     * Writes the edits into the settings file. When a settings path names a folder that
     * does not exist yet, the user is asked whether to create it.
     *
     * @return {@code true} when the save succeeded or no unsaved edits remain
     */
    public boolean save() {
        // The callback answers true only when the user picks "Create the folder"; Cancel, the
        // default, or closing the dialog gives false.
        ApplicationSettingsModel.SaveOutcome outcome = model.save(missing -> JOptionPane.showOptionDialog(
            this, missing.question(), "Folder not found", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
            null, new Object[]{"Create the folder", "Cancel"}, "Cancel") == JOptionPane.YES_OPTION);

        // The model's messages come first, one per line, followed by one "key: message" line per
        // failed setting.
        StringBuilder message = new StringBuilder(String.join("\n", outcome.messages()));

        for (Map.Entry<String, String> failure : outcome.errors().entrySet()) {
            message.append("\n").append(failure.getKey()).append(": ").append(failure.getValue());
        }

        result.setText(message.toString());
        refresh(selectedKey());
        // Also true when the save failed but nothing is pending any more, so a containing dialog
        // may then close.
        return outcome.saved() || !model.hasUnsavedChanges();
    }

    private void reload() {
        try {
            model.reload();
            result.setText("The file was read again." + (model.hasUnsavedChanges()
                ? " Your edits not saved yet are kept." : ""));
        } catch (IOException e) {
            // Only the exception's class name is shown, not its message.
            result.setText("The settings file cannot be read (" + e.getClass().getSimpleName() + ").");
        }

        refresh(selectedKey());
    }

    /**
     * Gives null when nothing is selected or the selected index lies beyond the current rows.
     */
    private String selectedKey() {
        int row = table.getSelectedRow();
        return row >= 0 && row < rows.size() ? rows.get(row).key() : null;
    }

    /**
     * Reselects the row with keepKey, or row 0 when keepKey is null or no longer present. For
     * example, a key now at index 3 selects row 3. The loop has no break, so with duplicate keys
     * the last match wins.
     */
    private void refresh(String keepKey) {
        rows = model.rows();
        // Tells the table its whole content changed, which drops the current selection before it
        // is set again below.
        rowsModel.fireTableDataChanged();

        int index = 0;

        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).key().equals(keepKey)) {
                index = i;
            }
        }

        // With no rows nothing is selected, and showSelected then only clears the error line.
        if (!rows.isEmpty()) {
            table.getSelectionModel().setSelectionInterval(index, index);
        }

        // Also runs when setting the selection raises no selection event.
        showSelected();
    }

    private void showSelected() {
        error.setText(" ");
        int index = table.getSelectedRow();

        if (index < 0 || index >= rows.size()) {
            return;
        }

        ApplicationSettingsModel.Row row = rows.get(index);
        SettingDefinition definition = row.definition();
        // The secret editor is emptied on every selection change, so a typed secret never carries
        // over to another setting.
        secret.setText("");

        // An entry the model has no definition for shows its key, note and file value, with the
        // disabled text editor.
        if (definition == null) {
            // An entry without a definition: shown read-only.
            title.setText(row.key());
            description.setText(row.note());
            facts.setText("Value in the file: " + row.inFile());
            field.setText("");
            setEditable(false, "field");
            return;
        }

        title.setText(definition.label() + "  (" + definition.key() + ")");
        description.setText(definition.description());

        StringBuilder known = new StringBuilder();
        known.append("Accepted values: ").append(definition.acceptedValues()).append('\n');
        // A setting without a default shows "none".
        known.append("Default: ").append(definition.defaultValue() == null ? "none" : definition.defaultValue())
            .append('\n');
        known.append("In the file: ").append(row.inFile()).append('\n');

        // The "In use now" line appears only when the model knows the running value.
        if (row.inUse() != null) {
            known.append("In use now: ").append(row.inUse()).append('\n');
        }

        known.append("Status: ").append(row.status().label()).append(". ").append(definition.effect().text());

        if (row.note() != null) {
            known.append('\n').append(row.note());
        }

        facts.setText(known.toString());

        // A setting is editable only when the model gives no read-only reason for it.
        boolean editable = model.readOnlyReason(definition.key()) == null;

        switch (definition.type()) {
            case BOOLEAN:
            case CHOICE:
                choice.removeAllItems();

                // The blank entry comes first, so choosing it empties the setting.
                if (definition.blankAllowed()) {
                    choice.addItem("");
                }

                // A BOOLEAN setting offers TRUE and FALSE; a CHOICE offers the definition's
                // allowed values in their order.
                for (String value : (definition.type() == SettingDefinition.Type.BOOLEAN
                    ? List.of("TRUE", "FALSE") : definition.allowed())) {
                    choice.addItem(value);
                }

                // Matching ignores case and surrounding spaces, so "true " in the file selects
                // TRUE; with no match the combo box keeps the first entry it received when it was
                // filled.
                String current = model.editableValue(definition.key()).trim();

                for (int i = 0; i < choice.getItemCount(); i++) {
                    if (choice.getItemAt(i).equalsIgnoreCase(current)) {
                        choice.setSelectedIndex(i);
                    }
                }

                setEditable(editable, "choice");
                break;
            case SECRET:
                // The stored value is never placed into a readable component.
                setEditable(editable, "secret");
                break;
            default:
                // The stored value is converted for display before it is placed into the field.
                field.setText(ApplicationSettingsModel.display(definition,
                    model.editableValue(definition.key())));
                // Ctrl+Z does not go back to the value of the setting shown before.
                TextUndoSupport.discardEdits(field);
                setEditable(editable, "field");
        }

        // The Clear button appears only for secret settings.
        clear.setVisible(definition.isSecret());
    }

    /**
     * Shows the given card and enables or disables all three editors and both buttons together, so
     * no editor stays active on a read-only setting.
     */
    private void setEditable(boolean editable, String card) {
        ((CardLayout) editorCards.getLayout()).show(editorCards, card);
        choice.setEnabled(editable);
        field.setEditable(editable);
        secret.setEditable(editable);
        apply.setEnabled(editable);
        clear.setEnabled(editable);
    }

    private void applyEdit() {
        String key = selectedKey();
        int index = table.getSelectedRow();
        // Key and definition come from the same selected row; rows without a definition cannot be
        // edited.
        SettingDefinition definition = index >= 0 ? rows.get(index).definition() : null;

        if (key == null || definition == null) {
            return;
        }

        String value;

        switch (definition.type()) {
            case BOOLEAN:
            case CHOICE:
                value = (String) choice.getSelectedItem();
                break;
            case SECRET:
                char[] typed = secret.getPassword();

                // An empty secret is refused here; removing a secret goes through Clear, which
                // stages an empty string.
                if (typed.length == 0) {
                    error.setText("Type the new value, or use Clear to remove it.");
                    return;
                }

                value = new String(typed);
                // The typed characters are overwritten with zeros once they have been copied into
                // the value.
                Arrays.fill(typed, '\0');
                break;
            default:
                value = field.getText();
        }

        // The model returns null when it accepts the value, otherwise the message to show; the
        // secret editor is emptied in both cases.
        String problem = model.stage(key, value);
        secret.setText("");

        if (problem != null) {
            error.setText(problem);
            return;
        }

        // True for a path whose trimmed value changes when doubled backslashes are collapsed, for
        // example C:\\temp typed with doubled separators.
        boolean collapsed = definition.isPath() && value != null
            && !value.trim().equals(SettingPaths.collapseDoubledBackslashes(value.trim()));
        // A secret that is not exactly an ${ENV:NAME} reference, with a name of letters, digits
        // and underscores not starting with a digit, gets the recommendation; ${ENV:DB_PASS}
        // matches, a plain value does not. For a secret this message takes precedence over the
        // path message.
        result.setText(definition.isSecret() && !value.trim().matches("^\\$\\{ENV:[A-Za-z_][A-Za-z0-9_]*\\}$")
            ? "Edited, not saved yet. Recommendation: use an environment-variable reference ${ENV:NAME} "
                + "instead of a value written in the file."
            : collapsed
            ? "Edited, not saved yet. Doubled backslashes were reduced to one: here a path is typed as it "
                + "is (C:\\temp\\history); BroadSQL doubles them in the file itself. Click Save to write the file."
            : "Edited, not saved yet. Click Save to write the file.");
        refresh(key);
    }

    private void clearSecret() {
        String key = selectedKey();

        if (key == null) {
            return;
        }

        // Staging an empty string removes the secret's value from the pending edits.
        String problem = model.stage(key, "");
        error.setText(problem == null ? " " : problem);
        refresh(key);
    }

    /**
     * Presents rows in five columns and reads the outer rows field on each call, so it always
     * shows the list set by the last refresh.
     */
    private final class RowsModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private final String[] columns = {"Setting", "Group", "In the file", "In use now", "Status"};

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            ApplicationSettingsModel.Row row = rows.get(rowIndex);

            switch (columnIndex) {
                case 0:
                    // Entries without a definition are named by their key and grouped under "Other
                    // entries in the file".
                    return row.definition() == null ? row.key() : row.definition().label();
                case 1:
                    return row.definition() == null ? "Other entries in the file" : row.definition().group();
                case 2:
                    return row.inFile();
                case 3:
                    // An unknown running value shows as an empty cell.
                    return row.inUse() == null ? "" : row.inUse();
                // Covers the Status column.
                default:
                    return row.status().label();
            }
        }
    }
}
