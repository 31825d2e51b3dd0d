// Stand-in for the PC/SC card readers and their cards (devices), as a javax.smartcardio TerminalFactory provider of type "StubPCSC": readers and cards are folders and files a user writes.
package sim.pcsc;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Each sub-folder of -Dpcsc.stub.dir is a reader named after it. A card is in the reader while the reader's
 * sub-folder "carte" exists: that folder is the card's MF, its sub-folders are DFs and its files EFs, named
 * by their file identifier in hex (4031) or, for a DF selected by name, its AID (D25000000241504356).
 * The card answers SELECT (P1 00 MF/id, 01 DF, 02 EF - without identifier the first EF of the current DF,
 * 04 DF name among the MF's DFs, 08 path from the MF with or without 3F00, 09 path from the current DF)
 * and READ BINARY of the current EF (offset past the end 6B00, Le above what is left 6Cxx).
 */
public class FilePcscProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public FilePcscProvider() {
		super("StubPCSC", "1.0", "Lecteurs PC/SC simulés par des dossiers");
		put("TerminalFactory.StubPCSC", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new Terminals();
		}
	}

	static class Terminals extends CardTerminals {
		@Override
		public List<CardTerminal> list(State state) {
			List<CardTerminal> list = new ArrayList<CardTerminal>();
			File[] dirs = new File(System.getProperty("pcsc.stub.dir", "")).listFiles(File::isDirectory);
			if (dirs != null) {
				Arrays.sort(dirs);
				for (File dir : dirs) {
					Terminal t = new Terminal(dir);
					if (state == State.ALL || state == (t.isCardPresent() ? State.CARD_PRESENT : State.CARD_ABSENT)) {
						list.add(t);
					}
				}
			}
			return list;
		}

		@Override
		public boolean waitForChange(long timeout) {
			throw new UnsupportedOperationException();
		}
	}

	static class Terminal extends CardTerminal {
		private final File dir;

		Terminal(File dir) {
			this.dir = dir;
		}

		@Override
		public String getName() {
			return dir.getName();
		}

		@Override
		public boolean isCardPresent() {
			return new File(dir, "carte").isDirectory();
		}

		@Override
		public Card connect(String protocol) throws CardException {
			if (!isCardPresent()) {
				throw new CardNotPresentException("Aucune carte dans le lecteur " + getName());
			}
			return new SimCard(new File(dir, "carte"));
		}

		@Override
		public boolean waitForCardPresent(long timeout) throws CardException {
			return waitFor(true, timeout);
		}

		@Override
		public boolean waitForCardAbsent(long timeout) throws CardException {
			return waitFor(false, timeout);
		}

		/** timeout in ms, 0 = no limit. */
		private boolean waitFor(boolean present, long timeout) throws CardException {
			long end = System.currentTimeMillis() + timeout;
			while (isCardPresent() != present) {
				if (timeout != 0 && System.currentTimeMillis() >= end) {
					return false;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new CardException("attente interrompue", e);
				}
			}
			return true;
		}
	}

	static class SimCard extends Card {
		private final File mf;
		private final Channel basic = new Channel();
		private boolean connected = true;

		SimCard(File mf) {
			this.mf = mf;
		}

		@Override
		public ATR getATR() {
			return new ATR(new byte[] { 0x3B, 0x00 });
		}

		@Override
		public String getProtocol() {
			return "T=1";
		}

		@Override
		public CardChannel getBasicChannel() {
			check();
			return basic;
		}

		@Override
		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void beginExclusive() {
			check();
		}

		@Override
		public void endExclusive() {
			check();
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void disconnect(boolean reset) {
			connected = false;
		}

		private void check() {
			if (!connected) {
				throw new IllegalStateException("Carte déconnectée");
			}
		}

		class Channel extends CardChannel {
			private File df = mf;
			private File ef;

			@Override
			public Card getCard() {
				return SimCard.this;
			}

			@Override
			public int getChannelNumber() {
				return 0;
			}

			@Override
			public ResponseAPDU transmit(CommandAPDU c) throws CardException {
				check();
				if (!mf.isDirectory()) {
					throw new CardException("Carte retirée du lecteur");
				}
				try {
					return new ResponseAPDU(answer(c));
				} catch (IOException e) {
					throw new CardException(e);
				}
			}

			@Override
			public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
				byte[] c = new byte[command.remaining()];
				command.get(c);
				byte[] r = transmit(new CommandAPDU(c)).getBytes();
				response.put(r);
				return r.length;
			}

			@Override
			public void close() {
				throw new IllegalStateException("Le canal de base ne se ferme pas");
			}

			private byte[] answer(CommandAPDU c) throws IOException {
				if (c.getINS() == 0xA4) {
					return select(c.getP1(), c.getData());
				}
				if (c.getINS() != 0xB0) {
					return sw(new byte[0], 0x6D00);
				}
				if (ef == null) {
					return sw(new byte[0], 0x6986);
				}
				byte[] data = Files.readAllBytes(ef.toPath());
				int offset = (c.getP1() & 0x7F) << 8 | c.getP2();
				int rest = data.length - offset;
				if (rest <= 0) {
					return sw(new byte[0], 0x6B00);
				}
				if (c.getNe() == 0 || c.getNe() > rest) {
					return sw(new byte[0], 0x6C00 | (Math.min(rest, 256) & 0xFF));
				}
				return sw(Arrays.copyOfRange(data, offset, offset + c.getNe()), 0x9000);
			}

			private byte[] select(int p1, byte[] id) {
				StringBuilder hex = new StringBuilder();
				for (byte b : id) {
					hex.append(String.format("%02X", b));
				}
				String h = hex.toString();
				File f;
				if (p1 == 0x00 && (h.isEmpty() || h.equals("3F00"))) {
					f = mf;
				} else if (p1 <= 0x02) {
					f = child(df, h.isEmpty() ? null : h);
				} else if (p1 == 0x04) {
					f = child(mf, h);
				} else if (p1 == 0x08 || p1 == 0x09) {
					f = p1 == 0x08 ? mf : df;
					for (int i = p1 == 0x08 && h.startsWith("3F00") ? 4 : 0; f != null && i < h.length(); i += 4) {
						f = child(f, h.substring(i, Math.min(i + 4, h.length())));
					}
				} else {
					return sw(new byte[0], 0x6A86);
				}
				if (f == null || (p1 == 0x01 || p1 == 0x04) && !f.isDirectory() || p1 == 0x02 && !f.isFile()) {
					return sw(new byte[0], 0x6A82);
				}
				df = f.isDirectory() ? f : f.getParentFile();
				ef = f.isDirectory() ? null : f;
				return sw(new byte[0], 0x9000);
			}

			/** The file of that name in dir, or without name its first EF. */
			private File child(File dir, String name) {
				File[] files = dir.listFiles();
				if (files != null) {
					Arrays.sort(files);
					for (File f : files) {
						if (name == null ? f.isFile() : f.getName().equalsIgnoreCase(name)) {
							return f;
						}
					}
				}
				return null;
			}
		}
	}

	private static byte[] sw(byte[] data, int sw) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) (sw >> 8);
		r[data.length + 1] = (byte) sw;
		return r;
	}
}
