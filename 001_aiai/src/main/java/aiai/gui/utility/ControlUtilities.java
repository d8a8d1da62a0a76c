package aiai.gui.utility;

import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Small Swing helpers shared by the main window, side bar and dialogues.
 */
public final class ControlUtilities
{
    private ControlUtilities()
    {
    }

    /**
     * Wraps a component in a horizontal box with glue on its right, so a vertical BoxLayout keeps
     * it against the left edge.
     */
    public static Component leftJustify(JComponent component)
    {
        // Without the glue, a vertical BoxLayout may centre or stretch the component.
        Box box = Box.createHorizontalBox();
        box.add(component);
        box.add(Box.createHorizontalGlue());
        return box;
    }

    /**
     * @return the text of the selected button of the group, or null when the group is null or
     *         nothing is selected
     */
    public static String getRadioGroupSelection(ButtonGroup group)
    {
        if (group == null)
            return null;
        // ButtonGroup allows at most one selected button, so the first selected one found is the
        // answer.
        for (Enumeration<AbstractButton> buttons = group.getElements(); buttons.hasMoreElements();)
        {
            AbstractButton button = buttons.nextElement();
            if (button.isSelected())
                return button.getText();
        }
        return null;
    }

    /**
     * Selects the button of the group whose text is selection.
     *
     * @param group     the radio group
     * @param selection text of the button to select
     * @param fire      if true the button is clicked, so its listeners run; otherwise it is only
     *                  marked as selected
     * @return true if a button with that text was found
     */
    public static boolean setRadioGroupSelection(ButtonGroup group, String selection, boolean fire)
    {
        if (group == null || selection == null)
            return false;
        for (Enumeration<AbstractButton> buttons = group.getElements(); buttons.hasMoreElements();)
        {
            AbstractButton button = buttons.nextElement();
            // Buttons are matched by their shown text; when two share a text, the first added
            // wins.
            if (selection.equals(button.getText()))
            {
                if (fire)
                    button.doClick();
                else
                    group.setSelected(button.getModel(), true);
                return true;
            }
        }
        return false;
    }

    /**
     * Makes a tool bar button showing the glyph; the alternative text is shown instead when the
     * glyph has no icon.
     */
    public static JButton makeNavigationButton(GlyphImages glyph, String actionCommand, String toolTipText,
            String altText, ActionListener listener)
    {
        JButton button = new JButton();
        button.setActionCommand(actionCommand);
        button.setToolTipText(toolTipText);
        if (listener != null)
            button.addActionListener(listener);

        // With a null glyph, or a glyph with no icon, the button shows altText, so it is never
        // blank.
        Icon icon = glyph == null ? null : glyph.toIcon(IconDecorations.NONE);
        if (icon != null)
            button.setIcon(icon);
        else
            button.setText(altText);
        return button;
    }
}
