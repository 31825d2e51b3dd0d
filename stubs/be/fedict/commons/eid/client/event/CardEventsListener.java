// Stand-in for the Belgian eID middleware library be.fedict.commons.eid (not served by any registry): listener of cards inserted or removed.
package be.fedict.commons.eid.client.event;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;

public interface CardEventsListener {
	void cardInserted(CardTerminal cardTerminal, Card card);

	void cardRemoved(CardTerminal cardTerminal);

	/** Called once, after the cards present at start have been reported. */
	void cardEventsInitialized();
}
