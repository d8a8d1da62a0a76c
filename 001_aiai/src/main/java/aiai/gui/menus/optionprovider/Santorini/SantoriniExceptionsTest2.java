/*
 * Adds a game-developer report that builds the same fixed Santorini position as the first errors
 * test, thirteen moves into a game between Hypnus and Zeus. It hands that position, the progress
 * listener and the value 600 to SantoriniErrors.test, and returns that method's text as the
 * report.
 */
package aiai.gui.menus.optionprovider.Santorini;

import aiai.analysis.game.santorini.SantoriniErrors;
import aiai.analysis.game.santorini.SantoriniHelper;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.gui.menus.optionprovider.BackgroundReportTask;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;

public class SantoriniExceptionsTest2 extends BackgroundReportTask{

	
	@Override
	public String displayName() {
		return "Santorini Errors #2";
	}
	
	@Override
	public char mnemonic() {
		return 0;
	}
	
	@Override
	public OptionAccessType accessLevel() {
		return OptionAccessType.GAME_DEV;
	}

	@Override
	public String doTheWork(SwingWorkerListener listener) throws Exception{
		Domain dom =  SantoriniHelper.powerGame("Hypnus","Zeus");
		DomainUtils.applyAction(dom, "b2");
		DomainUtils.applyAction(dom, "c3");
		DomainUtils.applyAction(dom, "b4");
		DomainUtils.applyAction(dom, "d3");
		DomainUtils.applyAction(dom, "c3->d4");
		DomainUtils.applyAction(dom, "Tile-e5");
		DomainUtils.applyAction(dom, "d3->e3");
		DomainUtils.applyAction(dom, "Tile-e4");
		DomainUtils.applyAction(dom, "b2->c2");
		DomainUtils.applyAction(dom, "Tile-c1");
		DomainUtils.applyAction(dom, "b4->b3");
		DomainUtils.applyAction(dom, "Tile-a4");
		DomainUtils.applyAction(dom, "c2->d2");
		// Any exception from replaying the moves or from the test propagates, since doTheWork
		// declares throws Exception.
		return SantoriniErrors.test(listener,dom,600);
	}

	
}
