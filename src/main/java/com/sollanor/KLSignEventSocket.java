/*
 * Acts as a Jetty WebSocket endpoint that keeps at most one current connection from a signature
 * client and passes signature requests and results through it. A new connection becomes
 * CURRENT_SOCKET and closes the previous one. requestSignature sends a JSON signatureRequest and
 * marks the socket as waiting, and a later signatureResponse text message clears that mark and
 * reports the status and the decoded PNG bytes to the static listener. If the waiting socket is
 * replaced or closed, the listener receives TECHNICAL_ERROR instead. Changes to the shared static
 * state and to the waiting flag are made while holding the class lock.
 */
package com.sollanor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

public class KLSignEventSocket extends WebSocketAdapter {

    public enum SignatureStatus {
        OK("ok"),
        CANCEL("cancel"),
        TECHNICAL_ERROR("technicalerror");

        private final String code;

        private SignatureStatus(String code) {
            this.code = code;
        }

        /**
         * The match ignores case, so "CANCEL" gives CANCEL, while null or an unknown code such as
         * "timeout" gives TECHNICAL_ERROR.
         */
        public static SignatureStatus fromCode(String code) {
            if (code == null) {
                return TECHNICAL_ERROR;
            }
            code = code.toLowerCase();
            for (SignatureStatus status : values()) {
                if (status.code.equals(code)) {
                    return status;
                }
            }
            return TECHNICAL_ERROR;
        }
    }

    public interface KLSignEventListener {
        void onSignature(SignatureStatus status, byte [] img);
    }

    /**
     * Holds the connection that may currently send and receive signatures, or null when none is
     * connected.
     */
    private static KLSignEventSocket CURRENT_SOCKET;
    private static KLSignEventListener LISTENER;

    private static final TypeReference<HashMap<String, String>> MAP_STRING_STRING_REFERENCE = new TypeReference<HashMap<String, String>>(){};
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final Logger logger = Logger.getLogger(getClass());
    /**
     * True from a successful request send until a response, a replacement or a close ends the
     * exchange. It is the guard that keeps the listener from being told twice.
     */
    private boolean waitingForSignature;

    @Override
    public void onWebSocketConnect(Session sess) {
        super.onWebSocketConnect(sess);
        logger.info("Connexion WebSocket depuis " + sess.getRemoteAddress());
        synchronized (KLSignEventSocket.class) {
            if (CURRENT_SOCKET != null) {
                logger.info("Une connexion KLSign était déjà enregistrée, fermeture");
                // la signature attendue sur l'ancienne connexion n'arrivera plus
                if (CURRENT_SOCKET.waitingForSignature) {
                    // The flag is cleared before the old session is closed, so the old socket's
                    // close callback does not report a second TECHNICAL_ERROR.
                    CURRENT_SOCKET.waitingForSignature = false;
                    LISTENER.onSignature(SignatureStatus.TECHNICAL_ERROR, null);
                }
                CURRENT_SOCKET.getSession().close(StatusCode.NORMAL, "Nouvelle connexion");
            }

            CURRENT_SOCKET = this;
        }
    }

    @Override
    public void onWebSocketText(String message) {
        super.onWebSocketText(message);
        logger.info("Réception d'un message texte depuis " + getSession().getRemoteAddress() + ": " + message);
        synchronized (KLSignEventSocket.class) {
            // Messages from a replaced socket, or messages that arrive when no request is pending,
            // are logged and dropped.
            if (CURRENT_SOCKET != this || LISTENER == null || !waitingForSignature) {
                return;
            }

            Map<String, String> payload;
            try {
                // A message that is not a flat JSON object of strings reports TECHNICAL_ERROR but
                // leaves the socket waiting, so a later valid response can still end the exchange.
                payload = objectMapper.readValue(message, MAP_STRING_STRING_REFERENCE);
            } catch (Exception e) {
                logger.error("Impossible de décoder la réponse du K&L: " + message, e);
                LISTENER.onSignature(SignatureStatus.TECHNICAL_ERROR, null);
                return;
            }

            // Messages of any other type are ignored, and the socket keeps waiting.
            if ("signatureResponse".equals(payload.get("messageType"))) {
                // Fin de la signature
                waitingForSignature = false;

                SignatureStatus status = SignatureStatus.fromCode(payload.get("status"));
                if (status == SignatureStatus.OK) {
                    String base64 = payload.get("signaturePngBase64");
                    if (!Base64.isBase64(base64)) {
                        logger.error("La chaine renvoyée par le K&L n'est pas du base64 valide: " + base64);
                        LISTENER.onSignature(SignatureStatus.TECHNICAL_ERROR, null);
                    } else {
                        LISTENER.onSignature(SignatureStatus.OK, Base64.decodeBase64(base64));
                    }
                } else {
                    LISTENER.onSignature(status, null);
                }
            }
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        // The log line comes before the super call because the adapter drops its session on close,
        // after which getSession would return null.
        logger.info("Fermeture du websocket depuis " + getSession().getRemoteAddress() + ": " + statusCode + " - " + reason);
        super.onWebSocketClose(statusCode, reason);
        synchronized (KLSignEventSocket.class) {
            if (CURRENT_SOCKET == this) {
                if (waitingForSignature) {
                    // LISTENER is not null here, because the flag is set only after
                    // requestSignature has checked the listener, and setEventListener cannot clear
                    // it once it is set.
                    LISTENER.onSignature(SignatureStatus.TECHNICAL_ERROR, null);
                    waitingForSignature = false;
                }
                logger.info("Fermeture de la connexion KLSign courante");
                CURRENT_SOCKET = null;
            }
        }
    }

    /**
     * Reads the field without the lock, so the result may already be out of date, and it is null
     * when no client is connected.
     */
    public static KLSignEventSocket getCurrentSocket() {
        return CURRENT_SOCKET;
    }

    /**
     * Throws IllegalStateException unless this socket is the current one and a listener is set.
     * While a request is pending the call does nothing, and the new prompt is not sent.
     */
    public void requestSignature(String prompt) {
        synchronized (KLSignEventSocket.class) {
            if (CURRENT_SOCKET != this) {
                throw new IllegalStateException("Le socket n'est pas le socket courant");
            }
            if (LISTENER == null) {
                throw new IllegalStateException("Aucun listener n'a été défini pour recevoir le résultat de la signature");
            }
            if (!waitingForSignature) {
                Map<String, String> payload = new HashMap<>();
                payload.put("messageType", "signatureRequest");
                payload.put("displayText", prompt);
                try {
                    getSession().getRemote().sendString(objectMapper.writeValueAsString(payload));
                    // The flag is set only after the send succeeds. A failed send reports
                    // TECHNICAL_ERROR to the listener right away, on the calling thread.
                    waitingForSignature = true;
                } catch (Exception e) {
                    logger.error("Erreur lors de l'envoi de la requête de signature", e);
                    LISTENER.onSignature(SignatureStatus.TECHNICAL_ERROR, null);
                }
            }
        }
    }

    public boolean isWaitingForSignature() {
        return waitingForSignature;
    }

    /**
     * The listener can be set only once. Setting the same listener again is allowed, while a
     * different one, including null, throws once a listener is set.
     */
    public static synchronized void setEventListener(KLSignEventListener listener) {
        if (LISTENER != null && LISTENER != listener) {
            throw new IllegalStateException("Un listener est déjà défini");
        }
        LISTENER = listener;
    }
}
