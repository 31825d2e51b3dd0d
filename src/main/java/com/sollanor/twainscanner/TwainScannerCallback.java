/*
 * Single-method callback interface that passes a scanned image and a state string to implementers.
 */
package com.sollanor.twainscanner;

import java.awt.image.BufferedImage;

public interface TwainScannerCallback {
    void onScan(BufferedImage image, String state);
}
