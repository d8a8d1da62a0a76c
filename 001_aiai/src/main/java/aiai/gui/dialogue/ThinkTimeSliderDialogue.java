/*
 * Asks the user for a thinking time with a slider over a fixed scale of durations inside an option
 * pane. It returns the choice in seconds, or -1.0 on cancel. The slider starts from the context's
 * "thinkTime", and a change listener keeps the pane's input value and caption in step with the
 * slider.
 */
package aiai.gui.dialogue;

import aiai.Context;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;

public class ThinkTimeSliderDialogue
{
    static final String [] SCALE = {"1/10s", "1/5s", "1/2s", "1s", "2s", "5s", "10s", "15s", "30s", "1m", "90s", "2m", "3m", "5m", "10m", "15m", "30m", "1h"};
    /**
     * Seconds for each entry in SCALE; the two arrays must keep the same length and order.
     */
    static final double [] SCALE_VALS = {0.1, 0.2, 0.5, 1.0, 2.0, 5.0, 10.0, 15.0, 30.0, 60.0, 90.0, 120.0, 180.0, 300.0, 600.0, 900.0, 1800.0, 3600.0};
    public static double getValue()
    {
        JFrame parent = new JFrame();
        JOptionPane optionPane = new JOptionPane();
        Double duration = (Double) Context.get("thinkTime");
        double seconds = (duration == null ? 1.0 : duration);
        int idx = 1;
        
        // Stops at the first entry above seconds, so idx-1 is the largest entry not above it. For
        // 1.0 the loop stops at idx 4 (2.0), giving slot 3, "1s"; for 7.0 it stops at 6, giving
        // "5s". Values below 0.2 give slot 0.
        for (; idx < SCALE_VALS.length && SCALE_VALS[idx] <= seconds; idx++)
        {
        }

        JSlider slider = new JSlider(JSlider.HORIZONTAL,0, SCALE.length-1, idx-1);
        slider.setMinorTickSpacing(1);
        slider.setMajorTickSpacing(60);
        slider.setPaintTicks(true);
        Dictionary<Integer,JComponent> labels = new Hashtable<Integer,JComponent>();
        for (int i=0; i<SCALE.length; i++)
        {
            labels.put(i, new JLabel(SCALE[i]));
        }
        slider.setLabelTable(labels);
        slider.setPaintLabels(true);

        ChangeListener changeListener = (changeEvent) -> 
        {
            JSlider theSlider = (JSlider) changeEvent.getSource();
            // Waits until dragging ends before recording the value and refreshing the caption.
            if (!theSlider.getValueIsAdjusting())
            {
                optionPane.setInputValue(theSlider.getValue());
                optionPane.setMessage(new Object[] { "Adjust thinking time ("+SCALE[theSlider.getValue()]+")", slider });
            }
        };
        
        slider.addChangeListener(changeListener);
        optionPane.setInputValue(idx-1);
        optionPane.setMessage(new Object[] { "Adjust thinking time ("+SCALE[(int)optionPane.getInputValue()]+")", slider });
        optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
        optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = optionPane.createDialog(parent, "Select thinking time");
        dialog.setSize(new Dimension(600,200));
        dialog.setLocationRelativeTo((Frame) Context.get("mainWindow"));
        dialog.setVisible(true);

        Object selectedValue = optionPane.getValue();
        // A null value means the dialog was closed without pressing a button.
        if (selectedValue == null || selectedValue.equals(JOptionPane.CANCEL_OPTION))
        {
            return -1.0;
        }
        // The input value holds the slider slot, which is mapped back to seconds here.
        return SCALE_VALS[(int)optionPane.getInputValue()];
    }
}
