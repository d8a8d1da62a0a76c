/*
 * Offers a menu entry that asks the user to choose powers in a JotunheimPowerSelection dialog and
 * then replaces the displayed domain with a new game built from them. The two constructor values
 * are only forwarded to that dialog. After a successful switch the domain view is redrawn. Any
 * exception is printed, and the view and domain are refreshed on every path except cancel.
 */
package aiai.gui.menus.optionprovider.Jotunheim;

import aiai.Context;
import aiai.DisplayController;
import aiai.analysis.game.jotunheim.JotunheimHelper;
import aiai.core.domain.DomainWrapper;
import aiai.gui.DomainView;
import aiai.gui.dialogue.JotunheimPowerSelection;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.KeyStroke;

@SuppressWarnings("JavacQuirks")
public class JotunheimGameOption extends CommonOptionProvider
{
    final int       numPlayers;
    final boolean   showExperimental;

    public JotunheimGameOption(int numPlayers, boolean showExperimental)
    {
        this.numPlayers        = numPlayers;
        this.showExperimental  = showExperimental;
    }

    @Override
    public OptionAccessType accessLevel()
    {
        return OptionAccessType.ALWAYS;
    }

    @Override
    public String displayName()
    {
        return "Start Jotunheim game...";
    }

    @Override
    public char mnemonic()
    {
        return 'J';
    }

    @Override
    public KeyStroke accelerator()
    {
        return null;
    }

    @Override
    public ActionListener toListener()
    {
        return e ->
        {
            try
            {
                // The dialog's fields are read as soon as setVisible returns.
                JotunheimPowerSelection dlg    = new JotunheimPowerSelection(numPlayers, showExperimental);
                dlg.setVisible(true);

                // Cancelling returns before the final refresh, so the current game and view are
                // left untouched.
                if (dlg.userCancelled) return;

                // The chosen power names become a definition map, which is then wrapped as the new
                // domain.
                Map<String, Object> def = JotunheimHelper.powerGameDef(dlg.powerNames);
                DomainWrapper       dw  = new DomainWrapper(def, false);

                DisplayController.changeDomainWrapper(dw);

                // The view is fetched from Context under "domainView"; if it is missing or of
                // another type, the resulting exception is caught below.
                DomainView dv = (DomainView) Context.get("domainView");

                dv.forceRedraw();
                DisplayController.refreshView(null);
            }
            catch(Exception e1)
            {
                // Failures are only printed, and execution still reaches the refresh below.
                e1.printStackTrace();
            }

            // Runs after both a successful switch and a failure, so the view always matches
            // whichever domain is current.
            DisplayController.refreshViewAndDomain(null);
        };
    }
}
