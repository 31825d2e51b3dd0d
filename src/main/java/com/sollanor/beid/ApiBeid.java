/*
 * Reads an identity card through the commons-eid managers and returns its data as an XML string.
 * lireCarte creates and starts the managers, and the listeners registered by createHandler fill
 * the identity, address and photo fields from the card event thread. lireCarte polls those fields,
 * stops the managers and hands off to identityToString, which serializes the fields by reflection
 * and then clears them. The three fields are the only state shared between the caller's thread and
 * the listener callbacks.
 */
package com.sollanor.beid;

import be.fedict.commons.eid.client.BeIDCard;
import be.fedict.commons.eid.client.BeIDCardManager;
import be.fedict.commons.eid.client.CardAndTerminalManager;
import be.fedict.commons.eid.client.FileType;
import be.fedict.commons.eid.client.event.BeIDCardEventsListener;
import be.fedict.commons.eid.client.event.CardEventsListener;
import be.fedict.commons.eid.client.event.CardTerminalEventsListener;
import be.fedict.commons.eid.consumer.Address;
import be.fedict.commons.eid.consumer.Identity;
import be.fedict.commons.eid.consumer.tlv.TlvParser;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jcifs.util.Base64;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApiBeid {

	private static final Logger logger = Logger.getLogger(ApiBeid.class);

	private CardAndTerminalManager cardAndTerminalManager;
	private BeIDCardManager beIDCardManager;
	/**
	 * Volatile because the insertion callback writes these fields on the manager's thread while
	 * lireCarte polls them on the caller's thread.
	 */
	private volatile Identity identity = null;
	private volatile Address address = null;
	private volatile byte[] photo;

	/**
	 * fait appele au stop de beIdCardManager et cardAndTerminalManager
	 * 
	 * @return une chaine au format XML
	 */
	public String lireCarte() throws InterruptedException {
		// Fresh managers are built on each call, and createHandler must run after they exist and
		// before start, or it hits a null manager or the first events go unheard.
		cardAndTerminalManager = new CardAndTerminalManager();
		beIDCardManager = new BeIDCardManager(cardAndTerminalManager);
		createHandler();
		beIDCardManager.start();
		cardAndTerminalManager.start();

		// The wait is bounded: cmpt 0 sleeps and becomes 1, sleeps again and becomes 2, then
		// breaks, so at most two 2-second sleeps, about 4 seconds, and it exits early once both
		// fields are set.
		Integer cmpt = 0;
		while (identity == null || address == null) {
			if (cmpt == 2)
				break;
			Thread.sleep(2000);
			cmpt++;
		}
		// If no card was parsed within the wait, identity or address is still null and
		// identityToString returns an empty string.
		beIDCardManager.stop();
		cardAndTerminalManager.stop();
		return identityToString();
	}

	public void createHandler() {
		beIDCardManager.addBeIDCardEventListener(new BeIDCardEventsListener() {
			@Override
			public void eIDCardEventsInitialized() {
				logger.info("initialisation de la carte");
			}

			@Override
			public void eIDCardRemoved(CardTerminal cardTerminal, BeIDCard beIDCard) {
				logger.info("la carte a était retiré du lecteur");
			}

			@Override
			public void eIDCardInserted(CardTerminal cardTerminal, BeIDCard beIDCard) {
				// The photo field is set before parsing, so a later failure can leave a photo with
				// no identity. Identity and address are only assigned once all three reads
				// succeed, and the polling loop needs both.
				byte[] identityData;
				try {
					identityData = beIDCard.readFile(FileType.Identity);
					final byte[] adressData = beIDCard.readFile(FileType.Address);
					photo = beIDCard.readFile(FileType.Photo);
					identity = TlvParser.parse(identityData, Identity.class);
					address = TlvParser.parse(adressData, Address.class);
					logger.info("lecture des infos de la carte d'identité belge");
				} catch (CardException e) {
					logger.error("CardException", e);
				} catch (IOException e) {
					logger.error("IOException", e);
				} catch (InterruptedException e) {
					logger.error("InterruptedException", e);
				}
			}
		});

		beIDCardManager.addOtherCardEventListener(new CardEventsListener() {
			@Override
			public void cardEventsInitialized() {
				logger.info("initialisation de la carte");
			}

			@Override
			public void cardRemoved(CardTerminal cardTerminal) {
				logger.info("la carte a était retiré du lecteur");
			}

			@Override
			public void cardInserted(CardTerminal cardTerminal, Card card) {
				logger.info("la carte insérée n'est pas une carte d'identité belge");
			}
		});

		cardAndTerminalManager.addCardTerminalListener(new CardTerminalEventsListener() {
			@Override
			public void terminalEventsInitialized() {
				logger.info("initialisation du terminal");
			}

			@Override
			public void terminalDetached(CardTerminal cardTerminal) {
				logger.info("le terminal est déconnecté");
			}

			@Override
			public void terminalAttached(CardTerminal cardTerminal) {
				logger.info("le terminal est connecté");
			};
		});
	}

	/**
	 * Returns "" when identity or address is missing, the XML string on success, and null if a
	 * listed exception is caught during building or serializing.
	 */
	public String identityToString() {
		String res = null;
		if (identity != null && address != null) {
			try {
				// Dates are written day first, for example a calendar of 5 March 1980 becomes
				// 05-03-1980.
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

				// root elements
				Document doc = docBuilder.newDocument();
				Element rootElement = doc.createElement("dataBeIDCard");
				doc.appendChild(rootElement);

				/**
				 * Infos de la classe Identity
				 */
				Field fieldsIdentityClass[] = identity.getClass().getDeclaredFields();
				// Each declared field of the runtime class becomes a child element named after the
				// field, except the data, photoDigest and serialVersionUID fields. The order
				// follows getDeclaredFields.
				for (int i = 0; i < fieldsIdentityClass.length; i++) {
					String name = fieldsIdentityClass[i].getName();
					if (!name.equals("data") && !name.equals("photoDigest") && !name.equals("serialVersionUID")) {
						fieldsIdentityClass[i].setAccessible(true);
						Object value = fieldsIdentityClass[i].get(identity);
						Element element = doc.createElement(name);
						if (value != null) {
							// si c'est une date sinon c'est juste un String
							if (value instanceof GregorianCalendar) {
								element.appendChild(doc.createTextNode(sdf.format(((GregorianCalendar) value).getTime())));
							} else {
								element.appendChild(doc.createTextNode(value.toString()));
							}
						} else {
							// A null field still yields its element, holding the literal text
							// "null".
							element.appendChild(doc.createTextNode("null"));
						}
						rootElement.appendChild(element);
					}
				}

				/**
				 * infos de la classe Adresse
				 */
				Field fieldsAdressClass[] = address.getClass().getDeclaredFields();
				// The address loop skips only data and serialVersionUID and has no date handling,
				// so every value goes through toString.
				for (int i = 0; i < fieldsAdressClass.length; i++) {
					String name = fieldsAdressClass[i].getName();
					if (!name.equals("data") && !name.equals("serialVersionUID")) {
						fieldsAdressClass[i].setAccessible(true);
						Object value = fieldsAdressClass[i].get(address);
						Element element = doc.createElement(name);
						if (value != null) {
							element.appendChild(doc.createTextNode(value.toString()));
						} else {
							element.appendChild(doc.createTextNode("null"));
						}
						rootElement.appendChild(element);
					}
				}

				Element element = doc.createElement("photo");
				if (photo != null) {
					// The raw photo bytes are Base64-encoded so they can sit in a text node.
					element.appendChild(doc.createTextNode(Base64.encode(photo)));
				} else {
					element.appendChild(doc.createTextNode("null"));
				}
				rootElement.appendChild(element);

				// pour avoir une chaine au format XML
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				StringWriter sw = new StringWriter();
				// The transformer is used with default settings, so no indentation is requested.
				transformer.transform(new DOMSource(doc), new StreamResult(sw));
				res = sw.toString();

			} catch (ParserConfigurationException pce) {
				logger.error("ParserConfigurationException", pce);
			} catch (TransformerException tfe) {
				logger.error("TransformerException", tfe);
			} catch (IllegalArgumentException eae) {
				logger.error("IllegalArgumentException", eae);
			} catch (IllegalAccessException iae) {
				logger.error("IllegalAccessException", iae);
			}
			// The fields are cleared even when an exception was caught, so the next lireCarte call
			// starts empty and cannot return data from an earlier card.
			identity = null;
			address = null;
			photo = null;
		} else {
			res = "";
		}
		return res;
	}

}
