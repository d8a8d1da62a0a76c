package aiai.gui.menus.optionprovider.research;

import aiai.analysis.statistics.Elo;
import aiai.core.utility.FileUtils;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.SwingWorkerListener;
import aiai.gui.utility.Workers;

import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tests the performance of the Elo algo
 * 
 * @see aiai.analysis.statistics.Elo#test(SwingWorkerListener, int, int)
 */
public class EloTest extends CommonOptionProvider {

	private static final String PLAYS = "Plays/entry";
	private static final String POOL_SIZE = "Pool Size";

	@Override
	public String displayName() {
		return "ELO Test";
	}

	@Override
	public char mnemonic() {
		return '\u0000';
	}

	@Override
	public OptionAccessType accessLevel() {
		return OptionAccessType.ALWAYS;
	}

	@Override
	public ActionListener toListener() {
		return (e) -> {
			try {
				final Workers.BackgroundWorker worker =
										Workers.getWorker(displayName());
				
				worker.setBackgroundAction(new Workers.BackgroundAction() {

					@Override
					public String doAction(PropertyChangeListener listener) {
						String result = "";
						try {
							Map<String, Object> params = new HashMap<>();
							params.put(POOL_SIZE, 1_000);
							params.put(PLAYS, 1_000);
							GenericMglEditorDialog settings =
											new GenericMglEditorDialog(
																"Parameters",
																params);
							settings.setVisible(true);
							if (settings.isCancelled) {
								return "";
							}
							int poolSize =
									((Number)params.get(POOL_SIZE)).intValue();
							int plays = ((Number)params.get(PLAYS)).intValue();
							
							String stats =
									Elo.test(
										new SwingWorkerListener(worker),
										poolSize, plays);
							List<String> list = new ArrayList<>();
							list.add(stats);
							String baseFolder = FileUtils.getAppLocation();
							File base = new File(baseFolder);
							File folder =
									new File(base, "analysis/temp/");
							if (!folder.exists()) {
								folder.mkdirs();
							}
							File reportFile =
									new File(folder, "eloTest.html");
							Files.write(
											reportFile.toPath(),
											list);
							Desktop.getDesktop().browse(
									new File(reportFile.toString()).toURI());
							
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						return "";
					}
				});

				worker.execute();
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
		};
	}

}
