/*
 * Defines the sixteen game pieces, one for each pairing of four colours and four shapes, each with
 * a palette colour, a starting cell, an index and a default orientation. Shape and colour ids are
 * separate single bits, so both fit in one flags value. Display names, dimmed colours and
 * image-set keys are all derived from these two ids.
 */
package game.st.four;

import java.awt.Color;

public enum FourPieces {

	BLUE_DOT(Color.BLUE, 1, 16, Constants.XYtoCell(1, 2), 0, FourPieceOrientation.DOT), 
	GREEN_DOT(Color.GREEN, 1, 32, Constants.XYtoCell(3, 2), 1, FourPieceOrientation.DOT), 
	RED_DOT(Color.RED, 1, 64, Constants.XYtoCell(5, 2), 2, FourPieceOrientation.DOT), 
	YELLOW_DOT(Color.YELLOW, 1, 128, Constants.XYtoCell(7, 2), 3, FourPieceOrientation.DOT), 
	BLUE_LINE(Color.BLUE, 2, 16, Constants.XYtoCell(2, 0), 4, FourPieceOrientation.H), 
	GREEN_LINE(Color.GREEN, 2, 32, Constants.XYtoCell(0, 0), 5, FourPieceOrientation.H), 
	RED_LINE(Color.RED, 2, 64, Constants.XYtoCell(6, 0), 6, FourPieceOrientation.H), 
	YELLOW_LINE(Color.YELLOW, 2, 128, Constants.XYtoCell(4, 0), 7, FourPieceOrientation.H), 
	BLUE_L(Color.BLUE, 4, 16, Constants.XYtoCell(4, 1), 8, FourPieceOrientation.NE),
	GREEN_L(Color.GREEN, 4, 32, Constants.XYtoCell(6, 1), 9, FourPieceOrientation.NE), 
	RED_L(Color.RED, 4, 64, Constants.XYtoCell(2, 1), 10, FourPieceOrientation.NE), 
	YELLOW_L(Color.YELLOW, 4, 128, Constants.XYtoCell(0, 1), 11, FourPieceOrientation.NE), 
	BLUE_BOX(Color.BLUE, 8, 16, Constants.XYtoCell(2, 3), 12, FourPieceOrientation.BOX), 
	GREEN_BOX(Color.GREEN, 8, 32, Constants.XYtoCell(0, 3), 13, FourPieceOrientation.BOX), 
	RED_BOX(Color.RED, 8, 64, Constants.XYtoCell(6, 3), 14, FourPieceOrientation.BOX), 
	YELLOW_BOX(Color.YELLOW, 8, 128, Constants.XYtoCell(4, 3), 15, FourPieceOrientation.BOX);

	public final int pieceShape;
	public final int pieceColour;
	public final Color colourPalette;
	public final int startLocation;
	private final int flags;
	/**
	 * Values run from 0 to 15 in declaration order, and each value is used once.
	 */
	public final int hashIdx;
	public final FourPieceOrientation defaultOrientation;

	FourPieces(final Color colourPalette, final int pieceShape, final int pieceType, final int startLocation, final int hashIdx, final FourPieceOrientation initOrientation) {
		this.pieceShape = pieceShape;
		this.pieceColour = pieceType;
		this.colourPalette = colourPalette;
		this.startLocation = startLocation;
		this.defaultOrientation = initOrientation;
		// Shape ids (1 to 8) and colour ids (16 to 128) use separate bits, so OR-ing them loses
		// nothing. For example, RED_L gives 4 | 64 = 68, and either part can be masked back out.
		this.flags = pieceShape | pieceType;
		this.hashIdx = hashIdx;
	}

	public final int flags() {
		return flags;
	}

	/**
	 * The digit is the shape's rank rather than its id: shape 4 prints '3' and shape 8 prints '4'.
	 * So RED_L yields "Red3" and YELLOW_BOX yields "Yellow4".
	 */
	public final String displayName() {
		final StringBuilder sb = new StringBuilder();
		// Colour ids: 16 blue, 32 green, 64 red, 128 yellow.
		switch (pieceColour) {
		case 16:
			sb.append("Blue");
			break;
		case 128:
			sb.append("Yellow");
			break;
		case 64:
			sb.append("Red");
			break;
		case 32:
			sb.append("Green");
			break;
		default:
			break;
		}
		// Shapes: 1 dot, 2 line, 4 L, 8 box.
		switch (pieceShape) {
		case 1:
			sb.append('1');
			break;
		case 2:
			sb.append('2');
			break;
		case 4:
			sb.append('3');
			break;
		case 8:
			sb.append('4');
			break;
		default:
			break;
		}
		return sb.toString();
	}

	public final Color disabledColour() {
		// Masks each channel with dark grey's value of 64, so each channel ends up as either 64 or
		// 0. For example, Color.YELLOW (255, 255, 0) becomes (64, 64, 0).
		return new Color(colourPalette.getRed() & Color.DARK_GRAY.getRed(), colourPalette.getGreen() & Color.DARK_GRAY.getGreen(), colourPalette.getBlue() & Color.DARK_GRAY.getBlue());
	}

	/**
	 * Dots and boxes look the same in every orientation, so only line and L shapes add dirn to the
	 * key. For those two shapes dirn must be non-null, because toString() is called on it.
	 */
	public final String imageKey(final FourPieceOrientation dirn, final boolean isDisabled) {
		switch (pieceShape) {
		case 1:
			return DotSkin.key(pieceColour, isDisabled);
		case 8:
			return BoxSkin.key(pieceColour, isDisabled);
		case 2:
			return LineSkin.key(pieceColour, dirn.toString(), isDisabled);
		case 4:
			return ElSkin.key(pieceColour, dirn.toString(), isDisabled);
		default:
			return "";
		}
	}

	public final String defaultImageKey(final boolean isDisabled) {
		return imageKey(defaultOrientation, isDisabled);
	}

}
