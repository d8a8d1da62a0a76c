/*
 * Lists the phases a turn or setup can be in. Each constant carries five capability flags and a
 * prompt, and advanceState maps a phase to a fixed successor. The flags are turned into plain
 * booleans at construction from the two-valued Is* enums, so callers can read isMove or isBuild
 * without switching on constants. Following advanceState from START_OF_TURN gives the ordinary
 * cycle MOVE_PRIZE, MOVE_BUILDER, BUILD_OR_REMOVE, END_OF_TURN and back to START_OF_TURN. Most
 * other phases rejoin that cycle at END_OF_TURN, BUILD_OR_REMOVE or START_OF_TURN.
 */
package game.Jotunheim.state;

public enum JotunheimState {

	/**
	 * ADD_BUILDER is the only constant whose isAdd flag is true.
	 */
	ADD_BUILDER(IsAdd.TRUE, IsBuild.FALSE, IsMove.FALSE, " to add a Worker"),
	GAEA_ADD_BUILDER(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to add a Worker or pass"),
	MOVE_PRIZE(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to move prize"),
	MOVE_BUILDER(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE, " to move rescuer"),
	MOVE_BUILDER_2(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE, " to move rescuer up to two times"),
	MOVE_BUILDER_UP(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE, " to move rescuer up"),
	MOVE_BUILDER_NOT_UP(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE, " to move rescuer (but not up)"),
	MOVE_BUILDER_LEVEL(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE, " to move rescuer without changing level"),
	MOVE_BUILDER_HERMES(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE, " to move rescuer"),
	MOVE_ODYSSEUS(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE, " to move or banish"),
	MOVE_ODYSSEUS_UP(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE, " to move up or banish"),
	BUILD(IsAdd.FALSE, IsBuild.TRUE, IsMove.FALSE, " to build"),
	/**
	 * Constants that need isRandom or isRemove use the six-argument constructor. REMOVE and
	 * BUILD_OR_REMOVE are the only ones with isRemove true, and BUILD_OR_REMOVE is the one phase
	 * with both isBuild and isRemove set.
	 */
	REMOVE(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.FALSE, IsRemove.TRUE, " to remove a block"),
	BUILD_OR_REMOVE(IsAdd.FALSE, IsBuild.TRUE, IsMove.FALSE, IsRandom.FALSE, IsRemove.TRUE, " to build or remove a block"),
	BUILD_DOME(IsAdd.FALSE, IsBuild.TRUE, IsMove.FALSE, " to build a dome or pass"),
	END_OF_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " (bug!)"),
	START_OF_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " (bug!)"),
	START_OF_TURN_GERAS(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to optionally pass due to Geras"),
	GERAS_SKIP_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " (bug!)"),
	EXTRA_RESCUER_ACT(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to pass or activate a rescuer"),
	ANYTHING(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to move anything or do an action"),
	ARES_REMOVE_BLOCK(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to remove a block or pass"),
	ODIN_REMOVE_BLOCKS(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to remove blocks or pass"),
	ODIN_MOVE_ANY(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to move any piece"),
	MOVE_TALUS(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to move Talus or pass"),
	MOVE_CARYATIDS(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to move Caryatids or pass"),
	MOVE_WIND(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to set wind source"),
	DIONYSUS_EXTRA_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to move an opponent Worker or pass"),
	EXTRA_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " (bug!)"),
	CHELONE_CHOICE(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to take another turn or pass"),
	CHELONE_BUILD_AFTER_PASS(IsAdd.FALSE, IsBuild.TRUE, IsMove.FALSE, " to build a block or dome"),
	NEMESIS_SWAP(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to swap Workers or pass"),
	REMOVE_WORKER(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to remove a Worker or pass"),
	CRAZE_WORKER(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to choose a Worker or pass"),
	OCEANUS_PLACE(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to place a token or pass"),
	CHARYBDIS_PLACE(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to place a token or pass"),
	SISYPHUS_PULL(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to select a dome or pass"),
	SETUP(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to perform setup action or pass"),
	PRE_SETUP(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " (bug!)"),
	NEXT_SETUP(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " (bug!)"),
	CASTOR_POLLUX_BUILD_OR_PASS(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.FALSE, IsRemove.FALSE, " to build, remove or pass"),
	CASTOR_POLLUX_BUILD_OR_MOVE(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE, IsRandom.FALSE, IsRemove.FALSE, " to build, remove or move another worker"),
	MNEMOSYNE_UNDO(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to undo previous actions or pass"),
	MNEMOSYNE_WORKER_TOKEN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to place Worker token or pass"),
	MNEMOSYNE_BUILD_TOKEN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to place build token or pass"),
	KHIONE_PLACE(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to place token beside Worker or pass"),
	TYCHE_BONUS_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to take another turn or pass"),
	/**
	 * TYCHE_DRAW, ICARUS_THROW, KHIONE_THROW, CHAOS_DRAW and CHAOS_DRAW_EXTRA_TURN are the only
	 * constants with isRandom true, and all five share the same prompt.
	 */
	TYCHE_DRAW(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.TRUE, IsRemove.FALSE, " to click 'Random move'"),
	ICARUS_CHOOSE(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to pick how many coins to throw"),
	ICARUS_THROW(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.TRUE, IsRemove.FALSE, " to click 'Random move'"),
	KHIONE_THROW(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.TRUE, IsRemove.FALSE, " to click 'Random move'"),
	CHAOS_DRAW(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.TRUE, IsRemove.FALSE, " to click 'Random move'"),
	CHAOS_DRAW_EXTRA_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.TRUE, IsRemove.FALSE, " to click 'Random move'"),
	CHAOS_END_OF_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.FALSE, IsRemove.FALSE, " (bug!)"),
	CHAOS_EXTRA_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.FALSE, IsRemove.FALSE, " (bug!)");

	/**
	 * Shorthand for phases that neither draw at random nor remove, so it fills both of those flags
	 * with FALSE. For example, MOVE_BUILDER ends up with only isMove true.
	 */
	JotunheimState(IsAdd isAdd, IsBuild isBuild, IsMove isMove, String prompt) {
		this(isAdd, isBuild, isMove, IsRandom.FALSE, IsRemove.FALSE, prompt);
	}


	/**
	 * Each Is* argument becomes a boolean by comparing it with its TRUE constant with ==. FALSE
	 * gives false, and so does a null argument, which does not throw.
	 */
	JotunheimState(IsAdd isAdd, IsBuild isBuild, IsMove isMove, IsRandom isRandom, IsRemove isRemove, String prompt) {
		this.isAdd = (isAdd == IsAdd.TRUE);
		this.isBuild = (isBuild == IsBuild.TRUE);
		this.isMove = (isMove == IsMove.TRUE);
		this.isRandom = (isRandom == IsRandom.TRUE);
		this.isRemove = (isRemove == IsRemove.TRUE);
		this.prompt = prompt;
	}


	/**
	 * Returns a fixed next phase that depends only on this constant and not on any game data, so
	 * passes, choices and extra turns are not decided here. Trace: ICARUS_CHOOSE gives
	 * ICARUS_THROW, then MOVE_BUILDER, then BUILD_OR_REMOVE, then END_OF_TURN.
	 */
	public JotunheimState advanceState() {
		switch (this) {
			// Setup runs from ADD_BUILDER to PRE_SETUP to SETUP. After that, SETUP and NEXT_SETUP
			// map to each other, and no entry in this table leads from them into the turn cycle.
			case ADD_BUILDER: return PRE_SETUP;
			case GAEA_ADD_BUILDER: return END_OF_TURN;
			case MOVE_PRIZE: return MOVE_BUILDER;
			case MOVE_BUILDER: return BUILD_OR_REMOVE;
			case MOVE_BUILDER_2: return BUILD_OR_REMOVE;
			case MOVE_BUILDER_UP: return BUILD_OR_REMOVE;
			case MOVE_BUILDER_NOT_UP: return BUILD_OR_REMOVE;
			// MOVE_BUILDER_LEVEL returns itself, as do BUILD_DOME, ANYTHING and REMOVE_WORKER, so
			// repeated calls from these phases never change the phase. MOVE_BUILDER_HERMES also
			// leads here.
			case MOVE_BUILDER_LEVEL: return MOVE_BUILDER_LEVEL;
			case MOVE_BUILDER_HERMES: return MOVE_BUILDER_LEVEL;
			case MOVE_ODYSSEUS: return BUILD_OR_REMOVE;
			case MOVE_ODYSSEUS_UP: return BUILD_OR_REMOVE;
			case BUILD: return END_OF_TURN;
			case REMOVE: return END_OF_TURN;
			case BUILD_OR_REMOVE: return END_OF_TURN;
			case BUILD_DOME: return BUILD_DOME;
			case END_OF_TURN: return START_OF_TURN;
			// START_OF_TURN goes straight to MOVE_PRIZE, and START_OF_TURN_GERAS leads to
			// END_OF_TURN instead.
			case START_OF_TURN: return MOVE_PRIZE;
			case START_OF_TURN_GERAS: return END_OF_TURN;
			case GERAS_SKIP_TURN: return END_OF_TURN;
			case EXTRA_RESCUER_ACT: return END_OF_TURN;
			case ANYTHING: return ANYTHING;
			case ARES_REMOVE_BLOCK: return END_OF_TURN;
			// Odin's phases run in order: removing blocks, then moving any piece, then
			// END_OF_TURN.
			case ODIN_REMOVE_BLOCKS: return ODIN_MOVE_ANY;
			case ODIN_MOVE_ANY: return END_OF_TURN;
			case MOVE_TALUS: return END_OF_TURN;
			case MOVE_CARYATIDS: return END_OF_TURN;
			case MOVE_WIND: return END_OF_TURN;
			case DIONYSUS_EXTRA_TURN: return BUILD_OR_REMOVE;
			case EXTRA_TURN: return START_OF_TURN;
			// CHELONE_CHOICE and TYCHE_BONUS_TURN both lead to EXTRA_TURN, which goes back to
			// START_OF_TURN without passing through END_OF_TURN.
			case CHELONE_CHOICE: return EXTRA_TURN;
			case CHELONE_BUILD_AFTER_PASS: return END_OF_TURN;
			case NEMESIS_SWAP: return END_OF_TURN;
			case REMOVE_WORKER: return REMOVE_WORKER;
			case CRAZE_WORKER: return END_OF_TURN;
			case OCEANUS_PLACE: return END_OF_TURN;
			case CHARYBDIS_PLACE: return END_OF_TURN;
			case SISYPHUS_PULL: return BUILD_OR_REMOVE;
			// SETUP advances to NEXT_SETUP, and NEXT_SETUP returns to SETUP, so advancing alone
			// alternates between the two.
			case SETUP: return NEXT_SETUP;
			case PRE_SETUP: return SETUP;
			case NEXT_SETUP: return SETUP;
			case CASTOR_POLLUX_BUILD_OR_PASS: return END_OF_TURN;
			case CASTOR_POLLUX_BUILD_OR_MOVE: return END_OF_TURN;
			case MNEMOSYNE_UNDO: return MOVE_BUILDER;
			case MNEMOSYNE_WORKER_TOKEN: return BUILD_OR_REMOVE;
			case MNEMOSYNE_BUILD_TOKEN: return END_OF_TURN;
			case KHIONE_PLACE: return END_OF_TURN;
			case TYCHE_BONUS_TURN: return EXTRA_TURN;
			case TYCHE_DRAW: return END_OF_TURN;
			case ICARUS_CHOOSE: return ICARUS_THROW;
			case ICARUS_THROW: return MOVE_BUILDER;
			case KHIONE_THROW: return END_OF_TURN;
			// Each Chaos draw passes through its own phase, CHAOS_END_OF_TURN or CHAOS_EXTRA_TURN,
			// and both of those resume at START_OF_TURN.
			case CHAOS_DRAW: return CHAOS_END_OF_TURN;
			case CHAOS_DRAW_EXTRA_TURN: return CHAOS_EXTRA_TURN;
			case CHAOS_END_OF_TURN: return START_OF_TURN;
			case CHAOS_EXTRA_TURN: return START_OF_TURN;
		}
		// Every current constant has a case above, so this line runs only if a constant is added
		// without one. Because the switch has no default, the method also needs this statement in
		// order to compile.
		throw new UnsupportedOperationException("Unrecognised state");
	}

	
	/**
	 * All five flags and the prompt are final and are set once per constant by the constructor.
	 */
	public final boolean isAdd;
	public final boolean isBuild;
	public final boolean isMove;
	public final boolean isRandom;
	public final boolean isRemove;
	/**
	 * Every prompt text begins with a space.
	 */
	public final String prompt;

}
