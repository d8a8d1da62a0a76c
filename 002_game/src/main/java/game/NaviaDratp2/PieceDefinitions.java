/*
 * Defines every piece kind in the game as an enum constant that bundles fixed data (display name,
 * serial code, type, guard and jumper flags, dratp and invoke costs, rules text, movement grids)
 * with rule hooks. Base methods give default behaviour, and constant bodies override hooks such as
 * canDratp/addDratp, canInvoke/addInvokes, onDratp, onMove and canBeCaptured. No hook keeps state
 * of its own: each reads and changes the NaviaDratpGame it is given, mainly pieceDetails indexed
 * by pidx, board (0 for empty, otherwise pidx + 1), mover and the actions list. Each can*
 * predicate is paired with an add* generator that applies the same filters, so a true answer means
 * at least one action will be generated.
 */
package game.NaviaDratp2;

import aiai.core.action.ActionInstance;
import aiai.core.utility.FastMaths;

import game.NaviaDratp2.actions.DratpAction;
import game.NaviaDratp2.actions.DratpAndTeleportAction;
import game.NaviaDratp2.actions.GundrillShift;
import game.NaviaDratp2.actions.InvokeAction;
import game.NaviaDratp2.actions.KanabaBan;
import game.NaviaDratp2.actions.KomaBounceAction;
import game.NaviaDratp2.actions.NukeAction;
import game.NaviaDratp2.actions.OddAction;
import game.NaviaDratp2.actions.OlipSwap;
import game.NaviaDratp2.actions.OriondoberAction;
import game.NaviaDratp2.actions.Pass;
import game.NaviaDratp2.actions.PejojinTeleportOtherAction;
import game.NaviaDratp2.actions.ResurrectAction;
import game.NaviaDratp2.actions.SchmidtTeleportAction;
import game.NaviaDratp2.actions.TinyKiggoshiDestroyAction;
import game.NaviaDratp2.grid.CompositeGrid;
import game.NaviaDratp2.grid.DecoratorGrid;
import game.NaviaDratp2.grid.GMSlide;
import game.NaviaDratp2.grid.Grid;
import game.NaviaDratp2.grid.GulledGrid;
import game.NaviaDratp2.grid.IdentityGrid;
import game.NaviaDratp2.grid.JumpOne;
import game.NaviaDratp2.grid.NaviaGrid;
import game.NaviaDratp2.grid.SlideBounceGrid;
import game.NaviaDratp2.grid.SlideGrid;
import game.NaviaDratp2.grid.StepGrid;

import java.util.Arrays;

/**
 * Constructor arguments run tilename, type, serial code, isGuard, isJumper, dratpCost, invokeCost
 * (-1 when the piece has no invoke), rules text, pre grid (movement before dratp) and post grid
 * (movement once DRATPED; null means the dratped piece cannot move). Sides are numbered 1 and 2,
 * so controller ^ 3 gives the opposing side.
 */
public enum PieceDefinitions
{
	// Maseitai
	Troll(" Troll  ", PieceType.Maseitai, "M01", true, false, 4, -1,
			"+10 Gs when Troll is sent to graveyard by by enemy capture or effect.",
			new StepGrid(6, 8, 16, 18),
			new StepGrid(2, 6, 8, 10, 14, 16, 18, 22))
	{
		// Runs on the captured Troll's own definition. The +10 goes to the Troll's controller, not
		// to the captor, and is paid only if the Troll was dratped when taken.
		public void whenCaptured(NaviaDratpGame game, final int pidx, final int captor)
		{
			if (game.pieceDetails[pidx].isDratped()) game
					.updateGyullasPool(game.pieceDetails[pidx].controller, 10);
		}
	},
	/**
	 * No hooks are overridden, so it uses the default dratp: pay the cost, become DRATPED, then
	 * move with the post grid.
	 */
	Agunilyos(
			"Agunilyos",
			PieceType.Maseitai,
			"M02",
			false,
			false,
			16,
			-1,
			"",
			new StepGrid(Constants.KING),
			new SlideGrid(Constants.QUEEN)),
	HamulusGaruda(
			"HamulusG.",
			PieceType.Maseitai,
			"M03",
			false,
			false,
			9,
			-1,
			"",
			new StepGrid(Constants.B_SHOGI),
			new
					CompositeGrid(
					new StepGrid(7, 17, 11,
							13),
							new SlideGrid(Constants.BISHOP))),
	Garrison(
			"Garrison",
			PieceType.Maseitai,
			"M04",
			false,
			false,
			5,
			-1,
			"Jump: may ignore first piece in path.",
			new StepGrid(Constants.GOLD),
			new JumpOne(1)),
	/**
	 * The post grid is null, so once dratped Netol can never move via canMove or canBeSelected.
	 */
	Netol(" Netol  ", PieceType.Maseitai, "M05", false, false, 5, -1,
			"Dratp to summon one MBP from your graveyard, then sacrifice Netol.",
			new StepGrid(Constants.T),
			null)
	{
		// Uses game.mover rather than Netol's controller. It returns on the first dead Maseitai of
		// the mover that has any legal summoning square, so it is true exactly when addDratp would
		// add at least one ResurrectAction.
		boolean canDratp(NaviaDratpGame game, int pidx)
		{
			if (game.pieceDetails[pidx].immobilisedBy >= 0) return false;
			if (!game.canAfford(game.pieceDetails[pidx].cell, dratpCost)
					) return false;
			for (int pieceIdx :
					Constants.I_MASEITAI[game.mover])
			{
				PieceDetails pd = game.pieceDetails[pieceIdx];
				if (pd.isDead())
				{
					for (int cell : Constants.SUMMONING_SQUARES[game.mover]
							)
					{
						if (game.canSummonTo(pieceIdx, cell))
						{
							return true;
						}
					}
				}
			}
			return false;
		}
		// Adds one ResurrectAction for each pair of a dead own Maseitai and a legal summoning
		// square. For example, 2 dead pieces with 3 legal squares each give 6 actions. The cost
		// and immobilisation checks live only in canDratp.
		void addDratp(NaviaDratpGame game, int pidx)
		{
			for (int pieceIdx :
					Constants.I_MASEITAI[game.mover])
			{
				PieceDetails pd = game.pieceDetails[pieceIdx];
				if (pd.isDead())
				{
					for (int cell : Constants.SUMMONING_SQUARES[game.mover]
							)
					{
						if (game.canSummonTo(pieceIdx, cell))
						{
							game.actions.add
									(new ResurrectAction(pidx, pieceIdx, cell));
						}
					}
				}
			}
		}
	},
	Gundrill(
			"Gundrill",
			PieceType.Maseitai,
			"M06",
			false,
			true,
			6,
			4,
			"Invoke to move a friendly BP on the Battlefield to an open diamond space. No G's earned. Can't affect self.",
			new StepGrid(Constants.B_SHOGI),
			new
					CompositeGrid(
					new StepGrid(10, 11, 13,
							14),
							new DecoratorGrid(1, 6, 7, 8,
									16, 17, 18)))
	{
		// Direction indices into the adjacency row of Gundrill's cell. addInvokes and canInvoke
		// both read this array, so any change here changes both together.
		private final int[] DIRNS = {
				0,
				1,
				2,
				4,
				5,
				6,
		};
		@Override
		void addInvokes(
				NaviaDratpGame game, final int pidx)
		{
			for (int dirn : DIRNS)
			{
				// A negative adjacency entry means there is no neighbour in that direction; the
				// cell >= 0 test skips those entries before the board is indexed.
				int cell = game
						.topology().adjacencies()[game.pieceDetails[pidx].cell][dirn];
				if (cell >= 0 && Constants.IS_LIVE_CELL[cell] && game.board[cell] == 0)
				{
					// Every empty target cell is crossed with every friendly onboard non-Navia
					// piece other than Gundrill. For example, 2 empty cells and 3 such pieces give
					// 6 GundrillShift actions.
					for (int pieceIdx : Constants.I_ALL_BUT_NAVIA)
					{
						if (pieceIdx != pidx)
						{
							PieceDetails pd = game.pieceDetails[pieceIdx];
							if (pd.controller == game.mover && pd.isOnboard())
							{
								game.actions.add(new GundrillShift(pidx, pieceIdx, cell));
							}
						}
					}
				}
			}
		}
		@Override
		boolean canInvoke(
				NaviaDratpGame game, final int pidx)
		{
			if (game.pieceDetails[pidx].immobilisedBy >= 0) return false;
			if (!game
					.canAfford(game.pieceDetails[pidx].cell, invokeCost)) return false;
			// hasEmpty is overwritten on each pass, and the break keeps the first true value. This
			// means it ends true only if some direction gave a live, empty cell.
			boolean hasEmpty = false;
			for (int dirn : DIRNS)
			{
				int cell = game.topology().adjacencies()[game.pieceDetails[pidx].cell][dirn];
				hasEmpty = (cell >= 0 && Constants.IS_LIVE_CELL[cell] && game.board[cell] == 0);
				if (hasEmpty) break;
			}
			if (!hasEmpty) return false;
			// A free target cell is not enough on its own; at least one other friendly onboard
			// non-Navia piece must exist to be moved.
			for (int pieceIdx : Constants.I_ALL_BUT_NAVIA)
			{
				if (pieceIdx != pidx)
				{
					PieceDetails pd = game.pieceDetails[pieceIdx];
					if (pd.controller == game.mover && pd.isOnboard())
					{
						return true;
					}
				}
			}
			return false;
		}
	},
	TinyKiggoshi(
			"TinyKiggoshi",
			PieceType.Maseitai,
			"M07",
			false,
			false,
			14,
			-1,
			"Send Tiny Kiggoshi and any battle piece you choose (even your own) to their graveyard(s).",
			new StepGrid(7, 11, 13),
			null)
	{
		@Override
		boolean canDratp(NaviaDratpGame game, int pidx)
		{
			if (game.pieceDetails[pidx].immobilisedBy >= 0) return false;
			if (!game.canAfford(game.pieceDetails[pidx].cell, dratpCost)) return false;
			// Targets can belong to either side, but must be onboard and not a Navia, and
			// TinyKiggoshi cannot target itself.
			for (int pieceIdx : Constants.I_ALL_BUT_NAVIA)
			{
				PieceDetails pd = game.pieceDetails[pieceIdx];
				if (pieceIdx != pidx && pd.isOnboard())
				{
					return true;
				}
			}
			return false;
		}
		@Override
		void addDratp(NaviaDratpGame game, int pidx)
		{
			for (int pieceIdx : Constants.I_ALL_BUT_NAVIA)
			{
				PieceDetails pd = game.pieceDetails[pieceIdx];
				if (pieceIdx != pidx && pd.isOnboard())
				{
					game.actions.add
							(new TinyKiggoshiDestroyAction(pidx, pieceIdx));
				}
			}
		}
	},
	Olip(
			"  Olip  ",
			PieceType.Maseitai,
			"M08",
			true,
			false,
			4,
			-1,
			"Dratp to swap the position of two of your own battle pieces on the battlefield (not Olip).",
			new StepGrid(Constants.GUARD),
			new StepGrid(Constants.GUARD))
	{
		@Override
		boolean canDratp(NaviaDratpGame game, int pidx)
		{
			if (game.pieceDetails[pidx].immobilisedBy >= 0) return false;
			if (!game.canAfford(game.pieceDetails[pidx].cell, dratpCost)) return false;
			// i stops one short of the end because j starts at i + 1, so each unordered pair is
			// considered once. Olip itself, Navia pieces and pairs of two pieces of the same
			// definition are skipped.
			for (int i = 0; i < game.pieceDetails.length - 1; ++i)
			{
				if (i == pidx) continue;
				PieceDetails pd1 = game.pieceDetails[i];
				if (pd1.controller != game.mover
						|| !pd1.isOnboard()
						|| pd1.piece.type == PieceType.Navia) continue;
				for (int j = i + 1; j < game.pieceDetails.length; ++j)
				{
					if (j == pidx) continue;
					PieceDetails pd2 = game.pieceDetails[j];
					if (pd2.controller == game.mover
							&& pd2.isOnboard()
							&& pd2.piece.type != PieceType.Navia
							&& pd1.piece != pd2.piece) return true;
				}
			}
			return false;
		}
		@Override
		void addDratp(NaviaDratpGame game, int pidx)
		{
			// Uses the same pair filter as canDratp, adding one OlipSwap(pidx, i, j) per pair. For
			// example, three eligible pieces of different kinds give 3 swaps.
			for (int i = 0; i < game.pieceDetails.length - 1; ++i)
			{
				if (i == pidx) continue;
				PieceDetails pd1 = game.pieceDetails[i];
				if (pd1.controller != game.mover
						|| !pd1.isOnboard() || pd1.piece.type == PieceType.Navia) continue;
				for (int j = i + 1; j < game.pieceDetails.length; ++j)
				{
					if (j == pidx) continue;
					PieceDetails pd2 = game.pieceDetails[j];
					if (pd2.controller == game.mover
							&& pd2.isOnboard()
							&& pd2.piece.type != PieceType.Navia
							&& pd1.piece != pd2.piece)
					{
						game.actions.add(new OlipSwap(pidx, i, j));
					}
				}
			}
		}
	},
	GilgameII(
			"GilgameII",
			PieceType.Maseitai,
			"M09",
			false,
			false,
			11,
			-1,
			"",
			new StepGrid(Constants.SILVER),
			new
					StepGrid(0, 2, 4,
							6, 7, 8,
							10, 11, 13,
							14, 16, 17,
							18, 20, 22,
							24)),
	Moses(" Moses  ", PieceType.Maseitai, "M10", false, true, 10, -1,
			"",
			new StepGrid(Constants.R_SHOGI),
			new CompositeGrid(new StepGrid(6, 8, 16, 18),
					new SlideGrid(Constants.ROOK))),
	Nebguard(
			"Nebguard",
			PieceType.Maseitai,
			"M11",
			false,
			true,
			3,
			-1,
			"",
			new StepGrid(0, 6, 4,
					8, 17, 22),
			new SlideGrid(0, 2, 5)),
	GyullasTurtle(
			"GyullasTurtle",
			PieceType.Maseitai,
			"M12",
			false,
			false,
			5,
			-1,
			"Earn 6 G's per turn when GYULLAS TURTLE moves. (Starts on turn after dratp)",
			new StepGrid(6, 7, 8),
			new StepGrid(6, 7, 8))
	{
		// super.onMove runs first so that any Chugyullas bonus is still paid. The extra 6 is then
		// added only while the Turtle itself is DRATPED.
		public void onMove(final NaviaDratpGame game, final int pidx)
		{
			super.onMove(game, pidx);
			if (game.pieceDetails[pidx].state == PieceState.DRATPED) game
					.updateGyullasPool(game.pieceDetails[pidx].controller, 6);
		}
	},
	Kapinah("Kapinah", PieceType.Maseitai, "M13", false, false, 8, -1,
			"On the turn you Dratp, immediately move to any open space.",
			new StepGrid(7),
			new StepGrid(6, 7, 8,
					11, 13)){
		// canDratp is not overridden, so only the default immobilisation and cost checks gate
		// this. It then adds one DratpAndTeleportAction per empty cell in BOARD_CELLS.
		@Override
		void addDratp(
				NaviaDratpGame game,
				final int pidx)
		{
			for (int cell : Constants.BOARD_CELLS)
			{
				if (game.board[cell] == 0)
				{
					game.actions.add(new DratpAndTeleportAction(pidx, cell));
				}
			}
		}},
	Koma("  Koma  ", PieceType.Maseitai, "M14", false, true, 8, -1,
			"Dratp to send a MBP of your choice from the battlefield to their keep. Send Koma to your graveyard.",
			new StepGrid(5, 6, 7, 8, 9),
			null)
	{
		// Any onboard Maseitai of either side other than Koma itself makes the dratp available.
		// addDratp adds one KomaBounceAction per such target.
		@Override
		boolean canDratp(final NaviaDratpGame game, final int pidx)
		{
			if (game.pieceDetails[pidx].immobilisedBy >= 0) return false;
			if (!game.canAfford(game.pieceDetails[pidx].cell, dratpCost)) return false;
			for (int pieceIdx : Constants.I_ALL_MASEITAI)
			{
				PieceDetails pd = game.pieceDetails[pieceIdx];
				if (pieceIdx != pidx && pd.isOnboard())
				{
					return true;
				}
			}
			return false;
		}
		@Override
		void addDratp(final NaviaDratpGame game, final int pidx)
		{
			for (int pieceIdx : Constants.I_ALL_MASEITAI)
			{
				PieceDetails pd = game.pieceDetails[pieceIdx];
				if (pieceIdx != pidx && pd.isOnboard())
				{
					game.actions.add(new KomaBounceAction(pidx, pieceIdx));
				}
			}
		}
	},
	Schmidt(
			" Schmidt ",
			PieceType.Maseitai,
			"M15",
			true,
			false,
			4,
			2,
			"Invoke to move Schmidt to an open space next to your Navia.",
			new StepGrid(Constants.GUARD),
			new StepGrid(Constants.GUARD))
	{
		@Override
		void addInvokes(
				final NaviaDratpGame game, final int pidx)
		{
			// The candidate cells are the neighbours of the mover's own Navia, not of Schmidt.
			// Each must be empty and live to get a SchmidtTeleportAction.
			for (int cell : game.topology().neighbours()[game.pieceDetails[Constants.I_NAVIA[game.mover]].cell])
			{
				if (game.board[cell] == 0 && Constants.IS_LIVE_CELL[cell])
				{
					game.actions.add(new SchmidtTeleportAction(pidx, cell));
				}
			}
		}
		@Override
		boolean canInvoke(final NaviaDratpGame game, final int pidx)
		{
			if (game.pieceDetails[pidx].immobilisedBy >= 0) return false;
			if (!game.canAfford(game.pieceDetails[pidx].cell, invokeCost)) return false;
			// Uses the same neighbour filter as addInvokes and returns true on the first empty
			// live neighbour of the mover's Navia.
			for (int cell : game.topology().neighbours()[game.pieceDetails[Constants.I_NAVIA[game.mover]].cell])
			{
				if (game.board[cell] == 0 && Constants.IS_LIVE_CELL[cell]) return true;
			}
			return false;
		}
	},
	Matogayu(
			"Matogayu",
			PieceType.Maseitai,
			"M16",
			true,
			false,
			4,
			-1,
			"Earn double Gs when Matogayu captures.",
			new StepGrid(Constants.T),
			new StepGrid(2, 7, 11,
					13))
	{
		// Runs on the captor's definition. While Matogayu is DRATPED it adds the captured piece's
		// dratpCost to its controller's pool; for example, taking an Agunilyos adds 16.
		public void onCapturing(final NaviaDratpGame game, final int pidx, final int captee)
		{
			if (game.pieceDetails[pidx].state == PieceState.DRATPED) game
					.updateGyullasPool(game.pieceDetails[pidx].controller, game
							.pieceDetails[captee].piece.dratpCost);
		}
	},
	Midrah(
			" Midrah ",
			PieceType.Maseitai,
			"M17",
			false,
			false,
			11,
			-1,
			"Dratp to send ALL battle pieces in Midrah's column to their respective Graveyards.",
			new SlideGrid(3, 7),
			null)
	{
		// super.onDratp is not called, so Midrah is not set DRATPED here. Instead, every live cell
		// along the radials at indices 1 and 5 from its cell is destroyed, and Midrah's own cell
		// is destroyed last.
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			for (int cell : game.topology().radials()[game.pieceDetails[pidx].cell][1])
			{
				if (Constants.IS_LIVE_CELL[cell]) game.destroy(cell);
			}
			for (int cell : game.topology().radials()[game.pieceDetails[pidx].cell][5])
			{
				if (Constants.IS_LIVE_CELL[cell]) game.destroy(cell);
			}
			game.destroy(game.pieceDetails[pidx].cell);
		}
	},
	Kanaba(" Kanaba ", PieceType.Maseitai, "M18", false, false, 13, -1,
			"Ban all move/dratp actions on any one BP (even yours) until Kanaba leaves the Battlefield.",
			new StepGrid(Constants.GOLD),
			new IdentityGrid())
	{
		// Gating is the same as for TinyKiggoshi: any other onboard non-Navia piece of either side
		// is a valid ban target, and addDratp adds one KanabaBan per target.
		@Override
		boolean canDratp(final NaviaDratpGame game, final int pidx)
		{
			if (game.pieceDetails[pidx].immobilisedBy >= 0) return false;
			if (!game.canAfford(game.pieceDetails[pidx].cell, dratpCost)) return false;
			for (int pieceIdx : Constants.I_ALL_BUT_NAVIA)
			{
				PieceDetails pd = game.pieceDetails[pieceIdx];
				if (pieceIdx != pidx && pd.isOnboard())
				{
					return true;
				}
			}
			return false;
		}
		@Override
		void addDratp(final NaviaDratpGame game, final int pidx)
		{
			for (int pieceIdx : Constants.I_ALL_BUT_NAVIA)
			{
				PieceDetails pd = game.pieceDetails[pieceIdx];
				if (pieceIdx != pidx && pd.isOnboard())
				{
					game.actions.add(new KanabaBan(pidx, pieceIdx));
				}
			}
		}
	},
	Sungyullas(
			"Sungyullas", PieceType.Maseitai, "M19", false, false, 8, -1,
			"On the turn you dratp, your opponent loses 15s. Sacrifice Sungyullas.",
			new StepGrid(Constants.GOLD),
			null)
	{
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			// Takes 15 from the opposing pool (controller ^ 3 turns 1 into 2 and 2 into 1), then
			// destroys Sungyullas. super.onDratp is not called first.
			game.updateGyullasPool(game.pieceDetails[pidx].controller ^ 3, -15);
			game.destroy(game.pieceDetails[pidx].cell);
		}
	},
	Tanhoizer(
			"Tanhoizer",
			PieceType.Maseitai,
			"M20",
			false,
			false,
			10,
			-1,
			"Open spaces indicated with a diamond act as additional summoning spaces.",
			new SlideGrid(1),
			new
					CompositeGrid(
					new SlideGrid(1, 5),
							new DecoratorGrid(1, 6, 11,
									16, 8, 13,
									18)))
	{
		// super.onDratp marks the piece DRATPED before it is registered as an active effect.
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			super.onDratp(game, pidx, cause);
			game.setActiveEffect(pidx);
		}
	},
	Kanimiso(
			"Kanimiso",
			PieceType.Maseitai,
			"M21",
			false,
			true,
			5,
			-1,
			"",
			new StepGrid(0, 6, 8,
					4, 10, 11,
					13, 14, 17),
			new
					CompositeGrid(
					new SlideGrid(0, 2, 3,
							7),
							new StepGrid(17))),
	Billpentod(
			"Billpentod",
			PieceType.Maseitai,
			"M22",
			false,
			false,
			8,
			3,
			"Invoke to move all your Black Gulled 1 space forward. No Gs earned except by capture. No line overs.",
			new StepGrid(6, 8),
			new IdentityGrid())
	{
		// One InvokeAction carries the whole effect, which runs later in onInvoke.
		void addInvokes(
				NaviaDratpGame game, final int pidx)
		{
			game.actions.add(new InvokeAction(pidx));
		}
		boolean canInvoke(NaviaDratpGame game, final int pidx)
		{
			if (game.pieceDetails[pidx].immobilisedBy >= 0) return false;
			return game.canAfford(game.pieceDetails[pidx].cell, invokeCost);
		}
		public void onInvoke(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			// Pieces move one at a time in I_ALL_BLACK order, so blocking depends on that order.
			// For example, if a rear Gulled is listed before the friendly Gulled directly in front
			// of it, the rear one stays put because the front one has not moved yet.
			for (int pieceIdx : Constants.I_ALL_BLACK)
			{
				PieceDetails pd = game.pieceDetails[pieceIdx];
				if (pd.controller == game.mover && pd.isOnboard())
				{
					// Forward is adjacency index 1 for side 1 and index 5 for side 2.
					int to = game.topology()
							.adjacencies()[pd.cell][game.mover == 1 ? 1 : 5];
					// board holds pidx + 1, so subtracting 1 gives -1 for an empty cell and the
					// occupant's index otherwise.
					int destPidx = game.board[to] - 1;
					if (Constants.IS_LIVE_CELL[to])
					{
						if (destPidx >= 0)
						{
							// A Gulled advances onto an occupied cell only if the occupant is an
							// enemy that canBeCaptured allows. Otherwise it stays where it is. In
							// both hooks the Billpentod index is passed as the captor, not the
							// moving Gulled.
							if (game.pieceDetails[destPidx].controller != pd.controller
									&& canBeCaptured(game, destPidx))
							{
								// Both capture hooks run before capturePieceAt and movePiece, so
								// they still see the victim on its cell with its current state.
								onCapturing(game, pidx, destPidx);
								game.pieceDetails[destPidx].piece
										.whenCaptured(game, destPidx, pidx);
								game.capturePieceAt(to);
								game.movePiece(pd.cell, to);
							}
						}
						else
						{
							game.movePiece(pd.cell, to);
						}
					}
				}
			}
		}
	},
	Hansa(
			" Hansa  ",
			PieceType.Maseitai,
			"M23",
			false,
			true,
			12,
			-1,
			"Bounce: Hansa may keep moving after hitting board edge. Any edge. Once bounce only.",
			new StepGrid(Constants.B_SHOGI),
			new
					CompositeGrid(
					new SlideBounceGrid(0, 2, 4,
							6),
							new StepGrid(7, 11, 13,
									17))),
	Kapinahs(
			"Kapinahs",
			PieceType.Maseitai,
			"M24",
			false,
			false,
			3,
			-1,
			"On the turn you Dratp, move to any open space.",
			new StepGrid(7, 11, 13),
			new StepGrid(0, 6, 8,
					4, 17, 22))
	{
		// Works like Kapinah: it keeps the default canDratp and adds one DratpAndTeleportAction
		// per empty board cell.
		void addDratp(
				final NaviaDratpGame game, final int pidx)
		{
			for (int cell : Constants.BOARD_CELLS)
			{
				if (game.board[cell] == 0)
				{
					game.actions.add(new DratpAndTeleportAction(pidx, cell));
				}
			}
		}
	},
	Odd("  Odd  ", PieceType.Maseitai, "M25", false, false, 6, -1,
			"Dratp to return as many Black Gulled as possible from your graveyard to your 2nd row. Sacrifice Odd.",
			new StepGrid(6, 8),
			null)
	{
		// canDratp is not overridden, so the default check gates this. The cells array is sized
		// for at most 7 empty second-row cells.
		void addDratp(NaviaDratpGame game, final int pidx)
		{
			int[] cells = new int[7];
			int ccount = 0;
			for (int cell : Constants.SECOND_ROW[game.mover])
			{
				if (game.board[cell] == 0)
				{
					cells[ccount++] = cell;
				}
			}
			// Counts the mover's own dead Black Gulled, which limits how many cells can be filled.
			int count = 0;
			for (int pieceIdx : Constants.I_BLACK[game.mover])
			{
				PieceDetails pd = game.pieceDetails[pieceIdx];
				if (pd.isDead()) ++count;
			}
			// Builds every subset of the empty cells with size min(empty cells, dead Gulled) and
			// adds one OddAction per subset. For example, 3 empty cells and 2 dead Gulled give
			// C(3,2) = 3 actions.
			for (int[] subset : FastMaths.uniqueSubsets(Math.min(ccount, count), Arrays
					.copyOf(cells, ccount)))
			{
				game.actions.add(new OddAction(pidx, subset));
			}
		}
	},
	Coydrocomp(
			"Coydrocomp",
			PieceType.Maseitai,
			"M26",
			false,
			false,
			13,
			-1,
			"Coydrocomp cannot be taken by your opponent. Dratp effects may remove you from the board.",
			new StepGrid(0, 6, 7, 8,
					4),
			new StepGrid(6, 8))
	{
		// A dratped Coydrocomp always answers false. Otherwise the base Wishborn protection check
		// decides.
		public boolean canBeCaptured(NaviaDratpGame game, final int pidx)
		{
			if (game.pieceDetails[pidx].state == PieceState.DRATPED) return false;
			return super.canBeCaptured(game, pidx);
		}
	},
	Nemchant(
			" Nemchant",
			PieceType.Maseitai,
			"M27",
			false,
			false,
			7,
			-1,
			"On the turn you Dratp, undratp all MBPs except Nemchant. (Includes other Nemchants).",
			new StepGrid(Constants.GOLD),
			new StepGrid(Constants.R_SHOGI))
	{
		public void onDratp(
				NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			// super first sets Nemchant DRATPED. The loop then resets every other dratped Maseitai
			// of both sides to BATTLEFIELD and skips its own index so that its new state is kept.
			super.onDratp(game, pidx, cause);
			for (int pieceIdx : Constants.I_ALL_MASEITAI)
			{
				if (pieceIdx == pidx) continue;
				if (game.pieceDetails[pieceIdx].isDratped()) game
						.setPieceState(pieceIdx, PieceState.BATTLEFIELD);
			}
		}
	},
	LordKiggoshi(
			"LordKiggoshi",
			PieceType.Maseitai,
			"M28",
			false,
			false,
			25,
			-1,
			"Dratp to nuke any 3x3 area of the battlefield; send ALL battle pieces in that area to their graveyards. Sacrifice Kiggoshi.",
			new StepGrid(7, 11, 13),
			null)
	{
		// One NukeAction is added per board cell, whether or not that cell is occupied. The
		// default canDratp gates it.
		void addDratp(NaviaDratpGame game, final int pidx)
		{
			for (int cell : Constants.BOARD_CELLS)
			{
				game.actions.add(new NukeAction(pidx, cell));
			}
		}
	},

	Chugyullas(
			"Chugyullas",
			PieceType.Maseitai,
			"M29",
			false,
			false,
			8,
			-1,
			"+1 G when ANY one of your battle pieces moves (includes Chugyullas, Gulled, Gyullas Turtle; but NOT movement from dratp effects).",
			new StepGrid(6, 8),
			new StepGrid(7))
	{
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			// Registered as an active effect. The base onMove counts these registrations to pay
			// its bonus.
			super.onDratp(game, pidx, cause);
			game.setActiveEffect(pidx);
		}
	},
	Chakrabat(
			"Chakrabat",
			PieceType.Maseitai,
			"M30",
			true,
			false,
			4,
			2,
			"Invoke to reduce your opponents Gs by 4.",
			new StepGrid(Constants.GOLD),
			new StepGrid(Constants.GOLD))
	{
		// One InvokeAction is added. onInvoke then takes 4 from the opposing pool.
		void addInvokes(
				final NaviaDratpGame game,
				final int pidx)
		{
			game.actions.add(new InvokeAction(pidx));
		}

		boolean canInvoke(
				final NaviaDratpGame game,
				final int pidx)
		{
			if (game.pieceDetails[pidx].immobilisedBy >= 0) return false;
			return game.canAfford(game.pieceDetails[pidx].cell, invokeCost);
		}
		public void onInvoke(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			game.updateGyullasPool(game.pieceDetails[pidx].controller ^ 3, -4);
		}
	},
	Papillonera(
			"Papillonera",
			PieceType.Maseitai,
			"M31",
			true,
			false,
			4,
			-1,
			"After dratping, any battle piece which takes PAPILLONERA must be sent to the graveyard at end of turn.",
			new StepGrid(Constants.GOLD),
			new StepGrid(7, 11, 13,
					17))
	{
		// Runs on the captured Papillonera. If it was DRATPED, the captor's index is queued for
		// capture at the end of the turn.
		public void whenCaptured(
				final NaviaDratpGame game, final int pidx, final int captor)
		{
			if (game.pieceDetails[pidx].state == PieceState.DRATPED) game
					.queueEndOfTurnCapture(captor);
		}
	},
	Tagu(
			"  Tagu  ",
			PieceType.Maseitai,
			"M32",
			false,
			false,
			12,
			-1,
			"On dratp, move two more BPs, then sacrifice Tagu. No additional dratp/invoking allowed.",
			new StepGrid(6, 7, 8),
			null)
	{
		// super.onDratp is not called; the DRATPED state is set directly here. It then sets the
		// game's Tagu fields (no last-moved piece, a count of 2, this piece's index) and queues
		// Tagu itself for capture at the end of the turn.
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			game.setPieceState(pidx, PieceState.DRATPED);
			game.setTaguLastMoved(-1);
			game.taguCount = 2;
			game.taguPidx = pidx;
			game.queueEndOfTurnCapture(pidx);
		}
	},
	Viskunmateus(
			"Viskunmateus",
			PieceType.Maseitai,
			"M33",
			false,
			true,
			4,
			2,
			"Invoke to undratp Viskunmateus.",
			new StepGrid(1, 3, 5,
					9, 15, 19,
					21, 23),
			new StepGrid(Constants.R_SHOGI))
	{
		void addInvokes(
				final NaviaDratpGame game, final int pidx)
		{
			game.actions.add(new InvokeAction(pidx));
		}

		boolean canInvoke(
				final NaviaDratpGame game,
				final int pidx)
		{
			if (game.pieceDetails[pidx].immobilisedBy >= 0) return false;
			return game.canAfford(game.pieceDetails[pidx].cell, invokeCost);
		}
		// Sets the piece back to BATTLEFIELD. From then on it is judged by canDratp and the pre
		// grid again.
		public void onInvoke(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			game.setPieceState(pidx, PieceState.BATTLEFIELD);
		}
	},
	Laynard(" Laynard", PieceType.Maseitai, "M34", false, true, 10, -1,
			"Gain 10Gs back when dratped.  Half cost in reduction zone, still earns 10Gs.",
			new StepGrid(2, 7, 10,
					11, 13, 14,
					17),
			new CompositeGrid(new SlideGrid(1, 5),
					new StepGrid(10, 11, 13,
							14)))
	{
		// super sets DRATPED, then 10 is added back to the controller's pool, on top of whatever
		// cost canAfford charged at its cell.
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			super.onDratp(game, pidx, cause);
			game.updateGyullasPool(game.pieceDetails[pidx].controller, 10);
		}
	},
	Nergalgamesh(
			"Nergalgamesh",
			PieceType.Maseitai,
			"M35",
			false,
			false,
			24,
			-1,
			"Jump: Nergalgamesh may ignore first BP in every direction.",
			new StepGrid(6, 8, 16,
					18),
			new JumpOne(Constants.QUEEN)),
	Kairas(" Kairas ", PieceType.Maseitai, "M36", false, true, 6, -1,
			"Kairas returns to his Keep.",
			new
					StepGrid(Constants.R_SHOGI),
			new IdentityGrid())
	{
		// super.onDratp is not called. The piece is sent straight back to its keep from its
		// current cell.
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			game.returnToKeep(pidx, game.pieceDetails[pidx].cell);
		}
	},
	Ghoramedusa(
			"Ghoramedusa",
			PieceType.Maseitai,
			"M37",
			false,
			false,
			18,
			-1,
			"",
			new StepGrid(Constants.GOLD),
			new GMSlide()),
	Gyullasbon(
			"Gyullasbon",
			PieceType.Maseitai,
			"M38",
			false,
			false,
			2,
			-1,
			"dratp to earn Gs equal to the number of battle pieces in both players' graveyards. Sacrifice Gyullasbon.",
			new StepGrid(6, 8),
			null)
	{
		// Counts dead non-Navia pieces of both sides before Gyullasbon destroys itself, so
		// Gyullasbon is not part of the count. For example, 3 dead pieces earn 3.
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			int count = 0;
			for (int pieceIdx : Constants.I_ALL_BUT_NAVIA)
			{
				if (game.pieceDetails[pieceIdx].isDead()) ++count;
			}
			game.updateGyullasPool(game.pieceDetails[pidx].controller, count);
			game.destroy(game.pieceDetails[pidx].cell);
		}
	},
	Wishborn(
			"Wishborn",
			PieceType.Maseitai,
			"M39",
			false,
			false,
			13,
			-1,
			"INVULNERABILITY Shielding. The BPs on the grid with diamonds cannot be taken by your opponent.",
			new StepGrid(Constants.T),
			new CompositeGrid(new StepGrid(Constants.T),
					new DecoratorGrid(1, 7, 2)))
	{
		// Registered as an active effect. The base canBeCaptured reads this registration to shield
		// nearby pieces.
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			super.onDratp(game, pidx, cause);
			game.setActiveEffect(pidx);
		}
	},
	Peyojin(" Peyojin", PieceType.Maseitai, "M40", false, false, 18, -1, "Dratp to move one of your other BPs on the battlefield, to any open space. Sacrifice Peyojin.",
			new StepGrid(7, 11, 13,
					17),
			null)
	{
		// Ownership is tested against Peyojin's controller rather than game.mover. Any other
		// onboard friendly non-Navia piece qualifies.
		boolean canDratp(NaviaDratpGame game, int pidx)
		{
			if (game.pieceDetails[pidx].immobilisedBy >= 0) return false;
			if (!game.canAfford(game.pieceDetails[pidx].cell, dratpCost)) return false;
			for (int pieceIdx : Constants.I_ALL_BUT_NAVIA)
			{
				if (pieceIdx != pidx)
				{
					PieceDetails pd = game.pieceDetails[pieceIdx];
					if (pd.isOnboard() && pd.controller == game.pieceDetails[pidx].controller)
					{
						return true;
					}
				}
			}
			return false;
		}
		// Adds one action per pair of a friendly piece and an empty board cell. For example, 2
		// pieces and 10 empty cells give 20 PejojinTeleportOtherAction entries.
		void addDratp(NaviaDratpGame game, int pidx)
		{
			for (int pieceIdx : Constants.I_ALL_BUT_NAVIA)
			{
				if (pieceIdx != pidx)
				{
					PieceDetails pd = game.pieceDetails[pieceIdx];
					if (pd.isOnboard() && pd.controller == game.pieceDetails[pidx].controller)
					{
						for (int cell : Constants.BOARD_CELLS)
						{
							if (game.board[cell] == 0)
							{
								game.actions.add(new PejojinTeleportOtherAction(pidx, pieceIdx, cell));
							}
						}
					}
				}
			}
		}
	},
	Neso("  Neso  ", PieceType.Maseitai, "M41", false, true, 8, -1,
			"Dratp to summon an enemy MBP from their Graveyard under your control. Sacrifice Neso.",
			new StepGrid(6, 7, 8,
					16, 20, 18,
					24), null)
	{
		// Looks for dead Maseitai of the opposing side (mover ^ 3), but checks them against the
		// mover's own summoning squares.
		boolean canDratp(NaviaDratpGame game, int pidx)
		{
			if (game.pieceDetails[pidx].immobilisedBy >= 0) return false;
			if (!game.canAfford(game.pieceDetails[pidx].cell, dratpCost)
					) return false;
			for (int pieceIdx :
					Constants.I_MASEITAI[game.mover^3])
			{
				PieceDetails pd = game.pieceDetails[pieceIdx];
				if (pd.isDead())
				{
					for (int cell : Constants.SUMMONING_SQUARES[game.mover]
					)
					{
						if (game.canSummonTo(pieceIdx, cell))
						{
							return true;
						}
					}
				}
			}
			return false;
		}
		// Applies the same filter as canDratp and adds one ResurrectAction per pair of an enemy
		// dead piece and a legal square of the mover.
		void addDratp(NaviaDratpGame game, int pidx)
		{
			for (int pieceIdx :
					Constants.I_MASEITAI[game.mover^3])
			{
				PieceDetails pd = game.pieceDetails[pieceIdx];
				if (pd.isDead())
				{
					for (int cell : Constants.SUMMONING_SQUARES[game.mover]
					)
					{
						if (game.canSummonTo(pieceIdx, cell))
						{
							game.actions.add
									(new ResurrectAction(pidx, pieceIdx, cell));
						}
					}
				}
			}
		}
	},
	GilgameIII(
			"GilgameIII",
			PieceType.Maseitai,
			"M42",
			false,
			false,
			5,
			-1,
			"",
			new StepGrid(Constants.SILVER),
			new
					StepGrid(7, 10, 11,
							13, 14, 15,
							16, 17, 18,
							19, 20, 21,
							22, 23,
							24)),
	Oriondober(
			"Oriondober", PieceType.Maseitai, "M43", false, false, 5, -1,
			"Move to any open enemy summoning square. Oriondober can't be taken. Ban summoning in diamond spaces (except guards).",
			new StepGrid(7, 11,
					13),
			new
					CompositeGrid(
					new IdentityGrid(),
							new DecoratorGrid(1, 11,
									13)))
	{
		// Works like Coydrocomp: a dratped Oriondober always answers false, and otherwise the base
		// Wishborn check applies.
		public boolean canBeCaptured(NaviaDratpGame game, final int pidx)
		{
			if (game.pieceDetails[pidx].state == PieceState.DRATPED) return false;
			return super.canBeCaptured(game, pidx);
		}
		// True as soon as any summoning square of the opposing side is empty.
		boolean canDratp(NaviaDratpGame game, int pidx)
		{
			if (game.pieceDetails[pidx].immobilisedBy >= 0) return false;
			if (!game.canAfford(game.pieceDetails[pidx].cell, dratpCost)) return false;
			for (int cell : Constants.SUMMONING_SQUARES[game.mover^3])
			{
				if (game.board[cell]==0) return true;
			}
			return false;
		}
		// Adds one OriondoberAction per empty enemy summoning square.
		void addDratp(NaviaDratpGame game, int pidx)
		{
			for (int cell : Constants.SUMMONING_SQUARES[game.mover^3])
			{
				if (game.board[cell]==0)
				game.actions.add
						(new OriondoberAction(pidx, cell));
			}
		}
	},
	Sabageo(
			" Sabageo", PieceType.Maseitai, "M44", false, true, 6,
			-1,
			"",
			new StepGrid(Constants.T),
			new StepGrid(0, 5, 4,
					9, 10, 11,
					13, 14, 17,
					22)),
	// Gulled
	BlackGulled(" Black  ", PieceType.Gulled, "BG", false, false, 1, -1,
			"Gain 1 Gs when moved.",
			new GulledGrid(0),
			null)
	{
		// super.onMove pays any Chugyullas bonus first, and then this adds the Gulled's own +1.
		public void onMove(
				final NaviaDratpGame game, final int pidx)
		{
			super.onMove(game, pidx);
			game.updateGyullasPool(game.pieceDetails[pidx].controller, 1);
		}
		// Always false, so a Black Gulled on the battlefield is selectable only when its pre grid
		// can move.
		boolean canDratp(NaviaDratpGame game, int pidx)
		{
			return false;
		}
		boolean canInvoke(NaviaDratpGame game, int pidx)
		{
			return false;
		}
	},
	RedGulled("  Red   ", PieceType.Gulled, "RG", false, false, 3, -1,
			"Gain 3 Gs when moved.",
			new GulledGrid(1),
			null)
	{
		// The same order as Black Gulled, with a +3 bonus instead of +1.
		public void onMove(
				final NaviaDratpGame game, final int pidx)
		{
			super.onMove(game, pidx);
			game.updateGyullasPool(game.pieceDetails[pidx].controller, 3);
		}
		boolean canDratp(NaviaDratpGame game, int pidx)
		{
			return false;
		}
		boolean canInvoke(NaviaDratpGame game, int pidx)
		{
			return false;
		}
	},
	// Navia
	Estelle(
			" Estelle",
			PieceType.Navia,
			"N01",
			false,
			false,
			60,
			-1,
			"",
			new NaviaGrid(),
			null)
	{
		// If the Navia can move, it is selectable. Otherwise it needs a raw pool of at least
		// dratpCost, compared directly rather than through canAfford, and checkChecksBeforeMove
		// must return false.
		public boolean canBeSelected(NaviaDratpGame game, final int pidx)
		{
			if (pre.canMove(game, pidx)) return true;
			if (game.gyullasPool[game.mover] < dratpCost) return false;
			return !game.checkChecksBeforeMove(pidx);
		}
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			// Dratping a Navia ends the game in favour of its controller; the piece's state is not
			// changed.
			game.setWinner(game.pieceDetails[pidx].controller, " won by Navia Dratp");
		}
		// Unlike the default, there is no immobilisedBy test here. The raw pool must cover the
		// full cost, and neither check test may return true.
		boolean canDratp(
				final NaviaDratpGame game, final int pidx)
		{
			if (game.gyullasPool[game.mover] < dratpCost) return false;
			if (game.checkChecksBeforeMove(pidx) || game.isInCheck(pidx)) return false;
			return true;
		}
		// Empty on purpose in effect: it overrides the base onMove, so Navia moves earn no
		// Chugyullas bonus.
		public void onMove(final NaviaDratpGame game, final int pidx)
		{}
	},
	Debora(
			" Debora ", PieceType.Navia, "N02", false, false, 60, -1, "",
			new NaviaGrid(),
			null)
	{
		// Same selection rule as Estelle. Only the second checkChecksBeforeMove result decides the
		// outcome.
		public boolean canBeSelected(NaviaDratpGame game, final int pidx)
		{
			if (pre.canMove(game, pidx)) return true;
			if (game.gyullasPool[game.mover] < dratpCost) return false;
			game.checkChecksBeforeMove(pidx);
			return !game.checkChecksBeforeMove(pidx);
		}
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			game.setWinner(game.pieceDetails[pidx].controller, " won by Navia Dratp");
		}
		// The same dratp rule as Estelle, with the same costs.
		boolean canDratp(
				final NaviaDratpGame game, final int pidx)
		{
			if (game.gyullasPool[game.mover] < dratpCost) return false;
			if (game.checkChecksBeforeMove(pidx) || game.isInCheck(pidx)) return false;
			return true;
		}
		public void onMove(final NaviaDratpGame game, final int pidx)
		{}
	},
	Io(
			"   Io   ",
			PieceType.Navia,
			"N03",
			false,
			false,
			60,
			-1,
			"",
			new NaviaGrid(),
			null)
	{
		// Same selection rule as Estelle. Only the second checkChecksBeforeMove result is used.
		public boolean canBeSelected(NaviaDratpGame game, final int pidx)
		{
			if (pre.canMove(game, pidx)) return true;
			if (game.gyullasPool[game.mover] < dratpCost) return false;
			game.checkChecksBeforeMove(pidx);
			return !game.checkChecksBeforeMove(pidx);
		}
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			game.setWinner(game.pieceDetails[pidx].controller, " won by Navia Dratp");
		}
		// The same dratp rule as Estelle.
		boolean canDratp(
				final NaviaDratpGame game, final int pidx)
		{
			if (game.gyullasPool[game.mover] < dratpCost) return false;
			if (game.checkChecksBeforeMove(pidx) || game.isInCheck(pidx)) return false;
			return true;
		}
		public void onMove(final NaviaDratpGame game, final int pidx)
		{}
	},
	Krra(
			"  Krra  ",
			PieceType.Navia,
			"N04",
			false,
			false,
			60,
			-1,
			"",
			new NaviaGrid(),
			null)
	{
		// Same selection rule as Estelle. Only the second checkChecksBeforeMove result is used.
		public boolean canBeSelected(NaviaDratpGame game, final int pidx)
		{
			if (pre.canMove(game, pidx)) return true;
			if (game.gyullasPool[game.mover] < dratpCost) return false;
			game.checkChecksBeforeMove(pidx);
			return !game.checkChecksBeforeMove(pidx);
		}
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			game.setWinner(game.pieceDetails[pidx].controller, " won by Navia Dratp");
		}
		// The same dratp rule as Estelle.
		boolean canDratp(
				final NaviaDratpGame game, final int pidx)
		{
			if (game.gyullasPool[game.mover] < dratpCost) return false;
			if (game.checkChecksBeforeMove(pidx) || game.isInCheck(pidx)) return false;
			return true;
		}
		public void onMove(final NaviaDratpGame game, final int pidx)
		{}
	},
	Chakrapicky(
			"Chakrapicky",
			PieceType.Navia,
			"N05",
			false,
			false,
			60,
			-1,
			"",
			new NaviaGrid(),
			null)
	{
		// Same selection rule as Estelle. Only the second checkChecksBeforeMove result is used.
		public boolean canBeSelected(NaviaDratpGame game, final int pidx)
		{
			if (pre.canMove(game, pidx)) return true;
			if (game.gyullasPool[game.mover] < dratpCost) return false;
			game.checkChecksBeforeMove(pidx);
			return !game.checkChecksBeforeMove(pidx);
		}
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			game.setWinner(game.pieceDetails[pidx].controller, " won by Navia Dratp");
		}
		// The same dratp rule as Estelle.
		boolean canDratp(
				final NaviaDratpGame game, final int pidx)
		{
			if (game.gyullasPool[game.mover] < dratpCost) return false;
			if (game.checkChecksBeforeMove(pidx) || game.isInCheck(pidx)) return false;
			return true;
		}
		public void onMove(final NaviaDratpGame game, final int pidx)
		{}
	},
	Hillgao(
			" Hillgao",
			PieceType.Navia,
			"N06",
			false,
			false,
			60,
			-1,
			"",
			new NaviaGrid(),
			null)
	{
		// Same selection rule as Estelle. Only the second checkChecksBeforeMove result is used.
		public boolean canBeSelected(NaviaDratpGame game, final int pidx)
		{
			if (pre.canMove(game, pidx)) return true;
			if (game.gyullasPool[game.mover] < dratpCost) return false;
			game.checkChecksBeforeMove(pidx);
			return !game.checkChecksBeforeMove(pidx);
		}
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			game.setWinner(game.pieceDetails[pidx].controller, " won by Navia Dratp");
		}
		// The same dratp rule as Estelle.
		boolean canDratp(
				final NaviaDratpGame game, final int pidx)
		{
			if (game.gyullasPool[game.mover] < dratpCost) return false;
			if (game.checkChecksBeforeMove(pidx) || game.isInCheck(pidx)) return false;
			return true;
		}
		public void onMove(final NaviaDratpGame game, final int pidx)
		{}
	},
	Persephone(
			"Persephone",
			PieceType.Navia,
			"N07",
			false,
			false,
			60,
			-1,
			"",
			new NaviaGrid(),
			null)
	{
		// Same selection rule as Estelle. Only the second checkChecksBeforeMove result is used.
		public boolean canBeSelected(NaviaDratpGame game, final int pidx)
		{
			if (pre.canMove(game, pidx)) return true;
			if (game.gyullasPool[game.mover] < dratpCost) return false;
			game.checkChecksBeforeMove(pidx);
			return !game.checkChecksBeforeMove(pidx);
		}
		public void onDratp(
				final NaviaDratpGame game, final int pidx, final ActionInstance cause)
		{
			game.setWinner(game.pieceDetails[pidx].controller, " won by Navia Dratp");
		}
		// The same dratp rule as Estelle.
		boolean canDratp(
				final NaviaDratpGame game, final int pidx)
		{
			if (game.gyullasPool[game.mover] < dratpCost) return false;
			if (game.checkChecksBeforeMove(pidx) || game.isInCheck(pidx)) return false;
			return true;
		}
		// As with the other Navia pieces, this override keeps the Chugyullas bonus from being
		// paid.
		public void onMove(final NaviaDratpGame game, final int pidx)
		{}
	};
	/**
	 * Display name, padded with spaces to a fixed width in most constants.
	 */
	final String tilename;
	final String sno;
	final String detail;
	public final PieceType type;
	public final int dratpCost;
	/**
	 * -1 on every constant without an invoke. Each of those answers false from canInvoke.
	 */
	public final int invokeCost;
	/**
	 * Used for BATTLEFIELD pieces and for Navia movement. Every constant supplies one.
	 */
	public final Grid pre;
	/**
	 * Used only when a piece is DRATPED. It is null for pieces that cannot move after dratping.
	 */
	public final Grid post;
	/**
	 * Selects guard squares instead of the ordinary summoning squares in canBeSummoned.
	 */
	final boolean isGuard;
	final boolean isJumper;
	PieceDefinitions(
			final String tilename,
			final PieceType type,
			final String sno,
			final boolean isGuard,
			final boolean isJumper,
			final int dratpCost,
			final int invokeCost,
			final String detail,
			final Grid pre,
			final Grid post)
	{
		this.tilename = tilename;
		this.type = type;
		this.sno = sno;
		this.isGuard = isGuard;
		this.isJumper = isJumper;
		this.dratpCost = dratpCost;
		this.invokeCost = invokeCost;
		this.detail = detail;
		this.pre = pre;
		this.post = post;
	}
	/**
	 * Decides whether a piece offers the mover any action in its current state. A piece in the
	 * keep needs a legal summon, one on the battlefield needs a dratp or a pre move, and a dratped
	 * one needs an invoke or a post move. A piece in the graveyard is never selectable.
	 */
	public boolean canBeSelected(NaviaDratpGame game, final int pidx)
	{
		switch (game.pieceDetails[pidx].state)
		{
			case KEEP:
			{
				return canBeSummoned(game, pidx);
			}
			case BATTLEFIELD:
			{
				if (!canDratp(game, pidx) && !pre.canMove(game, pidx)) return false;
				break;
			}
			case GRAVEYARD:
			{
				return false;
			}
			case DRATPED:
			{
				// A null post grid counts as having no moves, so a dratped piece without an invoke
				// is not selectable.
				if (!canInvoke(game, pidx) && (post == null || !post.canMove(game, pidx)))
				{
					return false;
				}
				break;
			}
			default:
			return false;
		}
		return true;
	}
	/**
	 * Same state dispatch as canBeSelected, but it ignores dratp and invoke and answers only about
	 * movement or summoning.
	 */
	public boolean canMove(NaviaDratpGame game, final int pidx)
	{
		switch (game.pieceDetails[pidx].state)
		{
			case KEEP:
			{
				return canBeSummoned(game, pidx);
			}
			case BATTLEFIELD:
			{
				return pre.canMove(game, pidx);
			}
			case GRAVEYARD:
			{
				return false;
			}
			case DRATPED:
			{
				if (post != null && post.canMove(game, pidx)) return true;
				return false;
			}
			default:
			return false;
		}
	}
	public boolean canBeSummoned(NaviaDratpGame game, final int pidx)
	{
		// Guards may only use the guard squares. The loop returns on the first square where
		// canSummonTo allows this piece.
		int[] validSquares = isGuard ?
						game.getGuardSquares() :
						game.getSummoningSquares();
		for (int cell : validSquares)
		{
			if (game.canSummonTo(pidx, cell))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Hook called on the captured piece's definition, where pidx is the victim and captor is the
	 * piece that took it. It does nothing by default.
	 */
	public void whenCaptured(
			final NaviaDratpGame game, final int pidx, final int captor)
	{}
	/**
	 * Hook called on the capturing piece's definition, where captee is the victim. It does nothing
	 * by default.
	 */
	public void onCapturing(
			final NaviaDratpGame game, final int pidx, final int captee)
	{}
	public void onMove(
			NaviaDratpGame game, final int pidx)
	{
		// Each active Chugyullas of the mover adds 1. For example, two active Chugyullas pay 2 for
		// this move. The bonus goes to game.mover, not to the moving piece's controller.
		int bonus = game.getActiveEffects(game.mover, Chugyullas)
				.size();
		if (bonus > 0)
		{
			game.updateGyullasPool(game.mover, bonus);
		}
	}
	public boolean canBeCaptured(NaviaDratpGame game, final int pidx)
	{
		// A piece is protected by each active Wishborn of its own controller. The protected cells
		// are the first two cells on that Wishborn's radial in direction
		// D_ROTATIONS[controller][1].
		for (PieceDetails pd : game
				.getActiveEffects(game.pieceDetails[pidx].controller, Wishborn))
		{
			int[] safe = game.topology()
					.radials()[pd.cell][Constants.D_ROTATIONS[game
					.pieceDetails[pidx].controller][1]];
			// The length checks handle radials that are shorter near the board edge. For example,
			// a piece on safe[1] cannot be captured, while one on safe[2] can.
			if (safe.length > 0 && game.pieceDetails[pidx].cell == safe[0]) return false;
			if (safe.length > 1 && game.pieceDetails[pidx].cell == safe[1]) return false;
		}
		return true;
	}
	public void onInvoke(
			final NaviaDratpGame game, final int pidx, final ActionInstance cause)
	{}
	boolean canInvoke(
			final NaviaDratpGame game, final int pidx)
	{
		return false;
	}
	void addInvokes(
			final NaviaDratpGame game, final int pidx)
	{}
	/**
	 * Default dratp needs the piece not immobilised and an affordable cost at its cell.
	 */
	boolean canDratp(
			final NaviaDratpGame game, final int pidx)
	{
		if (game.pieceDetails[pidx].immobilisedBy >= 0) return false;
		return game.canAfford(game.pieceDetails[pidx].cell, dratpCost);
	}
	/**
	 * The default generates a single plain DratpAction. Its effect comes from onDratp.
	 */
	void addDratp(final NaviaDratpGame game, final int pidx)
	{
		game.actions.add(new DratpAction(pidx));
	}
	/**
	 * The default simply marks the piece DRATPED. Overrides that call super keep this state
	 * change, and those that skip it must set any state themselves.
	 */
	public void onDratp(
			final NaviaDratpGame game, final int pidx, final ActionInstance cause)
	{
		game.setPieceState(pidx, PieceState.DRATPED);
	}
	boolean canDratpOrInvoke(NaviaDratpGame game, final int pidx)
	{
		// A dratped piece is asked about invokes, and any other piece about dratps.
		return game.pieceDetails[pidx].isDratped() ?
				canInvoke(game, pidx) : canDratp(game, pidx);
	}
	/**
	 * Adds a Pass first, then the dratp actions for a BATTLEFIELD piece or the invoke actions for
	 * a DRATPED one, without re-checking canDratp or canInvoke. Other states add nothing.
	 */
	public void generateInvokes(
			final NaviaDratpGame game, final int pidx)
	{
		switch (game.pieceDetails[pidx].state)
		{
			case BATTLEFIELD:
			{
				game.actions.add(new Pass(pidx));
				addDratp(game, pidx);
				break;
			}
			case DRATPED:
			{
				game.actions.add(new Pass(pidx));
				addInvokes(game, pidx);
				break;
			}
		}
	}
	/**
	 * Hook with no effect here; none of the constants in this enum override it.
	 */
	public void extraAction(
			final NaviaDratpGame game,
			final int lastMoved,
			final ActionInstance cause)
	{}
}
