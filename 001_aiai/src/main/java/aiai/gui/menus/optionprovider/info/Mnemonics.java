/*
 * Menu option that, when triggered, lists the entries from getMnemonics as a two-column HTML table
 * and shows it in a ScrollingTextDialogue. Each action builds the page anew, so the table reflects
 * the map's contents at that moment.
 */
package aiai.gui.menus.optionprovider.info;

import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class Mnemonics extends CommonOptionProvider
{
    @Override
    public String displayName()
    {
        return "Mnemonics...";
    }



    @Override
    public KeyStroke accelerator()
    {
        return null;
    }



    @Override
    public char mnemonic()
    {
        return 0;
    }



    @Override
    public OptionAccessType accessLevel()
    {
        return OptionAccessType.ALWAYS;
    }



    @Override
    public ActionListener toListener()
    {
        return new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                StringBuilder sb = new StringBuilder();


                sb.append("<html><body>");

                sb.append("<H1>Mnemonics</H1>");
                sb.append("<TABLE>");
                sb.append("<TR><TH>Mnemonic</TH><TH>Function</TH>");

                // Rows follow the map's iteration order, one per entry; an empty map leaves only
                // the header row.
                for (Map.Entry<String,String> entry : getMnemonics().entrySet())
                {
                    sb.append("<TR><TD>").append(entry.getKey()).append("</TD><TD>").append(entry.getValue()).append("</TH>");
                }

                sb.append("</TABLE>");

                sb.append("</BODY></HTML>");

                // A new dialogue titled Mnemonics is created on each action and made visible at
                // once.
                JDialog dialogue = new ScrollingTextDialogue("Mnemonics", sb.toString());
                dialogue.setVisible(true);
            }
        };
    }
}
