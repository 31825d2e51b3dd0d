package com.sollanor.vitale;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

/**
 * JNA mapping of api_lec. The constants are the native library's own codes and must keep exactly
 * these values.
 */
public interface JnaVitale extends Library {

	/*
	 * Numéros de Tables de référence données
	 */
	public static final short TABLE_REGIME = 1;
	public static final short TABLE_CAISSE = 2;
	public static final short TABLE_GESTION = 3;
	public static final short TABLE_QUALITE = 6;
	public static final short TABLE_CIVILITE = 7;
	public static final short TABLE_DIVERS = 11;
	public static final short TABLE_DROIT = 12;
	public static final short TABLE_CMU = 13;
	public static final short TABLE_CODEROUT = 14;
	public static final short TABLE_INDICAMC = 15;
	public static final short TABLE_INDICMUT = 16;
	public static final short TABLE_PRJEURO = 17;
	public static final short TABLE_SERVAMO = 18;
	public static final short TABLE_SERVMUTAMC = 19;
	public static final short TABLE_STS = 20;
	public static final short TABLE_MEDECIN = 21;

	/*
	 * Etats de la carte Vitale
	 */
	public static final byte ETAT_CABSENTE = 0x00;
	public static final byte ETAT_CPRESENTE = 0x01;
	public static final byte ETAT_CSOUSTENSION = 0x02;

	/*
	 * Codes d'erreur
	 */
	public static final short ERR_INCONNUE = 10;
	public static final short ERR_CARTE_ABSENTE = 11;
	public static final short ERR_CARTE = 12;
	public static final short ERR_LECTEUR = 13;
	public static final short ERR_CARTE_INCONNUE = 15;
	public static final short ERR_CARTE_MUETTE = 17;
	public static final short ERR_LOGICIEL = 18;
	public static final short ERR_GALSS = 20;
	public static final short ERR_SESSION_OUVERTE = 21;
	public static final short ERR_EXCLUSIVITE = 23;
	public static final short ERR_TIMEOUT = 25;
	public static final short ERR_SESSION_INCONNUE = 26;
	public static final short ERR_CPS_RETIREE = 30;
	public static final short ERR_VALIDITE_CPS = 36;
	public static final short ERR_CARTE_INCORRECTE = 37;
	public static final short ERR_CARTE_INVALIDE = 38;
	public static final short ERR_CARTE_BLOQUEE = 39;
	public static final short ERR_CARTE_SATUREE = 40;
	public static final short ERR_PINCODE_INACTIF = 41;
	public static final short ERR_CARTE_TEST = 42;
	public static final short ERR_VERSION_APICPS = 46;
	public static final short ERR_APICPS = 50;
	public static final short ERR_APICPS_NON_CHARGEE = 51;
	public static final short ERR_PARAM_NULL = 52;
	public static final short ERR_PARAM_ADRESSE = 53;
	public static final short ERR_PARAM_VALEUR = 54;
	public static final short ERR_PARAM_TAILLE = 55;
	public static final short ERR_INIT_FICHIER = 32;
	public static final short ERR_INIT_MODE = 33;
	public static final short ERR_INIT_TIMER = 34;
	public static final short ERR_INIT_TABLE = 47;
	public static final short ERR_VERSION_TABLE = 45;
	public static final short ERR_STRUCTURE_TABLE = 44;
	public static final short ERR_INIT_CSV = 43;
	public static final short ERR_STRUCTURE_CSV = 48;
	public static final short ERR_INIT_HAB = 56;
	public static final short ERR_VERSION_HAB = 57;
	public static final short ERR_STRUCTURE_HAB = 58;
	public static final short ERR_INIT_SEDICA = 59;
	public static final short ERR_TIMER_CTRL = 60;
	public static final short ERR_TIMER_INAC = 61;

	/*
	 * Codes Warning
	 */
	public static final short WAR_APICPS_NON_DISPONIBLE = 102;
	public static final short WAR_VERSION_APICPS = 103;
	public static final short WAR_DONNEES_ADM = 104;

	/**
	 * Permet d'initialiser le kit vitale et de l'utiliser. Cette fonction permet
	 * d’inclure le fichier d’initialisation et ouvre une session pour l’utilisation
	 * des APIs de lecture pour tous les lecteurs. Elle vérifie que le fichier de
	 * démarrage existe. Si ce n’est pas le cas, elle vérifie que l’un des 3 fichiers
	 * suivant existe et le renomme : INITPRO.xyz, INITHOM.xyz, INISHAR.xyz.
	 * 
	 * @param pcChemin
	 *            IN Le chemin d’installation du produit (monitoring si null)
	 * @param pusMode
	 *            OUT Le mode de fonctionnement (démo)
	 * @param pusCodeErreur
	 *            OUT Code erreur en sortie
	 * @return Code retour qui vaut 0 si ok et 1 si fonction non exécutée
	 */
	short Hn_Init(String pcChemin, ShortByReference pusMode, ShortByReference pusCodeErreur);

	/**
	 * Ferme toutes les sessions ouvertes par le programme et ajoute une trace dans
	 * le monitoring. Permet de débloquer l’accès aux lecteurs de cartes à d’autres
	 * applications et remet à zéro les paramètres de l’API de lecture
	 * 
	 * @param pusCodeErreur
	 *            OUT Code erreur en sortie
	 * @return Code retour qui vaut 0 si ok et 1 si fonction non exécutée
	 */
	short Hn_Finir(ShortByReference pusCodeErreur);

	/**
	 * Lecture de la carte Vitale
	 * 
	 * @param sTempsAttente
	 *            IN Temps d’attente en secondes
	 * @param pcDataOut
	 *            OUT Données lues sur la carte
	 * @param puiLgDataOut
	 *            OUT Taille des données lues
	 * @param psEtatCarte
	 *            OUT Etat de la carte qui indique
	 * @param pusCodeErreur
	 *            OUT Code erreur en sortie
	 * @return Code retour qui vaut 0 si ok et 1 si fonction non exécutée
	 */
	short Hn_LectureVitale(short sTempsAttente, byte[] pcDataOut, IntByReference puiLgDataOut, ShortByReference psEtatCarte, ShortByReference pusCodeErreur);

	/**
	 * Teste s’il y a une carte qui a été insérée au moins une fois depuis que cette
	 * fonction a été appelée la dernière.
	 * 
	 * @param usCoupleur
	 *            IN Port utilisé. On utilisera le port 1 (usb)
	 * @param pucStatus
	 *            OUT Indique les changements de statut depuis le dernier appel à la
	 *            fonction
	 * @param pusCodeErreur
	 *            OUT Code erreur en sortie
	 * @return Code retour qui vaut 0 si ok et 1 si fonction non exécutée
	 */
	short Hn_TestPresence(short usCoupleur, ByteByReference pucStatus, ShortByReference pusCodeErreur);

	/**
	 * Byte arrays are buffers allocated by the caller, and the native side fills them. Unlike the
	 * Hn_ functions, these calls receive the install path each time.
	 */
	short Lec_OuvertureSessionVitale(String pcChemin, String pcIdentifiant, ShortByReference pusSession, ShortByReference pusCodeErreur);

	short Lec_FermetureSessionVitale(short usSession, ShortByReference pusCodeErreur);

	short Lec_Dictionnaire(String pcChemin, short usTable, byte[] pcCode, byte[] pcLibelle, byte[] pcDonnees, ShortByReference pusNbElements, ShortByReference pusCodeErreur);

	short Lec_InformationsAPI(String pcChemin, ShortByReference pusVersion, byte[] pcInformations, ShortByReference pusCodeErreur);

	/**
	 * Holds one library proxy for the whole process.
	 */
	class Util {

		private static JnaVitale instance = null;

		public static JnaVitale getInstance() {
			if (instance == null)
				try {
					// This name must match the one given to NativeLibrary.addSearchPath in
					// ApiVitale. Paths added after the first successful load are no longer
					// consulted.
					instance = Native.loadLibrary("api_lec", JnaVitale.class);
				} catch (UnsatisfiedLinkError e) {
					// On failure the error is printed and null is returned. Callers treat null as
					// "kit not found".
					e.printStackTrace();
				}
			return instance;
		}
	}
}
