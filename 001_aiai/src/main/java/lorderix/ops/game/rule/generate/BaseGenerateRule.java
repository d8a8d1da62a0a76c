/*
 * Common setup for rules that generate actions. It reads whether an extra next-actor action is
 * wanted, true by default, and describes itself as JSON. It also gives subclasses helpers that
 * turn definition values into an owner filter, a board index for a named colour, and a piece
 * class. Owner type text is matched to the enum without regard to case, and an unknown value is
 * rejected with an exception.
 */
package lorderix.ops.game.rule.generate;

import aiai.core.graphics.AgentColour;
import aiai.core.utility.json.JSONUtilities;

import java.util.List;
import java.util.Map;

import lorderix.agent.Agent;
import lorderix.ops.game.rule.BaseRule;
import lorderix.world.piece.Piece;

public abstract class BaseGenerateRule extends BaseRule
{
	
	protected enum OwnerTypes
	{
		ANY("any"),
		CURRENT("current"),
		NAMED("named");
		
		/**
		 * The text expected in a definition's "ownerType" value for this owner type.
		 */
		final String mglDescription;
		OwnerTypes(String mglDescription)
		{
			this.mglDescription = mglDescription;
		}
		
		/**
		 * Linear search over the values, returning null when nothing matches. getOwnerType turns
		 * that null into an exception.
		 */
		static OwnerTypes typeForDescription(String mglValue)
		{
			for (OwnerTypes type : values()) if (type.mglDescription.equalsIgnoreCase(mglValue)) return type;
			return null;
		}
	}
	
	protected boolean addNextActorAction;
	
	@Override
	public void init(Object resolver, Object defn)
	{
		super.init(resolver, defn);
		addNextActorAction = JSONUtilities.findBoolean(defn, "addNextActorAction", mglDefaults());
	}
	
	@Override
	public Map<String,Object> mglDefaults()
	{
		Map<String,Object> map = super.mglDefaults();
		map.put("addNextActorAction",Boolean.TRUE);
		return map;
	}
	
	@Override
	public String describeMe() {
		return JSONUtilities.stringObject( JSONUtilities.stringKV("type", "generate rule"),
				JSONUtilities.stringKV("name", this.getClass().getCanonicalName()),
				JSONUtilities.stringKV("return","actions"),
				JSONUtilities.stringKV("params", JSONUtilities.objectDetail(mglDefaults())));
	}
	
	protected static OwnerTypes getOwnerType(Object defn, Map<String,Object> defaults)
	{
		String mglType = JSONUtilities.findString(defn, "ownerType", defaults);
		
		OwnerTypes ownerType = OwnerTypes.typeForDescription(mglType);
		if (ownerType == null)
			throw new UnsupportedOperationException("Unrecognised owner type "+mglType);
		return ownerType;
	}
	
	/**
	 * Maps the "who" colour name to its board index through AgentColour.
	 */
	protected static int getPlayerId(Object defn, Map<String,Object> defaults, List<Agent> agents)
	{
		String ownerName = JSONUtilities.findString(defn,"who", defaults);
		return AgentColour.forName(ownerName).boardIndex;
	}
	

	/**
	 * Returns null when no "pieceType" is given, which callers treat as no piece filter. A name
	 * the system class loader cannot find becomes an IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	protected static Class<? extends Piece> getPiece(Object defn, Map<String,Object> defaults)
	{
		Class<? extends Piece> pieceType = null;
		String pieceName = JSONUtilities.findString(defn, "pieceType", defaults);
		if (pieceName != null)
		{
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			try {
				pieceType = (Class<? extends Piece>) loader.loadClass(pieceName);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("Cannot create class of type "+pieceName,e);
			}
		}
		return pieceType;
	}
	
}
