// Stand-in for Wacom's STU SDK for Java (not served by any registry): the screen size (pixels) and the pen coordinate range (tablet units) of the simulated pad.
package com.WacomGSS.STU;

public class Capability {

    private final int screenWidth;
    private final int screenHeight;
    private final int tabletMaxX;
    private final int tabletMaxY;

    Capability(int screenWidth, int screenHeight, int tabletMaxX, int tabletMaxY) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.tabletMaxX = tabletMaxX;
        this.tabletMaxY = tabletMaxY;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getTabletMaxX() {
        return tabletMaxX;
    }

    public int getTabletMaxY() {
        return tabletMaxY;
    }
}
