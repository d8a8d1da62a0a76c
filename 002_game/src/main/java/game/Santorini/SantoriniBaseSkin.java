/*
 * Pre-renders tower and maze-marker images for Santorini board cells into a shared image map.
 * createGraphics reads each player's power to decide which visual variants can occur. It then
 * enumerates every combination of height, tile owner, style and flag bits, packs each into an int
 * and passes it to makePiece. makePiece decodes those bits, draws blocks, a dome and a maze marker
 * on a square canvas, and stores the image under the string from key only when something was
 * drawn. The powers array is indexed by player number, starting at 1.
 */
package game.Santorini;

import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class SantoriniBaseSkin extends BasePieceSkin 
{
	private final static int BASE_LAYER = 15;

	final SantoriniPowers[] powers;

	SantoriniBaseSkin(SantoriniPowers[] powers) {
		this.powers = powers;
	}

	@Override
	public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> flags) 
	{
		// Tiles are square, so the smaller dimension is used; it is also the value returned.
		final int spacing = Math.min(width, height);

		// Check to see if any pieces have particular styles
		
		boolean mad = false;
		boolean tragic = false;
		boolean frozen = false;
		int maze_owner = 0;

		// Index 0 adds no maze bits; index 1 sets bit 9, drawn as an X by makePiece, and index 2
		// sets bit 8, drawn as a plus.
		final int[] daedalusFlags = new int[3];			// Daedalus maze flags
		daedalusFlags[1] = 1 << 9;
		daedalusFlags[2] = 1 << 8;

		// A copy of each player's flags, so that Circe's entry can be swapped for her opponent's;
		// slot 0 stays zero.
		final int[] powerFlags = new int[numPlayers+1];
		
		for (int player = 1; player<=numPlayers; ++player)
		{
			powerFlags[player] = powers[player].powerFlags;
			// If any player's flags have bit 17 set, every player-owned image gets an extra
			// variant with bit 6 set.
			if ((powerFlags[player] & 0x20000) != 0)					mad = true;

			switch (powers[player])
			{
			case DAEDALUS:
			case ARIADNE:
				maze_owner = player;
				break;
				
			case AGAMEMNON:
			case MELPOMENE:
				tragic = true;
				break;
				
			case KHIONE_FREEZE:
				frozen = true;
				break;
				
			case CIRCE:
				// Circe takes the opponent's flags as her own
				powerFlags[player] = powers[3-player].powerFlags;		// Assumes two-player!!!
				break;
			
			default:	// ignore
				break;
			}				
		}

		
		for (int who = 0; who<=numPlayers; ++who)			// don't forget the neutral who 0
		{					
			// The neutral owner 0 gets a single variant of each kind; g doubles only when that
			// owner's flags have bit 0 set.
			final int gCount = who <= 0 ? 1 : ((powerFlags[who] & 1) != 0 ? 2 : 1);
			final int mCount = who <= 0 ? 1 : (mad ? 2 : 1);
			final int sCount = who <= 0 ? 1 : (tragic ? 2 : 1);
			final int fCount = who <= 0 ? 1 : (frozen ? 2 : 1);

			// Neutral images cover heights 0 to 7, player-owned ones only heights 0 to 3.
			final int hCount = who <= 0 ? 8 : 4;
			
			final int dCount = (maze_owner == 0) ? 1 : daedalusFlags.length;

			for (int h = 0; h < hCount; ++h)
			{
				// Only heights below 4 get tile-owner variants; with two players, h=2 loops
				// tileOwner 0, 1 and 2, while h=5 uses only 0.
				final int tCount = h < 4 ? numPlayers+1 : 1;
				for(int tileOwner = 0; tileOwner < tCount; ++tileOwner)
				{
					final int ts = tileOwner == 0 ? 1 : powers[powers[tileOwner] == SantoriniPowers.CIRCE ? 3-tileOwner : tileOwner].styleOwnedBlocks().length;
					for (int style = 0; style < ts; ++style)
					{
						for (int g = 0; g < gCount; ++g)
						{
							for (int m = 0; m < mCount; ++m)
							{
								for (int s = 0; s < sCount; ++s)
								{
									for (int d = 0; d< dCount; ++d)
									{
										for (int f = 0; f < fCount; ++f)
										{
											// Bit layout: 0-1 tile owner, 2-3 style, 4 g, 6 m, 7
											// s, 8-9 maze, 10 f. For example, tileOwner 1, style 1
											// and d=1 give 1|4|512 = 517.
											final int flags2 = tileOwner | (g << 4) | (m << 6) | (s << 7) | (f << 10) | daedalusFlags[d] | (style << 2);
											makePiece(imageSets, spacing, h, who, flags2, maze_owner);
										}
									}								
								}
							}
						}
					}
				}
			}
		}

		return spacing;
	}


	private final void makePiece(final Map<String, ImageSet> imageSets, final int size, final int height, final int owner, final int flags, final int daedalus) 
	{
		final int tokenOwner = flags & 0b11;
		// Checks that slot is inhabited before checking whether there is a style
		final SantoriniTokenStyles[] styles = tokenOwner == 0 ? null : powers[powers[tokenOwner] == SantoriniPowers.CIRCE ? 3-tokenOwner : tokenOwner].styleOwnedBlocks();
		final int styleIndex = (flags >> 2) & 0b11;
		final int blockOwner = tokenOwner > 0 && styles[styleIndex] == SantoriniTokenStyles.ALL_BLOCKS ? tokenOwner : 0;
		// ALL_BLOCKS colours every block in the owner's colour, and TOP_BLOCK colours only the top
		// one; otherwise index 0 gives white fill.
		final int topBlockOwner = blockOwner > 0 || (tokenOwner > 0 && styles[styleIndex] == SantoriniTokenStyles.TOP_BLOCK) ? tokenOwner : 0;

		final Color[] TOWER_FILL = new Color[] { Color.WHITE, Color.BLACK, Color.RED, Color.GREEN };
		final Color[] TOWER_BORDER = new Color[] { Color.BLACK, Color.LIGHT_GRAY, Color.BLACK, Color.BLACK };

		final BufferedImage img_master = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d_master = (Graphics2D) img_master.getGraphics();
		g2d_master.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d_master.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// Each block is a sixth of the tile, so a size of 60 gives dh = 10.
		final int dh = size / 6;

		boolean imageRequired = false;

		// Daedalus maze
		if ((flags & (0b11 << 8)) != 0)
		{
			g2d_master.setColor(TOWER_FILL[daedalus]);
			g2d_master.fill(new Arc2D.Double(size-1.5*dh, 0, 1.5*dh, 1.5*dh, 0, 360, Arc2D.OPEN));
			g2d_master.setColor(TOWER_BORDER[daedalus]);
			g2d_master.draw(new Arc2D.Double(size-1.5*dh, 0, 1.5*dh, 1.5*dh, 0, 360, Arc2D.OPEN));

			// The marker circle has a diameter of 1.5*dh and sits in the top-right corner; shift
			// is its left edge.
			final int shift = size - 3*dh/2;

			if ((flags & (1 << 9)) != 0)
			{
				final int off = 9*dh/20;
				final int full = 3*dh/2 - off;
				g2d_master.drawLine(shift + off, off, shift + full, full);
				g2d_master.drawLine(shift + off, full, shift + full, off);
			}
			else
			{
				final int full = 3*dh/2;
				final int half = full/2;
				final int off = 7*dh/20;
				g2d_master.drawLine(shift + off, half, shift + full - off, half);
				g2d_master.drawLine(shift + half, off, shift + half, full - off);
			}

			imageRequired = true;
		}

		// height zero is just the Daedalus maze
		if (height>0)
		{
			// Pantheon
			if (height>3)
			{
				g2d_master.setColor(TOWER_FILL[blockOwner]);
				// The dome's top sits at dh*(7-height): 3*dh for height 4, 2*dh for height 5.
				g2d_master.fill(new Arc2D.Double(0.0, dh*(7-height), size, size, 0.0, 180.0, Arc2D.OPEN));
				g2d_master.setColor(TOWER_BORDER[blockOwner]);
				g2d_master.draw(new Arc2D.Double(0.0, dh*(7-height), size, size, 0.0, 180.0, Arc2D.CHORD));
			}
			
			// Skyscraper - only bottom 2 bits
			for (int i = 0; i<(height&0b11); ++i)
			{
				// i == height-1 can hold only for heights 1 to 3, so under a dome every block uses
				// blockOwner.
				g2d_master.setColor(TOWER_FILL[(height-1 == i) ? topBlockOwner : blockOwner]);
				// Blocks stack upward from the bottom with a 2-pixel margin; height 6 draws two
				// blocks under the dome.
				g2d_master.fillRect(0, size-i*dh-dh-2, size, dh);
				g2d_master.setColor(TOWER_BORDER[(height-1 == i) ? topBlockOwner : blockOwner]);
				g2d_master.drawRect(0, size-i*dh-dh-2, size, dh);
			}
			
			imageRequired = true;
		}

		// Height 0 without maze bits produces no entry in the map.
		if (imageRequired)
		{
			// Image is centred by offsetting it by half its size in each direction
			final ImageSet imgSetA = new ImageSet(-size/2, -size/2, BASE_LAYER, img_master);
			imageSets.put(key(flags, height, owner), imgSetA);
		}
	}


	/**
	 * Zero or negative parts are left out, so flags 517, height 2 and owner 1 give
	 * "SantoriniBaseSkin#1/2(1000000101)".
	 */
	public static String key(final int flags, final int height, final int owner) 
	{
		final StringBuilder sb = new StringBuilder();
		sb.append(SantoriniBaseSkin.class.getSimpleName());

		if (owner > 0)
			sb.append("#").append(owner);
		if (height > 0)
			sb.append("/").append(height);
		if (flags > 0)
			sb.append("(").append(Integer.toBinaryString(flags)).append(")");

		return sb.toString();
	}

}
