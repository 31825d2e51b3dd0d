package com.sollanor;

import java.lang.reflect.InvocationTargetException;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

/**
 * Écriture dans la base de registre Windows.
 */
public class WinRegistryUtil {

    /**
     * Écrit une valeur texte dans la base de registre.
     *
     * @param hkey la racine (0x80000001 = HKEY_CURRENT_USER, 0x80000002 = HKEY_LOCAL_MACHINE)
     */
    public static void writeStringValue(int hkey, String key, String name, String value)
            throws IllegalAccessException, InvocationTargetException {
        try {
            // The int is used directly as the predefined root handle, for example 0x80000001 for
            // HKEY_CURRENT_USER.
            Advapi32Util.registrySetStringValue(new WinReg.HKEY(hkey), key, name, value);
        } catch (Win32Exception e) {
            // The unchecked Win32Exception is wrapped in the declared checked exception, so
            // callers must handle it. The message carries the key path.
            throw new InvocationTargetException(e, "Erreur d'écriture de la clef " + key + " : " + e.getMessage());
        }
    }
}
