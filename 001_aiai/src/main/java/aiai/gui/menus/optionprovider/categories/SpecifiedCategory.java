/*
 * Concrete category option whose category name and access level come from the caller instead of a
 * subclass. The one-argument constructor sets the access level to ALWAYS.
 */
package aiai.gui.menus.optionprovider.categories;

import aiai.gui.menus.optionprovider.OptionAccessType;

public class SpecifiedCategory extends CategoriesOption
    {
    private final String categoryName;
    private final OptionAccessType access;

    public SpecifiedCategory(String categoryName, OptionAccessType access)
        {
        this.categoryName = categoryName;
        this.access = access;
        }

    public SpecifiedCategory(String categoryName)
        {
        this(categoryName, OptionAccessType.ALWAYS);
        }

    @Override
    protected String myCategory()
        {
        return categoryName;
        }

    @Override
    public OptionAccessType accessLevel()
        {
        return access;
        }
    }
