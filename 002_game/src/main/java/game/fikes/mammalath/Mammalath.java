/*
 * Runs a placement game on a grid where cells may carry animals. Players take turns claiming
 * unclaimed cells, and after the opening move they may instead remove animals by kind or along
 * short straight rows. init scatters the animals, generateActions lists moves from the current
 * arrays, and applyAction updates those arrays while XOR-ing a matching key into hash for every
 * change. A long enough run of the mover's claims decides the game at once.
 */
package game.fikes.mammalath;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Option;
import aiai.core.action.hashless.SwapSides;
import aiai.core.domain.Controller;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class Mammalath extends BaseGame {

	/**
	 * The index is the animal number; 0 means no animal, so its entry is never loaded or shown.
	 */
	static final String[] ANIMAL_IMAGES = {
		"", // never used
		"badger200.png",
		"cat200.png",
		"cow200.png",
		"deer200.png",
		"elephant200.png",
		"hedgehog200.png",
		"kangaroo200.png",
		"mouse200.png",
		"rabbit200.png"
	};
	
	static final String[] ANIMAL_PROMPTS = {
		"", // never used
		"Flip Badgers",
		"Flip Cats",
		"Flip Cows",
		"Flip Deer",
		"Flip Elephants",
		"Flip Hedgehogs",
		"Flip kangaroos",
		"Flip Mice",
		"Flip Rabbits",
	};

	/**
	 * Cell of the most recent placement, read by the swap move; it is -1 until the first Add.
	 */
	int lastCell;
	
	int[] animals;
	
	int[] claims;
	
	/**
	 * Live count of each animal kind, indexed by animal number; FlipAll is offered only while the
	 * count is non-zero.
	 */
	int[] animalCounts;
	
	/**
	 * Discs each player still has to place, starting at an equal share of the live cells.
	 */
	int[] offCounts;
	
	// *****
	// HASH TABLES
	long[][] animalHashes;
	/**
	 * animalCountHashes[animal][n] keys the fact that a kind has count n, so the hash tracks
	 * counts as well as positions.
	 */
	long[][] animalCountHashes;
	
	long[][] offHashes;
	long[] winnerHashes;

	public Mammalath() {
	}

	@Override
	public final Mammalath deepCopy() {
		return new Mammalath(this);
	}

	public Mammalath(Mammalath that) {
		super(that);
		this.lastCell = that.lastCell;
		this.animals = that.animals.clone();
		this.claims = that.claims.clone();
		this.animalCounts = that.animalCounts.clone();
		this.offCounts = that.offCounts.clone();
		
		// The hash tables are shared rather than copied, because no shown code writes to them
		// after initHashes.
		this.animalHashes = that.animalHashes;
		this.animalCountHashes = that.animalCountHashes;
		this.offHashes = that.offHashes;
		this.winnerHashes = that.winnerHashes;
	}

	@Override
	public String name() {
		return "Mammalath (" + topology.dimensions()[0] + "x" + topology.dimensions()[1] + ")";
	}

	@Override
	public final void init(Object resolver, Object json)
			throws FactoryException {
		super.init(resolver, json);
	
		this.lastCell = -1;
		this.animals = new int[topology.cellCount()];
		this.claims = new int[topology.cellCount()];
		
		int cols = topology.dimensions()[0];
		animalCounts = new int[cols + 1];
		// Deals animals round-robin over a seeded random cell order. With 6 columns, cells
		// scramble[0..5] get animals 1..6 and scramble[6] gets 1 again.
		int[] scramble = FastMaths.randomPermutation(new Random(seed), topology.cellCount());
		for (int i = 0; i < scramble.length; i++) {
			setAnimal(scramble[i], (1 + (i % cols)) );
		}
		
		offCounts = new int[numPlayers + 1];
		for (int who = 1; who <= numPlayers; who++)
			offCounts[who] = topology.liveCells().length / numPlayers;
	}

	@Override
	public final List<ActionInstance> generateActions() {
		if (!actions.isEmpty())
			return actions;
	
		// Place a disc on any unclaimed cell
		for (int cell = 0; cell < claims.length; cell++) {
			if (claims[cell] == 0) {
				actions.add(new Add(cell));
			}
		}
		
		// On the first move only placement is offered.
		if (histCount == 0) {
			return actions;
		}
		
		// Flip animals (excluding Empty)
		for (int animal = 1; animal < animalCounts.length; animal++) {
			if (animalCounts[animal] != 0) {
				actions.add(new FlipAll(animal, ANIMAL_PROMPTS[animal]));
			}
		}
		
		// Flip Rows
		// Short rows when 6 wide
		if (shortRows()) {
			for (int cell = 0; cell < claims.length; cell++) {
				if (animals[cell] != 0) {
					// Only the first half of the directions is scanned, so each row is found from
					// one end and is not listed twice.
					for (int d = 0; d < topology.numDirections() / 2; d++) {
						int[] ray = topology.radials()[cell][d];
						if (ray.length < 2)
							continue;
						// ray[0] and ray[1] are the next two cells outward, which gives a
						// three-cell row that starts at cell.
						if (animals[ray[0]] != 0 && animals[ray[1]] != 0) {
							actions.add(new FlipRow(cell, ray[0], ray[1]));
						}
					}
				}
			}
		} else {
			// Otherwise, offer longer rows
			for (int cell = 0; cell < claims.length; cell++) {
				if (animals[cell] != 0) {
					for (int d = 0; d < topology.numDirections() / 2; d++) {
						int[] ray = topology.radials()[cell][d];
						if (ray.length < 3)
							continue;
						if (animals[ray[0]] != 0 && animals[ray[1]] != 0 && animals[ray[2]] != 0) {
							actions.add(new FlipRow(cell, ray[0], ray[1], ray[2]));
						}
					}
				}
			}
		}
		
		// Place a counter on the same cell as the last placing
		if (histCount == 1) {
			actions.add(new SwapSides(lastCell));
		}

		return actions;
	}

	private boolean shortRows() {
		// Uses rows of three on a 6-wide board and rows of four otherwise, both for flip offers
		// and for the line test.
		if (topology.dimensions()[0] == 6)
			return true;
		return false;
	}

	@Override
	public final void applyAction(ActionInstance ai) {
		switch (ai.idx()) {
		case Add.IDX:
			// The claim is recorded before checkLines so that the new disc counts in its own line.
			setClaim(ai.toCell(this), mover);
			checkLines(ai.toCell(this));
			break;
		case FlipRow.IDX:
			flipAnimal(ai.fromCell(this));
			flipAnimal(ai.toCell(this));
			flipAnimal(((FlipRow)ai).via);
			if (((FlipRow)ai).via2 >= 0)
				flipAnimal(((FlipRow)ai).via2);
			break;
		case SwapSides.IDX:
			swapSides();
			break;
		case FlipAll.IDX:
			int animal = ((Option)ai).choice();
			for (int cell = 0; cell < claims.length; cell++)
				if (animals[cell] == animal)
					flipAnimal(cell);
		default:
			break;
		}

		// If the mover has no discs left and nothing is decided yet, winner becomes -1 and
		// winnerHashes[0] enters the hash.
		if (winner == 0) {
			if (offCounts[mover] <= 0) {
				winner = -1;
				hash ^= winnerHashes[0];
			}
		}
		
		// The turn key is swapped out for the old mover and in for the new one around
		// advancePlayer.
		hash ^= phashes[mover];
		advancePlayer();
		hash ^= phashes[mover];
	}

	@Override
	public String getPlayerName(int playerId) {
		return (playerId == 1) ? "Green" : "Red";
	}

	@Override
	public Controller getController(int width, int height) {
		return new MammalathController(this, width, height);
	}
	
	private boolean isLoss = false;
	private boolean isWin = false;
	
	/**
	 * A loss in any direction stops the scan and outranks any win already found; mover ^ 3 maps
	 * player 1 to 2 and player 2 to 1.
	 */
	private void checkLines(int cell) {
		isLoss = false;
		isWin = false;
		
		for (int d = 0; d < topology.numDirections() / 2 && !isLoss; d++) {
			testLine(cell, d, shortRows() ? 3 : 4);
		}
		
		if (isLoss) {
			winner = mover ^ 3;
			hash ^= winnerHashes[mover ^ 3];
		} else if (isWin) {
			winner = mover;
			hash ^= winnerHashes[mover];
		}
	}
	
	/**
	 * Counts the cell plus the mover's unbroken claims outward both ways along one axis. For
	 * example, with length 4, two discs on one side and one on the other give a count of 4: any
	 * animal among them sets isLoss, otherwise isWin is set.
	 */
	private void testLine(int cell, int dirn, int length) {
		boolean isAnimal = animals[cell] != 0;
		int count = 1;
		for (int r : topology.radials()[cell][dirn]) {
			if (claims[r] != mover)
				break;
			isAnimal |= (animals[r] != 0);
			count++;
		}
		for (int r : topology.radials()[cell][dirn + topology.numDirections() / 2]) {
			if (claims[r] != mover)
				break;
			isAnimal |= (animals[r] != 0);
			count++;
		}
		if (count >= length) {
			if (isAnimal)
				isLoss = true;
			else
				isWin = true;
		}
	}
	
	private void setAnimal(int cell, int animal) {
		// Only init calls this, once per cell on an all-zero board, so there is no old animal key
		// to remove.
		hash ^= animalHashes[animal][cell];
		
		animals[cell] = animal;
		
		// Moves the count key from the old count to the new one; flipAnimal does the reverse.
		hash ^= animalCountHashes[animal][animalCounts[animal]];
		animalCounts[animal]++;
		hash ^= animalCountHashes[animal][animalCounts[animal]];
	}
	
	private void swapSides() {
		// The claim on lastCell passes from the opponent to the mover; offCounts are left
		// unchanged.
		hash ^= hashes[mover ^ 3][lastCell];
		claims[lastCell] = mover;
		hash ^= hashes[mover][lastCell];
	}
	
	private void setClaim(int cell, int mover) {
		lastCell = cell;
			
		// Update off count and its contribution to hash
		hash ^= offHashes[mover][offCounts[mover]];
		offCounts[mover]--;
		hash ^= offHashes[mover][offCounts[mover]];
		
		claims[cell] = mover;
		hash ^= hashes[mover][cell];
	}
	
	/**
	 * Clears the animal at cell and takes its position key and count key out of the hash.
	 */
	private void flipAnimal(int cell) {
		int animal = animals[cell];
		hash ^= animalHashes[animal][cell];
		
		animals[cell] = 0;
		
		hash ^= animalCountHashes[animal][animalCounts[animal]];
		animalCounts[animal]--;
		hash ^= animalCountHashes[animal][animalCounts[animal]];
	}
	
	@Override
	public final List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new AnimalSkin());
		skins.add(new DiscSkin());
		return skins;
	}

	@Override
	public final List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);
		
		for (int cell : topology.liveCells()) {
			if (animals[cell] > 0)
				drawables.add(new DrawableItem(cell, AnimalSkin.key(animals[cell])));
			if (claims[cell] > 0)
				drawables.add(new DrawableItem(cell, DiscSkin.key(claims[cell])));
		}
		
		return drawables;
	}
	
	@Override
	public int[] getOwnedPieceCounts() {
		return super.countPieces(claims);
	}

	// *****
	// Hashing
	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim) {

		Random r = HashGenerator.classRng(this.getClass());
		
		this.animalHashes = HashGenerator.hashArray2D(r, ANIMAL_IMAGES.length, boardDim);
		this.animalCountHashes = HashGenerator.hashArray2D(r, ANIMAL_IMAGES.length, ANIMAL_IMAGES.length);
		
		this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		this.phashes = HashGenerator.hashArray1D(r, playerDim);
		this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		
		this.offHashes = HashGenerator.hashArray2D(r, playerDim, boardDim);
		this.winnerHashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}

	@Override
	public void nullMove() {
		if (histCount > 0)
			defaultNullMove();
	}
	
}
