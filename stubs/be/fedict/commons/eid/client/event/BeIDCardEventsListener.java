// Stand-in for the Belgian eID middleware library be.fedict.commons.eid (not served by any registry): listener of Belgian eID cards inserted or removed.
package be.fedict.commons.eid.client.event;

import javax.smartcardio.CardTerminal;

import be.fedict.commons.eid.client.BeIDCard;

public interface BeIDCardEventsListener {
	void eIDCardInserted(CardTerminal cardTerminal, BeIDCard beIDCard);

	void eIDCardRemoved(CardTerminal cardTerminal, BeIDCard beIDCard);

	/** Called once, after the eID cards present at start have been reported. */
	void eIDCardEventsInitialized();
}
