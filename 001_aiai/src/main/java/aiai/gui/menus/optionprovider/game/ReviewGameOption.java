/*
 * Adds a "Review..." entry, available at the ALWAYS access level. It opens a ReviewGame dialog on
 * the DomainWrapper currently held in Context.
 */
package aiai.gui.menus.optionprovider.game;

import aiai.Context;
import aiai.core.domain.DomainWrapper;
import aiai.gui.dialogue.ReviewGame;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class  ReviewGameOption extends CommonOptionProvider
	{

	@Override
	public OptionAccessType accessLevel()
		{
		return OptionAccessType.ALWAYS;
		}
		
	@Override
	public String displayName()
		{
		return "Review...";
		}
	
	@Override
	public char mnemonic()
		{
		return 'V';
		}
	
	@Override
	public ActionListener toListener()
		{
		return new ActionListener()
			{
			public void actionPerformed(final ActionEvent e)
				{
				try
					{
					// The wrapper is fetched at click time, so the review always reflects the game
					// loaded at that moment.
					final DomainWrapper dw = Context.getDomainWrapper();
					
					final ReviewGame viewer = new ReviewGame(dw);  
					viewer.setVisible(true);
					}
				catch (final Exception e1)
					{
					// Construction or display failures are printed, and the menu action ends
					// quietly.
					e1.printStackTrace();
					}
				}
			};
		}
	
	}
