// Stand-in for the Belgian eID middleware library be.fedict.commons.eid (not served by any registry): a thread that watches the javax.smartcardio readers and their cards.
package be.fedict.commons.eid.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import be.fedict.commons.eid.client.event.CardEventsListener;
import be.fedict.commons.eid.client.event.CardTerminalEventsListener;

/**
 * Polls the readers of TerminalFactory.getDefault() from its own thread and tells its listeners, from that
 * thread, of readers attached or detached and of cards inserted (connected with protocol "*") or removed.
 * Readers and cards present at start are reported first, then the "initialized" events.
 */
public class CardAndTerminalManager implements Runnable {

	private static final long POLL_MILLIS = 250;

	private final List<CardTerminalEventsListener> terminalListeners = new CopyOnWriteArrayList<CardTerminalEventsListener>();
	private final List<CardEventsListener> cardListeners = new CopyOnWriteArrayList<CardEventsListener>();
	private volatile boolean running;
	private Thread thread;

	public void addCardTerminalListener(CardTerminalEventsListener listener) {
		terminalListeners.add(listener);
	}

	void addCardListener(CardEventsListener listener) {
		cardListeners.add(listener);
	}

	public synchronized void start() {
		if (thread != null) {
			return;
		}
		running = true;
		thread = new Thread(this, "CardAndTerminalManager");
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops the thread and waits for it to end; the cards it had connected are disconnected. */
	public void stop() throws InterruptedException {
		Thread t;
		synchronized (this) {
			t = thread;
			thread = null;
		}
		if (t == null) {
			return;
		}
		running = false;
		t.interrupt();
		t.join();
	}

	@Override
	public void run() {
		Map<String, CardTerminal> terminals = new LinkedHashMap<String, CardTerminal>();
		Map<String, Card> cards = new HashMap<String, Card>();
		boolean first = true;
		try {
			while (running) {
				try {
					poll(terminals, cards);
					if (first) {
						first = false;
						for (CardTerminalEventsListener l : terminalListeners) {
							l.terminalEventsInitialized();
						}
						for (CardEventsListener l : cardListeners) {
							l.cardEventsInitialized();
						}
					}
				} catch (RuntimeException e) {
					// a listener's failure must not end the watch
					e.printStackTrace();
				}
				Thread.sleep(POLL_MILLIS);
			}
		} catch (InterruptedException e) {
			// stop()
		} finally {
			for (Card card : cards.values()) {
				disconnect(card);
			}
		}
	}

	private void poll(Map<String, CardTerminal> terminals, Map<String, Card> cards) {
		Map<String, CardTerminal> now = new LinkedHashMap<String, CardTerminal>();
		try {
			for (CardTerminal t : TerminalFactory.getDefault().terminals().list()) {
				now.put(t.getName(), t);
			}
		} catch (CardException e) {
			// no reader service: no reader
		}
		for (String name : new ArrayList<String>(terminals.keySet())) {
			if (!now.containsKey(name)) {
				CardTerminal t = terminals.remove(name);
				Card card = cards.remove(name);
				if (card != null) {
					disconnect(card);
					for (CardEventsListener l : cardListeners) {
						l.cardRemoved(t);
					}
				}
				for (CardTerminalEventsListener l : terminalListeners) {
					l.terminalDetached(t);
				}
			}
		}
		for (CardTerminal t : now.values()) {
			String name = t.getName();
			if (!terminals.containsKey(name)) {
				terminals.put(name, t);
				for (CardTerminalEventsListener l : terminalListeners) {
					l.terminalAttached(t);
				}
			}
			boolean present;
			try {
				present = t.isCardPresent();
			} catch (CardException e) {
				present = false;
			}
			if (present && !cards.containsKey(name)) {
				Card card;
				try {
					card = t.connect("*");
				} catch (CardException e) {
					continue; // tried again at the next poll
				}
				cards.put(name, card);
				for (CardEventsListener l : cardListeners) {
					l.cardInserted(t, card);
				}
			} else if (!present && cards.containsKey(name)) {
				disconnect(cards.remove(name));
				for (CardEventsListener l : cardListeners) {
					l.cardRemoved(t);
				}
			}
		}
	}

	private static void disconnect(Card card) {
		try {
			card.disconnect(false);
		} catch (CardException e) {
			// card already gone
		}
	}
}
