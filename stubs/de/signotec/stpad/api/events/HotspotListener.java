// Stand-in for the signotec Signature Pad API for Java (not served by any registry): told when the pen goes down (isPressed true) and up (false) on a hotspot.
package de.signotec.stpad.api.events;

import de.signotec.stpad.api.exceptions.SigPadException;

public interface HotspotListener {

    void pressHotSpot(int hotSpotId, boolean isPressed);

    void handleError(SigPadException cause);
}
