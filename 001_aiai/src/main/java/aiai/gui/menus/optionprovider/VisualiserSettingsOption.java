/*
 * Menu option, offered at the AI_DEV access level, for editing the search visualiser settings held
 * in Context under "searchVisualiserSettings".
 */
package aiai.gui.menus.optionprovider;

import aiai.Context;
import aiai.analysis.treeview.SearchParams;
import aiai.gui.dialogue.GenericMglEditorDialog;

import java.awt.event.ActionListener;
import java.util.Map;

public class VisualiserSettingsOption extends CommonOptionProvider
{

  public VisualiserSettingsOption()
  {
    super();
  }

  @Override
  public String displayName()
  {
    return "Visualiser Settings, ...";
  }

  @Override
  public char mnemonic()
  {
    return NO_MNEMONIC;
  }

  public OptionAccessType accessLevel()
  {
    return OptionAccessType.AI_DEV;
  }

  @Override
  public ActionListener toListener()
  { 
    return e -> 
    { 
      try
      {
        // The stored map is passed through SearchParams.settings, and the map that call returns is
        // what the editor changes and what is saved back.
        Map<String, Object> mgl = SearchParams.settings((Map<String, Object>)Context.get("searchVisualiserSettings"));
        GenericMglEditorDialog settings =  new GenericMglEditorDialog("Visualiser Settings", mgl);
        settings.setVisible(true);
        // Cancelling leaves the Context entry unchanged; any error is printed and the click ends
        // quietly.
        if (!settings.isCancelled) Context.put("searchVisualiserSettings", mgl);
      }
      catch(Throwable t)
      {
        t.printStackTrace();
      }
    };

  }

}
