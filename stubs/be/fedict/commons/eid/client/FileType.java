// Stand-in for the Belgian eID middleware library be.fedict.commons.eid (not served by any registry): the eID card files, with their ISO 7816-4 paths.
package be.fedict.commons.eid.client;

/** Files of the Belgian eID card, each selected by its path from the MF: 3F00 DF01 40xx. */
public enum FileType {
	Identity(0x4031), Address(0x4033), Photo(0x4035);

	private final int fileId;

	FileType(int fileId) {
		this.fileId = fileId;
	}

	/** The path 3F00 DF01 xxxx of the file, as sent in SELECT. */
	byte[] getPath() {
		return new byte[] { 0x3F, 0x00, (byte) 0xDF, 0x01, (byte) (fileId >> 8), (byte) fileId };
	}
}
