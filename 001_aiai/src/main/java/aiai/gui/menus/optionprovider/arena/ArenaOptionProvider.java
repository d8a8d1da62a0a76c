package aiai.gui.menus.optionprovider.arena;

import aiai.analysis.arena.ArenaView;
import aiai.gui.dialogue.GenericMglEditorDialog;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.util.Map;

/**
 * This is the root option provider for all arena-related options.
 */
public abstract class ArenaOptionProvider extends CommonOptionProvider {

    /**
     * Same as requestArenaViewParams(null): the dialog shows the plain ArenaView parameters.
     */
    public static Map<String,Object> requestArenaViewParams() {
        return requestArenaViewParams(null);
    }

    /**
     * Asks the user for arena parameters.
     * @param overrides Values put over {@link ArenaView#parameters()}, may be null
     * @return the edited parameters, or null if the dialog was cancelled
     */
    public static Map<String,Object> requestArenaViewParams(Map<String,Object> overrides) {
        // Ask parameters
        Map<String,Object> params = ArenaView.parameters();
        // Overrides are applied before the dialog opens, so they appear as proposed values the
        // user can still edit.
        if (overrides!=null) params.putAll(overrides);
        GenericMglEditorDialog settings = new GenericMglEditorDialog("Arena Parameters", params);
        settings.setVisible(true);
        // The dialog is shown by setVisible(true), and its cancel flag is checked only after that
        // call returns.
        if (settings.isCancelled) return null;
        return params;
    }

    @Override
    public OptionAccessType accessLevel() {
        return OptionAccessType.ANY_DEV;
    }
 
}
