/*
 * Keeps one actor per player in a list shared through the Context under "aiList", where index 0 is
 * a null placeholder so that player numbers match list indices. Actors are built from JSON-style
 * config maps by actorFromConfig, which falls back to a Human whenever no search can be created.
 * Before use, configs get overrides applied: the global think time and the memory mode.
 * setAIsForDomain fits the non-human seats to a new domain, and ensureEnoughAIsForDomain then pads
 * the list up to the domain's agent count. Thinking state is collected across all actors to drive
 * the display's think button and to interrupt searches.
 */
package aiai.gui.actor;

import aiai.Context;
import aiai.DisplayController;
import aiai.analysis.SearchUtils;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.Environment;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import search.AlphaBeta;
import search.GUCT;
import search.Hybrid;
import search.Search;
import search.SearchTypes;

public class ActorManager {

  /**
   * Starts at index 1 to skip the placeholder. Null and human seats count as matches, so an empty
   * or all-human list returns true.
   */
  private static boolean allMatch(final EnumSet<SearchTypes> requirements) {
    final List<ActorInterface> ais = getActors();
    for (int i = 1; i < ais.size(); i++) {
      final ActorInterface ai = ais.get(i);
      if (ai == null || ai.isHuman()) {
        continue;
      }

      final Search search = ai.getSearch();
      if (!search.searchTypes().containsAll(requirements)) {
        System.out.println("Mismatch: " + requirements.toString() + " vs " +
          search.searchTypes().toString() + " in " + search.toString() + "(#" +
          i + ")");
        return false;
      }
    }
    return true;
  }

  /**
   * Create all actors from config object.
   */
  public static void setAisFromConfig(final List<Object> searches) {

    final List<ActorInterface> ais = getActors();
    // Clearing and re-adding the null placeholder keeps player 1 at index 1.
    ais.clear();
    ais.add(null);

    // A config without "searches" gives null: no actors are set here, and the domain's defaults
    // fill the seats later.
    if (searches == null) {
      return;
    }
    int count = 0;
    for (final Object s : searches) {
      System.out.println(
        "Setting search #" + (++count) + " to : " + JSONUtilities.objectToString(s));
      // Each entry must be a map, and a null entry makes a Human seat. A map may give a "class"
      // and an optional "config" sub-map; without the sub-map the whole map is used as config.
      final Map<String, Object> json = (Map<String, Object>) s;
      final ActorInterface ai =
        json == null ? new Human() : actorFromConfig(json, null, true);
      ais.add(ai);
    }
  }

  /**
   * Edits each AI's own config map in place. It sets the time limit and uses -1 to switch off
   * depth and iteration limits, then rebuilds the actor with the same search class, without
   * overrides. Every seat from index 1 must hold an actor, because isHuman is called on each one.
   */
  public static void setAllThinkingTimes(final double duration) {
    final List<ActorInterface> ais = getActors();
    for (int i = 1; i < ais.size(); i++) {
      final ActorInterface ai = ais.get(i);
      if (ai.isHuman()) {
        continue;
      }

      final Map<String, Object> cfg = ai.getSearchConfig();
      cfg.put("maxSearchSecs", duration);
      cfg.put("searchDepth", -1);
      cfg.put("maxIterations", -1);
      setActor(i, actorFromConfig(cfg, ai.getSearch().getClass().getName(), false));
    }
  }

  public static boolean hasHumanPlayers() {
    // Seats 1 to numAgents are read through aiForPlayer, so the list must be longer than
    // numAgents, as ensureEnoughAIsForDomain makes it.
    for (int p = 1; p <= Context.getDomainWrapper().domain().numAgents(); p++) {
      if (aiForPlayer(p).isHuman()) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasAiPlayers() {
    for (int p = 1; p <= Context.getDomainWrapper().domain().numAgents(); p++) {
      if (!aiForPlayer(p).isHuman()) {
        return true;
      }
    }
    return false;
  }

  public static ActorInterface aiForPlayer(final int playerId) {

    if (playerId <= 0) {
      throw new UnsupportedOperationException(
        "players are indexed from 1 upwards; " +
          "in the iternal cell ownership data, 0 represents an empty space");
    }

    final List<ActorInterface> ais = getActors();
    // The player id is the list index; for example, player 2 reads index 2.
    return ais.get(playerId);
  }

  public static boolean isBusy() {
    final List<ActorInterface> ais = getActors();
    for (final ActorInterface ai : ais) {
      if (ai != null && ai.isThinking()) {
        return true;
      }
    }
    return false;
  }

  public static List<ActorInterface> getActors() {
    List<ActorInterface> actorList = (List<ActorInterface>) Context.get("aiList");
    // Created lazily and stored back in the Context, so every caller shares the same list
    // instance.
    if (actorList == null) {
      actorList = new ArrayList<>();
      Context.put("aiList", actorList);
    }
    return actorList;
  }

  public static void setActor(final int index, final ActorInterface actor) {
    final List<ActorInterface> actorList = getActors();
    // List.set only replaces an existing slot; an index at or past the size throws
    // IndexOutOfBoundsException.
    actorList.set(index, actor);
  }

  public static void interrupt() {
    final List<ActorInterface> ais = getActors();
    for (final ActorInterface ai : ais) {
      if (ai != null) {
        ai.stopThinking();
      }
    }
  }

  public static void setAIsForDomain(final DomainWrapper dw) {
    final List<ActorInterface> actors = getActors();
    final boolean heuristics = dw.hasHeuristics();
    final String recommendedSearch = dw.recommendSearch();
    Map<String, Object> conf = configAfterOverrides(dw);

    if (recommendedSearch != null && !recommendedSearch.isEmpty()) {
      System.out.println(dw.domain().name() + " recommends " + recommendedSearch);

      // An incompatible recommendation only produces a warning.
      if (!verifyAiCompatibility(conf, recommendedSearch)) {
        System.out.println("Warning! Recommended AI may be incompatible with game, but will" +
          " trust game to know what it's doing.");
      }

      try {
        for (int i = 1; i < actors.size(); i++) {
          // A separate actor is built for each seat, and each call applies the overrides to conf
          // again.
          final ActorInterface newAI = actorFromConfig(conf, recommendedSearch, true);
          final ActorInterface oldAI = actors.get(i);
          // Seats that hold humans keep them, while empty and AI seats take the recommendation.
          if (oldAI == null || !oldAI.isHuman()) {
            setActor(i, newAI);
          }
        }
      } catch (final Exception e) {
        e.printStackTrace();
      }

    } else {
      // Heuristic domains require HEURISTIC searches, and all other domains require MONTE_CARLO.
      // Only null seats, or AI seats whose search lacks the requirement, are replaced.
      final EnumSet<SearchTypes> reqs =
        EnumSet.of(heuristics ? SearchTypes.HEURISTIC : SearchTypes.MONTE_CARLO);

      if (!allMatch(reqs)) {
        for (int i = 1; i < actors.size(); i++) {
          final ActorInterface oldAI = actors.get(i);
          final boolean badMatch =
            (oldAI == null || (!(oldAI.isHuman()) &&
              !oldAI.getSearch().searchTypes().containsAll(reqs)));
          if (badMatch) {
            setActor(i, defaultActor());
          }
        }
      }
    }

    // Runs in both branches so that every agent has a seat afterwards.
    ensureEnoughAIsForDomain(dw);
  }

  private static Map<String, Object> configAfterOverrides(final DomainWrapper dw) {

    Map<String, Object> conf = (Map<String, Object>) dw.searchConfig();
    return configAfterOverrides(conf);
  }

  private static Map<String, Object> configAfterOverrides(Map<String, Object> conf) {

    // A null config passes through unchanged; any other config is changed in place and returned.
    if (conf == null) {
      return conf;
    }

    final Double duration = (Double) Context.get("thinkTime");
    // A set "thinkTime" makes the search time-limited. For example, 5.0 gives maxSearchSecs 5.0,
    // with depth and iterations set to -1 so that only time stops the search.
    if (duration != null) {
      conf.put("maxSearchSecs", duration);
      conf.put("searchDepth", -1);
      conf.put("maxIterations", -1);
    }

    // Low-memory mode turns off GUCT hashing, and normal mode turns it back on, so each call sets
    // both flags.
    if (Environment.isLowMemory()) {
      conf.put("useGuctHashing", Boolean.FALSE);
      conf.put("lowMemory", Boolean.TRUE);
      System.out.println("==== Minimising memory footprint ====");
    } else {
      System.out.println("==== Normal memory mode engaged ====");
      conf.put("lowMemory", Boolean.FALSE);
      conf.put("useGuctHashing", Boolean.TRUE);
    }
    return conf;
  }

  /**
   * Instantiate the search and discover its compatibility.
   */
  private static boolean verifyAiCompatibility(final Map<String, Object> searchDefinition,
                                               final String searchClassName) {
    try {
      // The class is created through its no-arg constructor only to read its search types. Every
      // existing non-human seat must support all of those types, and any reflection failure leads
      // to false.
      final Search s = (Search)Class.forName(searchClassName).getConstructor().newInstance();
      final EnumSet<SearchTypes> test = s.searchTypes();
      return allMatch(test);

    } catch (final Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  public static void updateThinkButton() {
    DisplayController.setThinking(isBusy());
  }

  public static ActorInterface actorFromConfig(final Map<String, Object> searchDefinition,
                                               final String searchClassName,
                                               final boolean addOverrides) {
    try {
      String className = searchClassName;
      // An explicit class name takes priority over the definition's "class" key, which defaults to
      // the string "null".
      if (className == null) {
        className = JSONUtilities.findString(searchDefinition, "class", "null");
      }

      if (className == null || className.equals("null") || className.equalsIgnoreCase("Human")) {
        return new Human();
      }

      Map<String, Object> config = (Map<String, Object>) JSONUtilities.objectFromPath(searchDefinition, "config");
      if (config == null) {
        config = searchDefinition;
      }

      if (addOverrides) {
        config = configAfterOverrides(config);
      }

      final Search search = SearchUtils.getInstance(className, -1, 1.0d, config);
      final String searchName = search.getClass().getCanonicalName();

      System.out.println("setSearch; requested " + className + " got " + searchName);

      return new AI(search, config);

    } catch (final Throwable e) {
      System.out.println("setSearch; failed to create search, probably a human. " + e.getMessage());
      return new Human();
    }
  }

  private static Class<? extends Search> getDefaultSearchClass() {
    // Advanced users get AlphaBeta for heuristic domains and GUCT for all others; everyone else
    // gets Hybrid.
    if (OptionAccessType.ADVANCED.isAccessible()) {
      if (Context.getDomainWrapper().domain().isHeuristic()) {
        return AlphaBeta.class;
      } else {
        return GUCT.class;
      }
    }
    return Hybrid.class;
  }

  public static ActorInterface defaultActor() {

    final DomainWrapper dw = Context.getDomainWrapper();
    final String sname = dw.recommendSearch();
    // A recommended search comes first. Its overrides are already applied by configAfterOverrides,
    // so false is passed to avoid applying them twice.
    if (sname != null && !sname.isEmpty()) {
      final Map<String, Object> conf = configAfterOverrides(dw);
      return actorFromConfig(conf, sname, false);
    }

    final Class<? extends Search> sClass = getDefaultSearchClass();
    try {
      return actorFromConfig(((Search) sClass.getConstructor().newInstance())
          .defaults(), sClass.getCanonicalName(), true);
    } catch (final Exception e) {
      e.printStackTrace();
    }

    // Reached only when reflection on the default class fails.
    return actorFromConfig(new Hybrid().defaults(), Hybrid.class.getCanonicalName(), true);
  }

  public static void ensureEnoughAIsForDomain(final DomainWrapper dw) {
    final List<ActorInterface> actors = getActors();
    // The size must exceed numAgents because of the placeholder; for example, 2 agents need a size
    // of 3.
    while (actors.size() <= dw.domain().numAgents()) {
      // Fill missing player slots with the default actor
      final ActorInterface ai = defaultActor();
      actors.add(ai);
    }
  }
}
