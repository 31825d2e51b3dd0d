/*
 * Gives access to smart-card readers through javax.smartcardio, with a fallback that rebuilds the
 * PC/SC context when a lookup fails. getTerminals and getTerminal each try the normal
 * TerminalFactory path first. They call resetPCSCContext only on failure, then try once more. The
 * reset reaches internal JDK classes by reflection and rewrites their static fields.
 */
package com.sollanor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.apache.log4j.Logger;

public class SmartCardHelper {
    private static final Logger LOGGER = Logger.getLogger(SmartCardHelper.class);

    public static void resetPCSCContext() throws Exception {
        // reset PCSC context, so subsequent smartcardio calls will
        // actually try to re-enumerate the readers
        // this may be useful/necessary after USB reader insertions or
        // removals
        LOGGER.error("Reset CardTerminal (NFC)");
        // Both classes and their members are found by name; if the running JDK lacks one or
        // refuses setAccessible, the exception propagates to the caller.
        Class pcscClass = Class.forName("sun.security.smartcardio.PCSC");
        Class pcscTerminals = Class.forName("sun.security.smartcardio.PCSCTerminals");
        Method sCardEstablishContext = pcscClass.getDeclaredMethod(
                "SCardEstablishContext", int.class);
        sCardEstablishContext.setAccessible(true);
        Field scardScopeUser = pcscClass.getDeclaredField("SCARD_SCOPE_USER");
        scardScopeUser.setAccessible(true);
        // The target argument is ignored because the method and field are static; the returned
        // long is the handle of the new context.
        long newContextId = (Long) sCardEstablishContext.invoke(pcscClass,
                scardScopeUser.getInt(pcscClass));
        Field staticContextId = pcscTerminals.getDeclaredField("contextId");
        staticContextId.setAccessible(true);
        // The receiver is null because contextId is a static field.
        staticContextId.setLong(null, newContextId);
        Field terminalsCache = pcscTerminals.getDeclaredField("terminals");
        terminalsCache.setAccessible(true);
        Map<?, ?> cache = (Map<?, ?>) terminalsCache.get(null);
        cache.clear();
    }

    public static List<CardTerminal> getTerminals() throws Exception {
        TerminalFactory factory = TerminalFactory.getDefault();
        try {
            // Only one retry: if listing fails again after the reset, or the reset itself throws,
            // the exception propagates.
            return factory.terminals().list();
        } catch (CardException ce) {
            resetPCSCContext();
            return factory.terminals().list();
        }
    }

    public static CardTerminal getTerminal(String readerName) {
        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminal terminal = factory.terminals().getTerminal(readerName);
        // CardTerminals.getTerminal returns null for an unknown name, which is what triggers the
        // reset and second lookup here.
        if (terminal == null) {
            try {
                resetPCSCContext();
            } catch (Exception e) {
                // A failed reset is logged and reported as null, the same result as a reader that
                // is not found.
                LOGGER.error("Erreur resetPCSCContext : " + e.getMessage());
                return null;
            }
            // The factory is fetched again after the reset; terminal can still be null if no
            // reader has that name.
            factory = TerminalFactory.getDefault();
            terminal = factory.terminals().getTerminal(readerName);
            return terminal;
        } else {
            return terminal;
        }
    }
}
