/*
 * Reads a health insurance card through the native "api_lec" library loaded with JNA, and tests
 * whether a card is in the reader. The constructor picks default paths by operating system and
 * registers library search paths. The library itself is loaded lazily on first use. Each public
 * call runs its own Hn_Init … Hn_Finir session, so calls share no native session state. Reading
 * returns either the card's XML text or an error string built by erreur.
 */
package com.sollanor.vitale;

import com.sun.jna.NativeLibrary;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class ApiVitale {
	private static final Logger logger = Logger.getLogger(ApiVitale.class);
	/**
	 * Any name not starting with "Windows" takes the macOS branch of the constructor.
	 */
	private final String osName = System.getProperty("os.name"); 
	/**
	 * Stays null until getLibVitale first succeeds.
	 */
	private JnaVitale libVitale;
	/** Chemin des fichiers du kit, passé à Hn_Init. */
	private String pcChemin;
	private String libPath;
	
	/**
	 * Null arguments are replaced by OS defaults. Search paths are registered here, before
	 * getLibVitale first loads the library.
	 */
	public ApiVitale(String pcChemin, String libPath) {
		super();
		this.pcChemin = pcChemin;
		this.libPath = libPath;
		if (osName.startsWith("Windows")) {// pour Windows
			if (this.pcChemin == null) {
				this.pcChemin = "C:\\vitale\\kit\\";
			}
			if (this.libPath == null) {
				this.libPath = "C:\\vitale\\kit\\";
				
			}
			NativeLibrary.addSearchPath("api_lec", this.libPath);
			// Other drives are added after libPath as further places to look.
			NativeLibrary.addSearchPath("api_lec", "D:\\vitale\\kit\\");
			NativeLibrary.addSearchPath("api_lec", "E:\\vitale\\kit\\");
		} else {// pour MacOS X
			if (this.pcChemin == null) {
				this.pcChemin = "/Library/Frameworks/api_lec.framework/";
			}
			if (this.libPath == null) {
				this.libPath = "/Library/Frameworks/api_lec.framework/";
			}
			NativeLibrary.addSearchPath("api_lec",this.libPath);
			NativeLibrary.addSearchPath("api_lec", "/Library/Frameworks/api_lec.framework/");
		}
		logger.info("pcChemin="+this.pcChemin);
		logger.info("libPath="+this.libPath);
	}
	/**
	 * 
	 * @return la JnaVitale suivant l'OS 
	 */
	private JnaVitale getLibVitale() {
		// The instance is cached once found; if getInstance yields null, the next call tries
		// again.
		if (libVitale == null) {
				libVitale = JnaVitale.Util.getInstance();
		}
		return libVitale;
	}
	
	/**
	 * Returns the decoded card XML, or "code:message\n" when Hn_Init or Hn_LectureVitale fails
	 * without a warning.
	 */
	public String lireCarte() {
		String xml = "";
		if (getLibVitale() == null) {
			return "-1:"+"Kit API Vitale introuvable.";
		}

		ShortByReference pusMode = new ShortByReference();
		ShortByReference pusCodeErreur = new ShortByReference();
		short retour = libVitale.Hn_Init(pcChemin, pusMode,
				pusCodeErreur);
		if (retour != 0) {
			logger.info("Hn_Init (retour) = " + retour);
			logger.info("Hn_Init (pusMode) = " + pusMode.getValue());
			logger.info("Hn_Init (pusCodeErreur) = " + pusCodeErreur.getValue());
			// This early return skips Hn_Finir.
			return erreur(retour, "Hn_Init");
		}
		short sTempsAttente = 0 ;
		// The buffer holds 100 KiB, i.e. 102400 bytes. puiLgDataOut passes that capacity in and
		// receives the real data length, which is used to slice the buffer below.
		byte[] pcDataOut = new byte[1024 * 100];
		IntByReference puiLgDataOut = new IntByReference(1024 * 100);
		ShortByReference psEtatCarte = new ShortByReference();
		ShortByReference pusCodeErreurLecture = new ShortByReference();
		short retourLecture = libVitale.Hn_LectureVitale(sTempsAttente, pcDataOut,puiLgDataOut,psEtatCarte, pusCodeErreurLecture);
		if (retourLecture != 0) {
			logger.info("Hn_LectureVitale (retour) = " + retourLecture);
			logger.info("Hn_LectureVitale (sTempsAttente) = " + sTempsAttente);
			logger.info("Hn_LectureVitale (psEtatCarte) = " + psEtatCarte.getValue());
			logger.info("Hn_LectureVitale (pusCodeErreur) = " + pusCodeErreurLecture.getValue());
			xml = erreur(retourLecture,"Hn_LectureVitale");
		}
		// On a warning, the error string set above is replaced by the data. For example,
		// WAR_DONNEES_ADM still yields the administrative part.
		if (retourLecture == 0 || isWarning(retourLecture)) {
			try {
				xml = new String(pcDataOut,0,puiLgDataOut.getValue(), "8859_1");
			} catch (UnsupportedEncodingException e) {
				logger.error("Hn_LectureVitale UnsupportedEncodingException",e);
				xml = erreur(retourLecture,"Hn_LectureVitale UnsupportedEncodingException");
			}
			logger.info("Hn_LectureVitale (XML) = "+"\n"+xml);
		}

		ShortByReference pusCodeErreurFinir = new ShortByReference();
		short retourFinir = libVitale.Hn_Finir(pusCodeErreurFinir);
		if (retourFinir != 0) {
			logger.info("Hn_Finir (retour) = " + retourFinir);
			logger.info("Hn_Finir (pusCodeErreur) = " + pusCodeErreurFinir.getValue());
			// A Hn_Finir failure is only logged; the xml already obtained is still returned.
			erreur(retourFinir,"Hn_Finir");
		}
		return xml;
	}
	
	/**
	 * Only these three codes count as usable results; any other code is logged as an error and
	 * gives false.
	 */
	private boolean isWarning(short retour) {
		switch (retour) {
			case JnaVitale.WAR_APICPS_NON_DISPONIBLE:
				logger.info("code retour = "+retour+" => Warning : Les API du gip ne sont pas disponibles.");
				return true;
			case JnaVitale.WAR_VERSION_APICPS:
				logger.info("code retour = "+retour+" => Warning : La version des API GIP n'est pas correcte.");
				return true;
			case JnaVitale.WAR_DONNEES_ADM:
				logger.info("code retour = "+retour+" => Warning : Seules les données administratives sont retournées.");
				return true;
			default:
				logger.error("code retour = "+retour+" => Error ! Voir la documentation.");
			return false;

		}
	}
	
	private String erreur(short code,String message ) {
		// For example, code 3 with "Hn_Init" gives "3:Hn_Init\n".
		String erreurTexte = code + ":"+message+"\n";
		logger.error("Erreur " + erreurTexte);
		return erreurTexte;
	}

	public boolean isCartePresente() {
		byte status =0;
		if (getLibVitale() == null) {
			return false;
		}

		ShortByReference pusMode = new ShortByReference();
		ShortByReference pusCodeErreur = new ShortByReference();
		short retour = libVitale.Hn_Init(pcChemin, pusMode, pusCodeErreur);
		// An Hn_Init failure reads as "no card".
		if (retour != 0) {
			return false;
		}
		// The presence test is asked of reader slot 1.
		short usCoupleur = 1;
		ByteByReference pucStatus = new ByteByReference();
		ShortByReference pusCodeErreurPresence = new ShortByReference();
		libVitale.Hn_TestPresence(usCoupleur, pucStatus, pusCodeErreurPresence);
		// Only the status byte decides the result. For example, 0x03 gives true and 0x02 gives
		// false.
		status = pucStatus.getValue();
		
		ShortByReference pusCodeErreurFermeture = new ShortByReference();
		libVitale.Hn_Finir(pusCodeErreurFermeture);
		// le bit 0 du statut indique la présence de la carte
		return (status & 0X01) == 01;
	}
}
