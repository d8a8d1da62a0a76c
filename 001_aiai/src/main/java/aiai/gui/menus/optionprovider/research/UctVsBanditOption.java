package aiai.gui.menus.optionprovider.research;

import aiai.Context;
import aiai.analysis.UCTVarianceTests;
import aiai.core.domain.DomainWrapper;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

/**
 * Strength test for UCT vs simple bandit for match action decisions
 * 
 * @see UCTVarianceTests#uctVsBanditCaching(DomainWrapper)
 */
public class UctVsBanditOption extends BackgroundReportTask {

	@Override
	public String displayName() {
		return "UCT vs Bandit caching";
	}

	@Override
	public char mnemonic() {
		return '\u0000';
	}

	@Override
	public OptionAccessType accessLevel() {
		return OptionAccessType.ANY_DEV;
	}

	@Override
	public String doTheWork(SwingWorkerListener listener) {
		try {
			DomainWrapper dw = Context.getDomainWrapper();
			UCTVarianceTests.uctVsBanditCaching(dw);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
}
