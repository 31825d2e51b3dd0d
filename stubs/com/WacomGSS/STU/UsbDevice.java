// Stand-in for Wacom's STU SDK for Java (not served by any registry): the simulated pads, one a line of
// <wacom.stub.dir>/pads.txt (the line is the model name; no file = no pad).
package com.WacomGSS.STU;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class UsbDevice {

    private final String model;

    private UsbDevice(String model) {
        this.model = model;
    }

    /** The folder of the simulation files, or null when the property is not set. */
    static File dir() {
        String dir = System.getProperty("wacom.stub.dir");
        return dir == null ? null : new File(dir);
    }

    public static UsbDevice[] getUsbDevices() {
        List<UsbDevice> devices = new ArrayList<>();
        File file = dir() == null ? null : new File(dir(), "pads.txt");
        if (file != null && file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty()) {
                        devices.add(new UsbDevice(line.trim()));
                    }
                }
            } catch (IOException e) {
                // an unreadable list is an empty bus
            }
        }
        return devices.toArray(new UsbDevice[0]);
    }

    @Override
    public String toString() {
        return model;
    }
}
