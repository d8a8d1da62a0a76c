package aiai.core.domain;

import aiai.core.utility.json.JSONUtilities;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import springutils.GuiGlobals;

/**
 * The modal dialog that asks for the values of an .mgl's "parameters" before the game is built.
 * Each parameter is an object: "name" (the label shown), "path" (the dotted path in the game's
 * config that the value is written to), and either "values" (a list to choose from, shown with
 * the texts of "labels" when given) or nothing (a check box for a true/false value, else a text
 * field). The value at the path when the dialog opens is selected first, else "default", else the
 * first value. OK writes the chosen values into the config; cancel leaves it as it was.
 */
public class ParametersDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    /**
     * The value in force for each parameter path after the dialog closes: the chosen ones after OK,
     * the ones already in the config after cancel.
     */
    public Map<String, Object> selections = new LinkedHashMap<>();

    private final Map<String, Object> config;
    private final List<String> paths = new ArrayList<>();
    private final List<Object> currentValues = new ArrayList<>();
    private final List<JComponent> editors = new ArrayList<>();
    private final List<List<Object>> choices = new ArrayList<>();

    /**
     * @param config     the game's config, which OK writes the chosen values into
     * @param parameters the "parameters" list of the config (may be null)
     */
    public ParametersDialog(Map<String, Object> config, List<Object> parameters) {
        // The dialog is modal, so the caller's setVisible(true) blocks until OK or Cancel disposes
        // it, and selections can be read straight after.
        super(GuiGlobals.getDefaultDialogParent(), "Game parameters", true);
        this.config = config;
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel fields = new JPanel(new GridLayout(0, 2, 8, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        if (parameters != null) {
            for (Object parameter : parameters) {
                // An entry without a "path" is skipped entirely: it gets no row, no editor and no
                // entry in selections.
                String path = JSONUtilities.findString(parameter, "path", (String) null);
                if (path == null)
                    continue;
                String name = JSONUtilities.findString(parameter, "name", path);
                // The value already in the config wins. "default" is used only when the path holds
                // null or nothing.
                Object current = JSONUtilities.objectFromPath(config, path);
                if (current == null)
                    current = JSONUtilities.valueForKey(parameter, "default");

                List<Object> values = asList(JSONUtilities.valueForKey(parameter, "values"));
                List<Object> labels = asList(JSONUtilities.valueForKey(parameter, "labels"));
                JComponent editor;
                if (values != null && !values.isEmpty()) {
                    JComboBox<String> box = new JComboBox<>();
                    // selected starts at 0, so when no value matches, the first is shown. If
                    // several values match, the last one wins.
                    int selected = 0;
                    for (int i = 0; i < values.size(); i++) {
                        Object label = (labels != null && i < labels.size()) ? labels.get(i) : values.get(i);
                        box.addItem(String.valueOf(label));
                        if (sameValue(values.get(i), current))
                            selected = i;
                    }
                    box.setSelectedIndex(selected);
                    // With no current value or default, the first value is recorded, so selections
                    // always holds what the box shows.
                    if (current == null)
                        current = values.get(selected);
                    editor = box;
                } else if (current instanceof Boolean) {
                    editor = new JCheckBox("", (Boolean) current);
                } else {
                    editor = new JTextField(current == null ? "" : String.valueOf(current), 10);
                }

                // The four lists grow together, so index i names the same parameter in each.
                // applyChoices depends on this.
                paths.add(path);
                currentValues.add(current);
                choices.add(values);
                editors.add(editor);
                // selections starts with the values already in force, so after Cancel it still
                // holds them.
                selections.put(path, current);
                fields.add(new JLabel(name));
                fields.add(editor);
            }
        }

        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            applyChoices();
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());

        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.PAGE_END);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Reads each editor, writes its value into the config at its path and records it.
     */
    private void applyChoices() {
        for (int i = 0; i < paths.size(); i++) {
            JComponent editor = editors.get(i);
            Object value;
            if (editor instanceof JComboBox) {
                // choices.get(i) is not null here: a combo box is only built when "values" is a
                // non-empty list.
                value = choices.get(i).get(((JComboBox<?>) editor).getSelectedIndex());
            } else if (editor instanceof JCheckBox) {
                value = ((JCheckBox) editor).isSelected();
            } else {
                // The text is read by the type of the value the dialog opened with. See parse.
                value = parse(((JTextField) editor).getText().trim(), currentValues.get(i));
            }
            // The config changes only on OK. If setOjectByPath rejects the path, selections keeps
            // the old value.
            if (JSONUtilities.setOjectByPath(config, paths.get(i), value))
                selections.put(paths.get(i), value);
            else
                System.out.println("Parameter " + paths.get(i) + " is not a path in the game's config");
        }
    }

    /**
     * @return the text as a number when the old value is one (or the text reads as one), else the
     *         text itself.
     */
    private static Object parse(String text, Object old) {
        try {
            // Example: if the old value is 3, "7" gives the Long 7 and "2.5" fails and stays a
            // String. If the old value is 1.5, "2" gives the Double 2.0.
            if (old instanceof Double || old instanceof Float)
                return Double.valueOf(text);
            // A null old value becomes a Long only for whole-number text with an optional minus
            // sign. Anything else stays text.
            if (old instanceof Number || (old == null && text.matches("-?\\d+")))
                return Long.valueOf(text);
        } catch (NumberFormatException e) {
            // keep the text
        }
        return text;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        // A null value never matches, even a null current value.
        return a != null && a.equals(b);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        // Anything that is not a List counts as absent, which makes the parameter a check box or
        // text field.
        return (o instanceof List) ? (List<Object>) o : null;
    }
}
