// Stand-in for the Belgian eID middleware library be.fedict.commons.eid (not served by any registry): the address file (3F00 DF01 4033) of an eID card.
package be.fedict.commons.eid.consumer;

/** Filled by TlvParser (see its tag table); read field by field through reflection by its users. */
public class Address {
	private String streetAndNumber;
	private String zip;
	private String municipality;
}
