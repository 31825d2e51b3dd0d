// Stand-in for the signotec Signature Pad API for Java (not served by any registry): a rectangle on the simulated pad's display (hotspot or signing area).
package de.signotec.stpad.api;

public class SigPadRectangle {

    final int x;
    final int y;
    final int width;
    final int height;

    public SigPadRectangle(int x, int y, int width, int height, SigPadApi api) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }
}
