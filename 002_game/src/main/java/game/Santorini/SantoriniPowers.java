package game.Santorini;

import aiai.core.action.ActionInstance;
import game.Santorini.actions.Build;
import game.Santorini.actions.CustomStep;
import game.Santorini.actions.DirectionOptions;
import game.Santorini.actions.PlaceBuilder;
import game.Santorini.actions.PlaceToken;
import game.Santorini.actions.Push;
import game.Santorini.actions.SantoriniCompositeAction;
import game.Santorini.actions.SpecialTurn;
import game.Santorini.actions.Step;
import game.Santorini.actions.Swap;
import game.Santorini.state.SantoriniState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The powers (gods and heroes) a Santorini player may hold: the data the game reads (pieces, flags, card text) and
 * the parts of each power's rules that are not written into SantoriniGame itself.
 * <p>
 * flags: bits 0-4 are bans (0x1 no 3-player games, 0x2 no 4-player games, 0x4 buggy, 0x8 wrong,
 * 0x10 experimental), 0x2000 marks a once-per-game (heroic) power, and every bit outside 0x301f is
 * given to each opponent at the start. powerFlags: 0x1 female pieces, 0x2 placement on the
 * perimeter, 0x4 placement opposite the first piece, 0x8 and 0x2000 a setup phase after or before
 * placement, 0x10 Chaos may draw it, 0x200 the game cannot be played. globalFlag is or-ed into the
 * game-wide flags while the power is in play.
 */
public enum SantoriniPowers {
	/**
	 * Arguments: display name, category, worker count, workers placed at setup, flags, powerFlags,
	 * globalFlag, card text. HYDRA's 4, 2 means four workers, of which two are placed at the
	 * start.
	 */
	MAN("Man", Category.MAN_ONLY, 2, 2, 0, 0, 0, ""),
	PAN("Pan", Category.BASIC, 2, 2, 0, 0x10, 0, "Win if your worker moves down two or more levels."),
	ATLAS("Atlas", Category.BASIC, 2, 2, 0, 0x10, 0, "Your worker may build a dome at any level."),
	ATHENA("Athena", Category.BASIC, 2, 2, 0, 0x10, 0, "If one of your workers moved up on your last turn, opponent workers cannot move up this turn."),
	APOLLO("Apollo", Category.BASIC, 2, 2, 0, 0x10, 0, "Your worker may move into an opponent worker's space by forcing it into the space yours just vacated."),
	ARTEMIS("Artemis", Category.BASIC, 2, 2, 0, 0x10, 0, "Your worker may move one additional time, but not back to its initial space."),
	DIKE("Dike", Category.ADVANCED, 2, 2, 0x10, 0, 0, "After building, place a token where you built: an opposing worker on it may only move diagonally or orthogonally, depending on which of your workers moved."),
	ARIADNE("Ariadne", Category.ADVANCED, 2, 2, 0x40000, 0, 0, "After building a block, you may lay a maze token on it: an opposing worker standing there may then move only diagonally or only orthogonally, as the token shows."),
	DAEDALUS("Daedalus", Category.ADVANCED, 2, 2, 0x40000, 0, 0, "As Ariadne; your worker may also move on from maze space to maze space, even through occupied ones, each further step as the token shows."),
	PHOBOS("Phobos", Category.ADVANCED, 2, 2, 0, 0, 0, "After building, you may scare an opposing worker next to yours: it cannot move up next turn."),
	CENTAUR_EXTRA("Centaur", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Your horses move and your riders build: only your even workers move, and the first rider builds."),
	HEPHAESTUS("Hephaestus", Category.BASIC, 2, 2, 0, 0x10, 0, "Your worker may build one additional block (not dome) on top of your first block."),
	GEMINI("Gemini", Category.ADVANCED, 2, 2, 0x10, 0, 0, "You only win by moving up to level 3 while your other worker is already on level 3."),
	ORACLE("Oracle", Category.ADVANCED, 2, 2, 0x10, 0, 0x1000, "At the start of your turn choose the worker you will move; then your opponent chooses the only worker it may move next turn."),
	HERA("Hera", Category.ADVANCED, 2, 2, 0x400, 0x10, 0, "An opponent cannot win by moving into a perimeter space."),
	CHARYBDIS("Charybdis", Category.ADVANCED, 2, 2, 0, 0, 0x100, "After building, place one of your two whirlpool tokens: a worker entering a whirlpool is moved to the other whirlpool."),
	PERSEUS("Perseus", Category.ADVANCED, 2, 2, 0x2000, 0, 0, "After building, you may place Medusa's head on a free space next to your other worker, no higher than it; an opposing worker standing on it cannot move."),
	CARYATIDS("Caryatids", Category.ADVANCED, 2, 2, 0, 0x8, 0, "Before the first turn, raise your statue, one level high, on a free ground space; an opposing worker on it cannot move. After building, if your worker stands on the statue, you may move the statue with it to an orthogonally neighbouring space without worker or token, no higher than the statue and at most level 2."),
	CARYATIDS2("Caryatids (diagonal)", Category.ADVANCED, 2, 2, 0x10, 0x8, 0, "As Caryatids, but the statue moves in any direction and only while no worker stands on it, and it does not hold opposing workers."),
	TROJAN_HORSE("Trojan Horse", Category.ADVANCED, 2, 2, 0x10, 0x8, 0, "Before the first turn, raise the wooden horse, two levels high, on a free ground space. After building, you may move the horse, with any worker on it, to a neighbouring ground space without worker or token."),
	MINOTAUR("Minotaur", Category.BASIC, 2, 2, 0, 0x10, 0, "Your worker may move into an opponent worker's space if the next space in the same direction is unoccupied; the opponent worker is forced into it."),
	BELLEROPHON("Bellerophon", Category.ADVANCED, 2, 2, 0x2000, 0, 0, "Once per game, your worker may move up two levels."),
	PEGASUS("Pegasus", Category.ADVANCED, 2, 2, 0, 0x10, 0, "Your worker may move up more than one level, but only wins by moving up exactly one."),
	ZEUS("Zeus", Category.ADVANCED, 2, 2, 0, 0x10, 0, "Your worker may build a block under itself."),
	ASTERIA("Asteria", Category.ADVANCED, 2, 2, 0, 0, 0, "If one of your workers moved down this turn, you may build a dome on any unoccupied space."),
	LIMUS("Limus", Category.ADVANCED, 2, 2, 0x100, 0x10, 0, "Opponent workers cannot build on spaces next to your workers, unless building a dome to create a complete tower."),
	PROMETHEUS("Prometheus", Category.BASIC, 2, 2, 0, 0x10, 0, "If your worker does not move up, it may build both before and after moving."),
	EIRENE("Eirene", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Your workers remember which of them moved."),
	HYDRA("Hydra", Category.ADVANCED, 4, 2, 0, 0, 0, "If none of your workers neighbour each other, gain a new worker; when a worker is removed, Hydra places another."),
	HYDRA4("Hydra (four)", Category.ADVANCED, 4, 4, 0x10, 0, 0, "As Hydra, with up to four workers from the start."),
	MORPHEUS("Morpheus", Category.ADVANCED, 2, 2, 0, 0, 0, "Your workers cannot build normally; collect a block each turn and spend blocks to build several times."),
	ATALANTA("Atalanta", Category.ADVANCED, 2, 2, 0x2000, 0, 0, "Once per game, your worker may move any number of additional times."),
	HIPPOLYTA("Hippolyta", Category.ADVANCED, 2, 2, 0, 0, 0, "All workers but your first one may only move diagonally."),
	AGAMEMNON("Agamemnon", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Your first worker is the king: it cannot move while the others can."),
	CALYPSO("Calypso", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Opposing workers cannot move onto your marked spaces."),
	EROS("Eros", Category.ADVANCED, 2, 2, 0, 0x10, 0, "You also win if your workers move to spaces next to each other on the first level."),
	ANTEROS("Anteros", Category.ADVANCED, 2, 2, 0x10, 0, 0, "You also lose if your workers end next to each other on the same level."),
	CUPID("Cupid", Category.ADVANCED, 4, 4, 0x10, 0, 0, "You have four workers in two pairs: when one moves, its partner follows into the space it left."),
	PEITHO("Peitho", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Your worker may persuade an adjacent opposing worker to move instead of it."),
	CIRCE("Circe", Category.ADVANCED, 2, 2, 0, 0, 0, "While the opponent's workers are not next to each other, you have their power."),
	URANIA("Urania", Category.ADVANCED, 2, 2, 0, 0, 0, "When your worker builds, spaces on opposite edges of the board are neighbouring."),
	BIA("Bia", Category.ADVANCED, 2, 2, 0, 0, 0, "If your worker moves into a space and the next space in the same direction holds an opponent worker, that worker is removed."),
	EUROPA_TALUS("Europa & Talus", Category.ADVANCED, 2, 2, 0, 0, 0, "After building, you may move your Talus token next to your worker; no worker may enter the Talus space."),
	CHAOS("Chaos", Category.ADVANCED, 2, 2, 0, 0x2000, 0x200, "Draw a new power from the deck before the game, and again whenever a dome is built."),
	GAEA("Gaea", Category.ADVANCED, 5, 2, 0, 0, 0x80, "Each time a dome is built, you may place a new worker next to it."),
	GAEA_REPLACE("Gaea (replacing)", Category.ADVANCED, 5, 2, 0x10, 0, 0x80, "As Gaea, but the new worker replaces the dome."),
	ECHO("Echo", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Spaces your workers leave are marked."),
	CADMUS_WORKER("Cadmus", Category.ADVANCED, 4, 2, 0, 0, 0, "After building, you may sow a dragon tooth; later your sown men may be placed on your teeth."),
	GAIA("Gaia", Category.ADVANCED, 5, 2, 0x10, 0, 0, "Instead of moving, bring one of your off-board workers into play, until all five are on the board."),
	OCEANUS("Oceanus", Category.ADVANCED, 2, 2, 0, 0, 0, "After building, place an ocean token on a space of your choice."),
	TETHYS("Tethys", Category.ADVANCED, 2, 2, 0x10, 0, 0, "After building, place a tide token on a space of your choice."),
	CETO("Ceto", Category.ADVANCED, 2, 2, 0x10, 0, 0, "After building, place a sea-monster token on a space of your choice; no worker may enter it."),
	LOTOPHAGI("Lotophagi", Category.ADVANCED, 2, 2, 0x10, 0, 0x2000, "Workers who eat the lotus forget to climb: after a complete tower, opponents cannot move up."),
	PYGMALION_GALATEA("Pygmalion & Galatea", Category.ADVANCED, 2, 2, 0, 0, 0, "Instead of moving, your worker may swap with a neighbouring complete tower: it leaves a dome on its own level and stands on the tower's space, now level 1."),
	CHORONZON("Choronzon", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Before moving, you may stake tiles on a draw: success lets your worker move exactly that many spaces, failure ends your turn, and a bad draw loses the game."),
	ICARUS("Icarus", Category.ADVANCED, 2, 2, 0, 0, 0, "Stake coins on a flight: your worker may fly that many spaces, but a failed flight ends your move."),
	ICARUS_UNLIMITED("Icarus (unlimited)", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Before moving, a throw decides how many spaces your worker may move this turn: one half the time, two a quarter of the time, and so on up to eight."),
	TYCHE("Tyche", Category.ADVANCED, 2, 2, 0, 0, 0, "After building, draw: you may gain a bonus turn, up to six times a game."),
	KHIONE_FREEZE("Khione", Category.ADVANCED, 2, 2, 0x20000, 0, 0, "After building, throw snow: spaces may freeze at random, and frozen spaces cannot be changed."),
	CHELONE("Chelone", Category.ADVANCED, 2, 2, 0, 0, 0, "Each turn you end earns a coin, up to four; after building, you may spend three to take an extra turn with your other worker."),
	ANTAEUS_OTHER("Antaeus", Category.ADVANCED, 2, 2, 0x2000, 0, 0, "Once per game, after building, move any of your workers again, but not up."),
	CERBERUS("Cerberus", Category.ADVANCED, 3, 3, 0, 0, 0, "You have three workers, the heads of the hound: each may move to any space next to one of the others."),
	MAENADS("Maenads", Category.ADVANCED, 2, 2, 0, 0, 0, "All workers but your first one are mad: mad workers cannot build domes."),
	CHRONUS("Chronus", Category.ADVANCED, 2, 2, 0, 0x10, 0x40, "You also win when there are at least five complete towers on the board."),
	CLIO("Clio", Category.ADVANCED, 2, 2, 0, 0, 0, "Place a coin on each of the first three blocks you build."),
	MELPOMENE("Melpomene", Category.ADVANCED, 2, 2, 0, 0x8, 0, "Once the workers are placed, select an opposing worker: it becomes tragic, and unless a power that marks the board is in play, a tragic worker cannot win by moving."),
	GERAS("Geras", Category.ADVANCED, 2, 2, 0x8000, 0, 0, "Each time an opponent builds a dome you gain a coin; spend a coin to make an opponent skip a turn."),
	HELIOS("Helios", Category.ADVANCED, 2, 2, 0, 0, 0, "At the end of your turn, one of your workers may move again."),
	MNEMOSYNE_OPEN("Mnemosyne", Category.ADVANCED, 2, 2, 0, 0, 0, "After your turn, leave memory tokens; at the start of your next turn you may return your workers and blocks to their marked places."),
	EPIMETHEUS("Epimetheus", Category.ADVANCED, 2, 2, 0, 0x10, 0, "After building, your worker may move again, but not up."),
	MANIAE("Maniae", Category.ADVANCED, 2, 2, 0x2000, 0, 0, "Once per game, after building, select an opposing worker: it becomes mad."),
	POLYPHEMUS("Polyphemus", Category.ADVANCED, 2, 2, 0x2000, 0, 0, "Once per game, after building, build up to two domes at any level on any unoccupied spaces."),
	GIGANTES("Gigantes", Category.ADVANCED, 2, 2, 0x2010, 0, 0, "Once per game, forgo moving to build domes on any unoccupied spaces."),
	MEDEA("Medea", Category.ADVANCED, 2, 2, 0x2000, 0, 0, "Once per game, after building, remove blocks from under opposing workers next to yours."),
	THESEUS("Theseus", Category.ADVANCED, 2, 2, 0x2000, 0, 0, "Once per game, after building, remove an opposing worker two levels above one of yours."),
	MEDUSA("Medusa", Category.ADVANCED, 2, 2, 0, 0, 0, "At the end of your turn, each opposing worker next to one of your workers and lower than it is turned to stone: the worker is removed and its space rises one level."),
	ODYSSEUS("Odysseus", Category.ADVANCED, 2, 2, 0x2000, 0, 0, "Once per game, before moving, move any number of opposing workers next to yours to unoccupied corners."),
	HADES("Hades", Category.ADVANCED, 2, 2, 0x40, 0x10, 0, "Opponent workers cannot move down."),
	HELIOS_FORDHAM("Helios (Fordham)", Category.ADVANCED, 2, 2, 0x10, 0, 0, "At the end of your turn, your other worker may move."),
	OREADS("Oreads", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Your second worker may climb the mountains: it may move up two levels."),
	SISYPHUS("Sisyphus", Category.ADVANCED, 2, 2, 0, 0, 0, "Your worker may push a block ahead of it, or pull a dome to the space it left."),
	CHARON("Charon", Category.ADVANCED, 2, 2, 0, 0, 0, "Before moving, you may ferry an adjacent opponent worker to the unoccupied space on the other side of your worker, which then moves."),
	CHARON_NOT_HIGHER("Charon (not higher)", Category.ADVANCED, 2, 2, 0x10, 0, 0, "As Charon, but the ferried worker may not go higher."),
	ANTAEUS_DOUBLE("Antaeus (double)", Category.ADVANCED, 2, 2, 0x10, 0, 0, "If your worker moved down, your other worker may move, and you may build twice."),
	HARPIES("Harpies", Category.ADVANCED, 2, 2, 0x10000, 0, 0, "Opponent workers keep sliding in the direction they moved while the next space is at the same level or lower."),
	CADMUS("Cadmus (sown men)", Category.ADVANCED, 4, 4, 0x10, 0, 0, "You have four workers: the extra ones are placed next to your first two."),
	IRIS_N_IN_A_ROW("Iris", Category.ADVANCED, 2, 2, 0x10, 0, 0, "You also win by completing a row of towers."),
	ARACHNE_PATTERN("Arachne", Category.ADVANCED, 2, 2, 0x10, 0, 0, "You also win when the four corners of a three by three square are complete towers or domes."),
	BOREAS("Boreas", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Instead of moving, blow: choose a direction and move the opposing workers one space that way, one by one, each that can; then build with any of your workers."),
	CASSANDRA("Cassandra", Category.ADVANCED, 2, 2, 0x10, 0, 0x800, "The opponent's first worker is cursed and cannot move."),
	DYNE("Dyne", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Madness may fall on your own workers as well as on your opponents'."),
	PANDORA("Pandora", Category.ADVANCED, 2, 2, 0x2000, 0, 0, "Once per game, forgo moving to open the box: every opposing block and dome is lowered by one level."),
	PERSEPHONE("Persephone", Category.ADVANCED, 2, 2, 0x80, 0x10, 0, "If possible, at least one opponent worker must move up."),
	POSEIDON("Poseidon", Category.ADVANCED, 2, 2, 0, 0, 0, "If your unmoved worker is on the ground, it may build up to three times."),
	NEMESIS("Nemesis", Category.ADVANCED, 2, 2, 0, 0, 0, "After building, if none of your workers neighbour an opponent, you may swap places with two opposing workers."),
	PROTEUS("Proteus", Category.ADVANCED, 2, 2, 0, 0, 0, "After moving, you may swap your worker with one of your other workers."),
	ERINYES("Erinyes", Category.ADVANCED, 2, 2, 0x400000, 0, 0, "Opponent workers cannot move onto spaces next to your workers while they are on their own."),
	OLDHERA("Hera (old)", Category.ADVANCED, 2, 2, 0x800, 0, 0, "An opponent can only win by moving next to your workers."),
	OUREA("Ourea", Category.ADVANCED, 2, 2, 0x4000, 0, 0, "Opponents who can build next to your workers must do so."),
	JASON("Jason", Category.ADVANCED, 3, 2, 0x2000, 0, 0, "Once per game, before moving, place your reserve worker on a free ground perimeter space; it is then the worker that moves and builds."),
	HEBE("Hebe", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Your unmoved worker may build instead of the one that moved, but only a dome on level 3."),
	SELENE("Selene", Category.ADVANCED, 2, 2, 0, 0x11, 0, "Your female worker may build a dome at any level, even if it did not move."),
	ACHILLES("Achilles", Category.ADVANCED, 2, 2, 0x2000, 0, 0, "Once per game, your worker may build before moving as well as after."),
	SIREN("Siren", Category.ADVANCED, 2, 2, 0, 0, 0, "Instead of moving normally, move opponent workers towards your siren token."),
	THANATOS("Thanatos", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Death waits: opposing workers that cannot move are removed."),
	HYPNUS("Hypnus", Category.ADVANCED, 2, 2, 0x200, 0x10, 0, "If one of an opponent's workers is higher than the others, it cannot move."),
	DEMETER("Demeter", Category.BASIC, 2, 2, 0, 0x10, 0, "Your worker may build one additional time, but not on the same space."),
	HESTIA("Hestia", Category.ADVANCED, 2, 2, 0, 0x10, 0, "Your worker may build one additional time, but not on a perimeter space."),
	TRIPTOLEMUS("Triptolemus", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Build up to four times, the last only while your other worker stands on the ground."),
	HERACLES("Heracles", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Build up to three times, the last only while your other worker stands on the ground."),
	PLUTUS("Plutus", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Spend coins to buy additional builds."),
	ARES("Ares", Category.ADVANCED, 2, 2, 0, 0x10, 0, "After building, you may remove an unoccupied block next to your unmoved worker."),
	CASTOR_POLLUX("Castor & Pollux", Category.ADVANCED, 2, 2, 0, 0, 0, "Move all your workers, or build with all of them."),
	TERPSICHORE("Terpsichore", Category.ADVANCED, 2, 2, 0, 0, 0, "All your workers must move, then all must build."),
	DIONYSUS("Dionysus", Category.ADVANCED, 2, 2, 0, 0, 0, "Each time you complete a tower, take an extra turn with an opponent worker."),
	ERIS("Eris", Category.ADVANCED, 2, 2, 0x100000, 0, 0, "You always know which opposing worker moved last."),
	AEOLUS("Aeolus", Category.ADVANCED, 2, 2, 0, 0, 0, "After building, set the wind in any direction: no worker may move against the wind."),
	WRAITH("Wraith", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Your workers may only move up."),
	TRITON("Triton", Category.ADVANCED, 2, 2, 0, 0x10, 0, "Each time your worker moves into a perimeter space, it may move again."),
	NIKE("Nike", Category.ADVANCED, 2, 2, 0x2010, 0, 0, "Once per game, your worker may take a victory lap: it moves twice."),
	GRAEAE("Graeae", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Your worker may pass through occupied spaces."),
	DEIMOS("Deimos", Category.ADVANCED, 2, 2, 0x80000, 0, 0, "Opposing workers next to your workers are terrified and cannot move up."),
	NYX("Nyx", Category.ADVANCED, 2, 2, 0, 0, 0, "While the number of complete towers is odd, opponents lose their powers."),
	HERMES("Hermes", Category.BASIC, 2, 2, 0, 0x10, 0, "Your workers may move any number of times on the same level."),
	PERSES("Perses", Category.ADVANCED, 2, 2, 0x10, 0, 0, "If your worker ends on the ground, it may build one additional time."),
	NEREUS("Nereus", Category.ADVANCED, 2, 2, 0x10, 0, 0, "If your worker ends on the ground, it may build a dome at any level."),
	AMPHITRITE("Amphitrite", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Your worker may move twice, but only onto ground spaces."),
	CHIRON("Chiron", Category.ADVANCED, 2, 2, 0x10, 0, 0, "A worker starting on the ground may build once or twice; others cannot move far."),
	TARTARUS("Tartarus", Category.ADVANCED, 2, 2, 0x10, 0, 0, "If all your workers are on the ground, build once or twice."),
	IASO("Iaso", Category.ADVANCED, 2, 2, 0x10, 0, 0, "After building, your other worker may move if it stands on the ground."),
	TYPHON("Typhon", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Your worker may move twice, but cannot win after a single step."),
	HARMONIA("Harmonia", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Your workers may only move to spaces next to your other worker."),
	ENYO("Enyo", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Build next to opposing workers; if you can, build twice."),
	APHRODITE("Aphrodite", Category.ADVANCED, 2, 2, 0x20, 0, 0, "An opponent worker that starts next to one of your workers must end its move next to one of your workers."),
	PHILOTES("Philotes", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Each turn, play one of your cards (Pan, Apollo, Artemis, Hephaestus) as your power, or take them all back and play the turn without a power."),
	ADONIS("Adonis", Category.ADVANCED, 2, 2, 0x2000, 0, 0, "Once per game, after building, choose an opposing worker: if possible, it must end its next turn next to one of your workers."),
	ATE("Ate", Category.ADVANCED, 2, 2, 0x2000, 0, 0, "Once per game, after building, select an opposing worker: until your next turn it is bewitched."),
	KAIROS("Kairos", Category.ADVANCED, 2, 2, 0x2010, 0, 0, "Once per game, seize the moment: your worker may move again after moving."),
	PROCRUSTES("Procrustes", Category.ADVANCED, 2, 2, 0x2000, 0, 0, "Once per game, instead of moving, set the space under every opposing worker to level 1, cutting or raising it; then build with either worker."),
	PROCRUSTES2("Procrustes (stretching)", Category.ADVANCED, 2, 2, 0x10, 0, 0, "At the start of your turn, each opposing worker not on the first level must move to a neighbouring first-level space, where there is one."),
	PANACEA("Panacea", Category.ADVANCED, 2, 2, 0x10, 0, 0, "After building, you may place a healing token on a free space next to your other worker, no higher than it; it protects its space from everything but your own moves."),
	MEDEA_PROTECT("Medea (protecting)", Category.ADVANCED, 2, 2, 0x10, 0, 0, "After building, you may place a potion on a free space next to your other worker, no higher than it; opposing workers cannot move onto your potions."),
	GAEA_ESCAPE("Gaea (escaping)", Category.ADVANCED, 2, 2, 0x10, 0, 0, "Your earth tokens block every opposing worker.");

	/** values(), made once; callers must not change it. */
	public static final SantoriniPowers[] VALUES = values();

	/** Where a power comes from, for the selection filters. */
	enum Category {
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
	public final int flags;
	public final int powerFlags;
	public final int globalFlag;
	/** Step rules the power ignores: 0x20 means it is not held back by Freya. */
	public final int tricky;
	/** Number of workers. */
	public final int count;
	/** Number of workers placed before the game starts. */
	public final int deploy;
	private final Category category;

	SantoriniPowers(String displayName, Category category, int count, int deploy, int flags, int powerFlags, int globalFlag, String powerDescription) {
		this.displayName = displayName;
		this.category = category;
		this.count = count;
		this.deploy = deploy;
		this.flags = flags;
		this.powerFlags = powerFlags;
		this.globalFlag = globalFlag;
		// Multi-step movers are not held back by Freya between their steps
		switch (name()) {
			// Compared by name because the constants are not yet initialized while their own
			// constructor runs. Every path assigns the final field tricky exactly once.
			case "HERMES": case "TRITON": case "DAEDALUS": case "ATALANTA":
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
	public static SantoriniPowers toPower(String name) {
		// A null name throws NullPointerException here. Each power is tried in declaration order,
		// by display name and then by constant name, and the first match wins: "hera" gives HERA
		// and "oldhera" gives OLDHERA.
		String wanted = name.trim();
		for (SantoriniPowers p : values())
			if (p.displayName.equalsIgnoreCase(wanted) || p.name().equalsIgnoreCase(wanted))
				return p;
		throw new IllegalArgumentException("Unknown Santorini power: " + name);
	}

	/**
	 * The terms the selection filters match: the category, the player counts it suits, the ban
	 * reasons, "Hero", "ExtraWorkers", "TESTING", and the power's own names.
	 */
	public List<String> descriptors() {
		List<String> terms = new ArrayList<>();
		terms.add(category.term);
		// Every power suits two players, and the ban bits remove only 3P or 4P. GIGANTES (0x2010)
		// gives Advanced, 2P, 3P, 4P, Experimental, Hero, Gigantes, GIGANTES.
		terms.add("2P");
		if ((flags & 0x1) == 0) terms.add("3P");
		if ((flags & 0x2) == 0) terms.add("4P");
		if ((flags & 0x4) != 0) terms.add("Buggy");
		if ((flags & 0x8) != 0) terms.add("Wrong");
		if ((flags & 0x10) != 0) terms.add("Experimental");
		if ((flags & 0x2000) != 0) terms.add("Hero");
		if (count > 2) terms.add("ExtraWorkers");
		// The reference set the research tools play against: the player without a power and the simple gods
		if (category != Category.ADVANCED) terms.add("TESTING");
		terms.add(displayName);
		terms.add(name());
		return Collections.unmodifiableList(terms);
	}

	/** Adds the actions of the player to move. */
	public void generate(SantoriniGame game) {
		game.addBasicMovements(game.mover);
		// An Ourea opponent's builds must be next to her workers where any can be
		if ((game.playerStateFlags[game.mover] & SantoriniConstants.F_OUREA) != 0)
			game.oureaActionFilter(game.mover);
	}

	/** Prepares the power's own state for a player, at the start or when the power is gained. */
	public void setupGame(SantoriniGame game, int player) {
		switch (this) {
			case CHAOS: {
				// {draw pending, first deck, second deck}: both decks hold every power Chaos may draw
				int size = Math.min(31, SantoriniGame.CHAOS_POWERS.length);
				// size is capped at 31 so that 1 << size stays a positive int. Five drawable
				// powers give 0b11111 = 31, and 31 of them give 0x7fffffff. At 32 the shift count
				// would wrap to 0 and the deck would be empty.
				int deck = (1 << size) - 1;
				game.extendedPlayerState[player] = new int[] { 0, deck, deck };
				break;
			}
			// The packed worker is 2 << 3 = 16 when Cassandra is player 1, otherwise 1 << 3 = 8,
			// both with index 0. The index has only the low three bits, so it must stay below 8.
			case CASSANDRA:
				// The cursed worker, packed as owner << 3 | index: the first opposing worker to start with
				setCount(game, player, (player == 1 ? 2 : 1) << 3);
				break;
			case ODYSSEUS:
				// The opposing workers already banished, one bit per worker
				game.extendedPlayerState[player] = new int[] { 0 };
				break;
			case ORACLE:
				// The worker each player has chosen to move next, packed as owner << 3 | index, -1 while none is chosen
				game.extendedPlayerState[player] = new int[] { -1, -1 };
				break;
			case MNEMOSYNE_OPEN:
				// {0-1: cells left, 2: cell built on, 3: worker with token, 4: token cell}, -1 when unused
				game.extendedPlayerState[player] = new int[] { -1, -1, -1, -1, -1 };
				break;
			case CHARYBDIS:
				// Both whirlpools start in the same place, which marks the second one as free
				game.extendedPlayerState[player] = new int[] { 0, 0 };
				break;
			case KHIONE_FREEZE:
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
			case BOREAS:
				// 31 marks that no direction has been chosen; the bits of the opposing workers
				// blown this turn, one int per player
				setCount(game, player, 31);
				game.extendedPlayerState[player] = new int[game.numPlayers];
				break;
			case ICARUS:
				// Count 1 is Icarus at rest: numMoves then gives max(1, 1 - 1) = 1 step.
				game.playerStateFlags[player] = (game.playerStateFlags[player] & ~0x1f) | 1;
				break;
			case ICARUS_UNLIMITED:
				// The throw and the flight hash the coins as 2 between turns
				setCount(game, player, 2);
				break;
			case CLIO:
				setCount(game, player, 3);
				break;
			case PHILOTES:
				// {cards taken, then the cards}: the taken mask indexes fhashes' 32 entries, so four cards, the first
				// of the powers Chaos may draw (made to be swapped in during play) but Athena, whose lock on moving
				// up only her own next move lifts, and Atlas, whose low domes Gaea (replacing) cannot take
				game.extendedPlayerState[player] = new int[] { 0, PAN.ordinal(), APOLLO.ordinal(), ARTEMIS.ordinal(), HEPHAESTUS.ordinal() };
				break;
			// With deploy 2 of five workers, the next new worker takes slot 2.
			case GAEA:
			case GAEA_REPLACE:
				// Gaea's counter is the slot of her next new worker, the first after those placed at the start
				setCount(game, player, deploy);
				break;
			case TRIPTOLEMUS:
				setCount(game, player, 4);
				break;
			case HERACLES:
				setCount(game, player, 3);
				break;
			case PLUTUS:
				setCount(game, player, 2);
				break;
			case DEMETER:
			case HESTIA:
			case PERSES:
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
	public void lose(SantoriniGame game, int player) {
		switch (this) {
			case ORACLE:
			case MNEMOSYNE_OPEN:
			case CHARYBDIS:
			case ERIS:
			case KHIONE_FREEZE:
				// Only these powers drop their array. The arrays of all other powers stay, which
				// is how Chaos keeps its decks across the powers it gives up.
				game.extendedPlayerState[player] = null;
				break;
			default:
				break;
		}
	}

	/** Board flags the power's tokens and marks use; they are cleared when the player leaves. */
	public int boardCurseMask() {
		switch (this) {
			case DIKE: case ARIADNE: case DAEDALUS: case CHARYBDIS: case PERSEUS: case CARYATIDS: case CARYATIDS2: case TROJAN_HORSE: case LIMUS: case URANIA: case EUROPA_TALUS: case ECHO: case CADMUS_WORKER: case OCEANUS: case TETHYS: case CETO: case KHIONE_FREEZE: case CLIO: case MNEMOSYNE_OPEN: case AEOLUS: case ATE: case PANACEA: case MEDEA_PROTECT: case GAEA_ESCAPE:
			case ORACLE: case HIPPOLYTA: case CASSANDRA:
				return SantoriniConstants.M_CURSES;
			default:
				// A power without tokens or marks gives -1, with every bit set.
				return -1;
		}
	}

	/** How the power's tokens and owned blocks are drawn, one style per token kind. */
	public SantoriniTokenStyles[] styleOwnedBlocks() {
		// The array index is the token kind, so the order of the entries matters.
		switch (this) {
			case DIKE:
				return new SantoriniTokenStyles[] { SantoriniTokenStyles.COIN_DIAG, SantoriniTokenStyles.COIN_ORTHO };
			case ARIADNE: case DAEDALUS:
				return new SantoriniTokenStyles[] { SantoriniTokenStyles.COIN_ORTHO, SantoriniTokenStyles.COIN_DIAG };
			case CHARYBDIS:
				return new SantoriniTokenStyles[] { SantoriniTokenStyles.COIN_SQUARE };
			case PERSEUS: case EUROPA_TALUS:
				return new SantoriniTokenStyles[] { SantoriniTokenStyles.CUBE };
			case CARYATIDS: case CARYATIDS2: case TROJAN_HORSE:
				return new SantoriniTokenStyles[] { SantoriniTokenStyles.ALL_BLOCKS };
			case CLIO:
				return new SantoriniTokenStyles[] { SantoriniTokenStyles.TOP_BLOCK };
			case MNEMOSYNE_OPEN:
				return new SantoriniTokenStyles[] { SantoriniTokenStyles.COIN, SantoriniTokenStyles.COIN_SQUARE, SantoriniTokenStyles.CUBE };
			default:
				return new SantoriniTokenStyles[] { SantoriniTokenStyles.COIN };
		}
	}

	/** State a turn of the player starts in. */
	public SantoriniState startState(SantoriniGame game, int player) {
		switch (this) {
			case ORACLE:
				return SantoriniState.METIS;
			case CHORONZON: case ICARUS:
				return SantoriniState.ICARUS_CHOOSE;
			// The state test stops a call made from START_OF_TURN_GERAS from returning to that
			// state, so the throw follows it.
			case ICARUS_UNLIMITED:
				// The throw is a chance turn, which has no room for an opposing Geras' pass: that
				// comes first, in START_OF_TURN_GERAS, whose other pass goes on to the throw
				return game.gerasNeedPass(player) && game.state != SantoriniState.START_OF_TURN_GERAS
						? SantoriniState.START_OF_TURN_GERAS : SantoriniState.ICARUS_THROW;
			case PROCRUSTES2:
				return SantoriniState.PROCRUSTES;
			default:
				return SantoriniState.MOVE_BUILDER;
		}
	}

	/** Steps a worker may take in one move. */
	public int numMoves(SantoriniGame game, int player) {
		switch (this) {
			case ARTEMIS: case NIKE: case PERSES: case NEREUS: case AMPHITRITE: case CHIRON: case TARTARUS: case TYPHON:
				return 2;
			case DAEDALUS: case ATALANTA: case TRITON:
				return 8;
			// Staking four coins makes the count 5, which gives 4 steps. A count of 0 or 1 still
			// allows 1 step.
			case ICARUS:
				// The coins staked, one less than the count (1 is the count at rest)
				return Math.max(1, (game.playerStateFlags[player] & 0x1f) - 1);
			case CHORONZON: case ICARUS_UNLIMITED:
				// A count of 0 still allows one step.
				return Math.max(1, game.playerStateFlags[player] & 0x1f);
			case GRAEAE: case HERMES: case HARMONIA:
				return 3;
			default:
				return 1;
		}
	}

	/** Name shown for the power. */
	public String getDisplayName() {
		return displayName;
	}

	/** State after a single step from man to cell, when the normal next state is next. */
	public SantoriniState stepNextState(SantoriniGame game, int player, int man, int cell, SantoriniState next) {
		switch (this) {
			case MNEMOSYNE_OPEN:
				// A worker that moved may leave a memory token before building
				return next == SantoriniState.BUILD ? SantoriniState.MNEMOSYNE_WORKER_TOKEN : next;
			case SISYPHUS:
				// A dome next to the space left may be pulled into it; a whirlpool whose other token is
				// that space takes the worker back there, so none is left (Jotunheim's whirlpool refuses it)
				return next == SantoriniState.BUILD && game.charybdisDest(cell, true) != man
						&& game.sisyphusPullDome(player, true, man) ? SantoriniState.SISYPHUS_PULL : next;
			default:
				return next;
		}
	}

	/** Moves a worker may make besides the ordinary steps. */
	public void extraMoves(SantoriniGame game, int player) {
		// This is the state after an ordinary step; the swaps of Apollo and Pygmalion go on to it.
		SantoriniState next = game.state.advanceState();
		switch (this) {
			case APOLLO:
				for (int man : workers(game, player))
					for (int to : SantoriniConstants.onboardNeighbours[man])
						if (isOpposingWorker(game, player, to) && game.canStep(player, man, to, false, false)) {
							// A swap hashes as the mover's step xor the displaced worker's step
							// into the mover's space. Xor makes the order of the two irrelevant.
							long h = game.hashForStep(man, to, false, false) ^ game.hashForStep(to, man, true, false);
							game.actions.add(new Swap(h, man, to, next));
						}
				break;
			case MINOTAUR:
				for (int man : workers(game, player))
					for (int to : SantoriniConstants.onboardNeighbours[man]) {
						if (!isOpposingWorker(game, player, to) || !game.canStep(player, man, to, false, false)) continue;
						// push is the cell beyond to on the line from man, and -1 means off the
						// board. It must have no worker, no dome (heights from 4 up, as
						// Pygmalion's height + 4 shows) and no protection.
						int push = SantoriniConstants.nextCell[man][to];
						if (push == -1 || SantoriniGame.owner(game.board[push]) != 0 || SantoriniGame.height(game.board[push]) >= 4
								|| game.protectedCell(player, push, true, false))
							continue;
						long h = game.hashForStep(man, to, false, false) ^ game.hashForStep(to, push, true, false);
						game.actions.add(new Push(h, man, to, push, next));
					}
				break;
			case BOREAS: {
				// Instead of moving, Boreas chooses a direction with the first opposing worker he
				// blows; each other opposing worker is then blown once that way, and the build
				// follows the last one. A blown worker is last, so no worker of Boreas moves.
				int dir = game.playerStateFlags[player] & 0x1f;
				// A direction is chosen only with the first blow of a turn. While dir is 31, blows
				// are offered only in MOVE_BUILDER before any piece has moved.
				if (dir == 31 && (game.last != -1 || game.state != SantoriniState.MOVE_BUILDER)) break;
				int[] blown = game.extendedPlayerState[player];
				boolean any = false;
				// With no direction yet, all eight directions are tried; otherwise only the chosen
				// one. Directions 0-7 and the marker 31 all fit in the five counter bits.
				for (int d = (dir == 31 ? 0 : dir); d < (dir == 31 ? 8 : dir + 1); d++)
					for (int p = 1; p <= game.numPlayers; p++)
						for (int i = 0; p != player && i < game.pieces[p].length; i++) {
							// The p != player test in the loop skips Boreas' own pieces. blown[p -
							// 1] has bit i set once worker i of player p has been blown.
							int from = game.pieces[p][i], to;
							if (from == -1 || (blown[p - 1] & 1 << i) != 0 || !isOpposingWorker(game, player, from)
									|| (to = blownTo(game, player, d, from, -1, -1)) == -1)
								continue;
							// The blow stays in MOVE_BUILDER while some other unblown opposing
							// worker could still be blown after it, with from counted as free and
							// to as taken. Otherwise the build follows.
							SantoriniState after = SantoriniState.BUILD;
							for (int p2 = 1; p2 <= game.numPlayers; p2++)
								for (int i2 = 0; p2 != player && i2 < game.pieces[p2].length; i2++) {
									int other = game.pieces[p2][i2];
									if (other != -1 && other != from && (blown[p2 - 1] & 1 << i2) == 0 && isOpposingWorker(game, player, other)
											&& blownTo(game, player, d, other, from, to) != -1)
										after = SantoriniState.MOVE_BUILDER;
								}
							// The blown worker becomes last. lhashes is indexed by cell + 1, so
							// last == -1 uses entry 0.
							long h = game.hashForStep(from, to, true, false) ^ game.lhashes[game.last + 1] ^ game.lhashes[to + 1];
							ActionInstance blow = new Step(h, from, to, true, after);
							if (dir == 31) {
								// The first blow also moves the counter from 31 to d, so the
								// composite carries both hashes.
								long hd = game.fhashes[player][31] ^ game.fhashes[player][d];
								SantoriniCompositeAction.Builder b = new SantoriniCompositeAction.Builder();
								b.addAction(new DirectionOptions(hd, d, game.topology().directionName(d), after));
								b.addAction(blow);
								blow = b.Build(hd ^ h, from, to, after);
							}
							game.actions.add(blow);
							any = true;
						}
				// With a direction set and no worker left to blow, a pass leads to the build, so
				// the turn cannot stall.
				if (dir != 31 && !any)
					game.addPassAction(player, false, 0, SantoriniState.BUILD);
				break;
			}
			case PANDORA:
				// Bit 0x2000 of the player's flags marks a once-per-game power as used;
				// modifyPrompt and inspectState read the same bit.
				if ((game.playerStateFlags[player] & 0x2000) == 0) {
					// Opening the box lowers every unprotected opposing block by one level
					long h = game.fhashes[player][31];
					for (int cell = 0; cell < game.board.length; cell++) {
						int contents = game.board[cell];
						int height = SantoriniGame.height(contents);
						// A domed space loses its dome and a block one level: 7 goes to 3, 2 goes
						// to 1. Bare ground (0) and a dome on the ground (4) are skipped.
						if (height == 0 || height == 4 || SantoriniGame.owner(contents) == player || game.protectedCell(player, cell)) continue;
						h ^= game.hashes[height][cell] ^ game.hashes[height - (height > 4 ? 4 : 1)][cell];
					}
					game.actions.add(new SpecialTurn(h, "Open Pandora's box", SantoriniState.BUILD));
				}
				break;
			case GIGANTES:
				if ((game.playerStateFlags[player] & 0x2000) == 0)
					game.actions.add(new SpecialTurn(game.fhashes[player][31], "Build domes instead", SantoriniState.BUILD_DOME));
				break;
			case PROMETHEUS:
				// Before moving, a worker may build; it then moves, but not up
				if (game.last == -1 && game.state == SantoriniState.MOVE_BUILDER)
					game.buildMoves(player, -1, false, SantoriniState.MOVE_BUILDER_NOT_UP);
				break;
			case ACHILLES:
				// Once per game a worker may build before moving: the build names it (which marks the power used), and it then moves
				if ((game.playerStateFlags[player] & 0x2000) == 0 && game.last == -1 && game.state == SantoriniState.MOVE_BUILDER)
					game.buildMoves(player, -1, false, SantoriniState.MOVE_BUILDER);
				break;
			case CHARON:
			case CHARON_NOT_HIGHER:
				// Before moving, an opposing worker next to a worker is ferried to the space beyond it; that worker then moves
				if (game.last != -1 || game.state != SantoriniState.MOVE_BUILDER) break;
				for (int man : workers(game, player))
					for (int from : SantoriniConstants.onboardNeighbours[man]) {
						if (!isOpposingWorker(game, player, from)) continue;
						// to lies beyond man as seen from the opposing worker: a worker west of
						// man lands east of it. -1 means off the board.
						int to = SantoriniConstants.nextCell[from][man];
						if (to == -1 || SantoriniGame.owner(game.board[to]) != 0 || SantoriniGame.height(game.board[to]) >= 4
								|| game.protectedCell(player, to, true, false)
								|| this == CHARON_NOT_HIGHER && SantoriniGame.height(game.board[to]) > SantoriniGame.height(game.board[from]))
							continue;
						// man becomes last, so it is the worker that then moves.
						long h = game.hashForStep(from, to, true, false) ^ game.lhashes[game.last + 1] ^ game.lhashes[man + 1];
						game.actions.add(new CustomStep(h, from, to, true, to, SantoriniConstants.moveDirection[from][man], SantoriniState.MOVE_BUILDER));
					}
				break;
			// The reserve is the slot after the deployed workers (count 3, deploy 2 gives slot 2).
			// It is -1 while off the board.
			case JASON:
				// Once per game, before moving, the reserve worker is placed on a free ground perimeter space; it is then the worker that moves
				if ((game.playerStateFlags[player] & 0x2000) == 0 && game.last == -1 && game.state == SantoriniState.MOVE_BUILDER
						&& game.pieces[player][deploy] == -1)
					for (int cell : SantoriniConstants.allCells)
						if (SantoriniConstants.isPerimeter[cell] && SantoriniGame.height(game.board[cell]) == 0 && !game.isObstructedForMovement(player, cell))
							game.actions.add(new PlaceBuilder(game.hashForPlaceBuilder(cell, false), cell, SantoriniState.MOVE_BUILDER));
				break;
			// In MOVE_ODYSSEUS the banishing goes on without testing the used bit again.
			case ODYSSEUS:
				// Once per game, opposing workers next to a worker are banished to free corners, one after another
				if (((game.playerStateFlags[player] & 0x2000) == 0 && game.state == SantoriniState.MOVE_BUILDER) || game.state == SantoriniState.MOVE_ODYSSEUS)
					game.odysseusBanishWorker(player, false);
				break;
			case PROCRUSTES:
				if ((game.playerStateFlags[player] & 0x2000) == 0)
					game.actions.add(new SpecialTurn(game.fhashes[player][31] ^ game.procrustesHeightChange(player, false), "Set workers to level 1", SantoriniState.BUILD));
				break;
			case PYGMALION_GALATEA:
				// A worker may swap with a neighbouring complete tower: its space becomes a dome, and it stands on the tower's space at level 1
				for (int man : workers(game, player))
					for (int to : SantoriniConstants.onboardNeighbours[man]) {
						// Height 7 is a complete tower, a dome on level 3.
						if (SantoriniGame.height(game.board[to]) != 7 || game.protectedCell(player, to)) continue;
						int height = SantoriniGame.height(game.board[man]), token = SantoriniGame.flags(game.board[man]) & 0xf;
						// The worker's space gains a dome on its level (h to h + 4, e.g. 2 to 6)
						// and loses any token in the low four flag bits. The tower's space goes
						// from 7 to 1.
						long h = game.hashForStep(man, to, false, false) ^ game.hashes[height][man] ^ game.hashes[height + 4][man]
								^ game.hashes[7][to] ^ game.hashes[1][to] ^ (token != 0 ? game.thashes[token][man] : 0);
						game.actions.add(new Swap(h, man, to, next));
					}
				break;
			default:
				break;
		}
	}

	/** Builds the power allows besides the ordinary ones. */
	public void extraBuilds(SantoriniGame game, int player) {
		// Only below level 3, so the block under the worker reaches at most level 3: a worker on
		// level 2 builds to 3.
		if (this == ZEUS && game.last != -1 && SantoriniGame.height(game.board[game.last]) < 3) {
			// Zeus may also build under the worker that moved (the ordinary builds only reach its neighbours)
			SantoriniState next = game.state.advanceState();
			game.addBuildAction(-1, game.last, SantoriniGame.height(game.board[game.last]) + 1, 0L, next == SantoriniState.END_OF_TURN, next);
		}
		if (this == HEBE && game.last != -1) {
			// The worker that did not move may build instead; the build generator leaves it only level-3 domes
			int other = game.otherWorker(player, game.last);
			// -1 means there is no other worker.
			if (other != -1)
				game.buildMoves(player, other, false, game.state.advanceState());
		}
		if ((this == ARIADNE || this == DAEDALUS) && game.state == SantoriniState.BUILD) {
			// A block may be built with a maze token on it: style 0 lets a worker there move only
			// diagonally, style 1 only orthogonally (an ownerless token of that style), and the low
			// five bits count the tokens laid
			int count = game.playerStateFlags[player] & 0x1f;
			// This is a copy because the loop adds to game.actions; iterating the list itself
			// would throw ConcurrentModificationException.
			for (ActionInstance a : new ArrayList<>(game.actions)) {
				if (a.idx() != Build.IDX || (SantoriniGame.flags(game.board[((Build) a).cell()]) & 0x300) != 0) continue;
				Build build = (Build) a;
				for (int style = 0; style < 2; style++) {
					// The hash adds the token and raises the tokens-laid counter from count to
					// count + 1.
					long h = build.relativeHash(null) ^ game.thashes[style << 2][build.cell()] ^ game.fhashes[player][count] ^ game.fhashes[player][count + 1];
					SantoriniCompositeAction.Builder b = new SantoriniCompositeAction.Builder();
					b.addAction(build);
					b.addAction(new PlaceToken(-1, build.cell(), style, style == 0 ? "Diag" : "Ortho", build.nextState));
					game.actions.add(b.Build(h, -1, build.cell(), build.nextState));
				}
			}
		}
		if (game.state == SantoriniState.BUILD && (this == MEDEA_PROTECT || this == PANACEA || this == PERSEUS)) {
			// The builds go on to the token placement (next to the other worker, or pass)
			game.actions.clear();
			// Clearing first drops the ordinary builds, so only these builds, leading to
			// OCEANUS_PLACE, remain.
			game.buildMoves(player, game.last, true, SantoriniState.OCEANUS_PLACE);
		}
		if (this == BOREAS && game.last != -1 && SantoriniGame.owner(game.board[game.last]) != player) {
			// After a blow last is an opposing worker: Boreas builds with any of his workers
			game.actions.clear();
			game.buildMoves(player, -1, false, game.state.advanceState());
		}
	}

	/**
	 * Setup actions before any piece is placed, for powers with powerFlags 0x2000: Chaos goes on
	 * to the random CHAOS_DRAW turn, where it draws its first power (the draw itself passes on to
	 * the next setup step); any other player passes on to the next setup step.
	 */
	public void setupActionsEarly(SantoriniGame game, int player) {
		if (this == CHAOS)
			game.addPassAction(player, false, 0, SantoriniState.CHAOS_DRAW);
		else
			game.addPassAction(player, true, 0, SantoriniState.NEXT_SETUP);
	}

	/** Setup actions once the pieces are on the board, for powers with powerFlags 0x8. */
	public void setupActionsLate(SantoriniGame game, int player) {
		if (this == CARYATIDS || this == CARYATIDS2 || this == TROJAN_HORSE) {
			// The statue (the horse) is raised on a free ground space before the first turn: the token
			// placement raises the space one level (two for the horse) and keeps its cell in the low
			// five bits of the state flags
			int raised = this == TROJAN_HORSE ? 2 : 1;
			long h = game.playerChangeHash();
			for (int cell : SantoriniConstants.allCells) {
				int contents = game.board[cell];
				// Only spaces with no worker, at ground level and with flag bits 0-1 clear are
				// offered.
				if (SantoriniGame.owner(contents) == 0 && SantoriniGame.height(contents) == 0 && (SantoriniGame.flags(contents) & 3) == 0)
					game.actions.add(new PlaceToken(h ^ game.thashes[player][cell] ^ game.hashes[0][cell] ^ game.hashes[raised][cell], cell, SantoriniState.NEXT_SETUP));
			}
		}
		if (this == MELPOMENE)
			// The opposing worker to make tragic
			for (int p = 1; p <= game.numPlayers; p++)
				if (p != player)
					for (int man : game.pieces[p])
						if (man != -1 && !game.protectedCell(player, man))
							game.addSelectWorker(player, man, true, SantoriniState.NEXT_SETUP);
		// A setup step with no choice still gets a pass, so setup always moves on to NEXT_SETUP.
		if (game.actions.isEmpty())
			game.addPassAction(player, true, 0, SantoriniState.NEXT_SETUP);
	}

	/** Whether any worker of the player can step up a level. */
	public boolean canStepUp(SantoriniGame game, int player) {
		for (int man : workers(game, player)) {
			int height = SantoriniGame.height(game.board[man]);
			for (int to : SantoriniConstants.onboardNeighbours[man]) {
				int contents = game.board[to];
				// Only a step up of exactly one level, to an unoccupied and unprotected space,
				// counts.
				if (SantoriniGame.owner(contents) == 0 && SantoriniGame.height(contents) == height + 1
						&& !game.protectedCell(player, to, true, false))
					return true;
			}
		}
		return false;
	}

	/** Whether a worker can step up by exactly one level with a single step. */
	public boolean canStepUpSingle(SantoriniGame game, int player) {
		return canStepUp(game, player);
	}

	/** Whether a piece that ended out of position may keep moving instead of losing. */
	public boolean canMoveAgain(SantoriniGame game, int player, int cell) {
		switch (this) {
			case HERMES:
				return true;
			case TRITON:
				return SantoriniConstants.isPerimeter[cell];
			default:
				return false;
		}
	}

	/** Runs when the player's turn ends. */
	public void endOfTurn(SantoriniGame game, int player) {
		switch (this) {
			case CHRONUS:
				// Chronus also wins on the towers standing when the turn ends
				game.chronusVictory();
				break;
			case MEDUSA:
				// The petrification that Medusa's build hashed: each worker is removed and its
				// space rises one level
				for (int cell : game.medusaPetrifications(player)) {
					// contents is read before vacate changes the cell; the new height is taken
					// from it.
					int contents = game.board[cell];
					int p = SantoriniGame.owner(contents), i = SantoriniGame.pieceIdx(contents);
					game.vacate(cell);
					// The space keeps its flags, gets no owner or piece, and rises one level.
					game.board[cell] = SantoriniGame.value(SantoriniGame.flags(game.board[cell]), 0, 0, SantoriniGame.height(contents) + 1);
					game.pieces[p][i] = -1;
					// For Hydra, bit i marks the removed slot. Hydra's four workers keep i within
					// bits 0-3, inside the counter bits.
					if (game.powers[p] == HYDRA)
						game.playerStateFlags[p] |= 1 << i;
				}
				break;
			case BOREAS:
				// Each turn starts with no direction chosen and no worker blown.
				setCount(game, player, 31);
				game.extendedPlayerState[player] = new int[game.numPlayers];
				break;
			case TRIPTOLEMUS:
				// The counts go back to their setup values each turn.
				setCount(game, player, 4);
				break;
			case HERACLES:
				setCount(game, player, 3);
				break;
			// The coin count is capped at 31, the most the five counter bits hold.
			case PLUTUS:
				// A coin is earned each turn
				setCount(game, player, Math.min(31, (game.playerStateFlags[player] & 0x1f) + 1));
				break;
			case CHELONE:
				setCount(game, player, Math.min(SantoriniConstants.CHELONE_MAX_COINS, (game.playerStateFlags[player] & 0x1f) + 1));
				break;
			case DEMETER:
			case HESTIA:
			case PERSES:
				setCount(game, player, 31);
				break;
			default:
				break;
		}
	}

	/** Adds the power's current state to the prompt. */
	public void modifyPrompt(SantoriniGame game, int player, SantoriniState state, StringBuilder sb) {
		switch (this) {
			case ICARUS:
			case ICARUS_UNLIMITED:
				if (state == SantoriniState.ICARUS_CHOOSE) sb.append(" (choose how many coins to stake)");
				break;
			case GERAS:
				sb.append(" [").append(game.playerStateFlags[player] & 0x1f).append(" coins]");
				break;
			default:
				// A once-per-game power shows whether its used bit 0x2000 is set.
				if ((flags & 0x2000) != 0 && (game.playerStateFlags[player] & 0x2000) != 0)
					sb.append(" (power used)");
				break;
		}
	}

	/**
	 * The power's visible state as comma separated "name=value" entries, empty when there is
	 * nothing to show.
	 */
	public String inspectState(SantoriniGame game, int player, boolean forDisplay) {
		switch (this) {
			case MORPHEUS:
				return "Blocks=" + (game.playerStateFlags[player] & 0x1f);
			case CHORONZON:
				return "Tiles=" + (game.playerStateFlags[player] & 0x1f);
			case ICARUS: case ICARUS_UNLIMITED: case CLIO: case GERAS: case PLUTUS: case CHELONE:
				return "Coins=" + (game.playerStateFlags[player] & 0x1f);
			case TYCHE:
				return "Draws=" + (game.playerStateFlags[player] & 0x1f);
			case POLYPHEMUS:
				return "Domes=" + (game.playerStateFlags[player] & 0x1f);
			default:
				if ((flags & 0x2000) != 0)
					return (game.playerStateFlags[player] & 0x2000) != 0 ? "Power=used" : "";
				return "";
		}
	}

	private static List<Integer> workers(SantoriniGame game, int player) {
		List<Integer> result = new ArrayList<>();
		// Empty slots (-1) are skipped. The list holds cells, not slot indexes.
		for (int i = 0; i < game.pieces[player].length; i++)
			if (game.pieces[player][i] != -1) result.add(game.pieces[player][i]);
		return result;
	}

	/** Sets the low five bits of the player's flags, where the powers keep their counters. */
	private static void setCount(SantoriniGame game, int player, int count) {
		// count must be 0-31. Higher bits would be or-ed into the flags above the counter, such as
		// 0x2000.
		game.playerStateFlags[player] = (game.playerStateFlags[player] & ~0x1f) | count;
	}

	/**
	 * The space Boreas' wind in direction d blows the worker at from to, or -1 if it cannot go;
	 * left and taken are the spaces left and taken by a worker blown before it, or -1.
	 */
	private static int blownTo(SantoriniGame game, int player, int d, int from, int left, int taken) {
		int to = SantoriniConstants.nextCellInDirection[d][from];
		// left counts as free and taken as occupied. If one worker was blown from 5 to 6, the next
		// may go to 5 but not to 6.
		if (to == -1 || to == taken || (to != left && SantoriniGame.owner(game.board[to]) != 0)
				|| SantoriniGame.height(game.board[to]) >= 4 || game.protectedCell(player, to, true, false))
			return -1;
		return to;
	}

	private static boolean isOpposingWorker(SantoriniGame game, int player, int cell) {
		int owner = SantoriniGame.owner(game.board[cell]);
		// Protected workers do not count as opposing, so Apollo, Minotaur, Boreas and Charon never
		// target them.
		return owner != 0 && owner != player && !game.protectedCell(player, cell);
	}
}
