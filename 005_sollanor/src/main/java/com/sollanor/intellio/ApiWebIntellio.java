/*
 * Bridges text requests to a native library loaded through JNA. On Windows the constructor adds
 * three search directories for that library, and getLib loads it lazily and caches it. execute
 * encodes the request in ISO-8859-1, calls WI_Executer with a fixed response buffer and an in/out
 * length, and decodes the reply. Every failure is returned as a string starting with "-1:" instead
 * of an exception.
 */
package com.sollanor.intellio;

import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class ApiWebIntellio {

    private final Logger logger = Logger.getLogger(ApiWebIntellio.class);
    private final String osName = System.getProperty("os.name");
    public static final int BUFFER_SIZE = 1024000;
    private JnaWebIntellio jnaWebIntellio;

    public ApiWebIntellio() {
	if (osName.startsWith("Windows")) {
	    logger.info("user.dir=" + System.getProperty("user.dir"));
	    // These paths only help the native loader; on other systems no path is added and loading
	    // is left to the defaults.
	    NativeLibrary.addSearchPath("WebIntellio2", "C:\\WebIntellio\\");
	    NativeLibrary.addSearchPath("WebIntellio2", "D:\\WebIntellio\\");
	    NativeLibrary.addSearchPath("WebIntellio2", "E:\\WebIntellio\\");
	} else {
	    logger.warn("WebIntellio: OS non supporté.");
	}
    }

    private JnaWebIntellio getLib() {
	if (jnaWebIntellio == null) {
	    jnaWebIntellio = JnaWebIntellio.Util.getInstance();
	}
	return jnaWebIntellio;
    }

    /*
     * Traitement d'une requête.
     */
    public String execute(String requete) {

	if (getLib() == null) {
	    return "-1:API WebIntellio introuvable.";
	}

	byte[] in_pucRequete = null;
	try {
	    // Each request ends with a newline and a NUL byte, so the native side receives a
	    // terminated buffer.
	    String tmp = requete + "\n" + '\0';
	    in_pucRequete = tmp.getBytes("8859_1");
	} catch (UnsupportedEncodingException e1) {
	    logger.warn("UnsupportedEncodingException requete");
	    return "-1:UnsupportedEncodingException requete";
	}

	byte[] out_pucReponse = new byte[BUFFER_SIZE];
	NativeLong out_pucReponseLength = new NativeLong(out_pucReponse.length);
	// The length is passed by reference: it holds the buffer capacity on entry and is read back
	// below as the reply length.
	NativeLongByReference inout_pnLgMaxReponse = new NativeLongByReference(out_pucReponseLength);

	logger.info("appel de WI_Executer()");
	logger.info("requete=" + requete);
	int codeRetour = -100;
	try {
	    codeRetour = jnaWebIntellio.WI_Executer(in_pucRequete, out_pucReponse, inout_pnLgMaxReponse);
	} catch (Exception exception) {
	    logger.error(exception.getMessage());
	    logger.error(exception.getStackTrace());
	    logger.error(exception);
	    return "-1:noReponse";
	}
	logger.info("codeRetour=" + codeRetour);

	// A -1 return ends the call; any other code is followed by the length check.
	if (codeRetour == -1) {
	    logger.warn("-1:noReponse");
	    return "-1:noReponse";
	}

	int reponseLength = inout_pnLgMaxReponse.getValue().intValue();
	logger.info("reponseLength=" + reponseLength);
	if (reponseLength < 1) {
	    return "-1:reponseLength";
	}

	String reponse = null;
	try {
	    // The last byte is dropped: a returned length of 6 keeps bytes 0 to 4, giving five
	    // characters.
	    byte[] subArray = Arrays.copyOfRange(out_pucReponse, 0, reponseLength - 1);
	    reponse = new String(subArray, "8859_1");
	    
	} catch (UnsupportedEncodingException e) {
	    logger.warn("UnsupportedEncodingException reponse");
	    return "-1:UnsupportedEncodingException reponse";
	}

	return reponse;
    }

}
