package com.sollanor.base64;

import org.apache.commons.codec.binary.Base64;

public class Base64Utils {

    private Base64Utils() {
    }

    /**
     * Décode un texte en base64 (alphabet standard ou URL).
     */
    public static byte[] fromBase64(String texte) {
        // A null text is decoded as an empty string instead of being passed to the decoder.
        return Base64.decodeBase64(texte == null ? "" : texte);
    }
}
