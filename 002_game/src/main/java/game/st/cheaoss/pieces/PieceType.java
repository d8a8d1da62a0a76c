/*
 * Catalogues every piece kind in the game, each constant pairing a move generator with a short
 * board label, a rules description and a set of classifications. The enum itself implements
 * Generator by forwarding move generation and capture checks to the wrapped generator, and adds
 * the game's royal bonus to the cell score of royal pieces. Static helpers filter the catalogue by
 * classification, keeping declaration order, so callers can draw strong, weak, normal or weird
 * pools. toImage renders a card showing the piece's name and description.
 */
package game.st.cheaoss.pieces;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.FontUtilities;

import game.st.cheaoss.CheaossGame;
import game.st.cheaoss.generators.Delegator;
import game.st.cheaoss.generators.Fusion;
import game.st.cheaoss.generators.Generator;
import game.st.cheaoss.generators.GeneratorConstants;
import game.st.cheaoss.generators.GenericLeaper;
import game.st.cheaoss.generators.GenericSlider;
import game.st.cheaoss.generators.Rock;
import game.st.cheaoss.generators.Royal;
import game.st.cheaoss.generators.SniperLeaper;
import game.st.cheaoss.generators.SniperSlider;
import game.st.cheaoss.generators.Teleporter;
import game.st.cheaoss.generators.Uniquorn;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Because each constant is itself a Generator, a PieceType can be handed anywhere a generator is
 * expected, and every such call is served by the generator passed to its constructor.
 */
public enum PieceType implements Generator {
	/**
	 * Noble is what royalPiece returns; its ROYAL flag makes cellScore add the game's royal score
	 * and makes isRoyal true.
	 */
	Noble(new Royal(),UnicodeConstants.WKING, "Royal. Moves like a king. Cannot capture.",EnumSet.of(PieceClassification.ROYAL)),
	Pikeman(new SniperSlider("Pikeman", 1, GeneratorConstants.ALL),"Pi", "Moves and captures like a king. Not royal. Does not move when capturing.", EnumSet.of(PieceClassification.SLOW)),
	Spearman(new SniperSlider("Spearman", 2, GeneratorConstants.DIAG), "Sp","Moves and captures diagonally, one or two spaces. Does not move when capturing.",EnumSet.of(PieceClassification.SLOW)),
	Javelineer(new SniperSlider("Javelineer", 2, GeneratorConstants.ORTH),"Ja", "Moves and captures orthogonally, up to two spaces. Does not move when capturing.",EnumSet.of(PieceClassification.SLOW)),
	Ferz(new GenericSlider("Ferz:", 1, 0, false, false, GeneratorConstants.DIAG),"Fe", "Moves 1 space diagonally. Captures by displacement.",EnumSet.of(PieceClassification.SLOW)),
	Wazir(new GenericSlider("Wazir:", 1, 0, false, false, GeneratorConstants.ORTH),"Wa","Moves 1 space orthogonally. Captures by displacement.",EnumSet.of(PieceClassification.SLOW)),
	Threeleaper(new GenericLeaper("Threeleaper:", false, false, false, 0, 3),"3L", "Jumps exactly three spaces orthogonally.",EnumSet.of(PieceClassification.SLOW)),
	Dabbaba(new GenericLeaper("Dabbaba:", false, false, false, 0, 2),"Da","Jumps exactly two spaces orthogonally.",EnumSet.of(PieceClassification.SLOW)),
	Alfil(new GenericLeaper("Alfil:", false, false, false, 2, 2), "al","Jumps exactly two spaces diagonally.",EnumSet.of(PieceClassification.SLOW)),
	Tripper(new GenericLeaper("Tripper:", false, false, false, 3, 3),"Tr", "Jumps exactly three spaces diagonally.",EnumSet.of(PieceClassification.SLOW)),
	/**
	 * ROYAL as well as UNIQUE, so Uniquorn also gets the royal score bonus and is left out of
	 * normalPieces and, lacking STRONG or SLOW, out of strongPieces and weakPieces.
	 */
	Uniquorn(new Uniquorn(), "Un","Moves and captures like a knight. Royal. Unique: may not be captured, but if a second uniquorn appears on the board both die.",EnumSet.of(PieceClassification.ROYAL,PieceClassification.UNIQUE)),
	/**
	 * WEIRD with SLOW, so weakPieces drops Rock because it excludes WEIRD, while weirdPieces
	 * includes it.
	 */
	Rock(new Rock(), UnicodeConstants.MOUNTAIN,"Cannot move. Cannot capture. Cannot be captured.",EnumSet.of(PieceClassification.WEIRD,PieceClassification.SLOW)),
	Camel(new GenericLeaper("Camel:", false, false, false, 1, 3),"Ca", "Long knight (1-3 jumps).",EnumSet.of(PieceClassification.WEIRD)),
	Zebra(new GenericLeaper("Zebra:", false, false, false, 2, 3),"Ze","Long knight (2-3 jumps).",EnumSet.of(PieceClassification.WEIRD)),
	Squirrel(new GenericLeaper("Squirrel:", false, false, false, 2, 1, 2, 2, 0, 2),"Sq", "Leaps to any space exactly two away.  Captures by displacement",EnumSet.of(PieceClassification.STRONG)),
	Chancellor(new Fusion(new GenericLeaper("Chancellor:", false, false, false, 1, 2),
			new GenericSlider("Chancellor:", 7, 0, false, false, GeneratorConstants.ORTH)),"Ch", "Moves and captures like a rook or knight.",EnumSet.of(PieceClassification.STRONG)),
	Amazon(new Fusion(new GenericLeaper("Amazon:", false, false, false, 1, 2),
			new GenericSlider("Amazon:", 7, 0, false, false, GeneratorConstants.ALL)),"Am", "Moves and captures like a queen or a knight.",EnumSet.of(PieceClassification.STRONG)),
	Queen(new GenericSlider("Queen:", 7, 0, false, false, GeneratorConstants.ALL),UnicodeConstants.WQUEEN, "Moves and captures like a queen.", EnumSet.of(PieceClassification.STRONG)),
	Archbishop(new Fusion(new GenericLeaper("Archbishop:", false, false, false, 1, 2),
			new GenericSlider("Archbishop:", 7, 0, false, false, GeneratorConstants.DIAG)),"AR", "Moves and captures like a bishop or a knight.",EnumSet.of(PieceClassification.STRONG)),
	Berserker(new Fusion(new GenericSlider("Berserker:", 1, 0, true, false, GeneratorConstants.ALL),
			new GenericSlider("Berserker:", 7, 0, false, true, GeneratorConstants.ALL)),"Be", "Moves like a chess king, captures like a queen.  Must capture if possible.", EnumSet.of(PieceClassification.STRONG)),
	/**
	 * From here on constants use the three-argument constructor and so are classified NORMAL;
	 * these make up what normalPieces returns.
	 */
	Centaur(new SniperLeaper("Centaur:", 1, 2),"Ce", "Moves and captures like a knight. Does not move when capturing."),
	Prince(new GenericSlider("Prince:", 1, 0, false, false, GeneratorConstants.ALL),"Pr", "Moves and captures like a king. Not royal."),
	Knight(new GenericLeaper("Knight:", false, false, false, 1, 2),UnicodeConstants.WKNIGHT, "Moves and captures like a knight."),
	KnightRider(new GenericLeaper("KnightRider:", false, false, true, 1, 2),"KR","Moves and captures like a knight.  May move multiple times."),
	Rook(new GenericSlider("Rook:", 7, 0, false, false, GeneratorConstants.ORTH),UnicodeConstants.WROOK, "Moves and captures like a rook."),
	Cannon(new GenericSlider("Cannon:", 7, 1, false, false, GeneratorConstants.ORTH),"Cn","Moves and captures like a rook."),
	Bishop(new GenericSlider("Bishop:", 7, 0, false, false, GeneratorConstants.DIAG),UnicodeConstants.WBISHOP, "Moves and captures like a bishop."),
	Rotipawn(new Fusion(new GenericSlider("Rotipawn:", 2, 0, true, false,
			GeneratorConstants.DIAG),
			new GenericSlider("Rotipawn:", 1, 0, false, true, GeneratorConstants.ORTH)),"Rp","Moves up to 2 spaces diagonally, captures (by displacement) 1 space orthogonally."),
	Orthopawn(new Fusion(new GenericSlider("Orthopawn:", 2, 0, true, false,
			GeneratorConstants.ORTH),
			new GenericSlider("Orthopawn:", 1, 0, false, true, GeneratorConstants.DIAG)),"Op","Moves up to 2 spaces orthogonally, captures (by displacement) 1 space diagonally."),
	Teleporter(new Teleporter(),"Te","Moves and captures like a king, or may move to any empty space."),
	Crab(new GenericSlider("Crab:", 2, 0, false, false, 7, 0, 2, 3, 4, 6),UnicodeConstants.CRAB,"Moves up to two spaces sideways or diagonally sideways. Captures by replacement."),
	Frog(new GenericLeaper("Frog", false, false, false, 0, 3, 1, 1),UnicodeConstants.FROG, "Moves one space diagonally, or leaps 3 spaces orthogonally.  Captures by displacement"),
	Archer(new GenericSlider("Archer:", 2, 0, false, false, GeneratorConstants.ALL), "Ar","Moves and captures like a queen.", EnumSet.of(PieceClassification.STRONG)),
	Bestower(new Delegator(new GenericLeaper("Bestower:", false, false, false, 1, 2)),"+N","Moves and captures like a knight. Instead of moving, may move an adjacent ally like a knight."),
	Ordainer(new Delegator(new GenericSlider("Ordainer:", 7, 0, false, false, GeneratorConstants.DIAG)),"+B","Moves and captures like a bishop. Instead of moving, may move an adjacent ally like a bishop."),
	Regent(new Delegator(new GenericSlider("Regent:", 1, 0, false, false, GeneratorConstants.ALL)),"+K","Moves and captures like a king. Instead of moving, may move any adjacent ally like a king.")
	;

    /**
     * Short label shown on the board; some entries are symbols from UnicodeConstants rather than
     * letters.
     */
    final public String abbr;
	/**
	 * Title drawn on the card by toImage; equals the constant's identifier unless the
	 * five-argument constructor supplies another.
	 */
	final public String name;
    final public String description;
    /**
     * Classification flags read by piecesByType and isRoyal; one piece may carry several.
     */
    final public EnumSet<PieceClassification> type;
    /**
     * Receives every generate, cellScore and canBeCaptured call made on this constant.
     */
    final public Generator generator;

    /**
     * Lets a piece's displayed name differ from its enum identifier.
     */
    PieceType(Generator generator, String abbr, String description,EnumSet<PieceClassification> type, String name) {
		this.name=name;
		this.description=description;
		this.type=type;
		this.generator=generator;
		this.abbr=abbr;
	}
	
	PieceType(Generator generator, String abbr, String description,EnumSet<PieceClassification> type) {
		// name() is already set by Enum's own constructor, which runs before this body.
		this.name=this.name();
		this.description=description;
		this.type=type;
		this.generator=generator;
		this.abbr=abbr;
	}
	
	PieceType(Generator generator, String abbr, String description) {
		// Pieces given no classification count as NORMAL.
		this(generator, abbr, description, EnumSet.of(PieceClassification.NORMAL));
	}

	public static PieceType royalPiece() {
		return Noble;
	}
	public static PieceType[] strongPieces() {
    	return piecesByType(EnumSet.of(PieceClassification.STRONG),EnumSet.of(PieceClassification.WEIRD));
	}
	public static PieceType[] weakPieces() {return piecesByType(EnumSet.of(PieceClassification.SLOW),EnumSet.of(PieceClassification.WEIRD));}
	/**
	 * A null include skips the containment test, so this keeps any piece carrying none of the four
	 * excluded flags; with the shown constants that is exactly the NORMAL ones.
	 */
	public static PieceType[] normalPieces() {return piecesByType(null,EnumSet.of(PieceClassification.WEIRD,PieceClassification.SLOW,PieceClassification.STRONG,PieceClassification.ROYAL));}
	public static PieceType[] weirdPieces() {return piecesByType(EnumSet.of(PieceClassification.WEIRD),null);
	}
	/**
	 * A piece is kept when its flags contain every include flag and share none with exclude; a
	 * null set skips its test, and an empty include keeps everything. For strongPieces (include
	 * STRONG, exclude WEIRD) Squirrel passes while Camel, being WEIRD, fails.
	 */
	public static PieceType[] piecesByType(EnumSet<PieceClassification> include, EnumSet<PieceClassification> exclude) {
		List<PieceType> pieces=new ArrayList<>();
		for(PieceType piece:PieceType.values()) {
			if(include!=null && !piece.type.containsAll(include)) continue;
			if (exclude!=null) {
				// Intersects on a copy so retainAll never alters the caller's exclude set.
				EnumSet<PieceClassification> intersection=EnumSet.copyOf(exclude);
				intersection.retainAll(piece.type);
				if(!(intersection.isEmpty())) continue;
			}
			pieces.add(piece);
		}
		// The result follows declaration order from values(), and is an empty array when nothing
		// matches.
		return pieces.toArray(new PieceType[] {});
	}
		
	/**
	 * Draws a card of the given size: a black outer rounded rectangle, a light-grey band inset 2
	 * pixels, then a gradient fill inset 5 pixels, with the title and description laid over it.
	 */
	public BufferedImage toImage(int cardW,int cardH, Color bgColour1,Color bgColour2,Color titleColour,Color textColour) {
		BufferedImage img = new BufferedImage(cardW, cardH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = img.createGraphics();
		//board background
		g2d.setColor(Color.BLACK);
		// Arc width scales with aspect ratio using integer division; for a 200x300 card it is
		// 4000/300 = 13, against a fixed arc height of 20. A zero cardH throws ArithmeticException
		// here.
		g2d.fillRoundRect(0, 0, cardW, cardH, (20*cardW)/cardH, 20);
		g2d.setColor(Color.LIGHT_GRAY);
		g2d.fillRoundRect(2, 2, cardW-4, cardH-4, (20*cardW)/cardH, 20);
		float offX=0.25f;
		float offY=offX;
		// Cyclic gradient between fixed pixel points, so the stripe width stays the same whatever
		// the card size.
		GradientPaint bg = new GradientPaint(25, 25, bgColour1,75,75, bgColour2, true);
		g2d.setPaint(bg);
		g2d.fillRoundRect(5, 5, cardW-10, cardH-10, (20*cardW)/cardH, 20);
		
		// The title is fitted to 90% of the width and 20% of the height; a 200x300 card gives a
		// 180x60 box whose top sits at 300/20 = 15.
		Font hfont=FontUtilities.bestFontForWrappedText(name, (int)(cardW*.9), (int)(cardH*.2));
		BufferedImage imgH=FontUtilities.createWrappedTextImage(name, hfont, titleColour,(int)(cardW*.9),(int) (cardH*.2),false);
		g2d.drawImage(imgH,(cardW-imgH.getWidth())/2,cardH/20,null);
		// The description gets 90% of the width and 70% of the height; at 200x300 that is a
		// 180x210 box placed at y = 75 - 1 = 74, nudged one pixel up and left.
		Font bfont=FontUtilities.bestFontForWrappedText(description, (int)(cardW*.9), (int)(cardH*.7));
		BufferedImage imgB=FontUtilities.createWrappedTextImage(description, bfont, textColour,(int)(cardW*.9),(int) (cardH*.7),false);
		g2d.drawImage(imgB,(cardW-imgB.getWidth())/2-1,cardH/4-1,null);
		return img;
	}

    @Override
    public void generate(CheaossGame game, List<ActionInstance> acts, PieceState piece) {
    	// Moves come solely from the wrapped generator, appended to acts.
    	generator.generate(game, acts, piece);
	}

	@Override
	public int cellScore(CheaossGame game,PieceState piece) {
		// The generator's score comes first; royal pieces then add game.royalScore on top, so a
		// royal's cell counts for more than its moves alone.
		int score=generator.cellScore(game, piece);
		if(this.isRoyal()) {
			score+=game.royalScore;
		}
		return score;
	}

	public boolean isRoyal() {
		return type.contains(PieceClassification.ROYAL);
	}

	@Override
	public boolean canBeCaptured(CheaossGame game, PieceState me, PieceState enemy) {
		// Capture permission is decided entirely by the wrapped generator.
		return generator.canBeCaptured(game, me, enemy);
	}

}
