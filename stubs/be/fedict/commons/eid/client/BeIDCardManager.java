// Stand-in for the Belgian eID middleware library be.fedict.commons.eid (not served by any registry): sorts the cards inserted into Belgian eID cards and other cards.
package be.fedict.commons.eid.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import be.fedict.commons.eid.client.event.BeIDCardEventsListener;
import be.fedict.commons.eid.client.event.CardEventsListener;

/**
 * Listens to the cards of a CardAndTerminalManager (between start and stop) and, on that manager's thread,
 * tells its eID listeners of cards that answer 9000 to SELECT 3F00 DF01, and its other listeners of the rest.
 */
public class BeIDCardManager {

	private final List<BeIDCardEventsListener> beIDListeners = new CopyOnWriteArrayList<BeIDCardEventsListener>();
	private final List<CardEventsListener> otherListeners = new CopyOnWriteArrayList<CardEventsListener>();
	/** eID cards in the readers, by reader name; used by the manager's thread only. */
	private final Map<String, BeIDCard> beIDCards = new HashMap<String, BeIDCard>();
	private volatile boolean running;

	public BeIDCardManager(CardAndTerminalManager cardAndTerminalManager) {
		cardAndTerminalManager.addCardListener(new CardEventsListener() {
			@Override
			public void cardInserted(CardTerminal cardTerminal, Card card) {
				if (!running) {
					return;
				}
				if (isBeID(card)) {
					BeIDCard beIDCard = new BeIDCard(card);
					beIDCards.put(cardTerminal.getName(), beIDCard);
					for (BeIDCardEventsListener l : beIDListeners) {
						l.eIDCardInserted(cardTerminal, beIDCard);
					}
				} else {
					for (CardEventsListener l : otherListeners) {
						l.cardInserted(cardTerminal, card);
					}
				}
			}

			@Override
			public void cardRemoved(CardTerminal cardTerminal) {
				BeIDCard beIDCard = beIDCards.remove(cardTerminal.getName());
				if (!running) {
					return;
				}
				if (beIDCard != null) {
					for (BeIDCardEventsListener l : beIDListeners) {
						l.eIDCardRemoved(cardTerminal, beIDCard);
					}
				} else {
					for (CardEventsListener l : otherListeners) {
						l.cardRemoved(cardTerminal);
					}
				}
			}

			@Override
			public void cardEventsInitialized() {
				if (!running) {
					return;
				}
				for (BeIDCardEventsListener l : beIDListeners) {
					l.eIDCardEventsInitialized();
				}
				for (CardEventsListener l : otherListeners) {
					l.cardEventsInitialized();
				}
			}
		});
	}

	public void addBeIDCardEventListener(BeIDCardEventsListener listener) {
		beIDListeners.add(listener);
	}

	public void addOtherCardEventListener(CardEventsListener listener) {
		otherListeners.add(listener);
	}

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
	}

	private static boolean isBeID(Card card) {
		try {
			return BeIDCard.select(card.getBasicChannel(), BeIDCard.BELPIC_DF_PATH) == 0x9000;
		} catch (CardException e) {
			return false;
		}
	}
}
