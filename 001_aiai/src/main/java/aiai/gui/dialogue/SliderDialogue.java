package aiai.gui.dialogue;

import aiai.Context;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;

/**
 * Shows a message above a slider over a whole-number range and returns the chosen value, or -1 on
 * cancel.
 */
public class SliderDialogue
{
    /**
     * @param title       dialog title
     * @param message     text (or HTML) shown above the slider
     * @param min         lowest selectable value
     * @param max         highest selectable value
     * @param initial     starting value, clamped into min..max
     * @param paintLabels whether tick labels are drawn under the slider
     * @return the chosen value, or -1 when the dialog is cancelled or closed
     */
    public static int getValue(String title, String message, int min, int max, int initial, boolean paintLabels)
    {
        // Reversed bounds are accepted: min 50, max 10 gives the same 10..50 slider.
        int lo = Math.min(min, max);
        int hi = Math.max(min, max);
        JSlider slider = new JSlider(JSlider.HORIZONTAL, lo, hi, Math.max(lo, Math.min(hi, initial)));
        // About ten major ticks across the range, never less than one unit apart.
        int major = Math.max(1, (hi - lo) / 10);
        slider.setMajorTickSpacing(major);
        // A 0..200 range gives major 20 and minor 4. A 0..30 range gives major 3 and minor 1.
        slider.setMinorTickSpacing(Math.max(1, major / 5));
        slider.setPaintTicks(true);
        slider.setPaintLabels(paintLabels);

        JLabel value = new JLabel("Value: " + slider.getValue());
        slider.addChangeListener(e -> value.setText("Value: " + slider.getValue()));

        JOptionPane optionPane = new JOptionPane(new Object[] { message, slider, value },
                JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = optionPane.createDialog((Frame) Context.get("mainWindow"), title);
        dialog.setResizable(true);
        dialog.setVisible(true);
        // The slider keeps its value after dispose, so it is read below.
        dialog.dispose();

        Object selected = optionPane.getValue();
        // Closing the window leaves a non-Integer value, which is treated like Cancel. -1 is
        // returned on cancel even when -1 lies inside the range.
        if (!(selected instanceof Integer) || (Integer) selected != JOptionPane.OK_OPTION)
            return -1;
        return slider.getValue();
    }
}
