/*
 * Builds two GUCT searches and hands both to SearchComparator.test with the progress listener,
 * returning its report text. Each search takes a defaults map, overrides four keys and is then
 * initialised with that map, so the two setups differ in the rootSelection value: UCB for the
 * first and score for the second.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.analysis.SearchComparator;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

import java.util.Map;

import javax.swing.KeyStroke;

import search.GUCT;
import search.Search;

public class CompareSelection extends BackgroundReportTask {
    @Override
    public String displayName() {
        return "Sort/Score vs Sort/UCB";
    }

    @Override
    public KeyStroke accelerator() {return null;}

    @Override
    public char mnemonic() {return 0;}

    @Override
    public OptionAccessType accessLevel() {
        return OptionAccessType.AI_DEV;
    }

    @Override
    public String doTheWork(SwingWorkerListener listener) {
        Search ai1 = new GUCT();
        Map<String,Object> params1 = ai1.defaults();
        params1.put("shortcutMode",Boolean.TRUE);
        params1.put("quietMode",Boolean.TRUE);
        // Both searches get 0.3 seconds per decision and set shortcutMode and quietMode to the
        // same values.
        params1.put("maxSearchSecs", 0.3);
        params1.put("rootSelection","UCB");
        ai1.init(params1);

        Search ai2 = new GUCT();
        Map<String,Object> params2 = ai1.defaults();
        params2.put("shortcutMode",Boolean.TRUE);
        params2.put("quietMode",Boolean.TRUE);
        params2.put("maxSearchSecs", 0.3);
        params2.put("rootSelection","score");
        ai2.init(params2);

        try {

            // The two label strings follow the order of ai1 and ai2, so "UCB" names the first
            // search and "Score" the second.
            return SearchComparator.test("UCBvScoreSort",listener,ai1,ai2,"UCB","Score");

        }catch(Exception e) {
            e.printStackTrace();
        }

        return "";

    }
}
