/*
 * Runs a two-round tile game for Order and Chaos. Each turn passes through three phases tracked by
 * lastPiece and lastCell: a random draw from the bag, placing the drawn colour on an empty cell,
 * then an optional slide of a piece or a pass by the other player. Order scores the palindromic
 * runs in every row and column. When the bag empties, the first round's score is stored and the
 * board resets with roles swapped, and the second round's score decides the winner.
 * generateActions, applyAction, getTurnType and randomActionWeights all branch on the same phase
 * fields, so they must stay in step.
 */
package game.Hyle;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.action.standard.Translate;
import aiai.core.action.standard.VoluntaryPass;
import aiai.core.domain.TurnType;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;

import game.HeuristicGame;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class HyleGame extends HeuristicGame {
	static final int MAX_COLOUR_COUNT = 7;
	private int[][] LINES;
	private int[] board;
	/**
	 * counts[c] holds the pieces of colour c still in the bag for c from 1; slot 0 stays 0.
	 */
	private int[] counts;
	/**
	 * lastPiece is the drawn colour waiting to be placed and lastCell the cell it went to, both -1
	 * when unset; offTotal is the number of pieces left in the bag.
	 */
	private int lastCell = -1, lastPiece = -1, offTotal;
	/**
	 * firstRoundScore stays -1 through round one and afterwards holds Order's first-round points.
	 */
	int colCount, quantity, firstRoundScore = -1;

	public HyleGame() {
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		board = new int[topology.cellCount()];
		colCount = topology.dimensions()[0];
		// Board width sets the number of colours in the bag, and board height sets the pieces of
		// each colour.
		quantity = topology.dimensions()[1];
		counts = new int[colCount + 1];
		Arrays.fill(counts, quantity);
		counts[0] = 0;
		offTotal = colCount * quantity;
		// Construct lines
		LINES = new int[topology.dimensions()[0] + topology.dimensions()[1]][];
		int lidx = 0;
		for (int r = 0; r < topology.dimensions()[1]; r++) {
			LINES[lidx] = new int[topology.dimensions()[0]];
			for (int c = 0; c < topology.dimensions()[0]; c++)
				LINES[lidx][c] = c + r * topology.dimensions()[0];
			lidx++;
		}
		for (int c = 0; c < topology.dimensions()[0]; c++) {
			LINES[lidx] = new int[topology.dimensions()[1]];
			for (int r = 0; r < topology.dimensions()[1]; r++)
				LINES[lidx][r] = c + r * topology.dimensions()[0];
			lidx++;
		}
		System.out.println("Lines: " + Arrays.deepToString(LINES));
		mover = 1;
	}

	private void reset() {
		Arrays.fill(board, 0);
		Arrays.fill(counts, quantity);
		counts[0] = 0;
		offTotal = colCount * quantity;
		lastCell = -1;
		lastPiece = -1;
		// Player 2, who is Chaos in round two, places first, as player 1 did in round one.
		mover = 2;
	}

	@Override
	public void initHashes() {
		initHashes(8, 65, numPlayers + 1);
	}

	public HyleGame(HyleGame target) {
		super(target);
		// The arrays are cloned so that play on a copy leaves this state intact; LINES is shared
		// because nothing changes it after init.
		counts = target.counts.clone();
		board = target.board.clone();
		lastCell = target.lastCell;
		lastPiece = target.lastPiece;
		offTotal = target.offTotal;
		firstRoundScore = target.firstRoundScore;
		colCount = target.colCount;
		quantity = target.quantity;
		LINES = target.LINES;
	}

	@Override
	public HyleGame deepCopy() {
		return new HyleGame(this);
	}

	@Override
	public List<ActionInstance> generateActions() {
		if (!actions.isEmpty())
			return actions;
		// The phase is chosen by the fields: a placed cell means slide, a held piece means place,
		// and neither means draw.
		if (lastCell >= 0) {
			// Moving a token
			for (int from = 0; from < board.length; from++) {
				if (board[from] != 0) {
					for (int[] ray : topology.radials()[from])
						for (int cell : ray) {
							// Each piece slides along each radial until the first occupied cell;
							// any piece may move, not only the one just placed.
							if (board[cell] != 0)
								break;
							// The hash takes the piece off its source, puts it on the target and
							// toggles phashes[0].
							long relhash = hashes[board[from]][from] ^ hashes[board[from]][cell] ^ phashes[0];
							actions.add(new Translate(relhash, from, cell));
						}
				}
			}
			// Optional pass
			actions.add(new VoluntaryPass(phashes[0]));
		} else if (lastPiece >= 0) {
			// Placing a token
			for (int cell = 0; cell < board.length; cell++) {
				if (board[cell] == 0) {
					long relhash = hashes[lastPiece][cell] ^ phashes[0];
					actions.add(new Add(relhash, cell));
				}
			}
		} else {
			// Drawing a token
			for (int col = 1; col <= topology.dimensions()[0]; col++) {
				if (counts[col] > 0) {
					// The bag is hashed in row 0 by count: the two XORed entries swap this
					// colour's current count for one less, so colour 2 with 7 left and quantity 7
					// uses slots 14 and 13.
					final long newHash = hashes[0][(col - 1) * quantity + counts[col]] ^ hashes[0][(col - 1) * quantity + counts[col] - 1];
					actions.add(new RandomDraw(newHash, col));
				}
			}
		}
		return actions;
	}

	@Override
	public void applyAction(ActionInstance ai) {
		if (lastCell >= 0) {
			if (!ai.isPass()) {
				int from = ai.fromCell(null), to = ai.toCell(null);
				board[to] = board[from];
				board[from] = 0;
			}
			lastPiece = -1;
			lastCell = -1;
			advancePlayer();
		} else if (lastPiece >= 0) {
			int to = ai.toCell(null);
			board[to] = lastPiece;
			lastCell = to;
			// Placing the last piece from the bag scores the round at once, so no slide follows
			// it.
			if (offTotal == 0)
				calcWinner();
			else
				advancePlayer();
		} else {
			// A draw does not advance the mover, so the same player then places the piece.
			lastPiece = ((RandomDraw) ai).colour;
			counts[lastPiece]--;
			offTotal--;
		}
	}

	private void calcWinner() {
		int points = countPoints();
		// At the end of round one the score is recorded and round two starts; after round two
		// player 1, now Order, wins by beating the first-round score, and equal scores set the
		// winner to -1.
		if (firstRoundScore < 0) {
			firstRoundScore = points;
			reset();
		} else if (points > firstRoundScore)
			winner = 1;
		else if (points < firstRoundScore)
			winner = 2;
		else
			winner = -1;
	}

	private int countPoints() {
		int count = 0;
		for (int[] line : LINES)
			count += countPoints(line);
		return count;
	}

	// Every palindromic run of two or more pieces scores its length
	private int countPoints(int[] line) {
		int count = 0;
		for (int size = 2; size <= line.length; size++) {
			// For odd sizes the middle cell is compared with itself, which still requires it to be
			// non-empty; for example, three reds score 2+2+3 = 7.
			final int toCheck = (size + 1) / 2;
			for (int offset = 0; offset + size <= line.length; offset++) {
				boolean isPalindrome = true;
				for (int idx = 0; isPalindrome && idx < toCheck; idx++) {
					isPalindrome &= board[line[offset + idx]] != 0 && board[line[offset + idx]] == board[line[offset + size - 1 - idx]];
				}
				if (isPalindrome)
					count += size;
			}
		}
		return count;
	}

	private static void scoreBoard(List<DrawableItem> results, int offset, int score) {
		int i = 0;
		// Digits go into consecutive slots units first, and a score of 0 still draws one "b0"; a
		// score of 127 gives b7, b2, b1.
		for (int v = score; v > 0 || i == 0; v /= 10)
			results.add(new DrawableItem(offset + i++, "b" + (v % 10)));
	}

	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> results = super.drawables(resolver);
		for (int cell = 0; cell < board.length; cell++)
			if (board[cell] != 0)
				results.add(new DrawableItem(cell, ColorPieceSkin.key(board[cell])));
		// The drawn piece shows in the hold slot at board.length only until it is placed.
		if (lastCell < 0 && lastPiece >= 0) {
			results.add(new DrawableItem(board.length, ColorPieceSkin.key(lastPiece)));
		}
		for (int c = 1; c <= topology.dimensions()[1]; c++) {
			results.add(new DrawableItem(board.length + c, ColorPieceSkin.key(c)));
			results.add(new DrawableItem(board.length + c, "b" + Integer.toString(counts[c])));
		}
		// Column scores start after the hold and pile-count slots and read the column lines, which
		// follow the rows in LINES.
		int cellOff = board.length + topology.dimensions()[1] + 1;
		for (int i = 0; i < topology.dimensions()[0]; i++) {
			results.add(new DrawableItem(cellOff + i, Integer.toString(countPoints(LINES[topology.dimensions()[1] + i]))));
		}
		cellOff += topology.dimensions()[0];
		for (int j = 0; j < topology.dimensions()[1]; j++) {
			results.add(new DrawableItem(cellOff + j, Integer.toString(countPoints(LINES[j]))));
		}
		cellOff += topology.dimensions()[0];
		// In round one the running score fills the first three total slots; in round two those
		// slots show the first-round score and the running score moves to the next three.
		if (firstRoundScore >= 0) {
			scoreBoard(results, cellOff, firstRoundScore);
			cellOff += 3;
		}
		scoreBoard(results, cellOff, countPoints());
		return results;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		int[] count = new int[numPlayers + 1];
		for (int cell = 0; cell < board.length; cell++)
			if (board[cell] != 0)
				count[0]++;
		return count;
	}

	@Override
	public String getPlayerName(int playerId) {
		if (firstRoundScore >= 0) {
			return playerId == 1 ? "Order (p1)" : "Chaos (p2)";
		}
		return playerId == 1 ? "Chaos (p1)" : "Order (p2)";
	}

	@Override
	public String stateDescription() {
		HyleColours[] colours = HyleColours.values();
		StringBuilder sb = new StringBuilder();
		if (winner != 0) {
			sb.append(super.stateDescription());
		} else if (lastCell != -1) {
			sb.append(getPlayerName(mover) + " to move a piece");
		} else if (lastPiece != -1) {
			sb.append(getPlayerName(mover) + " to add " + colours[lastPiece - 1].fullName + " to board");
		} else {
			sb.append(getPlayerName(mover) + " to draw from the bag");
		}
		sb.append("\n");
		for (int c = 1; c <= colours.length; c++)
			sb.append(colours[c - 1].shortName).append("=").append(counts[c]).append(c < colours.length ? "," : "");
		sb.append("\n");
		if (firstRoundScore >= 0)
			sb.append("Order has " + countPoints() + " points. Chaos scored " + firstRoundScore + " last round.");
		else
			sb.append("Order has " + countPoints() + " points");
		return sb.toString();
	}

	@Override
	public List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new ColorPieceSkin());
		return skins;
	}

	@Override
	public int[] calcHeuristics() {
		// Order's points go to whichever player is Order: player 1 in round two, player 2 in round
		// one.
		if (firstRoundScore >= 0) {
			int[] heuristics = new int[3];
			heuristics[1] = countPoints();
			return heuristics;
		} else {
			int[] heuristics = new int[3];
			heuristics[2] = countPoints();
			return heuristics;
		}
	}

	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
		List<ActionInstance> acts = generateActions();
		int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), acts.size());
		// Only in the slide phase are moves of the just-placed piece swapped to the front; the
		// other phases keep the shuffled order.
		if (lastCell < 0)
			return order;
		int top = 0;
		for (int idx = 0; idx < order.length; idx++) {
			if (acts.get(order[idx]).fromCell(null) == lastCell) {
				int temp = order[top];
				order[top++] = order[idx];
				order[idx] = temp;
			}
		}
		return order;
	}

	@Override
	public TurnType getTurnType() {
		return (lastPiece < 0 && lastCell < 0) ? TurnType.RANDOM : TurnType.CHOICE;
	}

	@Override
	public String getTurnTypeDescription() {
		return "Draw a piece";
	}

	@Override
	public double[] randomActionWeights() {
		double[] result = new double[numActions()];
		int idx = 0;
		for (int c = 1; c < counts.length; c++)
			if (counts[c] > 0)
				result[idx++] = ((double) counts[c]) / offTotal;
		return result;
	}
}
