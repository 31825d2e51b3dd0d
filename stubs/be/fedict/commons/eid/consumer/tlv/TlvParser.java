// Stand-in for the Belgian eID middleware library be.fedict.commons.eid (not served by any registry): parses the tag-length-value records of the eID files into Identity and Address.
package be.fedict.commons.eid.consumer.tlv;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import be.fedict.commons.eid.consumer.Address;
import be.fedict.commons.eid.consumer.Identity;

/**
 * A file is a run of records: tag (1 byte), length, value. The length is one byte 0-127; a length byte
 * with bit 0x80 set is followed by another, each giving 7 more low bits (200 = 81 48). Values are UTF-8
 * text; dates are written dd.MM.yyyy. Tags not in the table (e.g. 0) are skipped; a missing tag leaves
 * its field null, an empty date value too.
 */
public class TlvParser {

	/** Identity file: tag number = index. */
	private static final String[] IDENTITY_TAGS = { null, "cardNumber", "chipNumber", "cardValidityDateBegin",
			"cardValidityDateEnd", "cardDeliveryMunicipality", "nationalNumber", "name", "firstName", "middleName",
			"nationality", "placeOfBirth", "dateOfBirth", "gender" };

	/** Address file: tag number = index. */
	private static final String[] ADDRESS_TAGS = { null, "streetAndNumber", "zip", "municipality" };

	public static <T> T parse(byte[] data, Class<T> type) {
		String[] tags;
		if (type == Identity.class) {
			tags = IDENTITY_TAGS;
		} else if (type == Address.class) {
			tags = ADDRESS_TAGS;
		} else {
			throw new IllegalArgumentException("type TLV inconnu : " + type.getName());
		}
		try {
			T result = type.getDeclaredConstructor().newInstance();
			int i = 0;
			while (i + 1 < data.length) {
				int tag = data[i++] & 0xFF;
				int b = data[i++] & 0xFF;
				int length = b & 0x7F;
				while ((b & 0x80) != 0 && i < data.length) {
					b = data[i++] & 0xFF;
					length = (length << 7) | (b & 0x7F);
				}
				if (i + length > data.length) {
					throw new IllegalArgumentException("TLV tronqué : tag " + tag + " de longueur " + length);
				}
				if (tag < tags.length && tags[tag] != null) {
					Field field = type.getDeclaredField(tags[tag]);
					field.setAccessible(true);
					field.set(result, value(field.getType(), new String(data, i, length, StandardCharsets.UTF_8)));
				}
				i += length;
			}
			return result;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object value(Class<?> fieldType, String text) {
		if (fieldType != GregorianCalendar.class) {
			return text;
		}
		if (text.isEmpty()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		format.setLenient(false);
		GregorianCalendar calendar = new GregorianCalendar();
		try {
			calendar.setTime(format.parse(text));
		} catch (ParseException e) {
			throw new IllegalArgumentException("date TLV illisible (attendu jj.mm.aaaa) : " + text);
		}
		return calendar;
	}
}
