/*
 * Menu entry that opens the game's own web site from the url field of the config's detail object.
 * The addToMenu override shows the item only when that url is non-empty, and registers it in
 * Context under "gameUrl".
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.menus.optionprovider.CommonOptionProvider;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class VisitGameUrlOption extends CommonOptionProvider {
    @Override public String displayName() {
        return "Visit Game Web Site...";
    }


    @Override public KeyStroke accelerator() { return null; }


    @Override public char mnemonic() { return 'G'; }


    /**
     * The URL is re-read from the current config at each click. An empty string means no browser
     * call, and errors from a malformed URL or Desktop are printed.
     */
    @Override public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Object detail = JSONUtilities.valueForKey(Context.getDomainWrapper().domConfig(), "detail");
                    String url = JSONUtilities.findString(detail, "url", "");
                    if (!url.isEmpty()) {
                        Desktop.getDesktop().browse(new URL(url).toURI());
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        };
    }


    @Override public boolean addToMenu(JMenu menu) {
        // Inaccessible options are left out of the menu and report false.
        if (!accessLevel().isAccessible()) return false;
        KeyStroke ks = accelerator();
        //noinspection MagicConstant
        JMenuItem mi = new JMenuItem(displayName(), ks == null ? -1 : ks.getKeyCode());
        mi.setAccelerator(ks);
        mi.addActionListener(toListener());
        menu.add(mi);
        Object gameDetail = JSONUtilities.valueForKey(Context.getDomainWrapper().domConfig(), "detail");
        Context.put("gameUrl", mi);
        String url = JSONUtilities.findString(gameDetail, "url", "");
        // Visibility is decided here from the build-time config. A missing url falls back to ""
        // and keeps the item hidden.
        mi.setVisible(!url.isEmpty());
        return true;
    }
}
