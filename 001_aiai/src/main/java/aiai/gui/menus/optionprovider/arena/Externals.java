/*
 * Builds a menu action that runs two externally loaded searches against each other in the arena on
 * the current domain. Both go through ExternalSearchWrapperV1, and each gets a class path taken
 * from the arena parameter dialog. The dialog is seeded with a search duration and two default
 * class names. The action builds and starts its own background worker rather than going through
 * the inherited toListener helper.
 */
package aiai.gui.menus.optionprovider.arena;

import aiai.Context;
import aiai.analysis.arena.ArenaView;
import aiai.analysis.arena.SearchRef;
import aiai.core.domain.DomainWrapper;
import aiai.gui.utility.Workers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.ExternalSearchWrapperV1;
import search.Search;

public class Externals extends ArenaOptionProvider {

    @Override
    public String displayName() {
        return "Externals";
    }

    @Override
    public char mnemonic() {
        return 0;
    }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
              Workers.BackgroundWorker wkr = Workers.getWorker("External AI vs AI");

              wkr.setBackgroundAction(new Workers.BackgroundAction(){
                  @Override
                  public String doAction(PropertyChangeListener provider) {
                      String result = "";
                      try {
                          DomainWrapper dw = Context.getDomainWrapper();
                          
                          Map<String,Object> extras = new HashMap<>();
                          // Parameters
                          extras.put("searchDuration(s)",0.5);
                          extras.put("externalSearch1","exosearch.UCT");
                          extras.put("externalSearch2","exosearch.MCTTS");
                          extras.put("searchDuration(s)",0.5);

                          // The dialog may change either class name; cancelling returns before any
                          // search is built.
                          Map<String,Object> params = requestArenaViewParams(extras);
                          if (params==null) return result;

                          Search search = new ExternalSearchWrapperV1();
                          Map<String,Object> params1 = search.defaults();
                          // Each wrapper gets its own defaults map that differs only in classPath;
                          // if a key is missing from the edited map, get returns null, toString
                          // throws, and the catch below prints it.
                          params1.put("classPath",params.get("externalSearch1").toString());

                          Search search2 = new ExternalSearchWrapperV1();
                          Map<String,Object> params2 = search2.defaults();
                          params2.put("classPath",params.get("externalSearch2").toString())    ;

                          List<SearchRef> searches = new ArrayList<>();
                          // The class path string also serves as the run label, so two identical
                          // class names give two runs with the same label.
                          searches.add(new SearchRef(ExternalSearchWrapperV1.class.getName(), params1, params.get("externalSearch1").toString()));
                          searches.add(new SearchRef(ExternalSearchWrapperV1.class.getName(), params2, params.get("externalSearch2").toString()));

                          // The search duration and the class names reach the arena only through
                          // params; they are not copied into params1 or params2.
                          ArenaView av = new ArenaView(null, 
                            params,                             
                            searches, 
                            new String[]{dw.domain().name()},
                            dw);
                          av.showTests();
                      }
                      catch (Exception ex) {
                          ex.printStackTrace();
                      }
                      // The result is empty whether the run finished or failed.
                      return result;
                  }
              });
              wkr.execute();
            }
        };
    }

}
