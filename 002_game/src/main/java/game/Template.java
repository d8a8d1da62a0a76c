/*
 * A minimal game skeleton on top of BaseGame, where nearly every override hands straight back to
 * the superclass. Its one move is a ForcedPass, and applying an action changes nothing, so the
 * state stays as init left it. Hash tables come from a Random that HashGenerator provides for this
 * class.
 */
package game;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import java.util.List;
import java.util.Random;

public final class Template extends BaseGame
{
	public Template() { }
	@Override
	public final Template deepCopy() {return new Template(this);}
	public Template( Template b ) 	{ super(b); }

	@Override
	public final void init(Object reg, Object json) throws FactoryException {
		super.init(reg,json);
	}

	@Override
	public String name()      				{ return super.defaultName(); }

	@Override
	public String getInitialStateDescription()	{ return super.getInitialStateDescription(); }
	
	@Override
	public final List<ActionInstance> generateActions()
	{
		// Reuse the cached action list until something else clears it.
		if (!actions.isEmpty()) return actions;
		
		// When the list is rebuilt, a single ForcedPass is the only choice.
		if (actions.isEmpty())
			actions.add(new ForcedPass());
		
		return actions;
	}

	/**
	 * Applying any action is a no-op: no pieces, mover or hash change here.
	 */
	@Override
	public final void applyAction(ActionInstance ai)
	{}
	
	@Override
	public final List<Skin> skins() { 
		List<Skin> skins = super.skins();
		return skins;
		}
	
	@Override
	public final String stateDescription() { return super.stateDescription(); }
	
	@Override
	public final List<DrawableItem> drawables( Object assets )
	{
		List<DrawableItem> drawables = super.drawables(assets); 
		
		return drawables;
	}
	
	/**
	 * countPieces gets an empty array to fill.
	 */
	@Override
	public int[] getOwnedPieceCounts() { return super.countPieces(new int[0]); }

//---------------------------------------------------------------------------  
    
	@Override
    public final void	initHashes( int nPieces, int nCells, int nPlayers )
    {
		// The tables are sized nPieces by nCells for pieces, one per player for phashes, and
		// nPlayers+2 for chashes.
		Random r = HashGenerator.classRng(getClass());
        hashes  = HashGenerator.hashArray2D(r,nPieces,nCells) ;
        phashes = HashGenerator.hashArray1D(r,nPlayers) ;
        chashes = HashGenerator.hashArray1D(r,nPlayers+2) ;
    }
	
	/**
	 * Default: cheap null move.
	 */
	@Override public void nullMove() { defaultNullMove(); }
	
 }
