/*
 * Scores Jotunheim positions for a game-tree search and supplies the search's hooks: a null move,
 * a stability test and an action ordering. The constructor reads every weight from a JSON object,
 * with built-in defaults, and the weights stay fixed afterwards. calcHeuristics takes each player
 * in turn and builds cell bitmasks and freedom counts for each piece from the game's movement
 * routines. It then adds a bonus chosen by that player's power, plus the shared coverage and
 * freedom terms. Only after every player is done does it reward each player's piece 0 for cells
 * that no opponent's other pieces cover, so that last pass needs every player's masks to be
 * complete. recommendedMoveOrder returns indices into game.generateActions(): a random
 * permutation, partly sorted so that promising actions come first when move ordering is enabled.
 */
package game.Jotunheim;

import static game.Jotunheim.JotunheimConstants.*;
import static game.Jotunheim.JotunheimGame.flags;
import static game.Jotunheim.JotunheimGame.height;
import static game.Jotunheim.JotunheimGame.owner;

import aiai.core.action.ActionInstance;
import aiai.core.utility.BitTwiddling;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import game.Jotunheim.actions.Build;
import game.Jotunheim.actions.BuildDome;
import game.Jotunheim.actions.Pass;
import game.Jotunheim.actions.PlaceBuilder;
import game.Jotunheim.actions.Resign;
import game.Jotunheim.actions.Step;
import game.Jotunheim.state.JotunheimState;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Holds the weights read at construction and turns a JotunheimGame position into one score per
 * player. Each weight is a plain int multiplier applied to a count taken from the board.
 */
public class JotunheimHeuristics
{
    /**
     * Scales each per-power JSON value before it is stored in heroicWt, so the default of 137
     * becomes 16*137 = 2192.
     */
    private static final int HEROIC_MULTIPLIER = 16;
    private final int coverageWt;
    private final int prizePositionWt;
    private final int rescuerPositionWt;
    private final int unreachableByOpponentWt;
    private final int chronusTowerWt;
    private final int pygmalionTowerWt;
    private final int gerasCoinWt;
    private final int cheloneTurnWt;
    private final int cheloneCloseWt;
    private final int sisyphusDomeWt;
    private final int erosLevel1Wt;
    private final int erosTogethernessWt;
    private final int caryatidsFreedomWt;
    private final int clioCoinWt;
    private final int hadesDropWt;
    private final int mnemosyneBuildTokenWt;
    private final int pandoraTallWt;
    private final int panBonusWt;
    private final int arachneBonusWt;
    private final int charybdisBonusWt;
    private final int charybdisBonus3Wt;
    private final int daedalusBonusWt;
    private final int paulArachneBonusWt;
    private final int tycheBonusWt;
    private final int sigynBonusWt;
    private final int bifrostRowWt;
    private final int naglfarSpaceWt;
    private final int odinSacrificeWt;
    private final int genericTest;
    private final boolean enableMoveOrdering;
    private final int goodMoveCount;
    private final boolean enableQuintessence;
    /**
     * Weights looked up by the height of a covered cell and summed into coverHt. The default {0,
     * 1, 4, 9} gives 4 for a height-2 cell.
     */
    private final int[] hw;
    /**
     * Indexed by JotunheimPowers ordinal. Only powers whose flags have bit 0x2000 set get a
     * non-zero entry; all others stay 0.
     */
    private final int[] heroicWt;

    
    /**
     * Board-contents mask used by the Daedalus term: a cell qualifies when any of its bits overlap
     * the cell's contents.
     */
    private final int M_DAEDALUS_QUICK = JotunheimGame.value(768, 0, 0, 0);

    /**
     * Indexed by cell height 0..7. Ground cells count 1, height-1 cells count 0 and anything from
     * height 2 up counts 2.
     */
    private static final int[] naglfarHeightMultiplier = { 1, 0, 2, 2, 2, 2, 2, 2 };
    /**
     * Shared all-zero one-element answer used when only one action exists. Every such call returns
     * the same array, so a caller that wrote into it would change later results.
     */
    private static final int[] ONE_MOVE = new int[1];

    /**
     * Each weight is looked up by its own key and falls back to the literal default. The game
     * argument is not read here.
     */
    public JotunheimHeuristics(JotunheimGame game, Object heuristics)
    {
        coverageWt = JSONUtilities.findInt(heuristics, "coverageWt", 27);
        rescuerPositionWt = JSONUtilities.findInt(heuristics, "rescuerPositionWt", 30);
        prizePositionWt = JSONUtilities.findInt(heuristics, "prizePositionWt", 90);
        unreachableByOpponentWt = JSONUtilities.findInt(heuristics, "unreachableByOpponentWt", 14);
        naglfarSpaceWt = JSONUtilities.findInt(heuristics, "naglfarSpaceWt", 45);
        // The weights read from here down to pygmalionTowerWt, and a few later ones, are
        // multiplied by 10 after reading. A JSON value of 31 therefore becomes 310.
        odinSacrificeWt = JSONUtilities.findInt(heuristics, "odinSacrificeWt", 31)*10;
        sigynBonusWt = JSONUtilities.findInt(heuristics, "sigynBonusWt", 30)*10;
        bifrostRowWt = JSONUtilities.findInt(heuristics, "bifrostRowWt", 50)*10;
        chronusTowerWt = JSONUtilities.findInt(heuristics, "chronusTowerWt", 45)*10;
        pygmalionTowerWt = JSONUtilities.findInt(heuristics, "pygmalionTowerWt", 50)*10;
        gerasCoinWt = JSONUtilities.findInt(heuristics, "gerasCoinWt", 67)*10;
        cheloneTurnWt = JSONUtilities.findInt(heuristics, "cheloneTurnWt", 120)*10;
        cheloneCloseWt = JSONUtilities.findInt(heuristics, "cheloneCloseWt", 70)*10;
        sisyphusDomeWt = JSONUtilities.findInt(heuristics, "sisyphusDomeWt", 50)*10;
        erosLevel1Wt = JSONUtilities.findInt(heuristics, "erosLevel1Wt", 60);
        erosTogethernessWt = JSONUtilities.findInt(heuristics, "erosTogethernessWt", 40);
        caryatidsFreedomWt = JSONUtilities.findInt(heuristics, "caryatidsFreedomWt", 27)*10;
        clioCoinWt = JSONUtilities.findInt(heuristics, "clioCoinWt", 80);
        hadesDropWt = JSONUtilities.findInt(heuristics, "hadesDropWt", 0);
        mnemosyneBuildTokenWt = JSONUtilities.findInt(heuristics, "mnemosyneBuildTokenWt", 70);
        pandoraTallWt = JSONUtilities.findInt(heuristics, "pandoraTallWt", 0);
        panBonusWt = JSONUtilities.findInt(heuristics, "panBonusWt", 90);
        arachneBonusWt = JSONUtilities.findInt(heuristics, "arachneBonusWt", 20);
        charybdisBonusWt = JSONUtilities.findInt(heuristics, "charybdisBonusWt", 115)*10;
        charybdisBonus3Wt = JSONUtilities.findInt(heuristics, "charybdisBonus3Wt", 50)*10;
        daedalusBonusWt = JSONUtilities.findInt(heuristics, "daedalusBonusWt", 35);
        paulArachneBonusWt = JSONUtilities.findInt(heuristics, "paulArachneBonusWt", 0)*10;
        tycheBonusWt = JSONUtilities.findInt(heuristics, "tycheBonusWt", 90);
        // Move ordering and the quintessence stability check are both off unless the JSON switches
        // them on.
        enableMoveOrdering = JSONUtilities.findBoolean(heuristics, "enableMoveOrdering", false);
        enableQuintessence = JSONUtilities.findBoolean(heuristics, "enableQuintessence", false);
        // Number of front-placed actions after which recommendedMoveOrder stops sorting.
        goodMoveCount = JSONUtilities.findInt(heuristics, "goodMoveCount", 3);
        genericTest = JSONUtilities.findInt(heuristics, "genericTest", 1);
    
        // An optional list replaces the default height weights. A missing or empty list keeps {0,
        // 1, 4, 9}.
        List<Object> hwList = JSONUtilities.findList(heuristics, "hw", null);
        if ((hwList != null) && (hwList.size() > 0))
        {
            // Each entry is converted with Number.intValue, so a fractional JSON value is
            // truncated.
            hw = new int[hwList.size()];
            for (int i = 0; i < hw.length; i++)
                hw[i] = ((Number)hwList.get(i)).intValue();
            System.out.println("HeightWeights: "+Arrays.toString(hw));
        }
        else
            hw = new int[] { 0, 1, 4, 9};
            
        // One default applies to every power that takes a heroic weight. A power-specific key such
        // as the power's name followed by "_HeroicWt" overrides it.
        int defaultHeroicWt = JSONUtilities.findInt(heuristics, "defaultHeroicWt", 137);
        heroicWt = new int[JotunheimPowers.values().length];
        for (JotunheimPowers p : JotunheimPowers.values())
            if ((p.flags & 0x2000) != 0)
                heroicWt[p.ordinal()] = HEROIC_MULTIPLIER*JSONUtilities.findInt(heuristics, p+"_HeroicWt", defaultHeroicWt);
    }

    /**
     * Reports whether any player has ATE or MANIAE. Clio and Pandora then use diagonal adjacency
     * tables instead of orthogonal ones.
     */
    private static boolean useDiags(JotunheimGame game)
    {
        for (int p = 1; p <= game.numPlayers; p++)
            switch(game.powers[p])
            {
                case ATE:
                case MANIAE:
                    return true;
                    
                default:;
            }
        return false;
    }
    
    /**
     * Lowers a height by 1 below 4 and by 4 from 4 up, never going below 0. For example 3 becomes
     * 2, 0 stays 0, 4 becomes 0 and 5 becomes 1.
     */
    private static int postPandoraHeight(int orig)
    {
        int result = orig - (orig < 4 ? 1 : 4);
        return (result < 0) ? 0 : result;
    }

    /**
     * Returns an array indexed by player number from 1 upward. Index 0 is never written and stays
     * 0.
     */
    public int[] calcHeuristics(JotunheimGame game)
    {
        int numPlayers = game.numAgents();
        int[] scores = new int[numPlayers + 1];
        // One bit per cell, holding everything reachable by this player's pieces other than piece
        // 0. Other players' entries are read by the final unreachable-by-opponent pass.
        int[] playerRescuerCoverage = new int[numPlayers + 1];
        // Per player, one reachable-cell bitmask per piece. Entry 0 feeds the
        // unreachable-by-opponent term and the Eros term.
        int[][] workerCoverage = new int[numPlayers + 1][];
        int[][] savedMen = new int[numPlayers + 1][];

        for (int player = 1; player <= numPlayers; player++)
        {
            // Called for each player before that player's moves are generated, so the movement
            // queries below see the state prepared for that player.
            game.prepareForStep(player, false);
            
            // coverCt counts distinct cells covered by pieces other than piece 0. prizeFreedoms
            // and rescuerFreedoms count destinations for piece 0 and for the rest.
            int coverCt = 0, coverHt = 0, rescuerFreedoms = 0, prizeFreedoms = 0;
            int[][][] tops;
            int[] men;
            int pieceCt = 0;
            
            men = game.pieces[player];
            // Movement topology for each present piece, taken with the player's current state
            // flags. A slot stays null for a piece whose position is negative.
            tops = new int[men.length][][];
            for (int i = 0; i < men.length; i++)
                if (men[i] >= 0)
                    tops[i] = game.moveTopologyType(player, men[i], false, game.playerStateFlags[player]);
            
            // Mnemosyne widens the piece list to four slots. Two tokens recorded in
            // extendedPlayerState can act as extra movers that reuse the topology of builder 0 or
            // 1.
            if (game.powers[player] == JotunheimPowers.MNEMOSYNE)
            {
                men = new int[]{men[0], men[1], -1, -1};
                tops = new int[][][]{tops[0], tops[1], null, null};
                int[] data = game.extendedPlayerState[player];
                
                for (int idx = 0; idx < 2; idx++)  // twice, to cover both builders
                {
                    // A recorded position of -1 means no token for that builder.
                    int pos = data[idx];
                    if (pos == -1)
                        continue;
                        
                    int contents = game.board[pos];
                    
                    // The token counts only while its builder is on the board and the cell is
                    // unowned. The cell's low four flag bits must also equal the player number
                    // OR'd with the builder index shifted left by 2. For example player 2 and
                    // builder 1 must match 6.
                    if (   (men[idx] != -1)
                        && (owner(contents) == 0)
                        && ((player | (idx << 2)) == (flags(contents) & 0xf)))
                    { 
                        // Cancels the increment the main loop applies to every present entry, so
                        // the added token does not raise the piece count.
                        pieceCt--;
                        men[2+idx] = pos;
                        tops[2+idx] = tops[idx];
                    }
                }
            }
            
            savedMen[player] = men;
            workerCoverage[player] = new int[men.length];
            
            // Piece 0 uses the power's prize move count. After piece 0 has been processed,
            // numMoves switches to the rescuer count for the remaining pieces.
            int numMoves = game.powers[player].numPrizeMoves(game, player);
            for (int i = 0; i < men.length; i++)
            {
                int man = men[i];
                
                if (man >= 0)
                {
                    int dests, freedoms = 0;
                    
                    pieceCt++;
 
                    // With more than one move, multiStepWorker returns a bitmask of destinations.
                    // Each set bit is one freedom and one covered cell.
                    if (numMoves > 1)
                    {
                        dests = game.multiStepWorker(player, man, false, numMoves, false, null);
                        for (int cur = 0; cur < BOARD_SIZE; cur++)
                        {
                            int bit = 1 << cur;
                            if ((dests & bit) == 0)
                                continue;
                            freedoms++;
                    
                            workerCoverage[player][i] |= bit;
                            if ((i != 0) && ((playerRescuerCoverage[player] & bit) == 0))  // coverage for rescuer only
                            {
                                playerRescuerCoverage[player] |= bit;
                                coverCt++;
                                coverHt += hw[height(game.board[cur])];
                            }
                        } 
                    }
                       
                    // single-step destinations; Hermes gets these as well as the multi-step ones
                    if ((numMoves <= 1) || (game.powers[player] == JotunheimPowers.HERMES))
                        for (int ncell : tops[i][man])
                        {
                            // Neighbours at height 4 or more, and cells the game marks as
                            // protected for this player, give no freedom. A neighbour that passes
                            // counts as a freedom even if stepDest later finds no landing cell.
                            if ((height(game.board[ncell]) >= 4) || game.protectedCell(player, ncell, true, false))
                                continue;
                            freedoms++;
                        
                            // stepDest gives the actual landing cell for a step toward ncell,
                            // which can differ from ncell. -1 means the step lands nowhere.
                            int cur = game.stepDest(player, man, ncell, true, false, false, false, 0);
                            
                            if (cur == -1)
                                continue;
                                
                            int curh = height(game.board[cur]);
                            
                            // When bit 0x10000 of the player's state flags is set, the landing
                            // cell is pushed further along the line. nextCell[a][b] gives the cell
                            // after b when moving from a through b. Sliding never starts from
                            // height 3, and it stops before a higher or obstructed cell.
                            if ((game.playerStateFlags[player] & 0x10000) != 0)
                                // keep sliding in the same direction while not climbing and not obstructed
                                if (curh != 3)  
                                    for (int following = nextCell[man][cur]; (following != -1) && (height(game.board[following]) <= curh) && !game.isObstructed(player, following); )
                                    {
                                        // Advances the pair along the line, for example from (man,
                                        // cur) to (cur, following), before cur is overwritten.
                                        int tmp = nextCell[cur][following];
                                        cur = following;
                                        curh = height(game.board[cur]);
                                        following = tmp;
                                    }

                            // Piece 0's landing cells go only into its own mask. Other pieces also
                            // add each new cell once to the rescuer coverage and its height
                            // weight.
                            int bit = 1 << cur;
                            workerCoverage[player][i] |= bit;
                            if ((i != 0) && ((playerRescuerCoverage[player] & bit) == 0))  // coverage for rescuer only
                            {
                                playerRescuerCoverage[player] |= bit;
                                coverCt++;
                                coverHt += hw[curh];
                            }
                            
                            // Skadi also covers the far end of the same line: the walk continues
                            // until the next cell is off the board or obstructed, ignoring
                            // heights.
                            if (game.powers[player] == JotunheimPowers.SKADI)
                            {
                                for (int following = nextCell[man][cur]; (following != -1) && !game.isObstructed(player, following); )
                                {
                                    int tmp = nextCell[cur][following];
                                    cur = following;
                                    following = tmp;
                                }
                                // The extra cell is weighted with the height of the first landing
                                // cell, because curh is not updated during this walk.
                                int bit2 = 1 << cur;
                                if (bit != bit2)
                                {
                                    workerCoverage[player][i] |= bit2;
                                    if ((i != 0) && ((playerRescuerCoverage[player] & bit2) == 0))  // coverage for rescuer only
                                    {
                                        playerRescuerCoverage[player] |= bit2;
                                        coverCt++;
                                        coverHt += hw[curh];
                                    }
                                }
                            }
                        }
                    // Every present piece gets one extra freedom, so a fully blocked piece still
                    // counts 1.
                    freedoms++;
                    if (i == 0)
                    {
                        prizeFreedoms += freedoms;
                        numMoves = game.powers[player].numRescuerMoves(game, player);
                    }
                    else
                        rescuerFreedoms += freedoms;
                }
            }
            
            // Adds a power-specific term. Each case scores the board as seen by this player, and a
            // case whose weight is 0 adds nothing.
            switch(game.powers[player])
            {
                case PAN:
                {
                    if (panBonusWt > 0)
                    {
                        // Counts every pairing of a height-2 cell with a height-0 neighbour. A
                        // height-2 cell with three ground neighbours adds 3*90 = 270 at the
                        // default weight.
                        int score = 0;
                        
                        for (int i = 0; i < BOARD_SIZE; i++)
                            if (height(game.board[i]) == 2)
                                for (int cell : onboardNeighbours[i])
                                    if (height(game.board[cell]) == 0)
                                        score++;
                        scores[player] += score*panBonusWt;
                    }
                    break;
                }
                case HADES:
                {
                    if (hadesDropWt > 0)
                    {
                        // Counts neighbour pairs where a height-1 or height-2 cell stands exactly
                        // one level above its neighbour.
                        int score = 0;
                        
                        for (int i = 0; i < BOARD_SIZE; i++)
                        {
                            int height = height(game.board[i]);
                            if ((height > 0) && (height < 3))
                                for (int j : onboardNeighbours[i])
                                {
                                    int h = height(game.board[j]);
                                    if (h + 1 == height)
                                        score++;
                                }
                        }
                        scores[player] += score*hadesDropWt;
                    }
                    break;
                }
                case DAEDALUS:
                {
                    if (daedalusBonusWt > 0)
                    {
                        int score = 0;
                        // The opponent is taken as the other of players 1 and 2.
                        int p = (player == 1 ? 2 : 1);
                        
                        for (int cell = 0; cell < BOARD_SIZE; cell++)
                        {
                            int contents = game.board[cell];
                            
                            // Only marked cells at height 2 or below score. Each is scored for how
                            // the opponent can reach it and what surrounds it.
                            if ((contents & M_DAEDALUS_QUICK) != 0)
                            {
                                int h = height(contents);
                                
                                if (h <= 2)
                                {
                                    int cells = 0;
                                    
                                    // Adds 2 for each cell the opponent can move to from here that
                                    // is also marked, and records those cells in a mask.
                                    for (int c : game.moveTopology(p, cell))
                                    {
                                        if ((game.board[c] & M_DAEDALUS_QUICK) != 0)
                                            score += 2;
                                        cells |= 1 << c;
                                    }
                                    
                                    // Adds 2 for each neighbour held by another player, and 2 for
                                    // each neighbour exactly one level higher that the opponent's
                                    // moves from here do not reach.
                                    for (int c : onboardNeighbours[cell])
                                    {
                                        int cc = game.board[c];
                                        
                                        int h2 = height(cc);
                                        int o = owner(cc);
                                        if ((o != 0) && (o != player))
                                            score += 2;
                                        if ((cells & (1 << c)) == 0)
                                            if (h + 1 == h2)
                                                score += 2;
                                    }
                                }
                            }
                        }
                        scores[player] += score*daedalusBonusWt;
                    }
                    break;
                }
                case CLIO:
                {
                    int score = 0;
                    int perim = 0;
                    // Cells whose flag value equals the player number are taken as this player's
                    // coins. The array holds three of them.
                    int[] coins = new int[3];
                    int found = 0;
                    
                    for (int i = 0; i < BOARD_SIZE; i++)
                    {
                        int contents = game.board[i];
                        if (flags(contents) == player)
                        {
                            // Each coin adds five points per level of its cell.
                            score += height(contents)*5;
                            coins[found++] = i; 
                            if (isPerimeter[i])
                                perim++;
                        }
                    }
                    
                    // With two or more coins, each adjacent pair adds 4 if it is adjacent in the
                    // active (diagonal or orthogonal) table and 2 otherwise. Every perimeter coin
                    // after the first costs 2.
                    if (found > 1)
                    {
                        boolean[][] adj = useDiags(game) ? isDiagonallyAdjacent : isOrthogonallyAdjacent;
                        for (int i = 0; i < found; i++)
                            for (int j = i+1; j < found; j++)
                                if (isAdjacent[coins[i]][coins[j]])
                                    score += adj[coins[i]][coins[j]] ? 4 : 2;
                        
                        if (perim > 1)
                            score -= 2*(perim-1);
                    }
                    // Example: two orthogonally adjacent coins at heights 1 and 2, both on the
                    // perimeter, with no diagonal power in play. That gives 5+10+4-2 = 17, times
                    // the default 80, which is 1360.
                    scores[player] += score*clioCoinWt;
                    break;
                }
                case CARYATIDS:
                case CARYATIDS2:
                {
                    // The low five bits of the state flags hold the Caryatids cell. The term
                    // applies only while this player owns that cell.
                    int caryatids = game.playerStateFlags[player]&0x1f;
                    int caryatidsContents = game.board[caryatids];
                            
                    if (owner(caryatidsContents) != player)
                        break;
                        
                    int height = height(caryatidsContents);
                    int caryatidsFreedoms = 0;
                    
                    // CARYATIDS counts orthogonal neighbours, and any other power reaching this
                    // case counts diagonal ones. Each unowned neighbour no higher than the
                    // Caryatids cell is one freedom.
                    int[][] neighbours = game.powers[player] == JotunheimPowers.CARYATIDS ? onboardOrthogonalNeighbours : onboardDiagonalNeighbours;
                    
                    for (int cell : neighbours[caryatids])
                    {
                        int contents = game.board[cell];
                        if ((height >= height(contents)) && (owner(contents) == 0))
                            caryatidsFreedoms++;
                    }
                                
                    // The diagonal variant's weight is halved. Three freedoms give 3*270 = 810, or
                    // 405 for the diagonal variant.
                    scores[player] += caryatidsFreedoms*caryatidsFreedomWt/(game.powers[player] == JotunheimPowers.CARYATIDS ? 1 : 2);
                    break;
                }
                case HELIOS:
                {
                    // Needs piece 1 on the board, because the extra coverage is credited to that
                    // piece.
                    if (game.pieces[player][1] == -1)
                        break;
                        
                    // Every cell next to any opposing piece enters piece 1's mask. Only unseen
                    // cells at height 1 or 2 that are not obstructed also enter the rescuer
                    // coverage, which lowers the opponents' unreachable-by-opponent counts.
                    for (int p = 1; p <= game.numPlayers; p++)
                        if (p != player)
                            for (int m : game.pieces[p])
                                if (m != -1)
                                    for (int c : onboardNeighbours[m])
                                    {
                                        int bit = 1 << c;
                                        workerCoverage[player][1] |= bit;
                                        if ((playerRescuerCoverage[player] & bit) == 0)
                                        {
                                            int h = height(game.board[c]);
                                            if (((h == 1) || (h == 2)) && !game.obstructedCell(player, c))
                                            { 
                                                playerRescuerCoverage[player] |= bit;
                                                coverCt++;
                                                coverHt += hw[h];
                                            }
                                        }
                                    }
                    break;
                }
                case CHRONUS:
                {
                    // Scales the game's count of complete towers, 450 per tower at the default
                    // weight.
                    scores[player] += game.completeTowerCount*chronusTowerWt;
                    break;
                }
                case NAGLFAR:
                {
                    if (naglfarSpaceWt > 0)
                    {
                        int score = 0;
                        
                        // Sums the per-height multipliers over the whole board.
                        for (int v : game.board)
                            score += naglfarHeightMultiplier[height(v)];
                        scores[player] += score*naglfarSpaceWt;
                    }
                    break;
                }
                case EROS:
                {
                    if ((game.pieces[player][0] != -1) && (game.pieces[player][1] != -1))
                    {
                        // heights[h] becomes the bitmask of all cells at height h.
                        int[] heights = new int[8];
                        for (int i : allCells)
                            heights[height(game.board[i])] |= 1 << i;

                        // The togetherness term applies only when the two workers' masks overlap.
                        // Their own cells are then added, and ground cells count once and level-1
                        // cells twice.
                        int common = workerCoverage[player][0]&workerCoverage[player][1];
                        if (common != 0)
                        {
                            common |= 1 << game.pieces[player][0];
                            common |= 1 << game.pieces[player][1]; 
                            scores[player] += erosTogethernessWt*
                                  (   Integer.bitCount(common & heights[0])
                                    + 2*Integer.bitCount(common & heights[1]));
                        }
                    
                        // Every level-1 cell on the board adds erosLevel1Wt, whether or not it is
                        // covered.
                        scores[player] += Integer.bitCount(heights[1])*erosLevel1Wt;
                    }
                    break;
                }
                case ODIN:
                {
                    if (odinSacrificeWt > 0)
                    {
                        // Pieces 1 and 2 each score when they stand above height 1. The stored
                        // weight is multiplied by 10 again, so the default gives 31*10*10 = 3100
                        // per piece.
                        for (int i = 1; i < 3; i++)
                        {
                            int man = game.pieces[player][i];
                            if ((man != -1) && (height(game.board[man]) > 1))
                                scores[player] += odinSacrificeWt*10;
                        }
                    }
                    break;
                }
                case ARACHNE:
                {
                    if (arachneBonusWt > 0)
                    {
                        int score = 0;
                        // With corner running over x, x+5 and x+10 for x from 0 to 2, nine base
                        // cells are examined. Each adds the cells at offsets 0, 2, 10 and 12 from
                        // it.
                        int offs[] = { 0, 2, 10, 12 };
                        
                        for (int x = 0; x < 3; x++)
                            for (int corner = x; corner < 15; corner += 5)
                            {
                                int c = 0;
                                for (int off : offs)
                                {
                                    int cell = corner+off;
                                    // An obstructed cell counts as 4, and any other cell counts
                                    // its height.
                                    if (game.isObstructed(player, cell))
                                        c += 4;
                                    else
                                        c += height(game.board[corner+off]);
                                }
                                // Squaring favours concentrated groups. Heights 3, 3 and 0 plus
                                // one obstructed cell give 10, which scores 100.
                                score += c*c;
                            }
                        scores[player] += score*arachneBonusWt;
                    }
                    break;
                }
                case PAUL_ARACHNE:
                {
                    if (paulArachneBonusWt > 0)
                    {
                        int score = 0;
                        
                        // Counts opposing pieces that the game reports as trapped for this power.
                        for (int p = 1; p <= game.numPlayers; p++)
                            if (p != player)
                                for (int man : game.pieces[p])
                                    if ((man != -1) && game.workerTrappedByPaulArachne(p, man))
                                        score++;
                        scores[player] += score*paulArachneBonusWt;
                    }
                    break;
                }
                case GERAS:
                {
                    // Scales the low five bits of the state flags, 670 each at the default weight.
                    scores[player] += (game.playerStateFlags[player] & 0x1f)*gerasCoinWt;
                    break;
                }
                case PYGMALION_GALATEA:
                {
                    int towers = 0;
                    
                    // A height-7 cell scores 2 plus 1 for each height-2 neighbour. The total is
                    // multiplied by the weight and then divided by 3, so one such cell with two
                    // height-2 neighbours gives 4*500/3 = 666.
                    for (int cell : allCells)
                    {
                        if (height(game.board[cell]) == 7)
                        {
                            towers += 2;
                            for (int cell2 :onboardNeighbours[cell])
                                if (height(game.board[cell2]) == 2)
                                    towers++;
                        }
                    }
                    scores[player] += towers*pygmalionTowerWt/3;
                    break;
                }
                case TYCHE:
                {
                    if (tycheBonusWt > 0)
                    {
                        int score = 0;
                        
                        // Counts the cells at height 2 or 3.
                        for (int contents : game.board)
                        {
                            int h = height(contents);
                            if (1 < h && h < 4)
                                score++;
                        }
                        scores[player] += score*tycheBonusWt;
                    }
                    break;
                }
                case CHELONE:
                {
                    // Needs both pieces 0 and 1 on the board.
                    if ((game.pieces[player][0] != -1) && (game.pieces[player][1] != -1))
                    {
                        // The low five bits of the state flags times 1200, divided by 3 after
                        // multiplying. For example 2 gives 800.
                        scores[player] += (game.playerStateFlags[player] & 0x1f)*cheloneTurnWt/3;
                        // A further 700 at the default weight applies while the two pieces are
                        // less than 3 apart by the game's board distance.
                        if (boardDistance[game.pieces[player][0]][game.pieces[player][1]] < 3)
                            scores[player] += cheloneCloseWt;
                    }
                    break;
                }
                case MNEMOSYNE:
                {
                    // Slot 2 of the extended state holds a build-token position. It scores its
                    // height only while the cell's low four flag bits equal the player number OR'd
                    // with 8.
                    int pos = game.extendedPlayerState[player][2];
                    if (pos > -1)
                    {
                        int contents = game.board[pos];
                        if ((player | 8) == (flags(contents) & 0xf))
                            scores[player] += mnemosyneBuildTokenWt*height(contents);
                    }
                    break;
                }
                case BIFROST:
                {
                    if (bifrostRowWt > 0)
                    {
                        // The prize's row number is scored directly for player 2 and as 5 minus
                        // the row for player 1. Row 1 gives player 1 4*500 = 2000.
                        int prize = game.pieces[player][0];
                        if (prize != -1)
                            scores[player] += bifrostRowWt*(player == 2 ? rowNumber[prize] : 5-rowNumber[prize]);
                    }
                    break;
                }
                case SIGYN:
                {
                    if (sigynBonusWt > 0)
                    {
                        // The opponent is taken as 3-player, so this assumes players 1 and 2.
                        // There is no score while the opponent's piece 0 is off the board.
                        int otherPrize = game.pieces[3-player][0];
                        
                        if (otherPrize == -1)
                            break;
                    
                            
                        boolean[] adj = isAdjacent[otherPrize];
                        int stacks = 0;
                        
                        // Each height-3 cell counts 2 when it is next to the opponent's piece 0
                        // and 1 otherwise.
                        for (int cell : allCells)
                            if (height(game.board[cell]) == 3)
                                stacks += adj[cell] ? 2 : 1;
                        scores[player] += stacks*sigynBonusWt;
                    }
                    break;
                }
                case SISYPHUS:
                {
                    int domes = 0;
                    
                    // Counts cells taller than 4.
                    for (int contents : game.board)
                        if (height(contents) > 4)
                            domes++;
                    scores[player] += domes*sisyphusDomeWt;
                    break;
                }
                case PANDORA:
                {
                    // Applies only while bit 0x2000 of the player's state flags is clear and the
                    // weight is non-zero; the default weight is 0.
                    if (   ((game.playerStateFlags[player] & 0x2000) == 0)
                        && (pandoraTallWt != 0))
                    {
                        int[][] topo = useDiags(game) ? onboardDiagonalNeighbours : onboardOrthogonalNeighbours;
                        int score = 0;
                        // Ensures each neighbour cell is scored once even when it borders several
                        // of the player's pieces.
                        int visited = 0;
                        
                        for (int man : game.pieces[player])
                            if (man != -1)
                                for (int cell : topo[man])
                                {
                                    int bit = 1 << cell;
                                    if ((visited & bit) != 0)
                                        continue;
                                        
                                    visited |= bit;
                                    
                                    // Works with heights after the postPandoraHeight reduction. A
                                    // neighbour still above 0 scores its reduced height times the
                                    // summed reduced heights of its own lower-numbered neighbours.
                                    int height = postPandoraHeight(height(game.board[cell]));
                                    if (height > 0)
                                    {
                                        int s = 0;
                                        for (int c : topo[cell])
                                            if (c < cell)
                                                s += postPandoraHeight(height(game.board[c]));
                                        score += s*height;
                                    }
                                }
                        scores[player] += score*pandoraTallWt;
                    }
                    break;
                }
                default:;
            }
            
            // Applies only when bit 0x100 of player 0's state flags is set. It is checked for
            // every Charybdis player in the game, so the scoring player need not be the Charybdis
            // player.
            if ((game.playerStateFlags[0] & 0x100) != 0)
            for (int p = 1; p <= numPlayers; p++)
                if (game.powers[p] == JotunheimPowers.CHARYBDIS)
                {
                    int[] saved = game.extendedPlayerState[p];
                    // charybdisFreeToken gives the index, 0 or 1, of the free token, or -1. The
                    // other index holds the cell where the placed token sits.
                    int free = game.charybdisFreeToken(p);
                    if (free != -1)
                    {
                        int placed = saved[1-free];
                        int contents = game.board[placed];
                        // The placed token counts only on an unowned cell whose low two flag bits
                        // equal the Charybdis player's number.
                        if ((owner(contents) == 0) && ((flags(contents) & 3) == p))
                        {
                            // At height 3 only the Charybdis player scores. Below height 3,
                            // whichever player is being scored gains the bonus when its rescuer
                            // coverage reaches the cell.
                            if (height(contents) == 3)
                            {
                                if ((player == p) && ((playerRescuerCoverage[player] & (1 << placed)) == 0))  // placed token must not be covered
                                    scores[player] += charybdisBonus3Wt;
                            }
                            else 
                                if ((playerRescuerCoverage[player] & (1 << placed)) != 0)
                                    scores[player] += charybdisBonusWt;
                        }
                    }
                }
                
            // Shared terms for every power: distinct cells covered by pieces other than piece 0,
            // then the freedoms of those pieces and of piece 0.
            scores[player] += coverCt*coverageWt;
            scores[player] += rescuerPositionWt*rescuerFreedoms;
            scores[player] += prizePositionWt*prizeFreedoms;
            
            // The heroic weight is added while bit 0x2000 of the player's state flags is clear. It
            // is 0 for powers that have no heroic weight.
            if ((game.playerStateFlags[player] & 0x2000) == 0)
                scores[player] += heroicWt[game.powers[player].ordinal()];            
        }
        // Runs after every player's masks exist. For each player it counts the cells in piece 0's
        // mask that lie outside the union of all other players' rescuer coverage.
        for (int p = 1; p <= numPlayers; p++)
        {
            int covered = 0;
            for (int p2 = 1; p2 <= numPlayers; p2++)
                if (p2 != p)
                    covered |= playerRescuerCoverage[p2];
            // With no opponent coverage, every cell piece 0 covers counts. A cell covered by any
            // other player's non-zero pieces does not.
            int count = BitTwiddling.countBits(~covered & workerCoverage[p][0]);
            scores[p] += count*unreachableByOpponentWt;
        }
        
        return scores;
    }

    /**
     * Lets the search pass a turn by jumping straight to END_OF_TURN and running the game's normal
     * post-action cleanup.
     */
    public void nullMove(JotunheimGame game)
    {
        game.state = JotunheimState.END_OF_TURN;
        game.postActionCleanup();
    }

    public boolean isStable(JotunheimGame game)
    {
        // When quintessence is disabled, every position is treated as stable.
        if (!enableQuintessence)
            return true;

        // Stable only when the next player differs from the one moving now. A position where the
        // same player moves again is reported unstable.
        if (game.peekNextPlayer() != game.mover)
            return true;
        return false;
    }

    /**
     * Returns indices into game.generateActions() in the order the search should try them.
     */
    public int[] recommendedMoveOrder(JotunheimGame game)
    {
        int size = game.numActions();
        if (size == 1)
            return ONE_MOVE;
            
        // In MOVE_BUILDER_LEVEL with the low five bits of the mover's state flags at 3 or more,
        // only the first Pass or Resign action is offered. If neither exists, ordering continues
        // as usual.
        if (   (game.state == JotunheimState.MOVE_BUILDER_LEVEL)
            && ((game.playerStateFlags[game.mover] & 31) >= 3))
        {
            int i = 0;
            for (ActionInstance a : game.generateActions())
            {
                switch(a.idx())
                {
                    case Pass.IDX:
                    case Resign.IDX:
                        return new int[] { i };
                    default:
                        i++;
                }
            }
        }
        // The base order is a fresh random permutation of 0..size-1 drawn from the thread-local
        // generator.
        int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), size);
        if (!enableMoveOrdering)
            return order;
            
        // Only the ADD_BUILDER, MOVE_BUILDER and BUILD_OR_REMOVE states are sorted; every other
        // state keeps the random order.
        switch(game.state)
        {
            case ADD_BUILDER:
            case MOVE_BUILDER:
            case BUILD_OR_REMOVE:
            {
                int[] baseOrder = Arrays.copyOf(order, size);
                // Good actions are swapped to the front at top, and poor ones to the back at
                // bottom. Scanning stops where the back section begins.
                int top = 0, bottom = baseOrder.length-1;
                List<ActionInstance> actions = game.generateActions();
                
                for (int oidx = 0; oidx <= bottom; oidx++)
                {
                    ActionInstance ai = actions.get(baseOrder[oidx]);
                    switch(ai.idx())
                    {
                        case Step.IDX: 
                        {
                            // Steps onto height 3 go to the front and steps downward go to the
                            // back; other steps stay where they are.
                            int from = ai.fromCell(game);
                            int fromVal = game.board[from];
                            int to = ai.toCell(game);
                            int toVal = game.board[to];
                            
                            // destinations at height 3 first, downward moves last
                            if (height(toVal) == 3)
                                swap(baseOrder, oidx, top++);
                            else if(height(toVal) < height(fromVal))
                                swap(baseOrder, oidx, bottom--); 
                            break;
                        }
                        
                        // An action already at position top is left in place without advancing
                        // top.
                        case Build.IDX:
                            if (oidx != top)
                            {
                                int dest = ai.toCell(game);
                                // height is the level after building. A neighbouring piece can
                                // reach it when its own height plus 1 is at most that level.
                                // Building from 1 to 2 next to a friendly piece on 1 gives 2 <= 2,
                                // so the build counts as reachable.
                                int height = height(game.board[dest])+1;
                                boolean canStepTo = false, opponentCanStepTo = false;
                                
                                for (int ncell : onboardNeighbours[dest])
                                {
                                    int value = game.board[ncell];
                                    int owner = owner(value);
                                    if (owner != 0)
                                    {
                                        canStepTo |= (owner == game.mover) && (height(value)+1 <= height);
                                        opponentCanStepTo |= (owner != game.mover) && (height(value)+1 <= height);
                                    }
                                }
                                
                                // Front only when a friendly piece can reach the new level and no
                                // opposing piece can.
                                if (canStepTo && !opponentCanStepTo)
                                    swap(baseOrder, oidx, top++);
                            }
                            break;
                            
                        case BuildDome.IDX:
                            if (oidx != top)
                            {
                                int dest = ai.toCell(game);
                                // Uses the current height, with no +1. A dome that an opposing
                                // neighbour could step onto goes to the front, and any other dome
                                // goes to the back.
                                int height = height(game.board[dest]);
                                boolean opponentCanStepTo = false;
                                
                                for (int ncell : onboardNeighbours[dest])
                                {
                                    int value = game.board[ncell];
                                    int owner = owner(value);
                                    if (owner != 0)
                                        opponentCanStepTo |= (owner != game.mover) && (height(value)+1 <= height);
                                }
                                
                                if (opponentCanStepTo)
                                    swap(baseOrder, oidx, top++);
                                else
                                    swap(baseOrder, oidx, bottom--); 
                            }
                        break;
                        
                        case PlaceBuilder.IDX:
                        {
                            if (oidx != top)
                            {
                                // prefer moves that are not next to a friendly piece
                                int dest = ai.toCell(game);
                                // Only cells with a full set of eight neighbours are weighed. A
                                // placement with no friendly piece around it goes to the front.
                                boolean nextToFriend = false;
                                int[] reachable = onboardNeighbours[dest];
                                if (reachable.length < 8)
                                    continue;  // skip cells without a full set of neighbours
                                
                                for (int ncell : reachable)
                                {
                                    int value = game.board[ncell];
                                    int owner = owner(value);
                                    
                                    nextToFriend |= (owner == game.mover);
                                }
                                if (!nextToFriend)
                                    swap(baseOrder, oidx, top++);
                            }
                            break;
                        }
                        
                        // Passing is always tried late.
                        case Pass.IDX:
                            swap(baseOrder, oidx, bottom--);
                            break;
                            
                        // Every other kind of action is moved to the front.
                        default:
                            swap(baseOrder, oidx, top++);
                            
                    }
                    // Sorting stops as soon as goodMoveCount actions (default 3) sit at the front;
                    // the rest keep their random order.
                    if (top >= goodMoveCount)
                        break;  // enough moves found
                }
                return baseOrder;
            }
            
            default:
                return order;
        }
    }
    
    /**
     * Exchanges two entries in place, and is used by the front and back partitioning in
     * recommendedMoveOrder.
     */
    private static void swap(int[] baseOrder, int index1, int index2)
    {
        int temp = baseOrder[index1];
        baseOrder[index1] = baseOrder[index2];
        baseOrder[index2]= temp;
    }
}
