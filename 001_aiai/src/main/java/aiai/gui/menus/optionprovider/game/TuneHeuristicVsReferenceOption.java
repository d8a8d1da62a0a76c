/*
 * Game-developer menu option that tunes one numeric heuristic against a reference. On click it
 * lists each numeric heuristic from the game's config as an unchecked flag beside range, step,
 * trial, think-time and depth settings, and lets the user edit them in a dialog. It then requires
 * exactly one checked flag. A background worker passes that key and the settings to
 * Tuner.tuneHeuristicsVsReference and shows the resulting text in a scrolling dialog.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.analysis.Tuner;
import aiai.core.domain.DomainWrapper;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import springutils.GuiGlobals;

public class TuneHeuristicVsReferenceOption extends CommonOptionProvider {
    @Override public String displayName() {
        return "Tune Heuristic (vs Reference)...";
    }


    @Override public KeyStroke accelerator() { return null; }


    @Override public char mnemonic() { return 0; }


    @Override public OptionAccessType accessLevel() { return OptionAccessType.GAME_DEV; }


    @Override public ActionListener toListener() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    DomainWrapper dw = Context.getDomainWrapper();
                    Map<String, Object> vals = new HashMap<>();
                    // The cast expects the heuristics entry, if present, to be a map of names to
                    // values; without it the user is warned and nothing runs.
                    Map<String, Object> options = (Map) dw.domConfig().get("heuristics");
                    if (options == null) {
                        JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "No heuristics found for this game",
                                "No heuristics", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // each numeric heuristic becomes a checkbox so the user can pick the one to tune
                    for (Map.Entry<String, Object> ent : options.entrySet()) {
                        if (ent.getValue() instanceof Number) {
                            vals.put(ent.getKey(), Boolean.FALSE);
                        }
                    }
                    // These defaults sweep 0 to 256 in steps of 32 with one trial, think time -1.0
                    // and depth 4.0. They are wider and coarser than the round-robin option's 0 to
                    // 100 by 10.
                    vals.put("minValue", 0);
                    vals.put("maxValue", 256);
                    vals.put("stepSize", 32);
                    vals.put("numTrials", 1);
                    vals.put("thinkTime", -1.0);
                    vals.put("depth", 4.0);
                    GenericMglEditorDialog settings = new GenericMglEditorDialog("Tune Heuristic Parameters", vals);
                    // The map is inspected right after this returns, so edits are expected in vals
                    // itself, and the dialog must block until closed.
                    settings.setVisible(true);
                    if (settings.isCancelled) {
                        return;
                    }
                    String param = null;
                    // Numeric settings are skipped because only Boolean values are flags. Finding
                    // a second true flag stops with a warning, and finding none stops after the
                    // loop.
                    for (Map.Entry<String, Object> ent : vals.entrySet()) {
                        if (ent.getValue() instanceof Boolean) {
                            if ((Boolean) ent.getValue()) {
                                if (param != null) {
                                    JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Select exactly one key to tune",
                                            "Multiple keys", JOptionPane.WARNING_MESSAGE);
                                    return;
                                }
                                param = ent.getKey();
                            }
                        }
                    }
                    if (param == null) {
                        JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Select exactly one key to tune", "No key",
                                JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // Number casts accept ints or doubles from the editor. The 4.0 depth default
                    // becomes 4 through intValue.
                    final Number low = (Number) vals.get("minValue");
                    final Number high = (Number) vals.get("maxValue");
                    final Number step = (Number) vals.get("stepSize");
                    final Number trials = (Number) vals.get("numTrials");
                    final Number thinkTime = (Number) vals.get("thinkTime");
                    final Number depth = (Number) vals.get("depth");
                    // The anonymous action needs an effectively final capture, and param changes
                    // inside the loop.
                    final String key = param;
                    Workers.BackgroundWorker worker = Workers.getWorker("Tuning " + key);
                    worker.setBackgroundAction(new Workers.BackgroundAction() {
                        @Override
                        public String doAction(PropertyChangeListener listener) {
                            String result = "";
                            try {
                                // Under the defaults this gets low 0, high 256, step 32, trials 1,
                                // think time -1.0 and depth 4, with progress going through a
                                // listener built on the worker.
                                result = Tuner.tuneHeuristicsVsReference(new SwingWorkerListener(worker), dw, key,
                                        low.intValue(), high.intValue(), step.intValue(), trials.intValue(),
                                        thinkTime.doubleValue(), depth.intValue());
                                JDialog d = new ScrollingTextDialogue("Tune playouts results", result);
                                d.setVisible(true);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            return result;
                        }
                    });
                    worker.execute();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        };
    }
}
