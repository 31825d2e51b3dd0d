// Stand-in for Wacom's STU SDK for Java (not served by any registry): one pen sample of the simulated STU pad, in tablet units (sw 1 = pen down).
package com.WacomGSS.STU.Protocol;

public class PenData {

    private final int sw;
    private final int x;
    private final int y;

    public PenData(int sw, int x, int y) {
        this.sw = sw;
        this.x = x;
        this.y = y;
    }

    public int getSw() {
        return sw;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
