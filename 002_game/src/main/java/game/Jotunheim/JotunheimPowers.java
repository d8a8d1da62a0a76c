package game.Jotunheim;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import game.Jotunheim.actions.Build;
import game.Jotunheim.actions.BuildDome;
import game.Jotunheim.actions.JotunheimCompositeAction;
import game.Jotunheim.actions.PlaceBuilder;
import game.Jotunheim.actions.PlaceToken;
import game.Jotunheim.actions.Push;
import game.Jotunheim.actions.SpecialTurn;
import game.Jotunheim.actions.Swap;
import game.Jotunheim.state.JotunheimState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The powers a Jotunheim player may hold: the data the game reads (pieces, flags, card text) and
 * the parts of each power's rules that are not written into JotunheimGame itself.
 * <p>
 * flags: bits 0-4 are bans (0x1 no 3-player games, 0x2 no 4-player games, 0x4 buggy, 0x8 wrong,
 * 0x10 experimental), 0x2000 marks a once-per-game (heroic) power, and every bit outside 0x301f is
 * given to each opponent at the start. powerFlags: 0x1 female pieces, 0x2 placement on the
 * perimeter, 0x4 placement opposite the first piece, 0x8 and 0x2000 a setup phase after or before
 * placement, 0x10 Chaos may draw it, 0x200 the game cannot be played. globalFlag is or-ed into the
 * game-wide flags while the power is in play.
 */
public enum JotunheimPowers {
	/**
	 * The player without a power: no card text, no flags, and a category of its own, so the
	 * filters can keep it apart.
	 */
	MAN("Man", Category.MAN_ONLY, 3, 3, 0, 0, 0, ""),
	PAN("Pan", Category.BASIC, 3, 3, 0, 0x10, 0, "Win if your prize moves down two or more levels."),
	ATLAS("Atlas", Category.BASIC, 3, 3, 0, 0x10, 0, "Your rescuer may build a dome at any level."),
	ATHENA("Athena", Category.BASIC, 3, 3, 0, 0x10, 0, "If your prize moved up on your last turn, opponent pieces cannot move up this turn."),
	/**
	 * flags 0x400 lies outside 0x301f, so per the rules above it is given to each opponent.
	 * powerFlags 0x10 lets Chaos draw it.
	 */
	HERA("Hera", Category.ADVANCED, 3, 3, 0x400, 0x10, 0, "An opponent cannot win by moving into a perimeter space."),
	ARTEMIS("Artemis", Category.BASIC, 3, 3, 0, 0x10, 0, "Your rescuer may move one additional time, but not back to its initial space. Spaces marked by Artemis cannot be built on."),
	HEPHAESTUS("Hephaestus", Category.BASIC, 3, 3, 0, 0x10, 0, "Spaces marked by Hephaestus block every piece except Hephaestus' own."),
	PROMETHEUS("Prometheus", Category.BASIC, 3, 3, 0, 0x10, 0, "Spaces marked by Prometheus cannot be entered or built on by opponents."),
	GLEIPNIR("Gleipnir", Category.ADVANCED, 3, 3, 0x10, 0, 0, "After building, place a fetter token where you built: an opposing piece on it may only move diagonally if your prize moved, orthogonally otherwise."),
	ARIADNE("Ariadne", Category.ADVANCED, 3, 3, 0x40000, 0, 0, "When you build, you may also lay a maze token (orthogonal or diagonal) on the space built on; an opposing piece on a maze space may move only in its direction."),
	DAEDALUS("Daedalus", Category.ADVANCED, 3, 3, 0x40000, 0, 0, "As Ariadne; after its first step your rescuer may go on from maze space to maze space in their directions, even through occupied or domed ones."),
	ALCIS("Alcis", Category.ADVANCED, 3, 3, 0x10, 0, 0, "The divine twins: you win by moving up to level 3 only while another of your pieces is already on level 3."),
	HARPIES("Harpies", Category.ADVANCED, 3, 3, 0x10000, 0, 0, "Opposing pieces moved by their owner keep sliding in the same direction while the next space is at the same level or lower."),
	CHARYBDIS("Charybdis", Category.ADVANCED, 3, 3, 0, 0, 0x100, "After building, place one of your two whirlpool tokens: a piece entering a whirlpool is moved to the other whirlpool."),
	YGGDRASIL("Yggdrasil", Category.ADVANCED, 3, 3, 0x10, 0, 0, "A piece standing on one of your tree tokens cannot move."),
	CARYATIDS("Caryatids", Category.ADVANCED, 3, 3, 0, 0x8, 0, "Before the first turn, raise a statue on a free ground space; statues block movement and may be moved orthogonally in place of building."),
	CARYATIDS2("Caryatids (diagonal)", Category.ADVANCED, 3, 3, 0x10, 0x8, 0, "As Caryatids, but the statues move diagonally and only from empty spaces."),
	LYSSA("Lyssa", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Madness may fall on your own pieces as well as on your opponents'."),
	BELLEROPHON("Bellerophon", Category.ADVANCED, 3, 3, 0x2000, 0, 0, "Once per game, your prize may move up two levels."),
	HELIOS("Helios", Category.ADVANCED, 3, 3, 0, 0, 0, "Your prize may move again at the end of your turn, followed by your rescuers."),
	HADES("Hades", Category.ADVANCED, 3, 3, 0x40, 0x10, 0, "Opposing pieces cannot move down."),
	CLIO("Clio", Category.ADVANCED, 3, 3, 0, 0, 0, "Place a coin on each of the first three blocks you build."),
	CHRONUS("Chronus", Category.ADVANCED, 3, 3, 0, 0x10, 0x40, "You also win when there are at least eight complete towers on the board."),
	NAGLFAR("Naglfar", Category.ADVANCED, 3, 3, 0x10, 0, 0, "The ship of the dead: the higher the board, the stronger your position."),
	EROS("Eros", Category.ADVANCED, 3, 3, 0, 0x10, 0, "You also win if your two rescuers stand next to each other on the first level."),
	ARACHNE("Arachne", Category.ADVANCED, 3, 3, 0x10, 0, 0, "You also win when the four corners of a three by three square are complete towers or domes."),
	/**
	 * 0x80010 splits into 0x10, the experimental ban, and 0x80000, which lies outside 0x301f and
	 * so is given to each opponent.
	 */
	PAUL_ARACHNE("Arachne (web)", Category.ADVANCED, 3, 3, 0x80010, 0, 0, "Opposing rescuers next to two of your pieces are caught in the web and cannot move."),
	GERAS("Geras", Category.ADVANCED, 3, 3, 0x8000, 0, 0, "Each time an opponent builds a dome you gain a coin; spend a coin to make an opponent skip a turn."),
	MIMIR("Mimir", Category.ADVANCED, 3, 3, 0x10, 0, 0, "After building a dome you may build another dome."),
	ODIN("Odin", Category.ADVANCED, 3, 3, 0x10, 0, 0, "After building, you may remove the blocks under one of your rescuers standing on level 2 or higher, then move any piece."),
	ZEUS("Zeus", Category.ADVANCED, 3, 3, 0, 0x10, 0, "Your rescuer may build under an occupied space."),
	URANIA("Urania", Category.ADVANCED, 3, 3, 0, 0, 0, "When your rescuer builds, opposite edges of the board are neighbouring."),
	TYR("Tyr", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Your prize kills an opposing prize by moving onto its space."),
	TROLL("Troll", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Before your prize's first move you may declare that it leaves a dome behind instead of a block."),
	THORS_GOATS("Thor's Goats", Category.ADVANCED, 3, 3, 0x10, 0, 0, "A goat that is killed may be resurrected next to your prize."),
	FENRIR("Fenrir", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Your prize may leap over a neighbour; an opposing piece beyond the landing space is killed."),
	HEIMDALL("Heimdall", Category.ADVANCED, 3, 3, 0x800010, 0, 0, "Opposing prizes cannot move into the line behind your prize; if your prize is threatened, your rescuer may act again."),
	/**
	 * 0x2010 marks a heroic power (0x2000) that is also experimental (0x10).
	 */
	AUSTRI("Austri", Category.ADVANCED, 3, 3, 0x2010, 0, 0, "Once per game, forgo moving your prize to move both rescuers, one after the other; then either of them builds or removes a block."),
	GUNGNIR("Gungnir", Category.ADVANCED, 3, 3, 0x10, 0, 0, "At the start of your turn, win if an unprotected opposing prize lies in a clear line from your prize, no higher than it."),
	SIGYN("Sigyn", Category.ADVANCED, 3, 3, 0x10, 0, 0, "After building, your next piece of interest is the opposing prize."),
	POSEIDON("Poseidon", Category.ADVANCED, 3, 3, 0x2000, 0, 0, "Once per game, after building, your unmoved rescuer may act again."),
	LOKI("Loki", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Move your prize, move a rescuer and build in any order."),
	TALUS("Europa & Talus", Category.ADVANCED, 3, 3, 0, 0, 0, "After building, you may move your Talus token to a space next to your rescuer; no piece may enter the Talus space."),
	HORUS("Horus", Category.ADVANCED, 3, 3, 0x10, 0, 0, "When a rescuer next to your prize moves, your prize may follow into the space it left."),
	JIZO("Jizo", Category.ADVANCED, 3, 3, 0x10, 0, 0, "When a rescuer moves, another of your pieces must follow into the space it left."),
	SKADI("Skadi", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Your pieces may keep skating in the direction of their move."),
	JORMUNGAND("Jormungand", Category.ADVANCED, 3, 3, 0x10, 0, 0, "The world serpent: spaces your pieces leave are marked, and opponents cannot move onto your marks; your prize may wrap around the board edges."),
	INESA("Inesa", Category.ADVANCED, 3, 3, 0x10, 0, 0, "When a rescuer moves, it may pull an adjacent opposing piece into the space it left."),
	OCEANUS("Oceanus", Category.ADVANCED, 3, 3, 0, 0, 0, "After building, place an ocean token on a space of your choice."),
	VALKYRIES("Valkyries", Category.ADVANCED, 3, 3, 0x10, 0, 0, "When a rescuer moves, it may pull any adjacent piece into the space it left."),
	PYGMALION_GALATEA("Pygmalion & Galatea", Category.ADVANCED, 3, 3, 0, 0, 0, "Instead of moving, your rescuer may swap with a neighbouring complete tower: it leaves a dome on its own level, stands on the tower's space, now level 1, and builds."),
	BALDR("Baldr", Category.ADVANCED, 3, 3, 0x10, 0, 0, "After three turns, your next build (not a removal) gives you an extra turn."),
	ICARUS("Icarus", Category.ADVANCED, 3, 3, 0, 0, 0, "After moving your prize, stake coins on a flight: your rescuer may then fly that many spaces, but a failed flight ends your move."),
	ICARUS_UNLIMITED("Icarus (unlimited)", Category.ADVANCED, 3, 3, 0x10, 0, 0, "As Icarus, but the flight is resolved at once and may be as long as the coins allow."),
	TYCHE("Tyche", Category.ADVANCED, 3, 3, 0, 0, 0, "After building, draw: you may gain a bonus turn, up to six times a game."),
	KHIONE("Khione", Category.ADVANCED, 3, 3, 0x20000, 0, 0, "After building, throw snow: spaces may freeze at random, and frozen spaces cannot be changed."),
	CHELONE("Chelone", Category.ADVANCED, 3, 3, 0, 0, 0, "Each turn adds one to your count, up to four; when it is three or more, after your build you may spend three for an extra turn."),
	ATE("Ate", Category.ADVANCED, 3, 3, 0, 0, 0, "All pieces but your prize are mad: mad pieces cannot build domes."),
	MELPOMENE("Melpomene", Category.ADVANCED, 3, 3, 0, 0x8, 0, "Once the pieces are placed, select an opposing rescuer: it becomes tragic, and unless a power that marks the board is in play, a tragic piece cannot build a dome on level 3 or win by moving."),
	MAKER("Maker", Category.ADVANCED, 3, 3, 0x10, 0, 0, "After removing a block, you must build."),
	MNEMOSYNE("Mnemosyne", Category.ADVANCED, 3, 3, 0, 0, 0, "After your turn, leave memory tokens; at the start of your next turn you may return your pieces and blocks to their marked places."),
	EPIMETHEUS("Epimetheus", Category.ADVANCED, 3, 3, 0, 0, 0, "After building, your rescuer may move again, but not up."),
	MANIAE("Maniae", Category.ADVANCED, 3, 3, 0x2000, 0, 0, "Once per game, after building, select an opposing rescuer: it becomes mad."),
	POLYPHEMUS("Polyphemus", Category.ADVANCED, 3, 3, 0x2000, 0, 0, "Once per game, after building, build up to two domes at any level on any unoccupied spaces."),
	YMIR("Ymir", Category.ADVANCED, 3, 3, 0x2010, 0, 0, "Once per game, forgo moving to build domes on any unoccupied spaces."),
	THESEUS("Theseus", Category.ADVANCED, 3, 3, 0x2000, 0, 0, "Once per game, after building, kill an opposing piece two levels above your rescuer."),
	MEDUSA("Medusa", Category.ADVANCED, 3, 3, 0, 0, 0, "At the end of your turn, opposing pieces below your pieces are turned to stone."),
	ODYSSEUS("Odysseus", Category.ADVANCED, 3, 3, 0x2000, 0, 0, "Once per game, before your rescuer moves, move any number of opposing pieces next to yours to unoccupied corner spaces."),
	PROTEUS("Proteus", Category.ADVANCED, 3, 3, 0, 0, 0, "After building, you may remove a block instead of building."),
	SINDRI("Sindri", Category.ADVANCED, 3, 3, 0x10, 0, 0, "After building a dome, you may build or remove again."),
	RHEA("Rhea", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Your first rescuer must build after removing; your second rescuer may move up to two times."),
	SURT("Surt", Category.ADVANCED, 3, 3, 0x400010, 0, 0, "Opposing rescuers next to both of your rescuers burn when your prize moves."),
	ERINYES("Erinyes", Category.ADVANCED, 3, 3, 0, 0, 0, "Either of your rescuers may build, not only the one that moved."),
	FREYA_APHRODITE("Freya & Aphrodite", Category.ADVANCED, 3, 3, 0x20, 0, 0, "An opposing piece that starts next to your prize must end its move next to your prize."),
	AEOLUS_LULL("Aeolus (lull)", Category.ADVANCED, 3, 3, 0x10, 0, 0, "As Aeolus, but the wind may be calmed."),
	SISYPHUS("Sisyphus", Category.ADVANCED, 3, 3, 0, 0, 0, "Your rescuer may push a block ahead of it, or pull a dome to the space it left."),
	CHARON("Charon", Category.ADVANCED, 3, 3, 0, 0, 0, "Before your rescuer moves, it may ferry an adjacent opposing piece to the unoccupied space on its other side; then that rescuer moves."),
	APOLLO("Apollo", Category.BASIC, 3, 3, 0, 0x10, 0, "Your rescuer may move into an opposing piece's space by forcing it into the space you left."),
	/**
	 * Five pieces, but only three are placed at the start. Slots 3 and 4 are for new workers, and
	 * setupGame points Gaea's counter at slot 3 (deploy).
	 */
	GAEA("Gaea", Category.ADVANCED, 5, 3, 0, 0, 0x80, "Each time a dome is built, you may place a new worker next to it."),
	/**
	 * powerFlags 0x2000 puts Chaos's setup before placement, where setupActionsEarly sends it to
	 * its first draw.
	 */
	CHAOS("Chaos", Category.ADVANCED, 3, 3, 0, 0x2000, 0x200, "Draw a new power from the deck before the game, and again whenever a dome is built."),
	HYDRA("Hydra", Category.ADVANCED, 5, 5, 0x10, 0, 0, "You have five pieces: each new one is placed next to the piece placed two before it."),
	CIRCE("Circe", Category.ADVANCED, 3, 3, 0, 0, 0, "While the opposing rescuers are not next to each other, you have their power."),
	SLEIPNIR("Sleipnir", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Your rescuer may move up to three spaces in a straight line."),
	OUREA("Ourea", Category.ADVANCED, 3, 3, 0x4000, 0, 0, "Opponents who can build next to your pieces must do so."),
	MINOTAUR("Minotaur", Category.BASIC, 3, 3, 0, 0x10, 0, "Your rescuer may push an adjacent opposing piece one space straight back."),
	LIMUS("Limus", Category.ADVANCED, 3, 3, 0x100, 0x10, 0, "Opponents cannot build on spaces next to your pieces, except domes on level 3."),
	HYPNUS("Hypnus", Category.ADVANCED, 3, 3, 0x200, 0x10, 0, "If one of an opponent's rescuers is higher than the others, it cannot move."),
	PANDORA("Pandora", Category.ADVANCED, 3, 3, 0x2000, 0, 0, "Once per game, forgo moving to open the box: every opposing block and dome is lowered by one level."),
	OLDHERA("Hera (old)", Category.ADVANCED, 3, 3, 0x800, 0, 0, "An opponent can only win by moving next to your pieces."),
	NEMESIS("Nemesis", Category.ADVANCED, 3, 3, 0, 0, 0, "After building, if none of your pieces neighbours an opponent, you may swap places with two opposing pieces."),
	ACHILLES("Achilles", Category.ADVANCED, 3, 3, 0x2000, 0, 0, "Once per game, a rescuer may build before it moves; it then moves and builds as usual."),
	/**
	 * Four pieces, three placed: slot 3 (deploy) is the reserve worker that extraRescuerMoves
	 * places once it is still -1.
	 */
	JASON("Jason", Category.ADVANCED, 4, 3, 0x2000, 0, 0, "Once per game, instead of moving a rescuer, place your reserve worker on a free ground space on the perimeter; it then builds."),
	NORNS("Norns", Category.ADVANCED, 4, 4, 0, 0, 0, "You have three rescuers; move and build with two different ones each turn."),
	VITHAR("Vithar", Category.ADVANCED, 3, 3, 0x2010, 0, 0, "Once per game, your rescuer may tunnel through the board."),
	RATATOSK("Ratatosk", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Your prize may scurry back down after moving up."),
	HERMOD("Hermod", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Only the rescuer that moved may build blocks; your other rescuer may build a dome on level 3 instead."),
	/**
	 * powerFlags 0x11: female pieces (0x1), and Chaos may draw it (0x10).
	 */
	SELENE("Selene", Category.ADVANCED, 3, 3, 0, 0x11, 0, "Instead of your rescuer building, your prize may build a dome at any level next to it."),
	PERSEPHONE("Persephone", Category.ADVANCED, 3, 3, 0x80, 0x10, 0, "If possible, at least one opposing piece must move up."),
	COMUS("Comus", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Revelry: opposing pieces are distracted by your prize."),
	NANNA("Nanna", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Each time your rescuer moves along the perimeter, it may move again."),
	AEOLUS_TURN("Aeolus (turning)", Category.ADVANCED, 3, 3, 0x10, 0, 0, "As Aeolus, but the wind may only turn by one step."),
	ERIS("Eris", Category.ADVANCED, 3, 3, 0x100000, 0, 0, "You always know which opposing worker moved last."),
	DEMETER("Demeter", Category.BASIC, 3, 3, 0, 0x10, 0, "Your rescuer may build one additional time, but not on the same space."),
	MAGNI("Magni", Category.ADVANCED, 3, 3, 0x10, 0, 0, "After building, you must remove a block."),
	BIFROST("Bifrost", Category.ADVANCED, 5, 5, 0x10, 0, 0, "Your prize starts at the big end of the board; you also win when it crosses the bridge into the opposing half."),
	FREYR("Freyr", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Your prize may build, and then a rescuer may move."),
	HESTIA("Hestia", Category.ADVANCED, 3, 3, 0, 0x10, 0, "Your rescuer may build one additional time, but not on a perimeter space."),
	BROKKR("Brokkr", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Build up to four times, the last only while your other rescuer stands on the ground."),
	PLUTUS("Plutus", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Spend coins to buy additional builds."),
	ARES("Ares", Category.ADVANCED, 3, 3, 0, 0, 0, "After building, you may remove an unoccupied block next to your unmoved rescuer."),
	CASTOR_POLLUX("Castor & Pollux", Category.ADVANCED, 3, 3, 0, 0, 0, "After your prize moves, move both rescuers, or build or remove a block with each of them; after its build the first may remove a block instead."),
	TERPSICHORE("Terpsichore", Category.ADVANCED, 4, 3, 0, 0, 0, "All your rescuers must move, then all must build."),
	DIONYSUS("Dionysus", Category.ADVANCED, 3, 3, 0, 0, 0, "Each time you complete a tower, take an extra turn with an opposing piece."),
	HEL("Hel", Category.ADVANCED, 3, 3, 0x10, 0, 0, "The realm of the dead: pieces you kill stay in your keeping."),
	NJORD("Njord", Category.ADVANCED, 3, 3, 0x10, 0, 0, "The sea is calm for you: winds do not hinder your pieces."),
	AEOLUS("Aeolus", Category.ADVANCED, 3, 3, 0, 0, 0, "After building, set the wind in any direction: no piece may move against the wind."),
	NOTOS("Notos", Category.ADVANCED, 3, 3, 0x10, 0, 0, "After building, you may turn the wind to a neighbouring direction."),
	ZEPHYR("Zephyr", Category.ADVANCED, 3, 3, 0x10, 0, 0, "After building, you may raise the wind in any direction or calm it."),
	FORSETI("Forseti", Category.ADVANCED, 3, 3, 0x10, 0, 0, "After your rescuer moves, your other rescuer moves as well and builds."),
	ULLR("Ullr", Category.ADVANCED, 3, 3, 0x10, 0, 0, "A rescuer next to your prize may move twice."),
	VOLUR("Volur", Category.ADVANCED, 3, 3, 0x2000, 0, 0, "Once per game, after building, foresee an opposing piece: until your next turn it cannot move."),
	VALI("Vali", Category.ADVANCED, 3, 3, 0x10, 0, 0, "After your rescuer moves, your other rescuer moves and then builds."),
	HODR("Hodr", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Your rescuer may move twice, but not through its starting space."),
	IDUNN("Idunn", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Build on the space your rescuer left, or as high as level 3."),
	TRITON("Triton", Category.ADVANCED, 3, 3, 0, 0, 0, "Each time your piece moves into a perimeter space, it may move again."),
	TRITON_RESCUER("Triton (rescuer)", Category.ADVANCED, 3, 3, 0, 0, 0, "Each time your rescuer moves into a perimeter space, it may move again."),
	KVASIR("Kvasir", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Your prize may move twice in a turn."),
	DVALIN("Dvalin", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Your rescuer may tunnel through opposing pieces."),
	NYX("Nyx", Category.ADVANCED, 3, 3, 0, 0, 0, "While the number of complete towers is odd, opponents lose their powers."),
	HERMES("Hermes", Category.BASIC, 3, 3, 0, 0x10, 0, "Your rescuers may move any number of times on the same level."),
	EIR("Eir", Category.ADVANCED, 3, 3, 0x10, 0, 0, "If your rescuer ends on the ground, it may build one additional time."),
	FULLA("Fulla", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Your rescuer may move twice without passing its starting space."),
	SAGA("Saga", Category.ADVANCED, 3, 3, 0x10, 0, 0, "Your rescuer may only move next to your other rescuer, but as far as it likes."),
	SOL("Sol", Category.ADVANCED, 3, 3, 0x10, 0, 0, "The sun rises: your prize may climb at the start of your turn."),
	MANI("Mani", Category.ADVANCED, 3, 3, 0x10, 0, 0, "The moon wanes: your prize may descend at the end of your turn."),
	ADONIS("Adonis", Category.ADVANCED, 3, 3, 0x2000, 0, 0, "Once per game, after building, choose an opposing piece: if possible, it must end its next turn next to one of your pieces.");

	/** Where a power comes from, for the selection filters. */
	enum Category {
		/**
		 * term is the word the selection filters match; descriptors adds it first.
		 */
		MAN_ONLY("Man"), BASIC("Basic"), ADVANCED("Advanced");

		final String term;

		Category(String term) {
			this.term = term;
		}
	}

	/** Name shown on cards and used in game definitions. */
	public final String displayName;
	/** Rules text shown on the card; empty for a player without a power. */
	public final String powerDescription;
	/**
	 * Bit meanings are in the class comment. descriptors reads the ban bits 0x1-0x10, while
	 * modifyPrompt and inspectState read the heroic bit 0x2000.
	 */
	public final int flags;
	public final int powerFlags;
	public final int globalFlag;
	/** Step rules the power ignores: 0x20 means it is not held back by Freya. */
	public final int tricky;
	/** Number of pieces, the prize included. */
	public final int count;
	/** Number of pieces placed before the game starts. */
	public final int deploy;
	/**
	 * Private: read only through descriptors.
	 */
	private final Category category;

	/**
	 * The argument order is that of the constant list: name, category, count, deploy, flags,
	 * powerFlags, globalFlag, then the card text.
	 */
	JotunheimPowers(String displayName, Category category, int count, int deploy, int flags, int powerFlags, int globalFlag, String powerDescription) {
		this.displayName = displayName;
		this.category = category;
		this.count = count;
		this.deploy = deploy;
		this.flags = flags;
		this.powerFlags = powerFlags;
		this.globalFlag = globalFlag;
		// Multi-step movers are not held back by Freya between their steps
		switch (name()) {
			case "HERMES": case "TRITON": case "TRITON_RESCUER": case "NANNA": case "DAEDALUS":
				this.tricky = 0x20;
				break;
			default:
				this.tricky = 0;
		}
		this.powerDescription = powerDescription;
	}

	@Override
	public String toString() {
		return displayName;
	}

	/**
	 * @param name display name or constant name, in any case
	 * @return the power
	 * @throws IllegalArgumentException if no power has that name
	 */
	public static JotunheimPowers toPower(String name) {
		// Surrounding spaces are ignored. A null name throws NullPointerException here, not
		// IllegalArgumentException.
		String wanted = name.trim();
		// The first match in declaration order wins, so a display name equal to a later constant's
		// name would shadow that constant.
		for (JotunheimPowers p : values())
			if (p.displayName.equalsIgnoreCase(wanted) || p.name().equalsIgnoreCase(wanted))
				return p;
		throw new IllegalArgumentException("Unknown Jotunheim power: " + name);
	}

	/**
	 * The terms the selection filters match: the category, the player counts it suits, the ban
	 * reasons, "Hero" and "ExtraWorkers", and the power's own names.
	 */
	public List<String> descriptors() {
		List<String> terms = new ArrayList<>();
		terms.add(category.term);
		// Always listed, since no flag bit bans two-player games.
		terms.add("2P");
		// A clear ban bit means the power suits that player count; flags 0x10, for example, gives
		// 2P, 3P, 4P and Experimental.
		if ((flags & 0x1) == 0) terms.add("3P");
		if ((flags & 0x2) == 0) terms.add("4P");
		if ((flags & 0x4) != 0) terms.add("Buggy");
		if ((flags & 0x8) != 0) terms.add("Wrong");
		if ((flags & 0x10) != 0) terms.add("Experimental");
		if ((flags & 0x2000) != 0) terms.add("Hero");
		// More than three pieces: Gaea (5), Hydra (5), Bifrost (5), Jason (4), Norns (4),
		// Terpsichore (4).
		if (count > 3) terms.add("ExtraWorkers");
		terms.add(displayName);
		terms.add(name());
		// A new list is built on each call and handed out read-only.
		return Collections.unmodifiableList(terms);
	}

	/** Adds the actions of the player to move. */
	public void generate(JotunheimGame game) {
		// Every power adds the same basic movements here.
		game.addBasicMovements(game.mover);
	}

	/** Prepares the power's own state for a player, at the start or when the power is gained. */
	public void setupGame(JotunheimGame game, int player) {
		switch (this) {
			case CHAOS: {
				// {draw pending, first deck, second deck}: both decks hold every power Chaos may draw
				int size = Math.min(31, JotunheimGame.CHAOS_POWERS.length);
				int deck = (1 << size) - 1;
				game.extendedPlayerState[player] = new int[] { 0, deck, deck };
				break;
			}
			case MNEMOSYNE:
				// {0-1: cells left, 2: cell built on, 3: worker with token, 4: token cell}, -1 when unused
				game.extendedPlayerState[player] = new int[] { -1, -1, -1, -1, -1 };
				break;
			case CHARYBDIS:
				// Both whirlpools start in the same place, which marks the second one as free
				game.extendedPlayerState[player] = new int[] { 0, 0 };
				break;
			case KHIONE:
				// Pairs {cell, worker} of the workers frozen last time, none at first
				game.extendedPlayerState[player] = new int[0];
				break;
			case ERIS: {
				// The index of the worker each opponent moved last
				int[] last = new int[game.numPlayers];
				Arrays.fill(last, -1);
				game.extendedPlayerState[player] = last;
				break;
			}
			case ICARUS:
			case ICARUS_UNLIMITED:
				// The low five bits hold the stake. It starts at 1, and numRescuerMoves also reads
				// 0 as one step.
				game.playerStateFlags[player] = (game.playerStateFlags[player] & ~0x1f) | 1;
				break;
			case GAEA:
				// Gaea's counter is the slot of her next new worker, the first after those placed at the start
				setCount(game, player, deploy);
				break;
			case BROKKR:
				// Four builds each turn; endOfTurn puts the counter back to 4.
				setCount(game, player, 4);
				break;
			case CLIO:
				// Three coins, one spent on each block Clio builds
				setCount(game, player, 3);
				break;
			case PLUTUS:
				// Two coins to start; endOfTurn adds one each turn, up to 31.
				setCount(game, player, 2);
				break;
			case HESTIA:
			case EIR:
				// 31 marks that no extra build has been made yet
				setCount(game, player, 31);
				break;
			default:
				break;
		}
	}

	/**
	 * Undoes the power's own state when its player loses or gives the power up. Chaos keeps its
	 * decks here, since it gives up each power it draws through this call.
	 */
	public void lose(JotunheimGame game, int player) {
		switch (this) {
			case MNEMOSYNE:
			case CHARYBDIS:
			case ERIS:
			case KHIONE:
				// Only the arrays setupGame made are dropped; counters in the low flag bits stay
				// as they are.
				game.extendedPlayerState[player] = null;
				break;
			default:
				break;
		}
	}

	/** Board flags the power's tokens and marks use; they are cleared when the player leaves. */
	public int boardCurseMask() {
		switch (this) {
			case HEPHAESTUS: case PROMETHEUS: case GLEIPNIR: case ARIADNE: case DAEDALUS: case HARPIES: case CHARYBDIS: case YGGDRASIL: case CARYATIDS: case CARYATIDS2: case CLIO: case URANIA: case TALUS: case JORMUNGAND: case OCEANUS: case KHIONE: case MNEMOSYNE: case AEOLUS_LULL: case AEOLUS_TURN: case AEOLUS: case NOTOS: case ZEPHYR: case VOLUR:
				return JotunheimConstants.M_CURSES;
			default:
				return -1;
		}
	}

	/** How the power's tokens and owned blocks are drawn, one style per token kind. */
	public JotunheimTokenStyles[] styleOwnedBlocks() {
		switch (this) {
			case GLEIPNIR:
				return new JotunheimTokenStyles[] { JotunheimTokenStyles.COIN_DIAG, JotunheimTokenStyles.COIN_ORTHO, JotunheimTokenStyles.COIN_ORTHO };
			case ARIADNE: case DAEDALUS:
				return new JotunheimTokenStyles[] { JotunheimTokenStyles.COIN_ORTHO, JotunheimTokenStyles.COIN_DIAG };
			case CHARYBDIS:
				return new JotunheimTokenStyles[] { JotunheimTokenStyles.COIN_SQUARE };
			case YGGDRASIL: case TALUS:
				return new JotunheimTokenStyles[] { JotunheimTokenStyles.CUBE };
			case CARYATIDS: case CARYATIDS2:
				return new JotunheimTokenStyles[] { JotunheimTokenStyles.ALL_BLOCKS };
			case CLIO:
				return new JotunheimTokenStyles[] { JotunheimTokenStyles.TOP_BLOCK };
			case MNEMOSYNE:
				return new JotunheimTokenStyles[] { JotunheimTokenStyles.COIN, JotunheimTokenStyles.COIN_SQUARE, JotunheimTokenStyles.CUBE };
			default:
				// A new array on each call, so a caller may change it without affecting other
				// calls.
				return new JotunheimTokenStyles[] { JotunheimTokenStyles.COIN };
		}
	}

	/** State a turn of the player starts in. */
	public JotunheimState startState(JotunheimGame game, int player) {
		// Loki's turn starts in ANYTHING, which matches its card: prize move, rescuer move and
		// build in any order.
		if (this == LOKI)
			return JotunheimState.ANYTHING;
		return JotunheimState.MOVE_PRIZE;
	}

	/** State after the prize has moved. */
	public JotunheimState afterPrizeState(JotunheimGame game, int player) {
		switch (this) {
			case ARTEMIS:
				return JotunheimState.MOVE_BUILDER_2;
			case ICARUS: case ICARUS_UNLIMITED:
				return JotunheimState.ICARUS_CHOOSE;
			case CASTOR_POLLUX:
				return JotunheimState.CASTOR_POLLUX_BUILD_OR_MOVE;
			default:
				return JotunheimState.MOVE_BUILDER;
		}
	}

	/** Steps the prize may take in one move. */
	public int numPrizeMoves(JotunheimGame game, int player) {
		switch (this) {
			case FENRIR: case KVASIR:
				return 2;
			default:
				return 1;
		}
	}

	/** Steps a rescuer may take in one move. */
	public int numRescuerMoves(JotunheimGame game, int player) {
		switch (this) {
			case ARTEMIS: case RHEA: case ULLR: case VALI: case HODR: case EIR: case FULLA:
				return 2;
			case DAEDALUS: case NANNA: case TRITON: case TRITON_RESCUER:
				// A cap of eight steps for the chained movers. These four, with Hermes, are the
				// tricky powers that Freya does not hold back between steps.
				return 8;
			case ICARUS: case ICARUS_UNLIMITED:
				// The stake kept in the low five bits, with a floor of one: bits 0 give 1 step,
				// bits 5 give 5.
				return Math.max(1, game.playerStateFlags[player] & 0x1f);
			case SLEIPNIR: case DVALIN: case HERMES: case SAGA:
				return 3;
			default:
				return 1;
		}
	}

	/** State after a single step from man to cell, when the normal next state is next. */
	public JotunheimState stepNextState(JotunheimGame game, int player, int man, int cell, JotunheimState next) {
		switch (this) {
			case MNEMOSYNE:
				// A rescuer that moved may leave a memory token before building
				return next == JotunheimState.BUILD_OR_REMOVE && JotunheimGame.pieceIdx(game.board[man]) != 0
						? JotunheimState.MNEMOSYNE_WORKER_TOKEN : next;
			case SISYPHUS:
				// A dome next to the space left may be pulled into it
				return next == JotunheimState.BUILD_OR_REMOVE && game.sisyphusPullDome(player, true, man)
						? JotunheimState.SISYPHUS_PULL : next;
			case AUSTRI:
				// On the special turn (step 1) the other rescuer moves next
				return (game.playerStateFlags[player] & 0x1f) == 1 && game.otherRescuer(player, man) != -1
						? JotunheimState.MOVE_BUILDER : next;
			case CASTOR_POLLUX:
				// A rescuer moved instead of building: the other rescuer moves as well
				return game.state == JotunheimState.CASTOR_POLLUX_BUILD_OR_MOVE && game.otherRescuer(player, man) != -1
						? JotunheimState.MOVE_BUILDER : next;
			case FORSETI:
				// After the first rescuer's step the other rescuer moves
				return game.last == -1 && game.otherRescuer(player, man) != -1 ? JotunheimState.MOVE_BUILDER : next;
			default:
				return next;
		}
	}

	/** Moves a rescuer may make besides the ordinary steps. */
	public void extraRescuerMoves(JotunheimGame game, int player) {
		// Worked out once, before the switch: every action added below moves on to the state after
		// the current one.
		JotunheimState next = game.state.advanceState();
		switch (this) {
			case APOLLO:
				for (int man : rescuers(game, player))
					for (int to : JotunheimConstants.onboardNeighbours[man])
						if (isOpposingPiece(game, player, to) && game.canStep(player, man, to, false, false)) {
							// XOR of the two step hashes, this piece onto the opponent's cell and
							// the opponent onto this piece's cell; XOR gives the same value in
							// either order.
							long h = game.hashForStep(man, to, false, false, false) ^ game.hashForStep(to, man, false, true, false);
							game.actions.add(new Swap(h, man, to, next));
						}
				break;
			case MINOTAUR:
				for (int man : rescuers(game, player))
					for (int to : JotunheimConstants.onboardNeighbours[man]) {
						if (!isOpposingPiece(game, player, to) || !game.canStep(player, man, to, false, false)) continue;
						// nextCell[a][b] is the cell past b on the line from a, or -1 off the
						// board. Here it is the space the opposing piece is pushed into.
						int push = JotunheimConstants.nextCell[man][to];
						// The target must be unowned, below height 4 and not protected; otherwise
						// that push is not offered.
						if (push == -1 || JotunheimGame.owner(game.board[push]) != 0 || JotunheimGame.height(game.board[push]) >= 4
								|| game.protectedCell(player, push, true, false))
							continue;
						long h = game.hashForStep(man, to, false, false, false) ^ game.hashForStep(to, push, false, true, false);
						// The flag is true when the pushed piece is the opposing prize (piece
						// index 0).
						game.actions.add(new Push(h, man, to, push, JotunheimGame.pieceIdx(game.board[to]) == 0, next));
					}
				break;
			case PANDORA:
				if ((game.playerStateFlags[player] & 0x2000) == 0) {
					// Opening the box lowers every unprotected opposing block by one level
					long h = game.fhashes[player][31];
					for (int cell = 0; cell < game.board.length; cell++) {
						int contents = game.board[cell];
						int height = JotunheimGame.height(contents);
						if (height == 0 || height == 4 || JotunheimGame.owner(contents) == player || game.protectedCell(player, cell)) continue;
						// Height 2 becomes 1 and height 6 becomes 2; heights 0 and 4 were skipped
						// above.
						h ^= game.hashes[height][cell] ^ game.hashes[height - (height > 4 ? 4 : 1)][cell];
					}
					game.actions.add(new SpecialTurn(h, "Open Pandora's box", JotunheimState.BUILD_OR_REMOVE));
				}
				break;
			case YMIR:
				if ((game.playerStateFlags[player] & 0x2000) == 0)
					game.actions.add(new SpecialTurn(game.fhashes[player][31], "Build domes instead", JotunheimState.BUILD_DOME));
				break;
			case ACHILLES:
				// Once per game a rescuer builds before it moves; that rescuer then moves and builds
				if ((game.playerStateFlags[player] & 0x2000) == 0)
					for (int man : rescuers(game, player))
						game.buildMoves(player, man, false, JotunheimState.MOVE_BUILDER);
				break;
			case CHARON:
				// Before a rescuer moves, it may ferry an opposing neighbour to the space beyond it
				if (game.last != -1) break;
				for (int man : rescuers(game, player))
					for (int from : JotunheimConstants.onboardNeighbours[man]) {
						// The space on the far side of the rescuer, seen from the neighbour; -1
						// when that runs off the board.
						int to = JotunheimConstants.nextCell[from][man];
						if (to == -1 || !isOpposingPiece(game, player, from) || JotunheimGame.owner(game.board[to]) != 0
								|| JotunheimGame.height(game.board[to]) >= 4 || game.protectedCell(player, to, true, false))
							continue;
						// The opposing piece is moved, and the state stays MOVE_BUILDER, so the
						// rescuer still makes its own move.
						game.addMoveAction(from, to, false, false, true, JotunheimState.MOVE_BUILDER);
					}
				break;
			case ODYSSEUS:
				// The states are tested as well, so banishing goes on while in Odysseus's own
				// states even after the used bit is set.
				if ((game.playerStateFlags[player] & 0x2000) == 0 || game.state == JotunheimState.MOVE_ODYSSEUS
						|| game.state == JotunheimState.MOVE_ODYSSEUS_UP)
					game.odysseusBanishWorker(player, false);
				break;
			case PYGMALION_GALATEA:
				// A rescuer may swap with a neighbouring complete tower: its space becomes a dome on its
				// level (losing its token), and it stands on the tower's space at level 1, then builds
				for (int man : rescuers(game, player))
					for (int to : JotunheimConstants.onboardNeighbours[man]) {
						if (JotunheimGame.height(game.board[to]) != 7 || game.protectedCell(player, to)) continue;
						int height = JotunheimGame.height(game.board[man]), token = JotunheimGame.flags(game.board[man]) & 0xf;
						// A rescuer on level 2 next to a tower, for example: its cell changes from
						// height 2 to 6, and the tower's cell from 7 to 1.
						long h = game.hashForStep(man, to, false, false, false) ^ game.hashes[height][man] ^ game.hashes[height + 4][man]
								^ game.hashes[7][to] ^ game.hashes[1][to] ^ (token != 0 ? game.thashes[token][man] : 0);
						game.actions.add(new Swap(h, man, to, next));
					}
				break;
			case JASON:
				// Once per game the reserve worker is placed on a free ground space of the perimeter
				// instead of a rescuer's move, and builds
				if ((game.playerStateFlags[player] & 0x2000) == 0 && game.pieces[player][deploy] == -1)
					for (int cell : JotunheimConstants.allCells)
						if (JotunheimConstants.isPerimeter[cell] && JotunheimGame.height(game.board[cell]) == 0
								&& !game.isObstructedForMovement(player, cell))
							game.actions.add(new PlaceBuilder(game.hashForPlaceBuilder(cell, false) ^ game.fhashes[player][31], cell,
									JotunheimState.BUILD_OR_REMOVE));
				break;
			default:
				break;
		}
	}

	/** Moves the prize may make besides the ordinary steps. */
	public void extraPrizeMoves(JotunheimGame game, int player) {
		if (this == AUSTRI && (game.playerStateFlags[player] & 0x2000) == 0)
			game.actions.add(new SpecialTurn(game.fhashes[player][1] ^ game.fhashes[player][31], "Austri: move both rescuers", JotunheimState.MOVE_BUILDER));
		// Offered until bit 0x1 of the player's flags is set, and only while the prize is on the
		// board.
		if (this == TROLL && (game.playerStateFlags[player] & 1) == 0 && game.pieces[player][0] != -1)
			game.actions.add(new SpecialTurn(game.fhashes[player][1], "Troll's dome", JotunheimState.MOVE_PRIZE));
		// 3 - player names the opponent only when the players are 1 and 2, so this holds only in a
		// two-player game.
		if (this == TYR && game.pieces[player][0] != -1 && game.pieces[3 - player][0] != -1) {
			// The prize may also step onto a neighbouring opposing prize, which kills it
			int prize = game.pieces[player][0], foe = game.pieces[3 - player][0];
			if (JotunheimConstants.isAdjacent[prize][foe] && game.canStep(player, prize, foe, false, false))
				game.addMoveAction(prize, foe, true, false, false, afterPrizeState(game, player));
		}
	}

	/** Builds the power allows besides the ordinary ones. */
	public void extraBuilds(JotunheimGame game, int player) {
		if (this == IDUNN && game.last != -1) {
			// Idunn may also build up to level 3 on any unoccupied space next to the builder
			game.buildMoves(player, game.last, true, JotunheimConstants.onboardNeighbourBits[game.last], game.state.advanceState());
		}
		if (this == HERMOD && game.last != -1) {
			// The rescuer that did not move may build too; the game lets it build only domes
			int other = game.otherRescuer(player, game.last);
			if (other != -1) game.buildMoves(player, other, false, game.state.advanceState());
		}
		if (this == SELENE && game.pieces[player][0] != -1) {
			// The prize may build too; the game lets it build only domes
			game.buildMoves(player, game.pieces[player][0], false, game.state.advanceState());
		}
		if (this == ARIADNE || this == DAEDALUS) {
			// Each build may also lay a maze token on the space built on: style 0 diagonal, style 1
			// orthogonal. The token goes first, so the build (a dome may hand the turn to Gaea) acts last
			for (int i = 0, n = game.actions.size(); i < n; i++) {
				ActionInstance build = game.actions.get(i);
				if (!(build instanceof Build || build instanceof BuildDome)) continue;
				int cell = ((Add) build).cell();
				JotunheimState next = build instanceof Build ? ((Build) build).nextState : ((BuildDome) build).nextState;
				// A cell that already has a maze token gets no second one; its plain build stays
				// in the list.
				if ((JotunheimGame.flags(game.board[cell]) & JotunheimConstants.M_MAZE) != 0) continue;
				for (int style = 0; style < 2; style++) {
					JotunheimCompositeAction.Builder b = new JotunheimCompositeAction.Builder();
					b.addAction(new PlaceToken(-1, cell, style, style == 0 ? "diagonal maze" : "orthogonal maze", next));
					b.addAction(build);
					// The hash is the build's own hash plus the token's, with token kind (style +
					// 1) << 2: 4 for diagonal, 8 for orthogonal.
					game.actions.add(b.Build(build.relativeHash(null) ^ game.thashes[(style + 1) << 2][cell], cell, cell, next));
				}
			}
		}
		if (this == ERINYES) {
			// Naming a cell that is not hers lets each of her rescuers build
			for (int cell : JotunheimConstants.allCells)
				if (JotunheimGame.owner(game.board[cell]) != player) {
					game.buildMoves(player, cell, false, game.state.advanceState());
					break;
				}
		}
	}

	/** Removals the power allows besides the ordinary ones. */
	public void extraRemoves(JotunheimGame game, int player) {
		// The pass is added only when no removal was generated, so the turn cannot stall.
		if (this == MAGNI && game.actions.isEmpty())
			game.addPassAction(player);
	}

	/**
	 * Setup actions before any piece is placed, for powers with powerFlags 0x2000: Chaos goes on
	 * to the random CHAOS_DRAW turn, where it draws its first power (the draw itself passes on to
	 * the next setup step); any other player passes on to the next setup step.
	 */
	public void setupActionsEarly(JotunheimGame game, int player) {
		if (this == CHAOS)
			game.addPassAction(player, false, 0, JotunheimState.CHAOS_DRAW);
		else
			game.addPassAction(player, true, 0, JotunheimState.NEXT_SETUP);
	}

	/** Setup actions once the pieces are on the board, for powers with powerFlags 0x8. */
	public void setupActionsLate(JotunheimGame game, int player) {
		if (this == CARYATIDS || this == CARYATIDS2) {
			// The statue, the player's token on a free level-1 space, is raised before the first
			// turn; the token placement keeps its cell in the low five bits of the state flags
			long h = game.phashes[player] ^ game.phashes[game.peekNextPlayer()];
			for (int cell : JotunheimConstants.allCells) {
				int contents = game.board[cell];
				if (JotunheimGame.owner(contents) == 0 && JotunheimGame.height(contents) == 1 && (JotunheimGame.flags(contents) & 3) == 0)
					game.actions.add(new PlaceToken(h ^ game.thashes[player][cell], cell, JotunheimState.NEXT_SETUP));
			}
		}
		if (this == MELPOMENE)
			// The opposing rescuer to make tragic (the prize is never selected, as in the game's other selections)
			for (int p = 1; p <= game.numPlayers; p++)
				if (p != player)
					for (int man : rescuers(game, p))
						if (!game.protectedCell(player, man))
							game.addSelectWorker(player, man, true, JotunheimState.NEXT_SETUP);
		// Ensures at least one action, so a player with nothing to choose still moves the setup
		// on.
		if (game.actions.isEmpty())
			game.addPassAction(player, true, 0, JotunheimState.NEXT_SETUP);
	}

	/** Whether any rescuer of the player can step up a level. */
	public boolean canStepUp(JotunheimGame game, int player) {
		// Only rescuers are tested. The target must be unowned, exactly one level higher, and not
		// protected.
		for (int man : rescuers(game, player)) {
			int height = JotunheimGame.height(game.board[man]);
			for (int to : JotunheimConstants.onboardNeighbours[man]) {
				int contents = game.board[to];
				if (JotunheimGame.owner(contents) == 0 && JotunheimGame.height(contents) == height + 1
						&& !game.protectedCell(player, to, true, false))
					return true;
			}
		}
		return false;
	}

	/** Whether a rescuer can step up by exactly one level with a single step. */
	public boolean canStepUpSingle(JotunheimGame game, int player) {
		// canStepUp already tests a single step of exactly one level, so the answer is the same.
		return canStepUp(game, player);
	}

	/** Whether a piece that ended out of position may keep moving instead of losing. */
	public boolean canMoveAgain(JotunheimGame game, int player, int cell) {
		switch (this) {
			case HERMES:
				return true;
			case TRITON:
			case TRITON_RESCUER:
				return JotunheimConstants.isPerimeter[cell];
			default:
				return false;
		}
	}

	/** Runs when the player's turn ends. */
	public void endOfTurn(JotunheimGame game, int player) {
		switch (this) {
			case CHRONUS:
				// Chronus also wins on the towers standing when the turn ends
				game.chronusVictory();
				break;
			case BROKKR:
				setCount(game, player, 4);
				break;
			case CASTOR_POLLUX:
				// The marks of the rescuers that acted this turn are cleared
				setCount(game, player, 0);
				break;
			case PLUTUS:
				// A coin is earned each turn
				setCount(game, player, Math.min(31, (game.playerStateFlags[player] & 0x1f) + 1));
				break;
			case BALDR:
				// The build after three counted turns gives the extra turn, which clears the count
				setCount(game, player, Math.min(3, (game.playerStateFlags[player] & 0x1f) + 1));
				break;
			case CHELONE:
				// Each turn counts, up to CHELONE_MAX_COINS; the extra turn spends three
				setCount(game, player, Math.min(JotunheimConstants.CHELONE_MAX_COINS, (game.playerStateFlags[player] & 0x1f) + 1));
				break;
			case HESTIA:
			case EIR:
				// Reset to 31 each turn, so the extra build is available again next turn.
				setCount(game, player, 31);
				break;
			default:
				break;
		}
	}

	/** Adds the power's current state to the prompt. */
	public void modifyPrompt(JotunheimGame game, int player, JotunheimState state, StringBuilder sb) {
		switch (this) {
			case ICARUS:
			case ICARUS_UNLIMITED:
				if (state == JotunheimState.ICARUS_CHOOSE) sb.append(" (choose how many coins to stake)");
				break;
			case GERAS:
				sb.append(" [").append(game.playerStateFlags[player] & 0x1f).append(" coins]");
				break;
			default:
				// Only heroic powers (flags 0x2000) report the used state.
				if ((flags & 0x2000) != 0 && (game.playerStateFlags[player] & 0x2000) != 0)
					sb.append(" (power used)");
				break;
		}
	}

	/**
	 * The power's visible state as comma separated "name=value" entries, empty when there is
	 * nothing to show.
	 */
	public String inspectState(JotunheimGame game, int player, boolean forDisplay) {
		switch (this) {
			case CLIO: case GERAS: case ICARUS: case ICARUS_UNLIMITED: case PLUTUS:
				return "Coins=" + (game.playerStateFlags[player] & 0x1f);
			case TYCHE:
				return "Draws=" + (game.playerStateFlags[player] & 0x1f);
			case BALDR: case CHELONE:
				return "Turns=" + (game.playerStateFlags[player] & 0x1f);
			case POLYPHEMUS:
				return "Domes=" + (game.playerStateFlags[player] & 0x1f);
			default:
				if ((flags & 0x2000) != 0)
					return (game.playerStateFlags[player] & 0x2000) != 0 ? "Power=used" : "";
				return "";
		}
	}

	/**
	 * Cells of the player's rescuers. Index 0 is the prize and is skipped; slots of -1 are pieces
	 * not on the board.
	 */
	private static List<Integer> rescuers(JotunheimGame game, int player) {
		List<Integer> result = new ArrayList<>();
		for (int i = 1; i < game.pieces[player].length; i++)
			if (game.pieces[player][i] != -1) result.add(game.pieces[player][i]);
		return result;
	}

	/** Sets the low five bits of the player's flags, where the powers keep their counters. */
	private static void setCount(JotunheimGame game, int player, int count) {
		// count is or-ed in without a mask, so it must lie in 0..31. A larger or negative value
		// would overwrite higher bits such as 0x2000, the power-used bit.
		game.playerStateFlags[player] = (game.playerStateFlags[player] & ~0x1f) | count;
	}

	private static boolean isOpposingPiece(JotunheimGame game, int player, int cell) {
		// Owner 0 is an empty cell, so empty, own and protected cells all count as not opposing.
		int owner = JotunheimGame.owner(game.board[cell]);
		return owner != 0 && owner != player && !game.protectedCell(player, cell);
	}
}
