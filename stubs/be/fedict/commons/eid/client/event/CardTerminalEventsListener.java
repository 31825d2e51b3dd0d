// Stand-in for the Belgian eID middleware library be.fedict.commons.eid (not served by any registry): listener of card readers attached or detached.
package be.fedict.commons.eid.client.event;

import javax.smartcardio.CardTerminal;

public interface CardTerminalEventsListener {
	void terminalAttached(CardTerminal cardTerminal);

	void terminalDetached(CardTerminal cardTerminal);

	/** Called once, after the readers present at start have been reported. */
	void terminalEventsInitialized();
}
