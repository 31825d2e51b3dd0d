// Stand-in for the Belgian eID middleware library be.fedict.commons.eid (not served by any registry): reads the eID card's files with ISO 7816-4 SELECT and READ BINARY.
package be.fedict.commons.eid.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/** A Belgian eID card in a reader. */
public class BeIDCard {

	/** Path of the eID's DF under the MF, selected to recognise the card. */
	static final byte[] BELPIC_DF_PATH = { 0x3F, 0x00, (byte) 0xDF, 0x01 };

	/** Bytes asked for by each READ BINARY. */
	private static final int BLOCK_SIZE = 0xFF;

	private final Card card;

	BeIDCard(Card card) {
		this.card = card;
	}

	/**
	 * Reads a whole file: SELECT by path from the MF (00 A4 08 0C), then READ BINARY (00 B0) in blocks
	 * until the card answers with fewer bytes than asked, 6282 (end of file reached) or 6B00 (offset past
	 * the end); 6Cxx makes it ask again with Le = xx.
	 */
	public byte[] readFile(FileType fileType) throws CardException, IOException, InterruptedException {
		CardChannel channel = card.getBasicChannel();
		int sw = select(channel, fileType.getPath());
		if (sw != 0x9000) {
			throw new IOException("SELECT " + fileType + " a échoué : SW " + Integer.toHexString(sw));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offset = 0;
		int le = BLOCK_SIZE;
		while (true) {
			if (Thread.interrupted()) {
				throw new InterruptedException("lecture de " + fileType + " interrompue");
			}
			ResponseAPDU r = channel.transmit(new CommandAPDU(0x00, 0xB0, offset >> 8, offset & 0xFF, le));
			int sw1 = r.getSW1();
			if (r.getSW() == 0x9000 || r.getSW() == 0x6282) {
				byte[] data = r.getData();
				out.write(data, 0, data.length);
				offset += data.length;
				if (r.getSW() == 0x6282 || data.length < le) {
					break;
				}
				le = BLOCK_SIZE;
			} else if (sw1 == 0x6C) {
				le = r.getSW2() == 0 ? 256 : r.getSW2();
			} else if (r.getSW() == 0x6B00) {
				break;
			} else {
				throw new IOException("READ BINARY de " + fileType + " à l'offset " + offset + " a échoué : SW "
						+ Integer.toHexString(r.getSW()));
			}
		}
		return out.toByteArray();
	}

	/** SELECT by path from the MF, no answer data asked for; returns the status word. */
	static int select(CardChannel channel, byte[] path) throws CardException {
		return channel.transmit(new CommandAPDU(0x00, 0xA4, 0x08, 0x0C, path)).getSW();
	}
}
