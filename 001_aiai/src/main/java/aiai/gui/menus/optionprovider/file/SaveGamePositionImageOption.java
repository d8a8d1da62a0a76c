/*
 * Advanced-level option that saves the current DomainView picture as a PNG. It asks for an
 * optional caption first and then for the file name. With a blank caption the view image is
 * written as it is. Otherwise a rendered caption strip is stacked under the image and the combined
 * picture is written.
 */
package aiai.gui.menus.optionprovider.file;

import aiai.Context;
import aiai.core.graphics.FontUtilities;
import aiai.core.swing.StandardDialogs;
import aiai.gui.DomainView;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.utility.ExtraDialogs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Save the domain image as PNG, with an optional caption
 *
 */
public class SaveGamePositionImageOption extends CommonOptionProvider {
    @Override
    public String displayName() {
        return "Save Image (*.png)...";
    }

    @Override
    public char mnemonic() {
        return 'I';
    }

    @Override
    public OptionAccessType accessLevel() {
        return OptionAccessType.ADVANCED;
    }

    @Override
    public ActionListener toListener() {
        return (e) -> {
            try {
                // The caption is asked for before the file, so cancelling the file dialog discards
                // it.
                String caption = StandardDialogs.promptForString(null, "Enter caption (optional)", "");

                String fileName = ExtraDialogs.selectFile(null, false, "Portable Network Graphics", "png");
                if (fileName == null)
                    return;
                // "board" becomes "board.png", and the check is case-sensitive.
                if (!fileName.endsWith("png"))
                    fileName = fileName + ".png";

                DomainView dv = (DomainView) Context.get("domainView");
                // Without a DomainView in Context nothing is written and the user is not told.
                if (dv != null) {
                    BufferedImage domainImage = dv.getImage();

                    // isBlank treats a caption of only whitespace as no caption.
                    if (caption.isBlank()) {
                        // Save as a basic image
                        File outputfile = new File(fileName);
                        ImageIO.write(domainImage, "png", outputfile);
                    } else {
                        // The strip is as wide as the image and one twentieth of its height, so an
                        // 800 px tall image gets a 40 px strip by integer division.
                        BufferedImage captionImage = FontUtilities.createTextImage(caption, 0.6, Color.BLACK,
                                domainImage.getWidth(), domainImage.getHeight() / 20);

                        // The height is the sum of both parts, for example 800 + 40 = 840 px,
                        // using an ARGB buffer.
                        BufferedImage finalImage = new BufferedImage(domainImage.getWidth(),
                                domainImage.getHeight() + captionImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g2d = finalImage.createGraphics();
                        // The view image goes at the top left.
                        g2d.drawImage(domainImage, 0, 0, null);
                        // The caption strip starts at y equal to the view height, directly below
                        // the view image.
                        g2d.drawImage(captionImage, 0, domainImage.getHeight(), null);
                        File outputfile = new File(fileName);
                        ImageIO.write(finalImage, "png", outputfile);
                    }
                }
            } catch (Exception e1) {
                // Errors are printed only.
                e1.printStackTrace();
            }
        };
    }
}
