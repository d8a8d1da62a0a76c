package aiai.analysis.treeview;

import aiai.core.domain.Domain;

import java.util.List;

import search.Search;

/**
 * Picks the nodes of a search tree to show, level by level from the root.
 */
interface TreeFilter
{
    /**
     * @return the chosen nodes by depth; level 0 holds the root alone
     */
    List<List<TreeNode>> buildTree(Domain domain, SearchParams params, Search search);
}
