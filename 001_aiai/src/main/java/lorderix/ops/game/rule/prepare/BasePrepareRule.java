/*
 * Base for rule classes that read their settings from a definition object. `init` sets the
 * `addNextActorAction` flag from that definition, falling back to the `true` given by
 * `mglDefaults`. Subclasses use the static helpers to turn definition keys into an owner type, a
 * player board index or a piece class.
 */
package lorderix.ops.game.rule.prepare;

import aiai.core.graphics.AgentColour;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;

import java.util.List;
import java.util.Map;

import lorderix.agent.Agent;
import lorderix.ops.game.rule.BaseRule;
import lorderix.world.piece.Piece;

public abstract class BasePrepareRule extends BaseRule {

	/**
	 * Set by `init` from the "addNextActorAction" key, and `true` when the definition lacks it.
	 */
	protected boolean addNextActorAction;

	protected enum OwnerTypes {
		ANY("any"),
		CURRENT("current"),
		/** Player set by a 'who' specifier. */
		NAMED("named");

		final String mglDescription;

		OwnerTypes(String mglDescription) {
			this.mglDescription = mglDescription;
		}

		/**
		 * Matching ignores case, so "Current" gives CURRENT; an unmatched value returns null,
		 * which `getOwnerType` turns into an exception.
		 */
		static OwnerTypes typeForDescription(String mglValue) {
			for (OwnerTypes type : values()) {
				if (type.mglDescription.equalsIgnoreCase(mglValue)) {
					return type;
				}
			}
			return null;
		}
	}

	@Override
	public void init(Object resolver, Object defn) {
		super.init(resolver, defn);
		addNextActorAction = JSONUtilities.findBoolean(defn, "addNextActorAction", mglDefaults());
	}

	@Override
	public Map<String, Object> mglDefaults() {
		Map<String, Object> map = super.mglDefaults();
		map.put("addNextActorAction", Boolean.TRUE);
		return map;
	}

	@Override
	public String describeMe() {
		// The params part is built from `mglDefaults`, so defaults that subclasses add also show
		// up here.
		return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "generate rule"), JSONUtilities.stringKV(
				"name", getClass().getCanonicalName()), JSONUtilities
				.stringKV("return", "actions"), JSONUtilities.stringKV("params", JSONUtilities
				.objectDetail(mglDefaults())));
	}

	/**
	 * Throws `UnsupportedOperationException` rather than returning null when "ownerType" holds an
	 * unknown word.
	 */
	protected static OwnerTypes getOwnerType(Object defn, Map<String, Object> defaults) {
		String mglType = JSONUtilities.findString(defn, "ownerType", defaults);
		OwnerTypes ownerType = OwnerTypes.typeForDescription(mglType);
		if (ownerType == null) {
			throw new UnsupportedOperationException("Unrecognised owner type " + mglType);
		}
		return ownerType;
	}

	/**
	 * The index comes from the board index of the `AgentColour` named by "who"; the agents list is
	 * not read.
	 */
	protected static int getPlayerId(Object defn, Map<String, Object> defaults, List<Agent> agents) {
		String ownerName = JSONUtilities.findString(defn, "who", defaults);
		return AgentColour.forName(ownerName).boardIndex;
	}

	@SuppressWarnings("unchecked")
	protected static Class<Piece> getPiece(Object defn, Map<String, Object> defaults) throws FactoryException {
		String pieceName = JSONUtilities.findString(defn, "pieceType", defaults);
		if (pieceName != null) {
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			try {
				return (Class<Piece>) loader.loadClass(pieceName);
			} catch (ClassNotFoundException e) {
				throw new FactoryException("Cannot create class of type " + pieceName, e);
			}
		}
		return null;
	}
}
