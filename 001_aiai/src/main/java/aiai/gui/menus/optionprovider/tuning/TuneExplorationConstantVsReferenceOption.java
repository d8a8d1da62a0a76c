/*
 * Offers a menu action that tunes the UCT "explore" parameter against a reference opponent. It has
 * the same flow as the round-robin option but narrower defaults: 0.5 to 1.5 in 10 steps with 20
 * trials. The settings map is edited by the dialog and read back. UCT's defaults get the chosen
 * think time, and Tuner returns the report. Cancel yields an empty string, and an exception yields
 * null after its stack trace is printed.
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

public class TuneExplorationConstantVsReferenceOption extends BackgroundReportTask {

	@Override
	public String displayName() {
		return "Tune Exploration (vs Reference)...";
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
		vals.put("minValue",0.5);
		vals.put("maxValue",1.5);
		vals.put("numSteps",10);
		vals.put("numTrials",20);
		vals.put("thinkTime",1.0);
		
		GenericMglEditorDialog settings = new GenericMglEditorDialog(
				"Tune Exploration Constant Parameters", vals);
		settings.setVisible(true);
		if (settings.isCancelled) {
			return "";
		}
			
		Number low = (Number)vals.get("minValue");
		Number high = (Number)vals.get("maxValue");
		Number step = (Number)vals.get("numSteps");
		Number trials = (Number)vals.get("numTrials");
		Number thinkTime = (Number)vals.get("thinkTime");
		
        Map<String,Object> sParams = new UCT().defaults();
        sParams.put("maxSearchSecs", thinkTime);

		try {
			DomainWrapper dw = Context.getDomainWrapper();			
			// The search class goes by its canonical name, "search.UCT", together with the key
			// "explore", the parameter the tuner varies between low and high.
			return Tuner.tuneSearchParameterVsReference(
					listener,dw, UCT.class.getCanonicalName(), sParams,
					"explore", low, high, trials.intValue(), step.intValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
