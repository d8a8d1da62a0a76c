/*
 * Pre-renders Santorini token images for each combination of owner, style and rule flags that the
 * current powers can produce, and stores each under a name built by key. createGraphics first
 * scans each player's power to learn which optional flag bits (mad, tragic, frozen, maze) can
 * occur. It then enumerates height, owner, style and those bits, packs them into one int, and
 * calls makePiece. makePiece decodes owner and style from that int, draws the token, and adds an
 * ImageSet only when it drew something. Callers rebuild the same name with key to look images up.
 */
package game.Santorini;

import aiai.core.graphics.FileImage;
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

public class SantoriniTokenSkin extends BasePieceSkin
{
	/**
	 * Drawing layer given to every ImageSet this skin creates.
	 */
	private static final int TOKEN_LAYER = 17;
	
	/**
	 * Indexed by player number, starting at 1.
	 */
	final SantoriniPowers[] powers;

	SantoriniTokenSkin(SantoriniPowers[] powers)
	{
		this.powers = powers;
	}

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String,ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
	{
		// The tile is square; its side is the smaller dimension, which is also returned as the
		// spacing.
		int spacing = Math.min(width, height);

		boolean mad = false;
		boolean tragic = false;
		boolean frozen = false;
		int maze_owner = 0;	// zero, or the owner of the maze under construction
		// Index 0 adds no maze bit; 512 and 256 set bit 9 or bit 8 of the packed flags.
		final int[] daedalusFlags = { 0, 512, 256 };

		// scan the rules, to see what styles we need
		int[] powerFlags = new int[ 1+numPlayers ];
		for (int player=1; player<=numPlayers; player++)
		{	powerFlags[player] = powers[player].powerFlags;
			// Bit 0x20000 in any player's power flags turns on the doubled madness variants for
			// every player's pieces.
			if ((powerFlags[player] & 0x20000)!=0)
			{	mad = true;
			}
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
			case CIRCE:			// circe takes on the flags of the other player's power
				// 3-player maps player 1 to 2 and 2 to 1, so Circe copies the opponent's flags;
				// this mapping assumes two players.
				powerFlags[player] = powers[3-player].powerFlags;
				break;
			default:
				break;
			}
		}
		
		// visit each power that imposes graphics
		for (int who=0; who<=numPlayers; who++)
		{
			// Powers with bit 0 set get doubled variants under flag bit 4; who 0 never gets any of
			// the optional doublings.
			int powerFactor = ((who>0 && (powerFlags[who]&1)!=0)?2:1);
			int madFactor = (who>0 && mad)?2:1;
			int tragicFactor = (who>0 && tragic)?2:1;
			int frozenFactor = (who>0 && frozen)?2:1;
			// 4 heights for players, 8 for squares
			// if Daedalus and others are at play, we need to allow some not-owner skins
			int height_count = (who>0) ? 4 : 8;
			int maze_count = maze_owner==0 ? 1 : daedalusFlags.length;
			for (int h = 0; h<height_count; h++)
			{	int owner_count = (h<4) ? (numPlayers+1) : 1;
				// multiple owners are only for the lower heights
				for (int owner=0; owner<owner_count; owner++)
				{	int available_styles = (owner==0) ? 1 : powers[powers[owner]==SantoriniPowers.CIRCE ? (3-owner) : owner].styleOwnedBlocks().length;
					// The style count comes from the owner's power, or from the opponent's when
					// the owner is Circe, matching makePiece's lookup; owner 0 gets a single
					// style.
					for (int style=0; style<available_styles; style++) {
					for (int power=0; power<powerFactor; power++) {
					for (int madness=0; madness<madFactor; madness++) {
					for (int stragic=0; stragic<tragicFactor; stragic++) {
					for (int dedalus=0; dedalus<maze_count; dedalus++) {
					for (int freeze=0; freeze<frozenFactor; freeze++) {
						// Packed layout: bits 0-1 owner, 2-3 style, 4 power, 6 madness, 7 tragic,
						// 8 or 9 maze, 10 freeze. For example, owner 2, style 1, power 1 and
						// freeze 1 give 2|4|16|1024 = 1046.
						int f = owner | (style<<2) | (power<<4) | (madness<<6) | (stragic<<7) | (freeze<<10) | daedalusFlags[dedalus];
						// who becomes the key's owner, while the owner loop value goes into the
						// flag bits.
						makePiece(imageSets,spacing,h,who,f,maze_owner);
					}}}}}}
				}
			}
		}

		return spacing;
	}

	private void makePiece(Map<String,ImageSet> imageSets, int size, int height, int owner, int flags, int daedalus)
	{
		// The low two bits name the player whose colors and style set are used.
		int tokenOwner = flags&3;
		SantoriniTokenStyles[] styles = (tokenOwner==0) ? null : powers[powers[tokenOwner]==SantoriniPowers.CIRCE ? (3-tokenOwner) : tokenOwner].styleOwnedBlocks();
		final Color[] TOWER_FILL = { Color.WHITE, Color.BLACK, Color.RED, Color.GREEN };
		final Color[] TOWER_BORDER = { Color.BLACK, Color.LIGHT_GRAY, Color.BLACK, Color.black };

		BufferedImage imgMaster = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2dMaster = (Graphics2D) imgMaster.getGraphics();
		g2dMaster.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		                  RenderingHints.VALUE_ANTIALIAS_ON);
		g2dMaster.setRenderingHint(RenderingHints.KEY_RENDERING,
		                  RenderingHints.VALUE_RENDER_QUALITY);
        // Layout unit: with size 60, dh is 10 and manSize is 30, and the coins are 15 pixels
        // across at the top-left corner.
        final int dh = size/6;
        final int manSize = size-dh*3;
        
        boolean imageRequired = false;
		if (tokenOwner!=0 && height<4)
		{	
			// Bits 2-3 pick the style and must index within the owner's style array, which the
			// bounded style loop in createGraphics ensures.
			switch (styles[(flags&(3<<2))>>2])
			{
			case COIN_FEMALE:
				g2dMaster.setColor(TOWER_FILL[tokenOwner]);
				g2dMaster.fill(new Arc2D.Double(0,0,(1.5)*dh,(1.5)*dh,0,360,Arc2D.OPEN));
				g2dMaster.setColor(TOWER_BORDER[tokenOwner]);
				g2dMaster.draw(new Arc2D.Double(0,0,(1.5)*dh,(1.5)*dh,0,360,Arc2D.OPEN));
				g2dMaster.drawImage(FileImage.loadScaledImage((int)(manSize*0.5), (int)(manSize*0.5),
						"santorini/female200.png"), 0, 0, null);
				imageRequired = true;
				break;
			case CUBE:
				g2dMaster.setColor(TOWER_FILL[tokenOwner]);
				// The cube rises one dh per height: with size 60 and height 2, its 20-pixel square
				// starts at y 60-40-2 = 18, x 20.
				g2dMaster.fillRect(dh*2,size-(height+2)*dh-2,dh*2,dh*2);
				g2dMaster.setColor(TOWER_BORDER[tokenOwner]);
				g2dMaster.drawRect(dh*2,size-(height+2)*dh-2,dh*2,dh*2);
				imageRequired = true;
				break;
			case COIN:

				g2dMaster.setColor(TOWER_FILL[tokenOwner]);
				g2dMaster.fill(new Arc2D.Double(0,0,(1.5)*dh,(1.5)*dh,0,360,Arc2D.OPEN));
				g2dMaster.setColor(TOWER_BORDER[tokenOwner]);
				g2dMaster.draw(new Arc2D.Double(0,0,(1.5)*dh,(1.5)*dh,0,360,Arc2D.OPEN));

				imageRequired = true;
				break;
			case COIN_SQUARE:
			{	int coinSize = dh*3/2;
				g2dMaster.setColor(TOWER_FILL[tokenOwner]);
				g2dMaster.fillRect(0,0,coinSize,coinSize);
				g2dMaster.setColor(TOWER_BORDER[tokenOwner]);
				g2dMaster.drawRect(0,0,coinSize,coinSize);
			}
	    	imageRequired = true;
			break;

			case COIN_DIAG:

				g2dMaster.setColor(TOWER_FILL[tokenOwner]);
				g2dMaster.fill(new Arc2D.Double(0,0,(1.5)*dh,(1.5)*dh,0,360,Arc2D.OPEN));
				g2dMaster.setColor(TOWER_BORDER[tokenOwner]);
				g2dMaster.draw(new Arc2D.Double(0,0,(1.5)*dh,(1.5)*dh,0,360,Arc2D.OPEN));
				// cross in center
				{int off = dh*9/20; 
				 int full = (int)(1.5*dh)-off;
				g2dMaster.drawLine(off, off, full, full);
				g2dMaster.drawLine(off, full, full, off);}
				imageRequired = true;
				break;

			case COIN_ORTHO:

				g2dMaster.setColor(TOWER_FILL[tokenOwner]);
				g2dMaster.fill(new Arc2D.Double(0,0,(1.5)*dh,(1.5)*dh,0,360,Arc2D.OPEN));
				g2dMaster.setColor(TOWER_BORDER[tokenOwner]);
				g2dMaster.draw(new Arc2D.Double(0,0,(1.5)*dh,(1.5)*dh,0,360,Arc2D.OPEN));
				// plus in center
				{int full = (int)(1.5*dh);
				 int half = full/2;
				 // With dh 10, full is 15, half is 7 and off is 3, so both arms span 3 to 12.
				 int off = dh*7/20; 
				g2dMaster.drawLine(off, half, full-off, half);
				g2dMaster.drawLine(half, off, half, full-off);
				}
				imageRequired = true;
				break;

			default:
				break;
			}
		}
			
		// Unlisted styles, owner 0 and heights 4 and above leave imageRequired false, so no entry
		// is added for them.
		if (imageRequired)
        {
        	// Offsets of -size/2 center the image on its drawing point.
        	ImageSet imgSetA = new ImageSet(-size/2, -size/2,TOKEN_LAYER,imgMaster);
        	imageSets.put(key(flags, height,owner),imgSetA);
        }
	}
	
	/**
	 * return a key that can be used as the name of the skin.
	 * @param flags game options, mostly, like player choices, and height 0=piece, 1-4=block 
	 * @param height display height, which maybe different when picking/placing vs normal drawing
	 * @param owner which player should be displayed as owner, or 0
	 */
	public static String key(int flags,int height,int owner)
	{	StringBuilder sb = new StringBuilder();
		// Parts that are zero or negative are omitted; for example, flags 5, height 2 and owner 1
		// give SantoriniTokenSkin#1/2(101).
		sb.append(SantoriniTokenSkin.class.getSimpleName());
		if(owner>0) { sb.append("#").append(owner); }
		if(height>0) { sb.append("/").append(height); }
		if(flags>0) { sb.append("(").append(Integer.toBinaryString(flags)).append(")"); }
		return sb.toString();
	}
	
	
	
}
