/*
 * Offers a menu action that asks for tuning settings and then runs a round-robin tuning of the UCT
 * "explore" parameter in the background. doTheWork fills a map with defaults, shows the dialog on
 * that map and reads the same map back. It then builds UCT's default search parameters with the
 * chosen think time and passes them to Tuner with the current domain wrapper. The tuner's report
 * text is the result. Cancelling returns an empty string, and any exception during tuning is
 * printed and gives null.
 */
package aiai.gui.menus.optionprovider.tuning;

import aiai.Context;
import aiai.analysis.Tuner;
import aiai.core.domain.DomainWrapper;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

import java.util.HashMap;
import java.util.Map;

import search.UCT;

public class TuneExplorationConstantOption extends BackgroundReportTask {

	@Override
	public String displayName() {
		return "Tune Exploration (Round Robin)...";
	}

	@Override
	public char mnemonic() {
		return '\0';
	}

	@Override
	public OptionAccessType accessLevel() {
		return OptionAccessType.ANY_DEV;
	}

	@Override
	public String doTheWork(SwingWorkerListener listener) {
		
		Map<String,Object> vals = new HashMap<String,Object>();
		vals.put("minValue",0.1);
		vals.put("maxValue",2.0);
		vals.put("numSteps",20);
		vals.put("numTrials",1);
		vals.put("thinkTime",1.0);
		
		GenericMglEditorDialog settings = new GenericMglEditorDialog(
				"Tune Exploration Constant Parameters", vals);
		settings.setVisible(true);
		if (settings.isCancelled) {
			return "";
		}
			
		// Values are read as Number, so either an Integer or a Double left in the map is accepted.
		// The counts are truncated by intValue, so 2.7 trials becomes 2.
		Number low = (Number)vals.get("minValue");
		Number high = (Number)vals.get("maxValue");
		Number step = (Number)vals.get("numSteps");
		Number trials = (Number)vals.get("numTrials");
		Number thinkTime = (Number)vals.get("thinkTime");
		
        Map<String,Object> sParams = new UCT().defaults();
        sParams.put("maxSearchSecs", thinkTime);

		try {
			DomainWrapper dw = Context.getDomainWrapper();			
			return Tuner.tuneSearchParameterRoundRobin(
					listener,dw, UCT.class.getCanonicalName(), sParams,
					"explore", low, high, trials.intValue(), step.intValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
