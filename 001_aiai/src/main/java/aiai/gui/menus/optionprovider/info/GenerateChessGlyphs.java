/*
 * Renders chess-related character glyphs from several code point ranges into 200x200 transparent
 * PNG files, one per glyph, as a menu action. Triggering the listener runs renderAll, which walks
 * RANGES and, for each code point, creates a fresh composite image and asks render to draw the
 * glyph in the font and scale held at the same index in FONTS and SCALES. render fits the font,
 * skips code points the font cannot show, draws the glyph large on a scratch image, then trims it
 * and centres it on the composite. Only when render succeeds does save resolve a name, first from
 * Character.getName and then from the static names table, and write the PNG into a subfolder of
 * FOLDER named after the font. Names containing none of CHESS, SHOGI, XIANGQI or DRAUGHTS are
 * printed as rejected instead of written.
 */
package aiai.gui.menus.optionprovider.info;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.KeyStroke;

/**
 * Menu option whose listener does all its work through static members; instances hold no state of
 * their own.
 */
public class GenerateChessGlyphs extends CommonOptionProvider
{
    /**
     * Side of each output PNG in pixels; render also multiplies these by the range's scale to get
     * the box the font is fitted into, e.g. 200 * 1.25 = 250.
     */
    private static final int WIDTH = 200;
    private static final int HEIGHT = 200;

    private static final String FONT_NAME_1 = "nishiki-teki";
    /**
     * Style passed to the font search in render for every range.
     */
    private static final int FONT_STYLE = Font.PLAIN;
    /**
     * Root for output; save creates one subfolder per font name beneath it, such as
     * FOLDER/Quivira, with mkdirs.
     */
    private static final File FOLDER = new File("D:\\Files\\Temp");
    private static final String FONT_NAME_2 = "Quivira";

    /**
     * Fallback names keyed by code point, used by save when Character.getName returns null or a
     * private-use name; filled once in the static block and only read afterwards.
     */
    private static final Map<Integer,String> names = new HashMap<>();
    static
    {
        // The first group is upper-cased at load to match the second group's literal upper-case
        // strings; save upper-cases again before its keyword check, so case does not change which
        // files are kept.
        names.put(0xE010, "White Chess Elephant".toUpperCase());
        names.put(0xE011, "Black Chess Elephant".toUpperCase());
        names.put(0xE012, "White Chess Mandarin".toUpperCase());
        names.put(0xE013, "Black Chess Mandarin".toUpperCase());
        names.put(0xE014, "White Chess Cannon".toUpperCase());
        names.put(0xE015, "Black Chess Cannon".toUpperCase());
        names.put(0xE016, "White Chess Chinese Pawn".toUpperCase());
        names.put(0xE017, "Black Chess Chinese Pawn".toUpperCase());
        names.put(0xE018, "White Chess General".toUpperCase());
        names.put(0xE019, "Black Chess General".toUpperCase());
        names.put(0xE01A, "White Chess Vizier".toUpperCase());
        names.put(0xE01B, "Black Chess Vizier".toUpperCase());
        names.put(0xE01C, "White Chess Giraffe".toUpperCase());
        names.put(0xE01D, "Black Chess Giraffe".toUpperCase());
        names.put(0xE01E, "White Chess Picket".toUpperCase());
        names.put(0xE01F, "Black Chess Picket".toUpperCase());
        names.put(0xE020, "White Chess Camel".toUpperCase());
        names.put(0xE021, "Black Chess Camel".toUpperCase());
        names.put(0xE022, "White Chess War Engine".toUpperCase());
        names.put(0xE023, "Black Chess War Engine".toUpperCase());
        names.put(0xE024, "White Chess Pawn Of Pawns".toUpperCase());
        names.put(0xE025, "Black Chess Pawn Of Pawns".toUpperCase());
        names.put(0xE026, "White Chess Pawn Of War Engines".toUpperCase());
        names.put(0xE027, "Black Chess Pawn Of War Engines".toUpperCase());
        names.put(0xE028, "White Chess Pawn Of Camels".toUpperCase());
        names.put(0xE029, "Black Chess Pawn Of Camels".toUpperCase());
        names.put(0xE02A, "White Chess Pawn Of Elephants".toUpperCase());
        names.put(0xE02B, "Black Chess Pawn Of Elephants".toUpperCase());
        names.put(0xE02C, "White Chess Pawn Of Generals".toUpperCase());
        names.put(0xE02D, "Black Chess Pawn Of Generals".toUpperCase());
        names.put(0xE02E, "White Chess Pawn Of Kings".toUpperCase());
        names.put(0xE02F, "Black Chess Pawn Of Kings".toUpperCase());
        names.put(0xE030, "White Chess Pawn Of Viziers".toUpperCase());
        names.put(0xE031, "Black Chess Pawn Of Viziers".toUpperCase());
        names.put(0xE032, "White Chess Pawn Of Giraffes".toUpperCase());
        names.put(0xE033, "Black Chess Pawn Of Giraffes".toUpperCase());
        names.put(0xE034, "White Chess Pawn Of Pickets".toUpperCase());
        names.put(0xE035, "Black Chess Pawn Of Pickets".toUpperCase());
        names.put(0xE036, "White Chess Pawn Of Knights".toUpperCase());
        names.put(0xE037, "Black Chess Pawn Of Knights".toUpperCase());
        names.put(0xE038, "White Chess Pawn Of Rooks".toUpperCase());
        names.put(0xE039, "Black Chess Pawn Of Rooks".toUpperCase());
        names.put(0xE03A, "White Chess Prince".toUpperCase());
        names.put(0xE03B, "Black Chess Prince".toUpperCase());
        names.put(0xE03C, "White Chess Adventitious King".toUpperCase());
        names.put(0xE03D, "Black Chess Adventitious King".toUpperCase());
        names.put(0xE03E, "White Chess Gold General".toUpperCase());
        names.put(0xE03F, "Black Chess Gold General".toUpperCase());
        names.put(0xE040, "White Chess Silver General".toUpperCase());
        names.put(0xE041, "Black Chess Silver General".toUpperCase());
        names.put(0xE042, "White Chess Lance".toUpperCase());
        names.put(0xE043, "Black Chess Lance".toUpperCase());
        names.put(0xE044, "White Chess Dragon King".toUpperCase());
        names.put(0xE045, "Black Chess Dragon King".toUpperCase());
        names.put(0xE046, "White Chess Dragon Horse".toUpperCase());
        names.put(0xE047, "Black Chess Dragon Horse".toUpperCase());
        names.put(0xE048, "White Chess Promoted Silver General".toUpperCase());
        names.put(0xE049, "Black Chess Promoted Silver General".toUpperCase());
        names.put(0xE04A, "White Chess Promoted Lance".toUpperCase());
        names.put(0xE04B, "Black Chess Promoted Lance".toUpperCase());
        names.put(0xE04C, "White Chess Promoted Horse".toUpperCase());
        names.put(0xE04D, "Black Chess Promoted Horse".toUpperCase());
        names.put(0xE04E, "White Chess Promoted Pawn".toUpperCase());
        names.put(0xE04F, "Black Chess Promoted Pawn".toUpperCase());
        // The keys jump from 0xE04F to 0xE140 and skip values such as 0xE146 and 0xE147; a code
        // point in RANGES with no entry here and no usable Unicode name falls back to a
        // "u"-prefixed hex name in save and is rejected.
        names.put(0xE140, "White Chess Berolina Pawn".toUpperCase());
        names.put(0xE141, "Black Chess Berolina Pawn".toUpperCase());
        names.put(0xE142, "White Chess Sergeant".toUpperCase());
        names.put(0xE143, "Black Chess Sergeant".toUpperCase());
        names.put(0xE144, "White Chess Man".toUpperCase());
        names.put(0xE145, "Black Chess Man".toUpperCase());

        names.put(0xE148, "White Chess Vao".toUpperCase());
        names.put(0xE149, "Black Chess Vao".toUpperCase());

        names.put(0xE14A, "White Chess Windmill".toUpperCase());
        names.put(0xE14B, "Black Chess Windmill".toUpperCase());
        names.put(0xE14C, "White Chess Crooked Bishop".toUpperCase());
        names.put(0xE14D, "Black Chess Crooked Bishop".toUpperCase());
        names.put(0xE14E, "White Chess Crooked Rook".toUpperCase());
        names.put(0xE14F, "Black Chess Crooked Rook".toUpperCase());

        names.put(0xE15E, "White Chess Bird".toUpperCase());
        names.put(0xE15F, "Black Chess Bird".toUpperCase());

        names.put(0xE16A, "White Chess Knightrider".toUpperCase());
        names.put(0xE16B, "Black Chess Knightrider".toUpperCase());
        names.put(0xE16C, "White Chess Camelrider".toUpperCase());
        names.put(0xE16D, "Black Chess Camelrider".toUpperCase());

        names.put(0xE180, "White Chess Turned King".toUpperCase());
        names.put(0xE181, "Black Chess Turned King".toUpperCase());
        names.put(0xE182, "White Chess Turned Queen".toUpperCase());
        names.put(0xE183, "Black Chess Turned Queen".toUpperCase());
        names.put(0xE184, "White Chess Turned Rook".toUpperCase());
        names.put(0xE185, "Black Chess Turned Rook".toUpperCase());
        names.put(0xE186, "White Chess Turned Bishop".toUpperCase());
        names.put(0xE187, "Black Chess Turned Bishop".toUpperCase());
        names.put(0xE188, "White Chess Turned Knight".toUpperCase());
        names.put(0xE189, "Black Chess Turned Knight".toUpperCase());

        names.put(0xE190, "White Chess Queen And Knight".toUpperCase());
        names.put(0xE191, "Black Chess Queen And Knight".toUpperCase());
        names.put(0xE192, "White Chess Rook And Knight".toUpperCase());
        names.put(0xE193, "Black Chess Rook And Knight".toUpperCase());
        names.put(0xE194, "White Chess Bishop And Knight".toUpperCase());
        names.put(0xE195, "Black Chess Bishop And Knight".toUpperCase());
        names.put(0xE196, "White Chess War Engine And Knight".toUpperCase());
        names.put(0xE197, "Black Chess War Engine And Knight".toUpperCase());
        names.put(0xE198, "White Chess Man And Knight".toUpperCase());
        names.put(0xE199, "Black Chess Man And Knight".toUpperCase());
        names.put(0xE19A, "White Chess Rook And Camel".toUpperCase());
        names.put(0xE19B, "Black Chess Rook And Camel".toUpperCase());
        names.put(0xE19C, "White Chess Bishop And Camel".toUpperCase());
        names.put(0xE19D, "Black Chess Bishop And Camel".toUpperCase());
        names.put(0xE19E, "White Chess General And Camel".toUpperCase());
        names.put(0xE19F, "Black Chess General And Camel".toUpperCase());
        names.put(0xE1A0, "White Chess Knight And Elephant".toUpperCase());
        names.put(0xE1A1, "Black Chess Knight And Elephant".toUpperCase());
        names.put(0xE1A2, "White Chess Vizier And Elephant".toUpperCase());
        names.put(0xE1A3, "Black Chess Vizier And Elephant".toUpperCase());
        names.put(0xE1A4, "White Chess War Engine And Elephant".toUpperCase());
        names.put(0xE1A5, "Black Chess War Engine And Elephant".toUpperCase());
        names.put(0xE1A6, "White Chess War Engine And Bishop".toUpperCase());
        names.put(0xE1A7, "Black Chess War Engine And Bishop".toUpperCase());


        // Keys here lie in plane 15, which Java represents as surrogate pairs; render turns them
        // into strings through Character.toChars.
        names.put(0x0FC2E0, "WHITE CHESS ELEPHANT");
        names.put(0x0FC2E1, "BLACK CHESS ELEPHANT");
        names.put(0x0FC2E2, "WHITE CHESS MANDARIN");
        names.put(0x0FC2E3, "BLACK CHESS MANDARIN");
        names.put(0x0FC2E4, "WHITE CHESS CANNON");
        names.put(0x0FC2E5, "BLACK CHESS CANNON");
        names.put(0x0FC2E6, "WHITE CHESS CHINESE PAWN");
        names.put(0x0FC2E7, "BLACK CHESS CHINESE PAWN");
        names.put(0x0FC2E8, "WHITE CHESS GENERAL");
        names.put(0x0FC2E9, "BLACK CHESS GENERAL");
        names.put(0x0FC2EA, "WHITE CHESS VIZIER");
        names.put(0x0FC2EB, "BLACK CHESS VIZIER");
        names.put(0x0FC2EC, "WHITE CHESS GIRAFFE");
        names.put(0x0FC2ED, "BLACK CHESS GIRAFFE");
        names.put(0x0FC2EE, "WHITE CHESS PICKET");
        names.put(0x0FC2EF, "BLACK CHESS PICKET");
        names.put(0x0FC2F0, "WHITE CHESS CAMEL");
        names.put(0x0FC2F1, "BLACK CHESS CAMEL");
        names.put(0x0FC2F2, "WHITE CHESS WAR ENGINE");
        names.put(0x0FC2F3, "BLACK CHESS WAR ENGINE");
        names.put(0x0FC2F4, "WHITE CHESS PAWN OF PAWNS");
        names.put(0x0FC2F5, "BLACK CHESS PAWN OF PAWNS");
        names.put(0x0FC2F6, "WHITE CHESS PAWN OF WAR ENGINES");
        names.put(0x0FC2F7, "BLACK CHESS PAWN OF WAR ENGINES");
        names.put(0x0FC2F8, "WHITE CHESS PAWN OF CAMELS");
        names.put(0x0FC2F9, "BLACK CHESS PAWN OF CAMELS");
        names.put(0x0FC2FA, "WHITE CHESS PAWN OF ELEPHANTS");
        names.put(0x0FC2FB, "BLACK CHESS PAWN OF ELEPHANTS");
        names.put(0x0FC2FC, "WHITE CHESS PAWN OF GENERALS");
        names.put(0x0FC2FD, "BLACK CHESS PAWN OF GENERALS");
        names.put(0x0FC2FE, "WHITE CHESS PAWN OF KINGS");
        names.put(0x0FC2FF, "BLACK CHESS PAWN OF KINGS");
        names.put(0x0FC300, "WHITE CHESS PAWN OF VIZIERS");
        names.put(0x0FC301, "BLACK CHESS PAWN OF VIZIERS");
        names.put(0x0FC302, "WHITE CHESS PAWN OF GIRAFFES");
        names.put(0x0FC303, "BLACK CHESS PAWN OF GIRAFFES");
        names.put(0x0FC304, "WHITE CHESS PAWN OF PICKETS");
        names.put(0x0FC305, "BLACK CHESS PAWN OF PICKETS");
        names.put(0x0FC306, "WHITE CHESS PAWN OF KNIGHTS");
        names.put(0x0FC307, "BLACK CHESS PAWN OF KNIGHTS");
        names.put(0x0FC308, "WHITE CHESS PAWN OF ROOKS");
        names.put(0x0FC309, "BLACK CHESS PAWN OF ROOKS");
        names.put(0x0FC30A, "WHITE CHESS PRINCE");
        names.put(0x0FC30B, "BLACK CHESS PRINCE");
        names.put(0x0FC30C, "WHITE CHESS ADVENTITIOUS KING");
        names.put(0x0FC30D, "BLACK CHESS ADVENTITIOUS KING");
        names.put(0x0FC30E, "WHITE CHESS GOLD GENERAL");
        names.put(0x0FC30F, "BLACK CHESS GOLD GENERAL");
        names.put(0x0FC310, "WHITE CHESS SILVER GENERAL");
        names.put(0x0FC311, "BLACK CHESS SILVER GENERAL");
        names.put(0x0FC312, "WHITE CHESS LANCE");
        names.put(0x0FC313, "BLACK CHESS LANCE");
        names.put(0x0FC314, "WHITE CHESS DRAGON KING");
        names.put(0x0FC315, "BLACK CHESS DRAGON KING");
        names.put(0x0FC316, "WHITE CHESS DRAGON HORSE");
        names.put(0x0FC317, "BLACK CHESS DRAGON HORSE");
        names.put(0x0FC318, "WHITE CHESS PROMOTED SILVER GENERAL");
        names.put(0x0FC319, "BLACK CHESS PROMOTED SILVER GENERAL");
        names.put(0x0FC31A, "WHITE CHESS PROMOTED HORSE");
        names.put(0x0FC31B, "BLACK CHESS PROMOTED HORSE");
        names.put(0x0FC31C, "WHITE CHESS PROMOTED LANCE");
        names.put(0x0FC31D, "BLACK CHESS PROMOTED LANCE");
        names.put(0x0FC31E, "WHITE CHESS PROMOTED PAWN");
        names.put(0x0FC31F, "BLACK CHESS PROMOTED PAWN");
        names.put(0x0FC320, "WHITE CHESS BEROLINA PAWN");
        names.put(0x0FC321, "BLACK CHESS BEROLINA PAWN");
        names.put(0x0FC322, "WHITE CHESS SERGEANT");
        names.put(0x0FC323, "BLACK CHESS SERGEANT");
        names.put(0x0FC324, "WHITE CHESS MAN");
        names.put(0x0FC325, "BLACK CHESS MAN");
        names.put(0x0FC328, "WHITE CHESS VAO");
        names.put(0x0FC329, "BLACK CHESS VAO");
        names.put(0x0FC32A, "WHITE CHESS WINDMILL");
        names.put(0x0FC32B, "BLACK CHESS WINDMILL");
        names.put(0x0FC32C, "WHITE CHESS CROOKED BISHOP");
        names.put(0x0FC32D, "BLACK CHESS CROOKED BISHOP");
        names.put(0x0FC32E, "WHITE CHESS CROOKED ROOK");
        names.put(0x0FC32F, "BLACK CHESS CROOKED ROOK");
        names.put(0x0FC33E, "WHITE CHESS BIRD");
        names.put(0x0FC33F, "BLACK CHESS BIRD");
        names.put(0x0FC34A, "WHITE CHESS NIGHTRIDER");
        names.put(0x0FC34B, "BLACK CHESS NIGHTRIDER");
        names.put(0x0FC34C, "WHITE CHESS CAMELRIDER");
        names.put(0x0FC34D, "BLACK CHESS CAMELRIDER");
        names.put(0x0FC376, "WHITE CHESS KNIGHT-WAR ENGINE");
        names.put(0x0FC377, "BLACK CHESS KNIGHT-WAR ENGINE");
        names.put(0x0FC378, "WHITE CHESS KNIGHT-MAN");
        names.put(0x0FC379, "BLACK CHESS KNIGHT-MAN");
        names.put(0x0FC37A, "WHITE CHESS CAMEL-ROOK");
        names.put(0x0FC37B, "BLACK CHESS CAMEL-ROOK");
        names.put(0x0FC37C, "WHITE CHESS CAMEL-BISHOP");
        names.put(0x0FC37D, "BLACK CHESS CAMEL-BISHOP");
        names.put(0x0FC37E, "WHITE CHESS CAMEL-GENERAL");
        names.put(0x0FC37F, "BLACK CHESS CAMEL-GENERAL");
        names.put(0x0FC380, "WHITE CHESS ELEPHANT-KNIGHT");
        names.put(0x0FC381, "BLACK CHESS ELEPHANT-KNIGHT");
        names.put(0x0FC382, "WHITE CHESS ELEPHANT-VIZIER");
        names.put(0x0FC383, "BLACK CHESS ELEPHANT-VIZIER");
        names.put(0x0FC384, "WHITE CHESS ELEPHANT-WAR ENGINE");
        names.put(0x0FC385, "BLACK CHESS ELEPHANT-WAR ENGINE");
        names.put(0x0FC386, "WHITE CHESS WAR ENGINE-BISHOP");
        names.put(0x0FC387, "BLACK CHESS WAR ENGINE-BISHOP");
        names.put(0x0FC38E, "WHITE CHESS CAMEL-KNIGHT");
        names.put(0x0FC38F, "BLACK CHESS CAMEL-KNIGHT");
        names.put(0x0FC390, "WHITE CHESS COURIER");
        names.put(0x0FC391, "BLACK CHESS COURIER");
        names.put(0x0FC392, "WHITE CHESS JOKER");
        names.put(0x0FC393, "BLACK CHESS JOKER");
        names.put(0x0FC394, "WHITE CHESS ZEBRA");
        names.put(0x0FC395, "BLACK CHESS ZEBRA");
        names.put(0x0FC39C, "WHITE CHESS FLORETTE");
        names.put(0x0FC39D, "BLACK CHESS FLORETTE");
        names.put(0x0FC39E, "NEUTRAL CHESS FLORETTE");
    }

    // Inclusive code point ranges to render; each entry pairs with FONTS and SCALES at the same index.
    private static final int[][] RANGES =
    {
        {0x2600, 0x26FF},
        {0xE010, 0xE04F},
        {0xE140, 0xE1AF},
        {0x2600, 0x26FF},
        {0x1FA01, 0x1FA6F},
        {0x0FC2E0, 0x0FC38F},
    };

    /**
     * Font family for each RANGES entry, index for index; it also names the output subfolder, so
     * the same code points rendered in two fonts, as 0x2600 to 0x26FF is, land in different
     * folders.
     */
    private static final String[] FONTS =
    {
        "Quivira",
        "Quivira",
        "Quivira",
        "nishiki-teki",
        "nishiki-teki",
        "nishiki-teki",
    };

    /**
     * Multiplier on WIDTH and HEIGHT for the font-fitting box per range: 1.25 gives the first
     * three ranges a 250x250 box before trimming, while the rest get 200x200.
     */
    private static final double[] SCALES =
    {
        1.25, 1.25, 1.25, 1.0, 1.0, 1.0,
    };

    /**
     * Label text for this menu option.
     */
    @Override
    public String displayName()
    {
        return "Generate Chess Glyphs";
    }



    @Override
    public KeyStroke accelerator()
    {
        return null;
    }



    @Override
    public char mnemonic()
    {
        return 0;
    }



    @Override
    public OptionAccessType accessLevel()
    {
        // Returns NEVER as this option's access level, where the Mnemonics option returns ALWAYS.
        return OptionAccessType.NEVER;
    }



    @Override
    public ActionListener toListener()
    {
        // The listener runs the whole batch inside actionPerformed, so the triggering call returns
        // only after every range has been processed.
        return new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    renderAll();
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        };
    }


    /**
     * Walks every RANGES entry in order with both ends inclusive; across the six entries that is
     * 256 + 64 + 112 + 256 + 111 + 176 = 975 code points, each rendered and possibly saved.
     */
    private static final void renderAll() throws IOException
    {

        for (int ridx = 0; ridx < RANGES.length; ridx++)
        {
            for (int unicode = RANGES[ridx][0]; unicode <= RANGES[ridx][1]; unicode++)
            {
                // A fresh TYPE_INT_ARGB image starts fully transparent, so anything render leaves
                // undrawn stays transparent in the PNG.
                BufferedImage composite = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = composite.createGraphics();
                boolean success = render(g2d, unicode, FONTS[ridx], SCALES[ridx]);
                // The graphics context is released before saving; the image itself stays usable.
                g2d.dispose();

                // A false result means the font lacks the glyph, so nothing was drawn on the
                // composite and no file is written.
                if (success)
                {
                    save(composite, FONTS[ridx], unicode);
                }
            }
        }
    }



    /**
     * Name lookup order is Character.getName, then the names table, then a hex fallback; e.g.
     * 0xE1AF gets a private-use Unicode name and has no table entry, so it becomes "ue1af",
     * matches no keyword, and is printed as REJECTED Quivira/ue1af.
     */
    private static void save(final BufferedImage composite, final String font, final int unicode) throws IOException
    {
        String name = Character.getName(unicode);

        // Private-use code points get a generic Unicode name containing PRIVATE, so the table's
        // piece name replaces it when one exists.
        if ((name == null) || (name.contains("PRIVATE")))
        {
            name = names.get(unicode);
        }

        if (name == null)
        {
            name = new StringBuilder("u").append(Integer.toHexString(unicode)).toString();
        }

        // Case-insensitive keyword filter; every name in the table contains CHESS, so any code
        // point resolved from it passes.
        if ((name.toUpperCase().contains("CHESS")) || (name.toUpperCase().contains("SHOGI")) || (name.toUpperCase().contains("XIANGQI")) || (name.toUpperCase().contains("DRAUGHTS")))
        {
            File folder = new File(FOLDER, font);
            // Repeating mkdirs for every saved image does no harm once the folder exists.
            folder.mkdirs();

            // The file is named after the resolved name, spaces and hyphens included; two code
            // points with the same name in one font folder write the same file, the later
            // replacing the earlier.
            ImageIO.write(composite, "png", new File(folder, new StringBuilder(name).append(".png").toString()));
        }

        else
        {
            // Rejected glyphs are only reported on standard output, prefixed with the font folder
            // they would have gone to.
            System.out.println(new StringBuilder("REJECTED ").append(font).append("/").append(name).toString());
        }
    }



    /**
     * Draws one code point into g2d and reports whether it could: it fits a font to the scaled
     * box, returns false without touching g2d if that font cannot show the glyph, otherwise draws
     * the glyph on a 600x600 scratch image, processes it and paints the trimmed result centred on
     * g2d.
     */
    private static boolean render(final Graphics2D g2d, final int unicode, final String fontName, final double scale)
    {
        // The scratch image is three times the output size, so a glyph drawn at (100, 500) has
        // room on every side before trimming.
        BufferedImage img = new BufferedImage(600, 600, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gfx = (Graphics2D) img.getGraphics();
        // Antialiasing is off so glyph pixels carry exactly the drawing colour rather than blended
        // edges.
        gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Character.toChars yields a surrogate pair for code points above 0xFFFF, such as 0x1FA01,
        // so display may hold two chars.
        String display = String.valueOf(Character.toChars(unicode));

        // The box passed in is WIDTH and HEIGHT times scale, truncated to int: 250x250 for the
        // Quivira ranges, 200x200 for the others.
        Font best = FontUtilities.findBestFontForLabelList(gfx, fontName, FONT_STYLE, (int) (WIDTH * scale), (int) (HEIGHT * scale), display);

        gfx.setFont(best);

        // canDisplayUpTo returns -1 when every character can be shown and otherwise the index of
        // the first that cannot, so any value from 0 up means the glyph is missing.
        if (best.canDisplayUpTo(display) >= 0)
        {
            return false;
        }

        // Baseline origin: y = 500 leaves 500 pixels above for the glyph's ascent and 100 below
        // for descent.
        int x = 100;
        int y = 500;

        // The scratch image is filled white first, so everything that is not glyph differs from
        // the drawing colour passed to ImageProcessing.avoidFill.
        gfx.setPaint(Color.WHITE);
        gfx.fillRect(0, 0, img.getWidth(), img.getHeight());

        Color colour = Color.BLACK;

        String name = Character.getName(unicode);

        // Padding RED with spaces matches it only as a whole inner word of the Unicode name; names
        // from the fallback table are never checked here.
        if ((name != null) && (name.toUpperCase().contains(" RED ")))
        {
            colour = Color.RED;
        }

        gfx.setColor(colour);
        gfx.drawString(display, x, y);

        gfx.dispose();

        ImageProcessing.avoidFill(img, 0, 0, colour, new Color(0, 0, 0, 0));
        BufferedImage centred = ImageProcessing.centre(img, WIDTH, HEIGHT);
        centred = ImageProcessing.trim(img);

        // Centres by offset: a trimmed 150x180 image lands at ((200 - 150) / 2, (200 - 180) / 2) =
        // (25, 10); an image wider than 200, possible with the 1.25 scale, gets a negative offset
        // and is clipped on both sides.
        g2d.drawImage(centred, (WIDTH - centred.getWidth()) / 2, (HEIGHT - centred.getHeight()) / 2, null);
        // Reaching here means the glyph was drawn, so renderAll will save the composite.
        return true;
    }
}
