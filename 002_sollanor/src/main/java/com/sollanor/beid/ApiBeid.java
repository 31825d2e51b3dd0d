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

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads a Belgian eID card once and returns its identity and address as XML. Listener callbacks
 * fill identity and address, and lireCarte polls them.
 */
public class ApiBeid {

	private static final Logger logger = Logger.getLogger(ApiBeid.class);
	
	private CardAndTerminalManager cardAndTerminalManager;
	private BeIDCardManager beIDCardManager;

	// Contient les données de la carte d'identité
	private Identity identity = null;
	// Contient l'adresse marqué the la carte
	private Address address = null;

	/**
	 * Lis la carte d'identité et retourne son contenu sour forme d'un string
	 * à la forme En xml. Le delai d'attente avant d'appeller la fonction identityToString
	 * n'est que de quelques secondes (voir variable Thread.sleep(2000)) 
	 * pour récupérer que 1 seule fois les infos de la carte et l'enlever immédiatement du lecteur de carte
	 * pour eviter de récupérer plusieurs fois la carte
	 * 
	 * @throws InterruptedException
	 * @return xml String containing the datas of the belgian card
	 */
	public  String lireCarte() throws InterruptedException {
		
		// New managers on every call. createHandler relies on beIDCardManager being set here
		// first.
		cardAndTerminalManager = new CardAndTerminalManager();
		this.beIDCardManager = new BeIDCardManager(cardAndTerminalManager);
		
		// Listeners are registered before start so they receive events once monitoring begins.
		createHandler();

		// Start monitoring
		beIDCardManager.start();
		cardAndTerminalManager.start();
		
		// make a timer of X iteration to wait until the card has been read
		Integer cmpt = 0;
		// Polls every 2 s and gives up after two sleeps, about 4 s in all. A card inserted later
		// is not read by this call.
		while (true) {

			// wait until the card has been read to return the result
			if ((null != identity && null != address) || cmpt == 2) {
				break;
			} else {
				Thread.sleep(2000);
				cmpt++;
			}
		}
		
		// Monitoring stops before the XML is built, so a card left in the reader triggers no
		// further reads.
		beIDCardManager.stop();
		
		cardAndTerminalManager.stop();
		
		// Returns "" when nothing was read in time, or null if building the XML failed.
		return identityToString();
	}
	
	/**
	 * Create the handler function which is called to read the card
	 */
	public void createHandler() {
		// Runs while lireCarte sleeps and writes the identity and address fields it polls.
		beIDCardManager.addBeIDCardEventListener(new BeIDCardEventsListener() {

			@Override
			public void eIDCardInserted(CardTerminal cardTerminal,
					BeIDCard beIDCard) {
				
				// Errors are only logged and the fields keep their previous values, so lireCarte
				// waits out its timeout.
				try {
					// Both files are read before either field is assigned, so a read failure
					// leaves both untouched.
					byte[] identityData = beIDCard.readFile(FileType.Identity);
					byte[] adressData = beIDCard.readFile(FileType.Address);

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

			@Override
			public void eIDCardRemoved(CardTerminal cardTerminal,
					BeIDCard beIDCard) {
				logger.info("la carte a était retiré du lecteur");
			}

			@Override
			public void eIDCardEventsInitialized() {
				logger.info("initialisation de la carte");
			}
		});

		// Other cards are only logged, so identity stays unset.
		beIDCardManager.addOtherCardEventListener(new CardEventsListener() {

			@Override
			public void cardInserted(CardTerminal cardTerminal, Card card) {
				logger.info("la carte insérée n'est pas une carte d'identité belge");
			}

			@Override
			public void cardRemoved(CardTerminal cardTerminal) {
				logger.info("la carte a était retiré du lecteur");
			}

			@Override
			public void cardEventsInitialized() {
				logger.info("initialisation de la carte");
			}
		});

		cardAndTerminalManager
				.addCardTerminalListener(new CardTerminalEventsListener() {

					@Override
					public void terminalAttached(CardTerminal cardTerminal) {
						logger.info("le terminal est connecté");
					}

					@Override
					public void terminalDetached(CardTerminal cardTerminal) {
						logger.info("le terminal est déconnecté");
					}

					@Override
					public void terminalEventsInitialized() {
						logger.info("initialisation du terminal");
					}
				});
	}
	
    /**
     * transform the arguments identity  and Address into a String
     * in the xml format
     *
     * @return A String containing the file content in Xml format
     */
	public String identityToString() {
		
		String res = null;
		// Both parts are required. With either missing the result is "".
		if(null!=identity && null!=address){
			try {
				//Format of the date
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				
			    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	 
			    // root elements
			    Document doc = docBuilder.newDocument();
			    
			    Element rootElement = doc.createElement("dataBeIDCard");
			    doc.appendChild(rootElement);
			    
			    // getDeclaredFields returns only this class's own fields, in no guaranteed order,
			    // so element order may vary. Each element is named after its field.
			    Field[] fieldsIdentityClass = identity.getClass().getDeclaredFields();
			    for(int i=0; i<fieldsIdentityClass.length; i++){
			    	String name = fieldsIdentityClass[i].getName();
			    	
			    	// on exclu les champs data hashphoto serial
			    	if(!name.equals("data") && 
			    			!name.equals("photoDigest") &&
			    			!name.equals("serialVersionUID")){
			    		
			    		// Required to read the private fields directly.
			    		fieldsIdentityClass[i].setAccessible(true);
			    		Object value = fieldsIdentityClass[i].get(identity);
			    		
				    	Element element = doc.createElement(name);
			    		
			    		// null if not instanciated
						if(null!=value){
							//specific case for Date/GregorianCalendar
							if(value instanceof GregorianCalendar){
								
								element.appendChild(doc.createTextNode(sdf.format(
										((GregorianCalendar)value).getTime())));
							}
							else element.appendChild(doc.createTextNode(value.toString()));
						}
						else element.appendChild(doc.createTextNode(String.valueOf("null")));

						rootElement.appendChild(element);
			    	}
			    }
			    
			    Field[] fieldsAdressClass = address.getClass().getDeclaredFields();
			    for(int i=0; i<fieldsAdressClass.length; i++){
			    	String name = fieldsAdressClass[i].getName();
	
			    	// on exclu les champs data serial
			    	if(!name.equals("data") && !name.equals("serialVersionUID")){
			    		
			    		fieldsAdressClass[i].setAccessible(true);
						Object value = fieldsAdressClass[i].get(address);
				    	
			    		Element element = doc.createElement(name);
			    		
			    		// null if not instanciated
						if(null!=value) {
								// Address values get no date formatting; every value goes through
								// toString.
								element.appendChild(doc.createTextNode(value.toString()));
								
						}
						else element.appendChild(doc.createTextNode(String.valueOf("null")));
						
						rootElement.appendChild(element);
			    	}
			    }
			    
			    // write the content into an xml string
			    TransformerFactory transformerFactory = TransformerFactory.newInstance();
			    Transformer transformer = transformerFactory.newTransformer();
			    StringWriter sw = new StringWriter();
			    StreamResult result = new StreamResult(sw);
			    DOMSource source = new DOMSource(doc);
			    
			    // Default Transformer output, so the string starts with an XML declaration and is
			    // not indented.
			    transformer.transform(source, result);
			    
			    res = sw.toString();
			    
			} catch (ParserConfigurationException pce) {
				logger.error("ParserConfigurationException", pce);
			} catch (TransformerException tfe) {
				logger.error("TransformerException", tfe);
			}catch (IllegalArgumentException eae) {
				logger.error("IllegalArgumentException", eae);
			}catch (IllegalAccessException iae) {
				logger.error("IllegalAccessException", iae);
			}
			
			// resetting the identity in order to read a new card
			identity = null;
			
		}
		else{
			res = "";
		}
		
		return res;
	}
}
