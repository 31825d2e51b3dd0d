// Stand-in for the Belgian eID middleware library be.fedict.commons.eid (not served by any registry): the identity file (3F00 DF01 4031) of an eID card.
package be.fedict.commons.eid.consumer;

import java.util.GregorianCalendar;

/** Filled by TlvParser (see its tag table); read field by field through reflection by its users. */
public class Identity {
	private String cardNumber;
	private String chipNumber;
	private GregorianCalendar cardValidityDateBegin;
	private GregorianCalendar cardValidityDateEnd;
	private String cardDeliveryMunicipality;
	private String nationalNumber;
	private String name;
	private String firstName;
	private String middleName;
	private String nationality;
	private String placeOfBirth;
	private GregorianCalendar dateOfBirth;
	private String gender;
}
