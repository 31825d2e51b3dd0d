// Stand-in for the signotec Signature Pad API for Java (not served by any registry): the rate at which the simulated pad replays pen points.
package de.signotec.stpad.enums;

public enum SampleRate {
    HZ_250(250);

    private final int hz;

    SampleRate(int hz) {
        this.hz = hz;
    }

    public int getHz() {
        return hz;
    }
}
