// Stand-in for the signotec Signature Pad API for Java (not served by any registry): an image store of the simulated pad, drawn into by setImage and shown by setImageFromStore.
package de.signotec.stpad.api;

import de.signotec.stpad.api.exceptions.SigPadException;

import java.awt.image.BufferedImage;

public class ImageMemory {

    final BufferedImage image = SigPadApi.blankDisplay();

    private ImageMemory() {
    }

    public static ImageMemory requestBackgroundBuffer(SigPadApi api) throws SigPadException {
        api.checkOpen();
        return new ImageMemory();
    }
}
