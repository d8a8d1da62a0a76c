/*
 * Binds a search name and its configuration to a domain wrapper, creating search and domain
 * instances on demand for each game.
 */
package aiai.analysis.arena;

import aiai.analysis.SearchUtils;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;

import java.util.Map;

import search.Search;

public class Team {
	public final String searchName;
	public final Map<String, Object> searchConfig;
	public final DomainWrapper dw;

	public Team(String searchName, Map<String, Object> searchConfig, DomainWrapper dw) {
		this.searchName = searchName;
		this.searchConfig = searchConfig;
		this.dw = dw;
	}

	public Search searchInstance() throws Exception {
		return SearchUtils.getInstance(searchName, -1, -1.0, searchConfig);
	}
	
	public Domain domInstance(long seed) {
		return dw.newInstance(seed);
	}

	/**
	 * Falls back to the domain name alone when the search cannot be instantiated.
	 */
	@Override
	public String toString() {
		try {
			return dw.domain().name() + "+" + searchInstance().toString();
		} catch (Exception e) {
			return dw.domain().name();
		}
	}
	
}
