/*
 * Holds the state every piece shares: name, owner, cell, uid, image set, a free-form property map
 * and an optional skin. init reads the owner from the definition's "who" value and builds a
 * renderer when one is given. Subclasses call super.init first and then supply a default skin if
 * renderer is still null. hashInCell and hashWithOwner work by briefly changing cell or owner and
 * calling the subclass's hash(). The defaults add no actions and draw one item per skin display
 * key at the piece's cell.
 */
package lorderix.world.piece;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.GenericFactory;
import aiai.core.domain.game.Game;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.piece.PieceSkin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import lorderix.Stateful;
import lorderix.action.ActionGenerator;
import lorderix.world.board.Board;

public abstract class BasePiece implements Piece, Stateful, ActionGenerator
{
    protected String    name        = "Unknown";
    protected int       owner       = 0;
    protected int       cell        = -1;
    protected int       id          = -1;
    protected ImageSet  imageSet    = null;
    /**
     * Property bag behind getProperty and setProperty; a copy gets its own map, but the values in
     * it are the same objects.
     */
    protected final Map<String,Object> map         = new HashMap<>();
    protected PieceSkin renderer           = null;

    public BasePiece (String newName)          {                  name = newName;  }
    /**
     * Copies every field, so imageSet and renderer are shared by reference with the source piece.
     */
    public BasePiece (BasePiece targ)                 // Does not set the board up
    {
        name            = targ.name;
        id              = targ.id;
        cell            = targ.cell;
        owner           = targ.owner;
        imageSet        = targ.imageSet;
        renderer        = targ.renderer;

        map.putAll(targ.map);
    }

    @Override
    public void init(Object dom, Object gameDefn) throws FactoryException
    {
        // Gives -1 when the definition has no "who" entry.
        owner  = getOwnerId(dom, gameDefn, "who");
        Object renderDefn = JSONUtilities.searchValueForKey(gameDefn, "renderer");
        // The factory builds the skin from the definition; subclasses install their own default
        // skin only if this leaves renderer null.
        if (renderDefn != null)
            renderer = (PieceSkin) GenericFactory.instance(dom, renderDefn, null, null);
    }

    protected final static int getOwnerId(Object dom, Object gameDefn, String fieldName)
    {
        // A number is used as the owner index directly, and a string is looked up as an agent
        // colour name to get its board index. Any other non-null type fails the String cast.
        Object pid = JSONUtilities.searchValueForKey(gameDefn, fieldName);
        int    owner = -1;
        if (pid instanceof Number)
            owner      = ((Number) pid).intValue();
        else if (pid != null)
            owner      = AgentColour.forName((String) pid).boardIndex;
        return owner;
    }

    @Override
    public Map<String,Object> mglDefaults()
    {
        Map<String,Object> defaults = new HashMap<>();
        // Matches the -1 that getOwnerId returns when "who" is missing.
        defaults.put("who", -1);
        return defaults;
    }

    @Override
    public String describeMe()
    {
        return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "piece"),
                JSONUtilities.stringKV("name", this.getClass().getCanonicalName()),
                JSONUtilities.stringKV("initParams", JSONUtilities.objectDetail(mglDefaults())));
    }

    @Override
    public String name()        { return name;                          }

    @Override
    public int owner()        { return owner;                         }
    @Override
    public void setOwner(int who) { this.owner = who; }

    @Override
    public int cell()         { return cell;                          }
    @Override
    public void setCell(Board board, int newCell)
    {
        // The board argument is not used here; a subclass can override this to update the board as
        // well.
        this.cell = newCell;
    }

    @Override
    public ImageSet imageSet() { return imageSet;                        }
    @Override
    public void setImageSet(ImageSet imgSet)              { imageSet = imgSet;   }

    @Override
    public int uid()                                  { return id;                 }
    @Override
    public void setUid(int newUid)                       { this.id = newUid;               }

    @Override
    public boolean hasActions(Domain dom)
    {
        Game game = (Game)dom;
        // Builds the full action list only to test whether it is empty; a subclass can override
        // this with a cheaper check.
        List<ActionInstance> actions = new ArrayList<>();
        addActions(actions, game);
        return !actions.isEmpty();
    }

    @Override
    public void setBoardProperties(Game game)
    {
    }

    @Override
    public void addActions(List<ActionInstance> actions, Domain dom)
    {
    }

// -----------------------------------------

    @Override
    public String abbreviation() { return this.getClass().getSimpleName().substring(0,1); }

    @Override
    public Object getProperty(String key)
    {
        return map.get(key);
    }

    @Override
    public void setProperty(String key, Object value)
    {
        map.put(key, value);
    }

// -----------------------------------------

    protected final static long[][] newOwnerCellHash(int maxPlayerId, int numCells)
    {
        // Allocates maxPlayerId+1 rows, but the loop fills only rows 0 to maxPlayerId-1, so the
        // last row stays all zeros.
        long[][] hashes = new long[maxPlayerId+1][numCells];
        for (int p = 0; p < maxPlayerId; p++) //TODO: Why is this off by one below?
            for (int c = 0; c < numCells; c++)
                hashes[p][c] = ThreadLocalRandom.current().nextLong();
        return hashes;
    }

    @Override
    public long hashInCell(int testCell)
    {
        // Swapping cell in place lets the subclass's hash() be reused unchanged; the saved value
        // is put back before returning.
        int save  = cell;
        this.cell = testCell;
        long result = hash();
        this.cell = save;
        return result;
    }

    @Override
    public long hashWithOwner(int testOwner)
    {
        int save  = owner;
        this.owner = testOwner;
        long result = hash();
        this.owner = save;
        return result;
    }

    @Override
    public PieceSkin skin()
    {
        // A configured renderer wins; otherwise a piece that is itself a PieceSkin acts as its own
        // skin.
        if (renderer != null)
            return renderer;
        if (this instanceof PieceSkin)
            return (PieceSkin) this;
        return null;
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = new ArrayList<>();
        // The list holds zero or one entry.
        if (skin() != null)
            skins.add(skin());

        return skins;
    }

    @Override
    public List<DrawableItem> drawables(Object dom)
    {
        List<DrawableItem> results = new ArrayList<>();
        // Requires a non-null skin. An off-board piece (cell < 0) draws nothing, though its
        // display keys are still fetched.
        String[] keys = skin().displayKeys(this);
        if (cell >= 0)
            for (String key : keys)
                results.add(new DrawableItem(cell, key));

        return results;
    }
}
