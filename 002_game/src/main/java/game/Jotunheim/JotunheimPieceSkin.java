/*
 * Pre-renders the piece image variants that a Jotunheim board may need and stores each one in the
 * shared image-set map under a string key. createGraphics reads each owner's power to decide which
 * overlay variants are worth building: wind, madness, tragic, frost and maze. It then walks nested
 * loops over player, height, tile style and variant toggles, packing each combination into a bit
 * code. makePiece decodes that code to layer a frost block, the player figure and optional
 * overlays onto one square image. key turns the same code, height, player and prize flag into the
 * map key, so lookups must call key with identical arguments.
 */
package game.Jotunheim;

import aiai.core.graphics.FileImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Handles skinning of Jotunheim pieces.
 */
public class JotunheimPieceSkin extends BasePieceSkin {

   	/**
   	 * Power for each owner number, read from index 1 upward; createGraphics also reads index 3-i
   	 * for a Circe owner.
   	 */
   	final JotunheimPowers[] powers;

    /**
     * Figure file for each player number; index 0 is never used, since only players above zero are
     * drawn.
     */
    private static final String[] PIECES = new String[] { "", "man_p1.png", "man_p2.png", "man_p3.png" };
    
    JotunheimPieceSkin(final JotunheimPowers[] powers) {
    	this.powers = powers;
    }
    
    @Override
    public int createGraphics(final Topology topology, final int rows, final int cols, final Map<String,ImageSet> imageSets,
    					final int ownerMax, final EnumSet<DisplayFlag> flags) {

        // Side in pixels of every square image, taken as the smaller argument; it is also the
        // return value.
        final int cellSize = Math.min(rows, cols);

        // check for powers in case we want to pre-build their variants
        boolean withWind=false, withMad=false, withTragic=false, withFrost=false;
        int daedalusOwner=0;	// if non-zero, build mazed variants
        
        // Indexed by maze variant dv: entry 0 adds no bit, and entries 1 and 2 add 512 or 256 to
        // the code. The array length is the number of maze variants built once a maze owner is
        // found.
        final int[] daedalusPowerFlags = new int[3];
        daedalusPowerFlags[1] = 512;
        daedalusPowerFlags[2] = 256;
        
        // Flags for each owner, with index 0 left at zero; bit 1 of an entry asks for the female
        // variant in the loop below.
        final int[] powerFlags = new int[ownerMax+1];
        
        for (int i=1; i<=ownerMax; ++i) {
        	powerFlags[i] = this.powers[i].powerFlags;
        	
        	switch (this.powers[i]) {
        	case DAEDALUS:
        	case ARIADNE:
        		daedalusOwner = i;
        		break;
        	case KHIONE:
        		withFrost = true;
        		break;
        	case ATE:
        	case MANIAE:
        		withMad = true;
        		break;
        	case MELPOMENE:
        		withTragic = true;
        		break;
        	case AEOLUS:
        	case AEOLUS_LULL:
        	case AEOLUS_TURN:
        		withWind = true;
        		break;
        	case CIRCE:
        		// For owners 1 and 2, 3-i picks the other owner, so a Circe player takes on the
        		// other side's female-variant bit.
        		powerFlags[i] = this.powers[3-i].powerFlags;	// copy flags for pretending to be other upgrade
        		break;
			default:
				break;
        	}
        }
        
        for (int player=0; player<=ownerMax; ++player ) {
        	// female variant only for players whose power flags ask for it
        	final int ownerImageCount = (player>0 && (powerFlags[player] & 1)!=0) ? 2 : 1;
        	final int madonnaCount = (player>0 && withMad) ? 2 : 1;
        	final int tragicCount = (player>0 && withTragic) ? 2 : 1;
        	final int frostCount = (player>0 && withFrost) ? 2 : 1;
        	// Unlike the other toggles, wind variants are built for player 0 too.
        	final int windCount = (withWind) ? 2 : 1;
        	// do we bother with 'mazed' variants?
        	final int daedalusVariantCount = (daedalusOwner==0) ? 1 : daedalusPowerFlags.length;

        	// Player 0 gets heights 0 to 7 and real players get 0 to 3; from height 4 up, only
        	// piece owner 0 is looped.
        	final int maxHeight = (player>0) ? 4 : 8;
        	
        	for ( int ch = 0; ch < maxHeight; ch++ ) {
        		final int pieceOwnerRange = (ch<4) ? ownerMax+1  : 1;
        		for ( int po=0; po<pieceOwnerRange; ++po) {
            		// create "imitation" player, possibly being Circe actually ONE of the other players
            		final int ipo = (po>0 && powers[po]==JotunheimPowers.CIRCE) ? 3-po : po;
            		// Owner 0 uses one tile style; any other owner uses as many as the imitated
            		// power's styleOwnedBlocks, so a Circe piece is built with the other player's
            		// styles.
            		final int tileCount = (po==0)  ? 1 : powers[ipo].styleOwnedBlocks().length;
            			
	        		for (int tw=0; tw<tileCount; ++tw) {
		        		for ( int oi=0; oi<ownerImageCount; ++oi) {
		        			for ( int wo=0; wo<windCount; ++wo) {
				        		for ( int am=0; am<madonnaCount; ++am) {
				        			for ( int at=0; at<tragicCount; ++at) {
				        				for ( int dv=0; dv<daedalusVariantCount; ++dv) {
				        					for ( int af=0; af<frostCount; ++af) {
						        				// plain piece, or a second one carrying the prize marker
						        				final int piz = (player>0 && oi==0) ? 2 : 1;
						        				// piz adds a second, alt pass only when oi is 0, so
						        				// female variants never get a prize copy.
						        				for ( int pi=0; pi<piz; ++pi) {
						        					
						    	        			// Symbolic flags
						    	    				final int specialCode = (oi*16)|(wo*32)|(am*64)|(at*128)|(po)|(af*1024)|daedalusPowerFlags[dv]|(tw<<2);
	
						        					// The owner sits in the low bits and the tile index
						        					// is shifted left by two; the other bits are 16
						        					// female, 32 wind, 64 madness, 128 tragic, 256 or
						        					// 512 maze, and 1024 frost. For example, po 2 with
						        					// female, frost, dv 1 and tw 0 gives 2|16|1024|512 =
						        					// 1554.
						        					makePiece( imageSets, cellSize, ch, player, (pi==1), specialCode, daedalusOwner );

						                		}
						    				}
		    				        	}
					    			}
				    			}
				    		}
			            }
			        }
		        }
	        }
        }
        
    	return cellSize;
    }
    
    /**
     * Draws one variant on a transparent cellSize square and stores it under key(specialCode,
     * height, player, alt); nothing is stored for player 0.
     */
    private static final void makePiece( final Map<String,ImageSet> imageSets, final int cellSize, final int height,
    			final int player, final boolean alt, final int specialCode, final int daedalusPlayer ) {

    	final BufferedImage imgMaster = new BufferedImage(cellSize, cellSize, BufferedImage.TYPE_INT_ARGB);
    	final Graphics2D g2dMaster = (Graphics2D) imgMaster.getGraphics();
    	g2dMaster.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2dMaster.setRenderingHint( RenderingHints.KEY_RENDERING,    RenderingHints.VALUE_RENDER_QUALITY);

        // baseline in pixels from bottom for grid segments (for heights)
        final int dh = cellSize/6;
        // With cellSize 60, dh is 10 and the figure is 30 pixels tall; each height level lifts it
        // by another dh.
        final int manSize = cellSize-3*dh;
        
		if ( player>0 ) {

			if ( (specialCode & 0x0400) != 0) {

				// freeze!
				g2dMaster.setColor(Color.CYAN);
				
				// The frost block sits under the figure: at height 1 with cellSize 60, floorHeight
				// is 40 and y is 18, so the fill is 40 wide and 30 tall starting at x 10.
				final int floorHeight = (height+3)*dh;
				final int dw = 4 * dh;
				final int y = cellSize-floorHeight-2;
				
				g2dMaster.fillRect(dh, y, dw, dh*3);

			}

			final int imgHeight = dh*height;
			final BufferedImage imgPiece = FileImage.loadScaledImage( cellSize, manSize, "santorini/" + PIECES[player] );		
			// Centers the figure horizontally, with its bottom raised by imgHeight.
			final int wBorder = (cellSize-imgPiece.getWidth(null))/2;
			g2dMaster.drawImage( imgPiece, wBorder, cellSize-imgPiece.getHeight(null)-imgHeight, null );

			// The female marker takes precedence over the prize marker, because alt is only
			// checked in the else branch.
			if ( (specialCode & 0x0010) != 0) {

				final BufferedImage fImg = FileImage.loadScaledImage((int)(manSize * 0.5), (int)(manSize * 0.5), "santorini/female200.png" );

				g2dMaster.drawImage(fImg, (cellSize-fImg.getWidth())/2,
						(int)(cellSize-fImg.getHeight()-manSize*0.05-imgHeight), null);

			}
			else if (alt) {
				
				// prize marker
				
				final int fudge = cellSize/40;
				
				// The loot image is picked per player and moved right by 2*fudge and up by fudge
				// from the centered spot.
				final BufferedImage fImg = FileImage.loadScaledImage((int)(manSize * 0.4), (int)(manSize * 0.4), "jotunheim/lootf" + player +".png");
	
				g2dMaster.drawImage(fImg, (cellSize-fImg.getWidth())/2+2*fudge,
						(int)(cellSize-fImg.getHeight()-manSize*0.05-imgHeight)-fudge, null);
				
			}

			if ( (specialCode & 0x0080) != 0) {	

				// Index 0 is null, since only players above zero reach this code.
				final String[] faces = {null, "santorini/tragic_face_p1.png", "santorini/tragic_face_p2.png", "santorini/tragic_face_p3.png"};
				final BufferedImage fPiece = FileImage.loadScaledImage((int)(manSize * 0.4), (int)(manSize * 0.4), faces[player] );

				g2dMaster.drawImage( fPiece, (cellSize-fPiece.getWidth())/2,
						(int)(cellSize-imgPiece.getHeight()+manSize*0.1-imgHeight), null );

			}
            
			// Bit 0x40 is set by the madness loop in createGraphics.
			if ( (specialCode & 0x0040) != 0) {

				// arrow overlay, indexed by player
	            final String[] arrows = { null
	        			, "santorini/arrow_gold200.png", "santorini/arrow_olive200.png", "santorini/arrow_slate200.png" };
	
				final BufferedImage arrowPiece =
            		FileImage.loadScaledImage((int)(manSize * 0.6), (int)(manSize * 0.6), arrows[player] );
        
				g2dMaster.drawImage( arrowPiece, (cellSize-arrowPiece.getWidth())/2,
						cellSize-imgPiece.getHeight()-imgHeight, null );
			
			}

			final ImageSet is = new ImageSet( -cellSize/2, -cellSize/2, 16, imgMaster );
            imageSets.put( key( specialCode, height, player, alt ), is );
        }
	}


    /**
     * Builds the key from the same inputs makePiece stores under. Player and the P for alt appear
     * only above player 0, height only above 0, and specialCode in binary only when positive. For
     * example, code 17, height 2, player 1 and alt false give JotunheimPieceSkin#1/2(10001).
     */
    public static String key(final int specialCode, final int height, final int player, final boolean alt) {
        final StringBuilder sb =
            new StringBuilder().append(JotunheimPieceSkin.class.getSimpleName());
        if (player>0) {
        	sb.append("#").append(player);
        	if (alt) {
        		sb.append("P");
        	}
        }
        if ( height > 0 ) {
            sb.append("/").append( height );
        }
        if ( specialCode > 0 ) {
	        sb.append( "(" ).append( Integer.toBinaryString(specialCode) ).append( ")" );
        }
        return sb.toString();
    }

}
