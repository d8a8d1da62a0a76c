/*
 * Builds an HTML page describing every active piece in a chess engine's game: notes, a warning
 * naming pieces that share a notation, then one table row per piece sorted by name. Each row
 * gathers up to three thumbnails written to disk by createPiece, the class names of the move
 * generator and evaluator, and the rounded base values from calculateBaseValue. It also holds the
 * footnotes with their link made clickable by hyperlink, the generator's own move description, and
 * the pieces it may promote to. Image tags hold bare file names, so the images resolve only when
 * the page sits in reportPath.
 */
package aiai.analysis.statistics;

import aiai.analysis.utility.Formatting;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FileUtils;

import game.chess.BasePieceValues;
import game.chess.ChessEngine;
import game.chess.piece.Piece;
import game.chess.piece.PieceSet;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * List the game pieces for a given chess engine.
 */
public final class ChessEnginePieceList {
	/**
	 * Export a HTML doc which describes the game entity.
	 *
	 * @param reportPath
	 *            folder, relative to the application, for the piece images.
	 * @param game
	 *            the game rules.
	 * @return the HTML document.
	 * @throws FactoryException
	 * @throws IOException
	 */
	public static String listPiecesHtml(final String reportPath, final ChessEngine game) throws FactoryException,
		  IOException {
		// The first pass fills the array for sorting and records every notation seen more than
		// once.
		int count = 0;
		final Set<String> notation = new HashSet<>();
		final Set<String> errors = new HashSet<>();
		final Piece[] pieces = new Piece[game.data.activePieces.size()];
		for (final Piece p : game.data.activePieces) {
			pieces[count++] = p;
			if (!notation.add(p.notation())) {
				errors.add(p.notation());
			}
		}
		String sanityCheck = "";
		if (!errors.isEmpty()) {
			final StringBuilder sb = new StringBuilder();
			// The second pass names every piece whose notation conflicts, including the one that
			// used it first, such as "Knight(N), Nightrider(N)".
			for (final Piece p : game.data.activePieces) {
				if (errors.contains(p.notation())) {
					if (sb.length() != 0) {
						sb.append(", ");
					}
					sb.append(p.name() + "(" + p.notation() + ")");
				}
			}
			sanityCheck = "The following pieces have conflicting notation: " + sb.toString();
		}
		// Sorting after the duplicate scan keeps the warning in the engine's order while the table
		// is alphabetical.
		Arrays.sort(pieces, (a, b) -> a.name().compareTo(b.name()));
		final StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html lang=\"en\">");
		sb.append("<html>");
		sb.append("<header>");
		sb.append("<meta charset=\"UTF-8\">");
		sb.append("<title>List of pieces for ").append(game.name()).append("</title>");
		sb.append(Formatting.styleSheet());
		sb.append("</header>");
		sb.append("<body>");
		sb.append("<h2>Notes</h2>");
		sb.append("<p>The following is a subset of the variant chess pieces currently supported by the Ai Ai chess engine.</p>");
		sb.append("<p>A few general terms you might come across are:</p>");

		sb.append("<dl>"
			  + "<dt>Slider</dt><dd>Moves in a straight line, like a Western Rook.</dd>"
			  + "<dt>Jumper</dt><dd>jumps from point to point like a Western Knight.</dd>"
			  + "<dt>Rider</dt><dd>makes a series of jumps in the same direction.</dd>"
			  + "<dt>Compound</dt><dd>Combines the moves of two or more other pieces.</dd>"
			  + "<dt>Half-</dt><dd>A half- piece is a slider which is limited in distance to half the board size.</dd>"
			  + "<dt>Royal-</dt><dd>If your opponent has no royal pieces, they lose.</dd>"
			  + "</dl>");
		sb.append(
			  "<p>The list may have several implementations of  different piece; "
					+ "this is usally because the name, appearance, or handling is different. Examples "
					+ "include western/traditional pieces for games like Shogi; but also to track what "
					+ "a piece has promoted from for games where the piece reverts to its original form "
					+ "when captured.</p>");
		if (!sanityCheck.isBlank()) {
			sb.append("<p class=\"warning\">").append(sanityCheck).append("</p>");
		}
		sb.append(new StringBuilder("<h2>List of pieces for ").append(game.name()).append(" (").toString())
		  .append(pieces.length)
		  .append(" distinct pieces)</h2>");
		sb.append("<table class = \"wide_report\">");
		sb.append("<tr><th>Image</th><th>Piece</th><th>Notation</th><th>Type</th>"
			  + "<th>Evaluation</th><th>Estimated value<br/>Midgame/Endgame</th><th>Notes</th></tr>");
		for (final Piece p : pieces) {
			sb.append("<tr>");
			sb.append("<td>");
			// Thumbnail variants 0 to 2 are tried, and any that are missing or fail to save are
			// left out.
			for (int idx = 0; idx < 3; ++idx) {
				final String path = createPiece(reportPath, p, idx);
				if (path != null) {
					sb.append("<img src=\"").append(path).append("\">");
				}
			}
			sb.append("</td>");
			sb.append("<td>").append(p.name()).append("</td>");
			sb.append("<td>").append(p.notation()).append("</td>");
			sb.append("<td>").append(p.generator().getClass().getSimpleName()).append("</td>");
			sb.append("<td>").append(p.pieceEvaluationGenerator().getClass().getSimpleName()).append("</td>");
			sb.append("<td>").append(calculateBaseValue(game, p)).append("</td>");
			sb.append("<td>").append(hyperlink(p.footnotes())).append("<hr/>");
			p.generator().describeMoves(game, p, 1, sb);
			sb.append("<br/>");
			// Promotions are looked up for the side to move in the game's current state.
			final PieceSet promotions = game.data.promotionRule.promotionsForPiece(game, game.getOwner(), p);
			if (promotions.size() > 0) {
				sb.append("Promotes to: ");
				boolean first = true;
				for (final Piece promo : promotions) {
					if (!first) {
						sb.append(",");
					}
					first = false;
					sb.append(promo);
				}
			}
			sb.append("</td>");
			sb.append("</tr>");
		}
		sb.append("</table></body></html>");

		return sb.toString();
	}

	/**
	 * Make a hyperlink in HTML out of any URLs found in the footnotes.
	 *
	 * @param footnotes
	 *            the footnotes.
	 * @return a String with HTML tags.
	 */
	private static String hyperlink(final String footnotes) {
		// Only the first link is wrapped, and "https:" is searched only when no "http:" occurs.
		int urlStart = footnotes.indexOf("http:");
		if (urlStart < 0) {
			urlStart = footnotes.indexOf("https:");
		}
		// indexOf gives -1 when the text is absent, so the end becomes 4 or 3, below 5, and falls
		// through to the next rule; ".html" is tried first because ".htm" would also match it and
		// cut the link short.
		int urlEnd = footnotes.indexOf(".html") + 5;
		if (urlEnd < 5) {
			urlEnd = footnotes.indexOf(".htm") + 4;
		}
		if (urlEnd < 5) {
			urlEnd = footnotes.length();
		}
		if (urlStart >= 0 && urlEnd > urlStart) {
			final String url = footnotes.substring(urlStart, urlEnd);
			return footnotes.substring(0, urlStart) + "<a href=\"" + url + "\">" + url + "</a>"
				  + footnotes.substring(urlEnd);

		}
		System.out.println("No URL: " + footnotes + ":" + urlStart + ":" + urlEnd);
		return footnotes;
	}

	/**
	 * Create a PNG thumbnail of the current piece.
	 *
	 * @param reportPath
	 *            folder, relative to the application, for the image.
	 * @param p
	 *            A piece.
	 * @param idx
	 *            the idx.
	 * @return PNG filename, or null if there is no image.
	 */
	private static String createPiece(final String reportPath, final Piece p, final int idx) {
		// Fetches the 50-pixel thumbnail for variant idx; a null result means the skin has no
		// image for that variant.
		final BufferedImage bi = p.skin().thumbnail(idx, 50);
		if (bi == null) {
			return null;
		}
		final String baseFolder = FileUtils.getAppLocation();
		final File base = new File(baseFolder);
		final File folder = new File(base, reportPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// Only the file name is returned, matching the bare src used in the report.
		final File imgFile = new File(folder, p.name() + "_" + idx + ".png");
		try {
			ImageIO.write(bi, "png", imgFile);
		} catch (final IOException e) {
			e.printStackTrace();
			// A write failure is printed and treated like a missing image.
			return null;
		}
		return imgFile.getName();
	}

	/**
	 * See what the current piece value is.
	 *
	 * @param state
	 *            the game.
	 * @param piece
	 *            the piece.
	 * @return Value.
	 */
	private static final String calculateBaseValue(final ChessEngine state, final Piece piece) {
		// The values come from the entry at key 1 of basePieceValues and are rounded, so 325.4 and
		// 349.6 give "325/350".
		final BasePieceValues bpv = state.data.basePieceValues.get(1).get(piece);
		return Math.round(bpv.baseMidValue) + "/" + Math.round(bpv.baseEndValue);
	}

}
