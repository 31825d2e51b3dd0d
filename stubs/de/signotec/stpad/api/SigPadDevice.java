// Stand-in for the signotec Signature Pad API for Java (not served by any registry): one simulated pad, a line of <signotec.stub.dir>/pads.txt (the line is its model name).
package de.signotec.stpad.api;

public class SigPadDevice {

    private final String modelName;

    SigPadDevice(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }

    public boolean isModelSigma() {
        return modelName.toLowerCase().startsWith("sigma");
    }
}
