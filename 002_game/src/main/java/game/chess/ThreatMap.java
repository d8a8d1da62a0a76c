/*
 * Accumulates one player's view of a position as callers report pieces, moves, attacks and
 * threats. Bitboards mark cells, per-cell arrays count how often each cell is hit, and per-type
 * counts tally pieces on the board. The constructor sizes every array and board from the engine's
 * topology, bitboard context and piece resolver. No method here clears anything, so values add up
 * across every call made on one instance. debug renders part of the result.
 */
package game.chess;

import aiai.core.utility.bitboard.IBitBoard2D;

import game.chess.piece.PieceState;

public final class ThreatMap {

  /**
   * Union of attackedCellsNoE and attackedCellsE, because both attack and emperorAttack set it.
   */
  public final IBitBoard2D attackedCellsAll;

  public final IBitBoard2D attackedCellsNoE;

  public final IBitBoard2D attackedCellsE;

  public final IBitBoard2D reachableCells;

  public final IBitBoard2D threatenedCells;

  public final IBitBoard2D occupiedCells;

  public final IBitBoard2D lionCells;

  public final IBitBoard2D fireDemonCells;

  public final IBitBoard2D royalCells;

  public final IBitBoard2D emperorCells;

  public final IBitBoard2D pawnCells;

  public final IBitBoard2D royalMoves;

  /**
   * Number of attack calls per cell id, including fire-demon explosion cells and pawn attacks; it
   * holds topology().cellCount() entries.
   */
  public final int[] cellAttacks;

  /**
   * Pawns per file, indexed by the first topology dimension.
   */
  public final int[] pawnsPerFile;

  public final int[] pawnAttacks;

  public final int[] moveCounts;

  /**
   * Indexed by piece-type ordinal, so the resolver's pieceCount() must exceed every ordinal
   * reported.
   */
  public final int[] onboardPieceCounts;

  public int pawnCount;

  /**
   * Counts only non-royal pieces reported through piecePresent; the other presence methods leave
   * it unchanged.
   */
  public int pieceCount;

  public boolean emperorPresent;

  public ThreatMap(ChessEngine game, int who) {
    cellAttacks = new int[game.topology().cellCount()];
    pawnAttacks = new int[game.topology().cellCount()];
    moveCounts = new int[game.topology().cellCount()];
    pawnsPerFile = new int[game.topology().dimensions()[0]];
    attackedCellsAll = game.data.bbContext.createBitBoard2D();
    attackedCellsE = game.data.bbContext.createBitBoard2D();
    attackedCellsNoE = game.data.bbContext.createBitBoard2D();
    occupiedCells = game.data.bbContext.createBitBoard2D();
    threatenedCells = game.data.bbContext.createBitBoard2D();
    reachableCells = game.data.bbContext.createBitBoard2D();
    lionCells = game.data.bbContext.createBitBoard2D();
    fireDemonCells = game.data.bbContext.createBitBoard2D();
    pawnCells = game.data.bbContext.createBitBoard2D();
    royalCells = game.data.bbContext.createBitBoard2D();
    royalMoves = game.data.bbContext.createBitBoard2D();
    emperorCells = game.data.bbContext.createBitBoard2D();

    onboardPieceCounts = new int[game.data.pieceResolver.pieceCount()];
  }

  /**
   * Shared step of every presence method: marks the cell occupied and bumps the count for the
   * piece's type.
   */
  private final void registerOccupant(PieceState state) {
    occupiedCells.set(state.cell);
    onboardPieceCounts[state.pieceType.ordinal()]++;
  }

  public final void piecePresent(PieceState state) {
    // A second report for an already occupied cell is ignored, so counts are not doubled; the
    // specialised presence methods below make no such check.
    if (occupiedCells.get(state.cell)) return;
    registerOccupant(state);

    // Royals go into royalCells instead of pieceCount: a king adds a royal cell, while a knight
    // raises pieceCount by one.
    if (state.pieceType.isRoyal()) {
      royalCells.set(state.cell);
    } else {
      pieceCount++;
    }
  }

  /**
   * Marks the cell as both emperor and royal and raises the flag; pieceCount is untouched.
   */
  public final void emperorPresent(PieceState state) {
    registerOccupant(state);
    emperorCells.set(state.cell);
    royalCells.set(state.cell);
    emperorPresent = true;
  }

  public final void lionPresent(PieceState state) {
    registerOccupant(state);
    lionCells.set(state.cell);
  }

  public void fireDemonPresent(PieceState state) {
    registerOccupant(state);
    fireDemonCells.set(state.cell);
  }

  /**
   * file must lie between 0 and dimensions()[0] - 1, or the array index fails.
   */
  public final void pawnPresent(PieceState state, int file) {
    registerOccupant(state);
    pawnCells.set(state.cell);
    pawnsPerFile[file]++;
    pawnCount++;
  }

  /**
   * Each reported move counts, so two pieces reaching the same cell leave moveCounts at 2 there;
   * royal moves are also kept apart in royalMoves.
   */
  public final void moveTo(PieceState state, int cell) {
    reachableCells.set(cell);
    moveCounts[cell]++;
    if (state.pieceType.isRoyal()) {
      royalMoves.set(cell);
    }
  }

  /**
   * Plain attacks go to the non-emperor board, and the state argument is not read.
   */
  public final void attack(PieceState state, int cell) {
    cellAttacks[cell]++;
    attackedCellsAll.set(cell);
    attackedCellsNoE.set(cell);
  }

  /**
   * Same counting as attack but marked on the emperor board, which keeps attackedCellsAll the
   * union of both.
   */
  public final void emperorAttack(PieceState state, int cell) {
    cellAttacks[cell]++;
    attackedCellsAll.set(cell);
    attackedCellsE.set(cell);
  }

  /**
   * One attack on the capture cell plus one per neighbour, so four neighbours give five counted
   * cells; a neighbour listed twice is counted twice.
   */
  public final void fireDemonAttack(PieceState state, int cell, int[] neighbours) {
    attack(state, cell); // capture
    for (int ncell : neighbours) {
      attack(state, ncell); // explosion, non-selective
    }
  }

  /**
   * Also tallied separately, so pawn attacks can be told apart from the total in cellAttacks.
   */
  public final void pawnAttack(PieceState state, int cell) {
    attack(state, cell);
    pawnAttacks[cell]++;
  }

  /**
   * Threats only mark a bitboard and keep no per-cell count.
   */
  public final void threaten(PieceState state, int cell) {
    threatenedCells.set(cell);
  }

  public final void fireDemonThreaten(PieceState state, int cell, int[] neighbours) {
    threaten(state, cell); // capture
    for (int ncell : neighbours) {
      threaten(state, ncell); // explosion, non-selective
    }
  }

  /**
   * Renders six boards and the two counts; the other boards and arrays are left out.
   */
  public final String debug(ChessEngine game) {
    return new StringBuilder().append("ThreatMap [").append("attacked:\n").append(attackedCellsAll.toString(game.data.bbContext, ""))
        .append("\n").append("reachable:\n").append(reachableCells.toString(game.data.bbContext, "")).append("\n").append("threatened:\n")
        .append(threatenedCells.toString(game.data.bbContext, "")).append("\n").append("occupied:\n")
        .append(occupiedCells.toString(game.data.bbContext, "")).append("\n").append("royalCells:\n").append(royalCells.toString(game.data.bbContext, ""))
        .append("\n").append("roalMoves:\n").append(royalMoves.toString(game.data.bbContext, "")).append("\n").append("pawnCount:\n").append(pawnCount)
        .append("\n").append("pieceCount:\n").append(pieceCount).append("\n").append("]").toString();
  }

}
