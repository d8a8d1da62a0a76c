/*
 * Holds the game state and its rules: cell values, each god's cell, a mask of the gods used this
 * turn, the priest's cell and the cell where the last action ended. generateActions picks a phase
 * by comparing lastEndCell with priestCell. When they match, or no god is used yet, the mover may
 * move or select an unused god, or pass; otherwise the god on lastEndCell must be activated, which
 * moves the priest onto a man. applyAction updates the board and an XOR hash step by step, and the
 * mover changes only on a voluntary pass.
 */
package game.st.geniusloci;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;

import game.BaseGame;
import game.st.geniusloci.img.Charybdis;
import game.st.geniusloci.img.HighPriest;
import game.st.geniusloci.img.Man;
import game.st.geniusloci.img.Pulsor;
import game.st.geniusloci.img.Saltator;
import game.st.geniusloci.img.Scylla;
import game.st.geniusloci.img.Tractor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GeniusLociGame extends BaseGame {
    // main
    private static final int SIZE = 4,


            DEAD = -1;


    // state
    protected int[] board;
    /**
     * Bit 1 << index is set for each god used this turn; with five gods the mask is at most 31,
     * and it also indexes activatedGodHashes.
     */
    protected int activatedGods;
    /**
     * Cell of each god by index, kept in step with board by applyAction.
     */
    int[] godCells;


    /**
     * priestCell is the man chosen as priest this turn, or -1 if none. lastEndCell is where the
     * last action ended: the god's cell after a god moves or is selected, the priest's new cell
     * after a capture, and -1 at the start of a turn.
     */
    int priestCell, lastEndCell;

    // hashes
    long[] activatedGodHashes;

    public GeniusLociGame() {
        // left empty
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException {
        super.init(resolver, json);

        // Cell values are DEAD (-1) for cells outside play, 0 for empty, 1 for a white man, 2 for
        // a black man, and GODS_OFFSET + index (3..7) for a god.
        var numCells = topology.cellCount();
        board = new int[numCells];
        for (var cell = 0; cell < numCells; ++cell) {
            if (topology.deadCells()[cell]) {
                board[cell] = DEAD;
            }
        }

        priestCell = -1;
        activatedGods = 0;
        lastEndCell = -1;

        godCells = new int[]{12, 17, 22, 32, 37};
        // Shuffling with the game's seed gives the same god placement for the same seed, and god i
        // is placed on godCells[i].
        var rand = new Random(seed);
        FastMaths.scramble(rand, godCells);

        for (var god : Gods.values()) {
            board[godCells[god.index]] = Constants.GODS_OFFSET + god.index;
        }

        // Value 2 marks a black man and 1 a white man, the same numbers used for mover.
        int[] blackCells = {3, 5, 10, 13, 15, 18, 23, 24, 26, 27, 28, 31, 36, 39, 42, 44},
                whiteCells = {4, 6, 9, 11, 16, 19, 20, 21, 25, 29, 30, 33, 35, 38, 43, 45};
        for (var cell : blackCells) {
            board[cell] = 2;
        }
        for (var cell : whiteCells) {
            board[cell] = 1;
        }
    }

    public GeniusLociGame(GeniusLociGame that) {
        super(that);
        board = Arrays.copyOf(that.board, that.board.length);
        godCells = Arrays.copyOf(that.godCells, that.godCells.length);
        activatedGods = that.activatedGods;
        priestCell = that.priestCell;
        lastEndCell = that.lastEndCell;
        activatedGodHashes = that.activatedGodHashes;

    }

    @Override
    public GeniusLociGame deepCopy() {
        return new GeniusLociGame(this);
    }

    @Override
    public Map<String, Object> mglDefaults() {
        var defaults = super.mglDefaults();
        defaults.put("size", SIZE);

        return defaults;
    }

    @Override
    public boolean isTerminal() {
        // Fills the cached action list first, then reports whether a winner is set; applyAction
        // sets one when a pass is applied before any god is used, which only the forced pass
        // allows, and the other player wins.
        generateActions();

        if (winner != 0) {
            return true;
        }

        return false;
    }

    @Override
    public String stateDescription() {
        if (isTerminal()) {
            if (winner < 0 || winner > 2) {
                return "Humanity is destroyed by the wrath of the gods.";
            }

            return winner == 0 ? "Draw" : (winner == 1 ? "White won" : "Black won");
        }

        if (activatedGods == 0) {
            return mover == 1 ? "White to move/select a god" : "Black to move/select a god";
        } else if (lastEndCell == priestCell) {
            return mover == 1 ? "White to move/select a god or pass" : "Black to move/select a god or pass";
        } else {
            var godIndex = board[lastEndCell] - Constants.GODS_OFFSET;
            return ((mover == 1 ? "White" : "Black") + " must sacrifice to " + Gods.indexToGod(godIndex).displayName);
        }
    }


    // search

    public boolean isFriend(int cell) {
        // Negative cells mean there is no neighbour in an adjacency list and are rejected before
        // the board is indexed; a friend man's board value equals mover.
        if (cell < 0 || board[cell] != mover) {
            return false;
        }

        return true;
    }


    public boolean isMan(int cell) {
        if (cell < 0 || (board[cell] != 1 && board[cell] != 2)) {
            return false;
        }

        return true;
    }

    public boolean isEnemy(int cell) {
        // mover ^ 3 swaps 1 and 2, so for mover 1 the enemy value is 2.
        if (cell < 0 || board[cell] != (mover ^ 3)) {
            return false;
        }

        return true;
    }

    // actions

    @Override
    public List<ActionInstance> generateActions() {
        if (actions.size() > 0) {
            return actions;
        }

        // 1. select a priest or move a god
        if (activatedGods == 0 || lastEndCell == priestCell) {
            // Only unused gods may move or be selected, and moveOrSelect offers only spots from
            // which the god can then act.
            for (var index = 0; index < 5; ++index) {
                // move gods
                if ((activatedGods & (1 << index)) == 0) {
                    Gods.indexToGod(index).moveOrSelect(this, priestCell);
                }
            }

            // voluntary pass
            if (activatedGods != 0) {
                actions.add(new VoluntaryPass());
            }

            // Reached only when no god is used yet, because otherwise the voluntary pass is
            // already in the list.
            if (actions.size() == 0) {
                actions.add(new ForcedPass());
            }
        } else {
            // 2. activate a god
            var godIdx = board[lastEndCell] - Constants.GODS_OFFSET;
            // lastEndCell holds a god here, so its board value minus GODS_OFFSET gives the god's
            // index, and that god's activate adds the priest's possible captures.
            Gods.indexToGod(godIdx).activate(this, priestCell);
        }

        return actions;
    }

    // move manipulation

    private void applyAction(int from, int to) {
        // remove priest + cell + gods flag from part of the hash
        hash ^= activatedGodHashes[activatedGods];
        // The priest's cell and the used-god mask both take part in the hash, so their keys are
        // XORed out here and XORed back in with the new values at the end.
        if (priestCell >= 0) {
            hash ^= hashes[0][priestCell];
        }

        // 2 cases: no activation or move priest
        if (activatedGods == 0 || lastEndCell == priestCell) {
            // Pass actions arrive as from = -1; with no god used this is the forced pass, and it
            // hands the win to the other player.
            if (from < 0) {
                if (activatedGods == 0) {
                    // pass
                    winner = mover ^ 3;
                } else {
                    // voluntary end
                    activatedGods = 0;
                    // Ends the turn: the next player starts with no god used and no priest, and
                    // the mover key in the hash is swapped around advancePlayer.
                    lastEndCell = -1;
                    priestCell = -1;

                    hash ^= phashes[mover];
                    advancePlayer();
                    hash ^= phashes[mover];
                }
            } else {
                // move a god to an empty cell
                int godIndex = board[from] - Constants.GODS_OFFSET,
                        godFlag = (1 << godIndex);

                // a god may also be selected in place (from == to)
                hash ^= hashes[board[to]][to];
                // When selecting in place, each key is XORed in twice and the hash does not
                // change; a real move swaps the empty key of to for the god key, and the god key
                // of from for the empty key.
                board[to] = board[from];
                hash ^= hashes[board[to]][to];

                hash ^= hashes[board[from]][from];
                if (from != to) {
                    board[from] = 0;
                }
                hash ^= hashes[board[from]][from];

                // Marks the god used and records where it ends, so the next generateActions sees
                // lastEndCell != priestCell and asks for this god's activation.
                activatedGods |= godFlag;

                lastEndCell = to;
                godCells[godIndex] = to;
            }
        } else {
            // move a man where the priest ends the movement
            hash ^= hashes[board[to]][to];
            // The man at from is the priest, or any friend man when no priest is chosen yet; it
            // replaces the man at to.
            board[to] = board[from];
            hash ^= hashes[board[to]][to];

            hash ^= hashes[board[from]][from];
            // The vacated cell is 0, so its empty-cell key is XORed back in.
            board[from] = 0;
            hash ^= hashes[board[from]][from];

            // Both are set to the landing cell, so the priest follows its man and the next call
            // returns to the move-or-select phase.
            lastEndCell = to;
            priestCell = to;
        }

        // put gods + acquired cell
        if (priestCell >= 0) {
            hash ^= hashes[0][priestCell];
        }
        hash ^= activatedGodHashes[activatedGods];
    }

    @Override
    public void applyAction(ActionInstance ai) {
        if (ai.isPass()) {
            applyAction(-1, -1);
        } else {
            applyAction(((GeniusLociAction) ai).getFrom(), ((GeniusLociAction) ai).getTo());
        }
    }

    // rendering
    @Override
    public List<Skin> skins() {
        var skins = super.skins();

        skins.add(new Man());
        skins.add(new HighPriest());
        skins.add(new Scylla());
        skins.add(new Charybdis());
        skins.add(new Tractor());
        skins.add(new Pulsor());
        skins.add(new Saltator());

        return skins;
    }

    @Override
    public List<DrawableItem> drawables(Object resolver) {
        var results = super.drawables(resolver);

        // Dead and empty cells get no key and are not drawn. The priest is drawn as the mover's
        // high priest, the god whose activation is owed (on lastEndCell) gets "/a", and other used
        // gods get "x".
        for (var cell = 0; cell < board.length; ++cell) {
            String key = null;

            switch (board[cell]) {
                case 1 -> key = Man.class.getSimpleName() + "#1";
                case 2 -> key = Man.class.getSimpleName() + "#2";
                case Constants.GODS_OFFSET + Constants.INDEX_SCYLLA -> key = Scylla.class.getSimpleName();
                case Constants.GODS_OFFSET + Constants.INDEX_CHARYBDIS ->
                        key = Charybdis.class.getSimpleName();
                case Constants.GODS_OFFSET + Constants.INDEX_SALTATOR -> key = Saltator.class.getSimpleName();
                case Constants.GODS_OFFSET + Constants.INDEX_TRACTOR -> key = Tractor.class.getSimpleName();
                case Constants.GODS_OFFSET + Constants.INDEX_PULSOR -> key = Pulsor.class.getSimpleName();
            }

            // priest ?
            if (key != null) {
                if (cell == priestCell) {
                    key = (HighPriest.class.getSimpleName() + "#" + mover);
                } else if (!isMan(cell)) {
                    // active ?
                    if (cell == lastEndCell) {
                        key = key + "/a";
                    } else if ((activatedGods & (1 << (board[cell] - Constants.GODS_OFFSET))) != 0) {
                        key = key + "x";
                    }
                }

                results.add(new DrawableItem(cell, key));
            }
        }

        return results;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        var count = new int[numPlayers + 1];

        for (var cell = 0; cell < board.length; ++cell) {
            switch (board[cell]) {
                case 1 -> ++count[1];
                case 2 -> ++count[2];
                case Constants.GODS_OFFSET + Constants.INDEX_SCYLLA, Constants.GODS_OFFSET + Constants.INDEX_CHARYBDIS,
                        Constants.GODS_OFFSET + Constants.INDEX_SALTATOR, Constants.GODS_OFFSET + Constants.INDEX_TRACTOR,
                        Constants.GODS_OFFSET + Constants.INDEX_PULSOR -> ++count[0];
            }
        }

        return count;
    }

    @Override
    public void nullMove() {
        activatedGods = 0;
        lastEndCell = -1;
        priestCell = -1;

        defaultNullMove();
    }

    @Override
    protected void initHashes(int pieceDim, int boardDim, int playerDim) {
        var r = HashGenerator.classRng(getClass());

        // Eight rows cover every board value from 0 (empty) through GODS_OFFSET + 4 = 7, and row 0
        // also supplies the priest-cell key; activatedGodHashes is indexed by the used-god mask.
        hashes = HashGenerator.hashArray2D(r, 8, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim + 2);
        activatedGodHashes = HashGenerator.hashArray1D(r, 65);
    }
}
