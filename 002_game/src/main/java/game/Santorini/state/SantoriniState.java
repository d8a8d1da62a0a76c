/*
 * Lists every phase a Santorini turn can be in, including god-specific phases, and gives each one
 * fixed flags and a player prompt. The four small flag enums are turned into plain booleans once,
 * when each constant is built. Callers read the public flags and prompt directly and call
 * advanceState to get the default next phase. Phases that pass through advanceState repeatedly
 * form cycles; the main one is START_OF_TURN, MOVE_BUILDER, BUILD, END_OF_TURN, and back to
 * START_OF_TURN.
 */
package game.Santorini.state;

/**
 * Tracking the state of the game itself, via a DFA. Each state records with booleans
 * whether it is an add, build, move or random state, along with the prompt shown to
 * the player.
 */
public enum SantoriniState {
    // to add a worker to the board
    ADD_BUILDER(IsAdd.TRUE, IsBuild.FALSE, IsMove.FALSE, " to add a Worker"),
    // only functionally difference to above is IsAdd is false (special cased for Gaea)
    GAEA_ADD_BUILDER(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to add a Worker or pass"),
    /**
     * MOVE_BUILDER through MOVE_ODYSSEUS all set isMove. They differ only in prompt and successor;
     * for example MOVE_BUILDER_HERMES advances to MOVE_BUILDER_LEVEL, while MOVE_BUILDER_EOT
     * advances to END_OF_TURN.
     */
    MOVE_BUILDER(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE, " to move"),
    MOVE_BUILDER_UP(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE, " to move"),
    MOVE_BUILDER_NOT_UP(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE, " to move (but not up)"),
    MOVE_BUILDER_NOT_DOWN(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE,
            " to move (but not down)"),
    MOVE_BUILDER_LEVEL(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE,
            " to move without changing level"),
    MOVE_BUILDER_HERMES(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE, " to move"),
    MOVE_BUILDER_EOT(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE,
            " to move male worker"),
    MOVE_ODYSSEUS(IsAdd.FALSE, IsBuild.FALSE, IsMove.TRUE,
            " to move or banish"),
    /**
     * isBuild is set here, on the other BUILD variants, on CHELONE_BUILD_AFTER_PASS and on both
     * CASTOR_POLLUX states.
     */
    BUILD(IsAdd.FALSE, IsBuild.TRUE, IsMove.FALSE, " to build a block or dome"),
    BUILD_DOME(IsAdd.FALSE, IsBuild.TRUE, IsMove.FALSE, " to build a dome or pass"),
    BUILD_ONCE_OR_TWICE(IsAdd.FALSE, IsBuild.TRUE, IsMove.FALSE,
            " to build a block or dome"),
    BUILD_MAYBE(IsAdd.FALSE, IsBuild.TRUE, IsMove.FALSE,
            " to build an extra time or pass"),
    /**
     * END_OF_TURN and START_OF_TURN have every flag false and advance into each other's half of
     * the main turn loop.
     */
    END_OF_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " (bug!)"),
    START_OF_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " (bug!)"),
    START_OF_TURN_GERAS(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to optionally pass due to Geras"), // Geras choose whether to pass this
    // turn
    GERAS_SKIP_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " (bug!)"), // Geras forces
    // turn to be passed
    ARES_REMOVE_BLOCK(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to remove a block or pass"),
    HYDRA_EOT(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to add/remove workers"),  // extra moves (add/remove workers)
    MEDEA_REMOVE_BLOCK(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to remove a block or pass"),
    /**
     * Despite their names, MOVE_TALUS, MOVE_CARYATIDS and MOVE_WIND have isMove false, so a check
     * on isMove does not match them.
     */
    MOVE_TALUS(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to move Talus or pass"),
    MOVE_CARYATIDS(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to move Caryatids or pass"),
    MOVE_WIND(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to set wind source"),
    DIONYSUS_EXTRA_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to move an opponent Worker or pass"), // for Dionysus
    EXTRA_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " (bug!)"),
    CHELONE_CHOICE(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
    " to take another turn or pass"),
    CHELONE_BUILD_AFTER_PASS(IsAdd.FALSE, IsBuild.TRUE, IsMove.FALSE,
            " to build a block or dome"),
    NEMESIS_SWAP(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to swap Workers or pass"),
    REMOVE_WORKER(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to remove a Worker or pass"),
    CRAZE_WORKER(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to choose a Worker or pass"),
    SCARE_WORKER(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to choose a Worker or pass"),
    OCEANUS_PLACE(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to place a token or pass"),
    CHARYBDIS_PLACE(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
           " to place a token or pass"),
    SISYPHUS_PULL(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to select a dome or pass"),
    SETUP(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to perform setup action or pass"),
    PRE_SETUP(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " (bug!)"),
    NEXT_SETUP(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " (bug!)"),
    PROCRUSTES(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to force opponent workers to level 1 spaces"),
    METIS(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to select one of your workers"),
    CASTOR_POLLUX_BUILD_OR_PASS(IsAdd.FALSE, IsBuild.TRUE, IsMove.FALSE,
            " to build or pass"),
    /**
     * This is the only constant with both isBuild and isMove set, so a check on either flag
     * matches it.
     */
    CASTOR_POLLUX_BUILD_OR_MOVE(IsAdd.FALSE, IsBuild.TRUE, IsMove.TRUE,
            " to build or move another worker"),
    MNEMOSYNE_UNDO(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to undo previous actions or pass"),
    MNEMOSYNE_WORKER_TOKEN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to place Worker token or pass"),
    MNEMOSYNE_BUILD_TOKEN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to place build token or pass"),
    KHIONE_PLACE(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to place token beside Worker or pass"),
    CADMUS_REMOVE(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to remove skeleton workers"),
    CADMUS_TOOTH(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, " to place a token or pass"),
    CADMUS_ADD(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to convert a Tooth to Worker or pass"),
    PHILOTES_CARDS(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to draw or play power cards"),
    TYCHE_BONUS_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to take another turn or pass"),
    /**
     * TYCHE_DRAW and the four other states that set IsRandom.TRUE use the five-argument
     * constructor; the remaining states get isRandom false.
     */
    TYCHE_DRAW(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.TRUE,
            " to click 'Random move'"),
    ICARUS_CHOOSE(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE,
            " to pick how many coins to throw"),
    ICARUS_THROW(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.TRUE,
            " to click 'Random move'"),
    KHIONE_THROW(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.TRUE,
            " to click 'Random move'"),
    CHAOS_DRAW(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.TRUE,
            " to click 'Random move'"),
    CHAOS_DRAW_EXTRA_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.TRUE,
            " to click 'Random move'"),
    /**
     * Passing IsRandom.FALSE explicitly gives the same result as the four-argument constructor.
     */
    CHAOS_END_OF_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.FALSE,
            " (bug!)"),
    CHAOS_EXTRA_TURN(IsAdd.FALSE, IsBuild.FALSE, IsMove.FALSE, IsRandom.FALSE,
            " (bug!)"),
    /**
     * The lone semicolon ends the constant list; it is required because fields and constructors
     * follow.
     */
    ;


    /**
     * Each flag is fixed when the constant is built and is public final, so it can be read
     * directly and never changes.
     */
    public final boolean isAdd, isBuild, isMove, isRandom;
    /**
     * Each prompt begins with a space, so it reads correctly when appended directly after
     * preceding text.
     */
    public final String prompt;

    /**
     * Shorthand constructor that delegates with IsRandom.FALSE.
     */
    SantoriniState(IsAdd isAdd, IsBuild isBuild,
                   IsMove isMove, String prompt) {
        this(isAdd, isBuild, isMove, IsRandom.FALSE, prompt);
    }
    /**
     * Each flag has its own enum type, so passing the flags in the wrong order fails to compile.
     * Comparing each one with TRUE yields false for FALSE and also for null.
     */
    SantoriniState(IsAdd isAdd, IsBuild isBuild,
                   IsMove isMove, IsRandom isRandom, String prompt) {
        this.isAdd = isAdd == IsAdd.TRUE; this.isBuild = isBuild == IsBuild.TRUE;
        this.isMove = isMove == IsMove.TRUE; this.isRandom = isRandom == IsRandom.TRUE;
        this.prompt = prompt;
    }

    /**
     * Returns the default successor without side effects. Every current constant has a case, so
     * the default branch throws only for a constant that is added later without a case.
     */
    public SantoriniState advanceState() {
        switch (this) {
            // Setup runs ADD_BUILDER, PRE_SETUP, SETUP, NEXT_SETUP and then back to SETUP. Through
            // this method alone, the SETUP and NEXT_SETUP pair alternates forever.
            case ADD_BUILDER: return PRE_SETUP;
            case PRE_SETUP: return SETUP;
            case SETUP: return NEXT_SETUP;
            case NEXT_SETUP: return SETUP;
            // Unlike ADD_BUILDER, the Gaea add goes straight to END_OF_TURN rather than into the
            // setup chain.
            case GAEA_ADD_BUILDER: return END_OF_TURN;
            case START_OF_TURN_GERAS: return END_OF_TURN;
            case GERAS_SKIP_TURN: return END_OF_TURN;
            case MOVE_BUILDER_UP: return BUILD;
            case MOVE_BUILDER_NOT_UP: return BUILD;
            case MOVE_BUILDER_NOT_DOWN: return BUILD;
            // MOVE_BUILDER_LEVEL returns itself, so after Hermes the state stays at that
            // level-move state until something else changes it.
            case MOVE_BUILDER_HERMES: return MOVE_BUILDER_LEVEL;
            case MNEMOSYNE_WORKER_TOKEN: return BUILD;
            case TYCHE_DRAW: return END_OF_TURN;
            case CHELONE_BUILD_AFTER_PASS: return END_OF_TURN;
            // ICARUS_CHOOSE advances to ICARUS_THROW, which then advances to MOVE_BUILDER and
            // rejoins the normal move-then-build flow.
            case ICARUS_CHOOSE: return ICARUS_THROW;
            // Both Chaos paths take two steps: CHAOS_DRAW goes to CHAOS_END_OF_TURN, and
            // CHAOS_DRAW_EXTRA_TURN goes to CHAOS_EXTRA_TURN. Each path then ends at
            // START_OF_TURN.
            case CHAOS_DRAW: return CHAOS_END_OF_TURN;       // draw a card
            case CHAOS_END_OF_TURN: return START_OF_TURN;    // follow card effect
            case CHAOS_DRAW_EXTRA_TURN: return CHAOS_EXTRA_TURN;
            case CHAOS_EXTRA_TURN: return START_OF_TURN;
            // Main loop trace: START_OF_TURN gives MOVE_BUILDER, which gives BUILD, which gives
            // END_OF_TURN, which gives START_OF_TURN again.
            case BUILD: return END_OF_TURN;
            case END_OF_TURN: return START_OF_TURN;
            case MOVE_TALUS: return END_OF_TURN;
            case MOVE_CARYATIDS: return END_OF_TURN;
            case MOVE_WIND: return END_OF_TURN;
            case OCEANUS_PLACE: return END_OF_TURN;
            case MOVE_BUILDER_EOT: return END_OF_TURN;
            case CHARYBDIS_PLACE: return END_OF_TURN;
            case HYDRA_EOT: return END_OF_TURN;
            case NEMESIS_SWAP: return END_OF_TURN;
            case MNEMOSYNE_BUILD_TOKEN: return END_OF_TURN;
            case CRAZE_WORKER: return END_OF_TURN;
            case SCARE_WORKER: return END_OF_TURN;
            case CASTOR_POLLUX_BUILD_OR_PASS: return END_OF_TURN;
            case CASTOR_POLLUX_BUILD_OR_MOVE: return END_OF_TURN;
            case ARES_REMOVE_BLOCK: return END_OF_TURN;
            case CADMUS_ADD: return END_OF_TURN;
            case ICARUS_THROW: return MOVE_BUILDER;
            case KHIONE_THROW: return END_OF_TURN;
            case KHIONE_PLACE: return END_OF_TURN;
            case START_OF_TURN: return MOVE_BUILDER;
            // PHILOTES_CARDS and MNEMOSYNE_UNDO are pre-move choices; both advance into
            // MOVE_BUILDER.
            case PHILOTES_CARDS: return MOVE_BUILDER;
            case MNEMOSYNE_UNDO: return MOVE_BUILDER;
            // EXTRA_TURN goes to START_OF_TURN, and both TYCHE_BONUS_TURN and CHELONE_CHOICE route
            // through it.
            case EXTRA_TURN: return START_OF_TURN;
            case TYCHE_BONUS_TURN: return EXTRA_TURN;
            case CHELONE_CHOICE: return EXTRA_TURN;
            case MOVE_BUILDER: return BUILD;
            case DIONYSUS_EXTRA_TURN: return BUILD;
            // BUILD_ONCE_OR_TWICE advances to BUILD_MAYBE, which advances to END_OF_TURN, giving
            // at most two build states in sequence.
            case BUILD_ONCE_OR_TWICE: return BUILD_MAYBE;
            // METIS, PROCRUSTES, BUILD_DOME, MOVE_BUILDER_LEVEL, REMOVE_WORKER and
            // MEDEA_REMOVE_BLOCK all return themselves, so repeated calls stay in the same state.
            case METIS: return METIS;
            case PROCRUSTES: return PROCRUSTES;
            case MOVE_ODYSSEUS: return BUILD;
            case BUILD_MAYBE: return END_OF_TURN;
            case BUILD_DOME: return BUILD_DOME;
            case SISYPHUS_PULL: return BUILD;
            case MOVE_BUILDER_LEVEL: return MOVE_BUILDER_LEVEL;
            case REMOVE_WORKER: return REMOVE_WORKER;
            case MEDEA_REMOVE_BLOCK: return MEDEA_REMOVE_BLOCK;
            // Cadmus runs CADMUS_REMOVE, then CADMUS_TOOTH, then CADMUS_ADD, then END_OF_TURN.
            case CADMUS_TOOTH: return CADMUS_ADD;
            case CADMUS_REMOVE: return CADMUS_TOOTH;
            default: throw new UnsupportedOperationException("Unrecognised state");
        }
    }
}
