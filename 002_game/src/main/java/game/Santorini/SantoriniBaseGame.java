/*
 * Holds the game state and rules shared by Santorini variants and serves it to the search
 * framework. Configuration is read from JSON in init, and each subclass builds the action list and
 * applies moves. Applying a move updates a running hash, counts the move and clears the cached
 * actions so they are rebuilt for the new position. The copy constructor shares the topology,
 * board skin, hash tables and config between copies. The skin, drawing and piece-count methods
 * cast this to SantoriniGame, so the runtime object must be one.
 */
package game.Santorini;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.utility.random.FastRandom;
import aiai.core.world.topology.Topology;

import game.GameController;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import world.topology.SquareAll;

/**
 * <p>Game information and state for Santorini. Contains methods that should work for all different variants of the game.</p>
 */
public abstract class SantoriniBaseGame implements MinimaxGame
{
    /**
     * isTerminal compares histCount to this with ==, so the cap applies when the count reaches
     * exactly 300, and the game is then marked ended with winner -4.
     */
    private static final int MAX_MOVES = 300;

    /**
     * <p>Zobrist hashes, set up by {@link #initHashes()} and shared between copies of the game.</p>
     */
    public long[][] hashes;

    /**
     * <p>Per-player Zobrist hashes, shared between copies of the game.</p>
     */
    public long[] phashes;

    /**
     * <p>The player to move.</p>
     */
    public int mover;

    /**
     * <p>Number of players.</p>
     */
    public int numPlayers;

    /**
     * <p>The available actions.</p>
     */
    public final List<ActionInstance> actions = new ArrayList<>();

    /**
     * Raised by one for each applied action and checked against MAX_MOVES.
     */
    public int histCount = 0;

    protected String name;
    /**
     * A value of 0 (or -1) means no seed yet, and getOrCreateSeed replaces it.
     */
    protected long seed = 0;
    protected Topology topology;

    /**
     * <p>0 while the game is in progress; negative values mark a draw or other non-win ending</p>
     */
    protected int winner = 0;

    protected SantoriniBoard skin;

    /**
     * Running position hash, changed by the subclass's applyAction or, if that leaves it
     * unchanged, by the action's own relative hash.
     */
    public long hash;

    private Object config;

    /**
     * Cache of per-action hash deltas, indexed like actions; a 0 entry means not yet computed, and
     * the whole array is dropped after every applied action.
     */
    protected long[] actionHashes = null;

    /**
     * XOR of the hash before and after the last applied action.
     */
    private long lastHashDelta;

    public SantoriniBaseGame()
    {
    }

    /**
     * Scalar state is copied by value, while topology, skin, hashes, phashes and config are the
     * same objects as in target. The actions list starts empty and actionHashes null, so the copy
     * rebuilds its moves on first use.
     */
    public SantoriniBaseGame(SantoriniBaseGame target)
    {
        histCount = target.histCount;
        mover = target.mover;
        numPlayers = target.numPlayers;
        name = target.name;
        seed = target.seed;
        winner = target.winner;
        hash = target.hash;
        lastHashDelta = target.lastHashDelta;

        topology = target.topology;
        skin = target.skin;
        hashes = target.hashes;
        phashes = target.phashes;

        config = target.config;
    }

    /**
     * <p>Test all variables for equality, except actions, which are compared by their notation.</p>
     *
     * @param <T>	Type parameter for this game.
     * @param that	Another instance of this game
     * @return		True if the objects are 'the same' by all indicators defined here
     */
    public <T extends SantoriniBaseGame> boolean isSamePosition(T that)
    {
        // Positions are compared by mover, player count, seed, winner and the set of legal action
        // notations. The board contents are compared only through those actions.
        if (mover != that.mover)
            return false;

        if (numPlayers != that.numPlayers)
            return false;

        Set<String> moves;
        // Both lists are rebuilt because an applied action leaves them empty.
        generateActions();
        that.generateActions();
        if (numActions() != that.numActions())
            return false;

        moves = new HashSet<>();
        for (ActionInstance ai : actions)
            moves.add(ai.notation(this));

        // The counts already match, so every notation of that found in this set means the two move
        // lists agree. The notations of that's actions are built with this game as context.
        for (ActionInstance ai : that.actions)
            if (!moves.contains(ai.notation(this)))
                return false;

        if (seed != that.seed)
            return false;

        if (winner != that.winner)
            return false;

        return true;
    }

    /**
     * Runs the same checks as isSamePosition but does not stop at the first mismatch; each
     * mismatch adds a line, and an empty string means no differences.
     */
    public <T extends SantoriniBaseGame> String reportPositionDifferences(T that)
    {
        Set<String> moves;
        StringBuilder sb = new StringBuilder();
        if (mover != that.mover)
            sb.append("Mover mismatch\n");

        if (numPlayers != that.numPlayers)
            sb.append("Player count mismatch\n");

        generateActions();
        that.generateActions();
        if (numActions() != that.numActions())
            sb.append("Action count mismatch\n");

        moves = new HashSet<>();
        for (ActionInstance ai : actions)
            moves.add(ai.notation(this));

        for (ActionInstance ai : that.actions)
            if (!moves.contains(ai.notation(this)))
                sb.append("Action description mismatch: ").append(ai.notation(this)).append(" not found in move list\n");

        if (seed != that.seed)
            sb.append("Seed mismatch\n");

        if (winner != that.winner)
            sb.append("Winner mismatch\n");

        return sb.toString();
    }

    /**
     * A currentSeed other than 0 or -1 is kept. Otherwise "randomSeed" is read from the JSON,
     * defaulting to -1, and if that is still 0 or -1 a fresh FastRandom seed is used. For example,
     * currentSeed 0 with randomSeed 42 gives 42.
     */
    public static long getOrCreateSeed(Object json, long currentSeed)
    {
        long seed = currentSeed;
        if (seed==0 || seed==-1) seed = JSONUtilities.findLong(json, "randomSeed", -1);
        if (seed==0 || seed == -1) seed = FastRandom.seed();
        return seed;
    }

    /**
     * <p>Initialise the common components of the game.</p>
     *
     * @param resolver    Not used
     * @param jsonConfig  A parsed configuration object.
     */
    @Override
    public void init(Object resolver, Object jsonConfig)
    {
        // Supplies the values used when the config lacks a key.
        Map<String, Object> defaults = mglDefaults();

        name = (String) JSONUtilities.objectFromPath(jsonConfig, "detail.name", defaults);

        // The current seed is passed in so a seed already set is not replaced.
        seed = getOrCreateSeed(jsonConfig, seed);

        // The "topology" value is searched for anywhere in the config and used to build a square
        // grid.
        SquareAll temp = new SquareAll();
        Object topMap = JSONUtilities.searchValueForKey(jsonConfig, "topology");
        temp.init(this, topMap);
        topology = temp;

        SantoriniBoard tempBoard = new SantoriniBoard();
        tempBoard.init(this, jsonConfig);
        skin = tempBoard;

        numPlayers = JSONUtilities.findInt(jsonConfig, "numPlayers", defaults);
        // Players are numbered from 1, and the default start player is 1.
        mover = (int) JSONUtilities.findLong(jsonConfig, "startPlayer", defaults);

        config = jsonConfig;

        // Runs last, so the subclass's hash setup sees numPlayers, mover, topology and config
        // already set.
        initHashes();
    }

    @Override
    public String describeMe()
    {
        return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "game"),
                JSONUtilities.stringKV("name", this.getClass().getCanonicalName()));
    }

    @Override
    public Map<String, Object> mglDefaults()
    {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("detail.name", this.getClass().getSimpleName());
        defaults.put("startPlayer", 1);
        defaults.put("numPlayers", 2);

        return defaults;
    }
        
    @Override
    public int numAgents()
    {
        return numPlayers;
    }

    @Override
    public String name()
    {
        return name;
    }

    @Override
    public int getOwner()
    {
        return mover;
    }

    @Override
    public final String getOwnerName()
    {
        return getPlayerName(mover);
    }

    @Override
    public int historyCount()
    {
        return histCount;
    }

    /**
     * The list is rebuilt first so the count always matches the current position.
     */
    @Override
    public int numActions()
    {
        generateActions();
        return actions.size();
    }

    @Override
    public String actionDescription(int n)
    {
        // Bad indexes and null entries give error text instead of throwing, so stateDebug can use
        // this while reporting a failure.
        generateActions();
        if (n >= 0 && n < actions.size())
        {
            ActionInstance ai = actions.get(n);
            if (ai == null)
                return "error - null action instance";
            else
                return actions.get(n).notation(this);
        }
        else
            return "error - index " + n + " out of range";
    }

    /**
     * <p>Apply the nth action in the available list.</p>
     *
     * @param n    The index of the action to apply
     */
    @Override
    public void applyNthAction(int n)
    {
        // If applyAction leaves the hash unchanged, the action's relativeHash(null) is XORed in
        // unless it returns -1, which marks no hash available. Any exception prints the move list
        // and stack trace and sets winner to -4, which ends the game with a score of 0 for every
        // player.
        try
        {
            generateActions();
            ActionInstance ai = actions.get(n);
            long oldHash = hash;
            applyAction(ai);
            if (oldHash == hash)
            {
                long temp = ai.relativeHash(null);
                if (temp != -1) hash ^= temp;
            }
            histCount++;
            lastHashDelta = oldHash ^ hash;
            // The old list and hash cache refer to the previous position, so they are cleared and
            // rebuilt on the next query.
            actions.clear();
            actionHashes = null;
        }
        catch (Exception e)
        {
            System.out.println(stateDebug());
            e.printStackTrace();
            this.winner = -4;
        }
    }

    /**
     * n is not used: the given action is applied directly without rebuilding the action list, with
     * the same hash fallback and failure handling as applyNthAction.
     */
    @Override
    public void applyActionOrIndex(int n, ActionInstance action)
    {
        try
        {
            long oldHash = hash;
            applyAction(action);
            if (oldHash == hash)
            {
                long temp = action.relativeHash(null);
                if (temp != -1) hash ^= temp;
            }
            histCount++;
            lastHashDelta = oldHash ^ hash;
            actions.clear();
            actionHashes = null;
        }
        catch (Exception e)
        {
            System.out.println(stateDebug());
            e.printStackTrace();
            this.winner = -4;
        }
    }

    protected abstract void applyAction(ActionInstance ai);

    @Override
    public void evaluate()
    {
        // Evaluation is a single randomPlayout, which sets winner, so afterwards the game reports
        // itself as terminal.
        randomPlayout();
    }

    @Override
    public void reify()
    {
    }

    @Override
    public long getSeed()
    {
        return seed;
    }

    @Override
    public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
    {
        return new SantoriniGameDrawer(this, width, height, flags);
    }

    @Override
    public Controller getController(int width, int height)
    {
        return new GameController(this, width, height);
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin> skins = new ArrayList<>();
        skins.add(skin); // main board
        // Skins are listed as board, base sprites, piece sprites, then god tokens. Each sprite
        // skin gets the original powers of the SantoriniGame.
        skins.add(new SantoriniBaseSkin(((SantoriniGame)this).originalPowers)); // Base sprites
        skins.add(new SantoriniPieceSkin(((SantoriniGame)this).originalPowers)); // Piece sprites
        skins.add(new SantoriniTokenSkin(((SantoriniGame)this).originalPowers)); // God tokens on top of the board
        return skins;
    }

    @Override
    public Topology topology()
    {
        return topology;
    }

    /**
     * No moves are played. A winner is drawn at random with odds in proportion to each player's
     * heuristic score, then scored for the player who was to move.
     */
    protected int randomPlayout()
    {
        int instigator = mover;
        int sel, sum;
        int score[];

        if (isTerminal())
            return mcScore(instigator);

        // The scores are cloned because the shift below changes them in place.
        score = calcHeuristics().clone();

        // Only indexes 1..numPlayers are used, and index 0 is ignored.
        int min = Integer.MAX_VALUE;
        for (int i = 1; i <= numPlayers; i++)
            min = Math.min(min, score[i]);

        // If any score is non-positive, offset all so that the worst score becomes 100
        // So for example -15,-13 becomes 100,102
        if (min <= 0)
            for (int i = 1; i <= numPlayers; i++)
                score[i] += 100 - min;

        // Now we calculate the total
        sum = 0;
        // The shift keeps every score positive, so the sum is positive as nextInt requires.
        for (int i = 1; i <= numPlayers; i++)
            sum += score[i];

        // And choose within that range
        sel = ThreadLocalRandom.current().nextInt(sum);

        // Now allocate
        for (int i=1; i<=numPlayers; i++)
        {
            // Walks the cumulative ranges. With scores 3 and 1, the sum is 4 and sel is 0..3, so
            // 0–2 picks player 1 and 3 picks player 2.
            if (sel < score[i])
            {
                winner = i;
                break;
            }
            sel -= score[i];
        }

        // Just in case we get a bug in here
        if (winner == 0)
        {
            // If no range was chosen, the last player wins.
            winner = numPlayers;
        }

        // Scored for the player who was to move before the draw, not for the winner.
        return mcScore(instigator);
    }

    @Override
    public boolean isTerminal()
    {
        // Besides testing, reaching the move cap sets winner to -4 as a side effect.
        if (winner!=0) return true;
        // Games reaching the move limit end without a winner
        if(histCount==MAX_MOVES)
        {
            winner = -4;
            return true;
        }
        return false;
    }

    @Override
    public int mcScore(int player)
    {
        // Gives 1 to the winner, -1 to every other player, and 0 to everyone when winner is 0 or
        // negative.
        return winner <= 0 ? 0 : (winner == player ? 1 : -1);
    }

    @Override
    public String stateDescription()
    {
        if (isTerminal())
        {
            if (winner == 0)
                throw new UnsupportedOperationException("Use negative winner to show draw");
            else if (winner <= 0)
            {
                // A negative winner picks its text by index -winner, so -4 uses entry 4.
                return STATE_DESCRIPTIONS[-winner];
            }
            else
            {
                String pname = getPlayerName(winner);
                return pname + " won";
            }
        }
        else
        {
            String pname = getOwnerName();
            return pname + " to move";
        }
    }

    /**
     * Lists all action notations. Any Throwable is caught so this can run inside the apply
     * methods' failure handlers.
     */
    public String stateDebug()
    {
        StringBuilder s = new StringBuilder();
        s.append("\nMoves {");
        try
        {
            int n = numActions();
            for (int i = 0; i < n; i++)
                s.append(actionDescription(i)).append(",");
        }
        catch (Throwable t)
        {
            s.append("error - not available");
        }
        s.append("}");
        return s.toString();
    }

    //==================================================================================================================
    // Abstract methods
    //==================================================================================================================

    @Override
    public abstract List<ActionInstance> generateActions();
    
    /**
     * <p>The graphics keys for the board, the cell contents and the power cards.</p>
     */
    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        // Board keys are placed at cell -1, each non-empty cell adds three sprite keys, and power
        // cards take the slots after the board cells.
        List<DrawableItem> results = new ArrayList<>();
        String[] items = skin.displayKeys(null);

        // The board itself
        for (String s : items)
            results.add(new DrawableItem(-1, s));

        SantoriniGame game = (SantoriniGame)this;

        for (int cell = 0; cell < game.board.length; cell++)
        {
            int value = game.board[cell];
            if (value != 0)
            {
                int height = SantoriniGame.height(value);
                int owner = SantoriniGame.owner(value);
                int flags = SantoriniGame.flags(value);
                results.add(new DrawableItem(cell, SantoriniBaseSkin.key(flags, height, owner)));
                results.add(new DrawableItem(cell, SantoriniPieceSkin.key(flags, height, owner)));
                results.add(new DrawableItem(cell, SantoriniTokenSkin.key(flags, height, owner)));
            }
        }


        // Card p sits at slot cellCount + p - 1, after all board cells.
        int cardOff = topology.cellCount();
        // The resolver must be a SantoriniGameDrawer, which holds the image cache and card size.
        SantoriniGameDrawer drawer = (SantoriniGameDrawer)resolver;
        for (int p = 1; p <= numPlayers; p++)
        {
            String extras = game.originalPowers[p].inspectState(game, p, false);
            String key = "powerCard#" + p + "#" + extras;
            // When the current power is a different object from the original, its state is added
            // to the key, so the changed card gets its own image.
            if (game.powers[p] != game.originalPowers[p])
                key += "," + game.powers[p].inspectState(game, p, false);
            // Each distinct key is rendered once, as a full image and a shrunk copy stored under
            // key+"x".
            if (!drawer.containsKey(key))
            {
                BufferedImage img = SantoriniGraphicsUtils.powerToImage(game, game.originalPowers[p], game.powers[p], p,
                        drawer.cardW, drawer.cardH, SantoriniConstants.CARD_BG_COLOURS[p], SantoriniConstants.CARD_TITLE_COLOURS[p], SantoriniConstants.CARD_TEXT_COLOURS[p]);
                drawer.add(key, new ImageSet(16, img));
                drawer.add(key+"x", new ImageSet(16, ImageProcessing.shrimpify(img, 100)));
            }
            // Only the mover's card uses the full-size image; the other players get the "x" copy.
            results.add(new DrawableItem(cardOff+p-1, key+(p == mover? "" : "x")));
        }

        return results;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // Index 0 adds up the heights of every non-empty cell, and index p counts cells owned by
        // player p. A cell of height 2 owned by player 1 adds 2 to count[0] and 1 to count[1].
        int[] count = new int[numPlayers + 1];

        SantoriniGame game = (SantoriniGame)this;

        for (int cell = 0; cell < game.board.length; cell++)
        {
            int value = game.board[cell];
            if (value != 0)
            {
                int height = SantoriniGame.height(value);
                int owner = SantoriniGame.owner(value);
                count[0] += height;
                if (owner > 0)
                    count[owner]++;
            }
        }

        return count;
    }

    @Override
    public long hash()
    {
        return hash;
    }

    /**
     * <p>Sets up the Zobrist hashes; left to the concrete game variants.</p>
     */
    public abstract void initHashes();

    @Override
    public Object config()
    {
        return config;
    }

    @Override
    public long relativeActionHash(int index)
    {
        // The action's own relative hash is used when it gives one. Otherwise the move is applied
        // to a deep copy and the XOR of the two hashes is cached by index.
        long h = generateActions().get(index).relativeHash(this);
        if (h != -1) return h;
        // The cache is sized from numActions, which rebuilds the list for the current position.
        if (actionHashes == null) actionHashes = new long[numActions()];
        if (actionHashes[index]==0)
        {
            SantoriniBaseGame g = (SantoriniBaseGame) deepCopy();
            g.applyNthAction(index);
            actionHashes[index] = hash ^ g.hash();
        }
        return actionHashes[index];
    }

    @Override
    public boolean shouldResign(int player)
    {
        // No player ever resigns.
        return false;
    }

    @Override
    public void prepareForSearch()
    {
    }

    @Override
    public long lastHashDelta()
    {
        return lastHashDelta;
    }
    
    @Override
    public Object query(String property)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean supportsZobristHashing()
    {
        // Whether Zobrist hashing is supported depends on DomainUtils's check of this game.
        return DomainUtils.isHashSafe(this);
    }

    @Override
    public boolean isFogOfWar()
    {
        return false;
    }
}
