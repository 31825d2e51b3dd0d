// Part of the stand-ins for the signature devices (signotec and Wacom pads, Kap&Link tablet): reads the pen
// file a user writes, one sample "x y pressure" per line in screen pixels; a blank line or pressure 0 = pen up
// (at the last position); lines starting with # are skipped.
package sim;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class PenFile {

    private PenFile() {
    }

    /** @return the samples {x, y, pressure}; IllegalArgumentException on a malformed line */
    public static List<int[]> read(File file) throws IOException {
        List<int[]> samples = new ArrayList<>();
        int x = 0;
        int y = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("#")) {
                continue;
            }
            int pressure = 0;
            if (!line.isEmpty()) {
                String[] fields = line.split("\\s+");
                try {
                    x = Integer.parseInt(fields[0]);
                    y = Integer.parseInt(fields[1]);
                    pressure = Integer.parseInt(fields[2]);
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("bad line in " + file + ": " + line, e);
                }
            }
            samples.add(new int[] {x, y, pressure});
        }
        return samples;
    }
}
