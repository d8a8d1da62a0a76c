package game.BigBang;

import static game.BigBang.Constants.ANTIMATTER;
import static game.BigBang.Constants.MATTER;
import static game.BigBang.Constants.N;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Translate;
import aiai.core.action.standard.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.List;
import java.util.Random;

/**
 * The Big Bang game for two players, Matter and Antimatter. A particle may
 * fuse with a friendly particle in line of sight, or annihilate an identical
 * opposing particle in line of sight.
 */
public class BigBangGame extends BaseGame
{
	/** Stores the owner of each cell. */
	int[] board;

	/** stores particle types */
	Particle[] particles;

	/** total count of photons for each player. */
	int[] photons;

	/** for each player, particles captured by them. */
	int[][] captures;

	/** count of protons annihilated for each player. */
	int[] protonCount;

	/** player+particle+pos. */
	long[][][] pahashes;

	/** player+count */
	long[][] pchashes;

	/** scratch array used in the group search. */
	int[] stack;

	public BigBangGame()
	{
	}

	public BigBangGame(final BigBangGame target)
	{
		super(target);

		// Hash tables are shared since they never change after creation; the scratch stack is
		// fresh so copies never share search state.
		board = target.board.clone();
		particles = target.particles.clone();
		photons = target.photons.clone();
		protonCount = target.protonCount.clone();
		pahashes = target.pahashes;
		pchashes = target.pchashes;
		stack = new int[target.stack.length];
		captures = new int[3][];
		captures[1] = target.captures[1].clone();
		captures[2] = target.captures[2].clone();
	}

	@Override
	public BigBangGame deepCopy()
	{
		return new BigBangGame(this);
	}

	@Override
	public void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);

		board = new int[topology.cellCount()];
		particles = new Particle[topology.cellCount()];
		photons = new int[numPlayers + 1];
		protonCount = new int[numPlayers + 1];
		stack = new int[topology.cellCount()];

		// Index: N=0, P=1 for matter; +2 for antimatter
		// note captures[0] is not used.
		captures = new int[3][4];

		// Populate the board
		final int[] scramble = FastMaths.randomPermutation(new Random(seed), topology.cellCount());

		int count = 0;

		for (final int cell : scramble)
			if (!topology.deadCells()[cell])
			{
				// Cycling the low two bits spreads the four kinds evenly: bit 0 picks the owner (1
				// or 2), bit 1 picks neutron or proton.
				final int type = count++ & 3;
				board[cell] = 1 + (type & 1);
				particles[cell] = type >> 1 == N ? Particle.NEUTRON : Particle.PROTON;
			}
	}

	@Override
	public List<ActionInstance> generateActions()
	{
		// Actions already generated for this position are reused.
		if (!actions.isEmpty())
			return actions;

		for (int cell = 0; cell < board.length; cell++)
			if (board[cell] == mover)
				for (final int[] ray : topology.radials()[cell])
					for (final int rcell : ray)
					{
						// Empty cells are skipped, so the search goes on past them along the ray.
						if (board[rcell] == 0)
							continue;

						if (board[rcell] == mover)
						{
							final Particle source = particles[cell];
							final Particle target = particles[rcell];
							final Particle result = source.fusion(target);

							if (result != null)
							{
								final long combineHash = combineHash(result, cell, rcell);
								// Priority value is twice the source particle's photon count.
								actions.add(new FusionAction(combineHash, cell, rcell, 2 * particles[cell].photonCount()));
							}
						}
						else if (particles[cell] == particles[rcell])
						{
							final long annihilateHash = annihilateHash(cell, rcell);
							actions.add(new AnnihilationAction(annihilateHash, cell, rcell, 2 * particles[cell]
									.photonCount()));
						}
						// Only the first occupied cell along a ray is reachable
						break;
					}

		actions.add(new VoluntaryPass(turnChangeHash()));
		return actions;
	}

	/**
	 * Generate the hash for a combination operation.
	 */
	private long combineHash(final Particle combined, final int cell, final int rcell)
	{
		long result = 0;

		// Removes the source and target particles and adds the fused result at the target,
		// together with the turn change.
		result ^= pahashes[mover][particles[cell].ordinal()][cell];
		result ^= pahashes[mover][particles[rcell].ordinal()][rcell];
		result ^= pahashes[mover][combined.ordinal()][rcell];
		result ^= turnChangeHash();

		return result;
	}

	/**
	 * Generate the hash for an annihilation operation.
	 */
	private long annihilateHash(final int cell, final int rcell)
	{
		long result = 0;

		result ^= pahashes[board[cell]][particles[cell].ordinal()][cell];
		result ^= pahashes[board[rcell]][particles[rcell].ordinal()][rcell];
		result ^= turnChangeHash();

		// matter count
		result ^= pchashes[mover][protonCount[mover]]
				^ pchashes[mover][protonCount[mover] + particles[cell].protonCount()];
		result ^= pchashes[mover ^ 3][protonCount[mover ^ 3]]
				^ pchashes[mover ^ 3][protonCount[mover ^ 3] + particles[rcell].protonCount()];

		return result;
	}

	/**
	 * Hash code for the change of the side to move.
	 */
	private long turnChangeHash()
	{
		// Players are 1 and 2, so XOR with 3 swaps them (1^3=2, 2^3=1).
		return phashes[mover] ^ phashes[mover ^ 3];
	}

	@Override
	public void initHashes()
	{
		final Random r = HashGenerator.classRng(this.getClass());
		hashes = HashGenerator.hashArray2D(r, numPlayers + 1, topology.cellCount());
		pahashes = HashGenerator.hashArray3D(r, numPlayers + 1, Particle.values().length, topology.cellCount());
		phashes = HashGenerator.hashArray1D(r, 2 * numPlayers);
		pchashes = HashGenerator.hashArray2D(r, numPlayers + 1, 22);
		chashes = HashGenerator.hashArray1D(r, numPlayers + 2);
	}

	@Override
	public void applyAction(final ActionInstance ai)
	{
		// The pass-count hash is taken out before and put back after, so the hash follows
		// consecutivePasses.
		hash ^= chashes[consecutivePasses];

		if (ai.isPass())
		{
			// Two passes in a row end the game and it is scored.
			if (++consecutivePasses >= 2)
				assessWinner();
		}
		else if (ai instanceof FusionAction)
		{
			final Translate t = (Translate) ai;
			final int from = t.getFrom();
			final int to = t.getTo();
			particles[to] = particles[from].fusion(particles[to]);
			particles[from] = null;
			board[from] = 0;
			consecutivePasses = 0;

			if (particles[to] == Particle.HELIUM_4)
				checkH4Win(to);
		}
		else if (ai instanceof AnnihilationAction)
		{
			final Translate t = (Translate) ai;
			final int from = t.getFrom();
			final int to = t.getTo();

			photons[mover] += particles[from].photonCount() + particles[to].photonCount();
			protonCount[mover] += particles[from].protonCount();
			protonCount[mover ^ 3] += particles[to].protonCount();

			// Classify each particle
			for (final int p : particles[from].components())
			{
				// Each component is counted under both its matter index p and its antimatter index
				// p+2.
				captures[mover][p]++;
				captures[mover][p + 2]++;
			}
			// eliminate the particles from the board
			particles[to] = particles[from] = null;
			board[from] = board[to] = 0;
			consecutivePasses = 0;
		}

		hash ^= chashes[consecutivePasses];
		advancePlayer();
	}

	/**
	 * Search outward from cell and see if there are 3 connected alpha particles
	 * if so, the mover wins.
	 *
	 * @param cell the cell holding the newly formed helium-4
	 */
	private void checkH4Win(final int cell)
	{
		int count = 1;
		int ocell = -1;

		// Collect adjacent cells
		for (final int ncell : topology.neighbours()[cell])
			if (board[ncell] == mover && particles[ncell] == Particle.HELIUM_4)
			{
				ocell = ncell;
				count++;
			}

		// If exactly 1 would also need to check the neighbours of neighbours.
		if (count == 2)
		{
			count = 1;

			for (final int ncell : topology.neighbours()[ocell])
				if (board[ncell] == mover && particles[ncell] == Particle.HELIUM_4)
					count++;
		}

		if (count >= 3)
			winner = mover;
	}

	/**
	 * When neither player can move. Compute the end game score.
	 */
	void assessWinner()
	{
		final int[] points = countPoints();

		if (points[MATTER] > points[ANTIMATTER])
			winner = MATTER;
		if (points[MATTER] < points[ANTIMATTER])
			winner = ANTIMATTER;

		// Equal points: no winner.
		if (winner == 0)
			winner = -1;
	}

	/**
	 * Computes the number of points awarded to each player over the scoring
	 * criteria.
	 *
	 * @return points per player.
	 */
	int[] countPoints()
	{
		final int[] points = new int[numPlayers + 1];

		// Most photons
		if (photons[MATTER] > photons[ANTIMATTER])
			points[MATTER]++;
		if (photons[MATTER] < photons[ANTIMATTER])
			points[ANTIMATTER]++;

		// Most alphaparticles
		final int[] he4 = new int[numPlayers + 1];
		final int[] he3 = new int[numPlayers + 1];

		for (int cell = 0; cell < board.length; cell++)
			if (board[cell] != 0)
				switch (particles[cell])
				{
				case HELIUM_3:
					he3[board[cell]]++;
					break;
				case HELIUM_4:
					he4[board[cell]]++;
					break;
				default:
					break;
				}

		if (he4[MATTER] > he4[ANTIMATTER])
			points[MATTER]++;
		if (he4[MATTER] < he4[ANTIMATTER])
			points[ANTIMATTER]++;

		// Tie on helium-4: most helium-3
		if (he4[MATTER] == he4[ANTIMATTER])
		{
			if (he3[MATTER] > he3[ANTIMATTER])
				points[MATTER]++;
			if (he3[MATTER] < he3[ANTIMATTER])
				points[ANTIMATTER]++;
		}

		// Criterion 3 - Relative lengths of longest group of protons
		final int[] sizes = countGroups();
		if (sizes[1] > sizes[2])
			points[1]++;
		if (sizes[1] < sizes[2])
			points[2]++;

		return points;
	}

	private String summarizePoints()
	{
		final StringBuilder sb = new StringBuilder();

		sb.append("Photons:").append(photons[MATTER]).append("v").append(photons[ANTIMATTER]).append(", ");

		final int[] he4 = new int[numPlayers + 1];
		final int[] he3 = new int[numPlayers + 1];

		for (int cell = 0; cell < board.length; cell++)
			if (board[cell] != 0)
				switch (particles[cell])
				{
				case HELIUM_3:
					he3[board[cell]]++;
					break;
				case HELIUM_4:
					he4[board[cell]]++;
					break;
				default:
					break;
				}

		sb.append("he4:").append(he4[MATTER]).append("v").append(he4[ANTIMATTER]).append(" ");
		sb.append("(he3:").append(he3[MATTER]).append("v").append(he3[ANTIMATTER]).append("), ");

		// Criterion 3 - Relative lengths of longest group of protons
		final int[] sizes = countGroups();

		sb.append("sizes:").append(sizes[MATTER]).append("v").append(sizes[ANTIMATTER]);
		return sb.toString();
	}

	/**
	 * For each player compute the size of the largest connected group of
	 * protons.
	 *
	 * @return result player -> size.
	 */
	int[] countGroups()
	{
		final boolean[] connected = new boolean[board.length];

		// Used to determine which player has the biggest group
		final int[] sizes = new int[numPlayers + 1];

		for (int cell = 0; cell < board.length; cell++)
			if (board[cell] != 0 && !connected[cell])
			{
				// Use the stack to search all the connected cells
				// scratch array is used as the stack.
				int ptr = 0;
				int groupsize = 0;
				final int owner = board[cell];

				// Stack is sized to the cell count and each cell is pushed at most once, so it
				// cannot overflow.
				stack[ptr++] = cell;
				connected[cell] = true;

				while (ptr > 0)
				{
					final int pcell = stack[--ptr];
					// The group covers all of one owner's connected particles, but only protons
					// add to its size.
					if (particles[pcell] == Particle.PROTON)
						groupsize++;
					for (final int ncell : topology.neighbours()[pcell])
						if (board[ncell] == owner && !connected[ncell])
						{
							connected[ncell] = true;
							stack[ptr++] = ncell;
						}
				}

				sizes[owner] = Math.max(sizes[owner], groupsize);
			}

		return sizes;
	}

	@Override
	public String getPlayerName(final int playerId)
	{
		return playerId == MATTER ? "Matter" : "Antimatter";
	}

	@Override
	public void advancePlayer()
	{
		mover ^= 3;
	}

	@Override
	public String stateDescription()
	{
		if (winner != N)
			return super.stateDescription() + "\n" + summarizePoints();

		return getPlayerName(mover) + " to move\n" + summarizePoints();
	}

	@Override
	public List<Skin> skins()
	{
		final List<Skin> skins = super.skins();

		skins.add(new SimpleParticleSkin());

		return skins;
	}

	@Override
	public List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> results = super.drawables(resolver);

		for (int cell = 0; cell < board.length; cell++)
			if (board[cell] != N)
				results.add(new DrawableItem(cell, SimpleParticleSkin.key(board[cell], particles[cell])));

		// Show the captures in the border area (as much as possible)
		final int MAX_CAPTURES = 42;
		// Spacing between capture slots is between 1 and 5, shrinking as the larger photon total
		// grows.
		final int interval = Math.min(5, Math.max(1, MAX_CAPTURES / Math.max(photons[MATTER] + 1, photons[ANTIMATTER]
				+ 1)));
		int off = MAX_CAPTURES;

		for (int p = 1; p <= 2; p++)
		{
			for (int pa = 0; pa < 4; pa++)
				for (int i = 0; i < captures[p][pa]; i++)
				{
					final Particle particle = (pa & 1) == N ? Particle.NEUTRON : Particle.PROTON;
					final int owner = pa < 2 ? MATTER : ANTIMATTER;
					results.add(new DrawableItem(topology.cellCount() + off, SimpleParticleSkin.key(owner, particle)));
					off += interval;
				}

			// Matter captures start at slot 42, the second row; antimatter captures start at slot
			// 0.
			off = 0;
		}
		return results;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		return super.countPieces(board);
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
}
