/*
 * JNA binding for the WebIntellio2 native library: one request/response call, plus a loader that
 * caches the loaded library in a static instance.
 */
package com.sollanor.intellio;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.logging.Logger;

public interface JnaWebIntellio extends Library {
	int WI_Executer(byte lpszRequete[], byte lpszResultat[],	NativeLongByReference pointerTailleReponse	);

    class Util {
        private static final Logger logger = java.util.logging.Logger.getLogger(Util.class.getName());
        private static JnaWebIntellio instance = null;

        /**
         * Synchronized, so the library is loaded once. On UnsatisfiedLinkError it logs, returns
         * null, and tries again on the next call.
         */
        public synchronized static JnaWebIntellio getInstance() {

            if (instance == null) {
                try {
                    instance = Native.loadLibrary("WebIntellio2", JnaWebIntellio.class);
                }
                catch (UnsatisfiedLinkError e) {
                    logger.warning("La bibliothèque 'WebIntellio2' est introuvable.");
                }
            }

            return instance;
        }

    }
}
