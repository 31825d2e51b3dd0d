/*
 * Runs a local HTTP endpoint under Jetty that lets a browser page drive local devices and
 * programs: signature pads, scanners, printers, card readers, external applications and updates.
 * handle screens each request in a fixed order: remote address, Origin, CORS preflight, then HTTP
 * method. It then builds a table from request path to function, runs the function matching the
 * target, and writes the returned object as JSON, wrapped in a JSONP call when a valid callback
 * parameter is given. Route functions read request parameters themselves and delegate to MyAction
 * or to the scanner, EasyPlug or AreaFse services held in fields. Several routes take the
 * "requete" parameter through extractPayload, which decodes it from Base64 and gunzips it unless
 * the request is marked uncompressed.
 */
package com.sollanor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sollanor.areafse.AreaFse;
import com.sollanor.base64.Base64Utils;
import com.sollanor.business.AbstractResponse;
import com.sollanor.business.AreaFseResponse;
import com.sollanor.business.BaseResponse;
import com.sollanor.business.CommandeResponse;
import com.sollanor.business.PrintResponse;
import com.sollanor.easyplug.EasyPlugLocalService;
import com.sollanor.twainscanner.TwainScannerLocalService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.springframework.util.StringUtils;

public class MyHandler extends AbstractHandler {

    private static final Logger logger = Logger.getLogger(MyHandler.class);
    private static final String CODIRLOG_EXENAME = "CALG3Runner.exe";
    private static final String WINFIT_EXENAME = "winfit.exe";
    /**
     * Checked only after the OPTIONS preflight has returned, so in practice this admits GET and
     * POST; any other method gets status 405 with no body.
     */
    private static final Set<HttpMethod> ALLOWED_METHODS = new HashSet<>(Arrays.asList(HttpMethod.GET, HttpMethod.POST, HttpMethod.OPTIONS));
    /**
     * Used only to validate the /startCodirlog2 timeout: the whole string must be ASCII digits, so
     * "30" passes while "-5", "10s" or "" fall back to the default.
     */
    private static final Pattern NUMERIC_PATTERN = Pattern.compile("\\d+");
    private final MyAction myAction;
    /**
     * Shared by all requests on this handler, both to serialise responses and to parse the AreaFse
     * JSON payload.
     */
    ObjectMapper mapper = new ObjectMapper();
    private final EasyPlugLocalService easyPlugLocalSrv = new EasyPlugLocalService();
    private final TwainScannerLocalService twainScannerLocalService = new TwainScannerLocalService();
    private final AreaFse areaFse = new AreaFse();

    /**
     * Most routes delegate to this MyAction, which the handler keeps for its whole life.
     */
    public MyHandler(MyAction myAction) {
        super();
        this.myAction = myAction;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
        // Browsers fetch the icon on their own; returning without setHandled leaves the request
        // unhandled here, so nothing is logged or routed for it.
        if ("/favicon.ico".equals(baseRequest.getRequestURI())) {
            return;
        }

        logger.info(baseRequest.getMethod() + " " + baseRequest.getRequestURL().toString() + (baseRequest.getQueryString() == null ? "" : "?" + baseRequest.getQueryString()));

        boolean accessGranted = "127.0.0.1".equals(httpServletRequest.getRemoteAddr()) || Boolean.getBoolean("reflex.mels.allowNonLocal");
        if (!accessGranted) {
            // Tentative d'accès non autorisé au local service : on répond 403.
            logger.warn("Tentative d'accès frauduleuse depuis " + httpServletRequest.getRemoteAddr());
            httpServletResponse.setStatus(403);
            baseRequest.setHandled(true);
            return;
        }

        // Runs before the OPTIONS branch, so a preflight from an origin that is not allowed gets
        // 403 instead of CORS headers.
        if (!origineAutorisee(httpServletRequest.getHeader("Origin"))) {
            // Appel d'une page web d'une autre origine que celles autorisées : on répond 403.
            logger.warn("Origine non autorisée : " + httpServletRequest.getHeader("Origin"));
            httpServletResponse.setStatus(403);
            baseRequest.setHandled(true);
            return;
        }

        // A preflight gets 204 with the CORS headers and no body, and never reaches the route
        // table.
        if (HttpMethod.OPTIONS.is(httpServletRequest.getMethod())) {
            // Requête de pré-vérification CORS
            addCorsHeaders(httpServletRequest, httpServletResponse);
            httpServletResponse.setStatus(204);
            baseRequest.setHandled(true);
            return;
        }

        if (!ALLOWED_METHODS.contains(HttpMethod.fromString(httpServletRequest.getMethod().toUpperCase()))) {
            logger.info("Méthode " + httpServletRequest.getMethod() + " non autorisée, abandon");
            httpServletResponse.setStatus(405);
            baseRequest.setHandled(true);
            return;
        }

        String callback = httpServletRequest.getParameter("callback");
        // seul un nom de fonction JavaScript est accepte comme callback JSONP
        if (callback != null && !callback.matches("[A-Za-z0-9_$.]+")) {
            // An invalid callback is dropped rather than rejected: with "alert(1)" the request
            // goes on and is answered as plain JSON, and if it is a POST it also gets CORS headers
            // below.
            callback = null;
        }

        // Sans callback JSONP, une requête POST est traitée comme un appel CORS :
        // les en-têtes CORS sont ajoutés pour l'origine appelante.
        if (callback == null && HttpMethod.POST.is(httpServletRequest.getMethod())) {
            // A GET, or a POST with a callback, gets no CORS headers and no "compressedPayload"
            // attribute, so extractPayload gunzips its payload, while a CORS POST sends "requete"
            // as plain text.
            addCorsHeaders(httpServletRequest, httpServletResponse);
            // Par défaut, le payload n'est pas compressé pour les appels CORS
            httpServletRequest.setAttribute("compressedPayload", false);
        }

        // The table is rebuilt on each request, and its functions read parameters from this
        // request.
        Map<String, Function<HttpServletRequest, AbstractResponse>> routeMap = creerRouteMap(target, httpServletRequest);

        AbstractResponse response;
        // Lookup is an exact string match, so "/print/" or "/Print" is unknown and answered with
        // errCode -9999 under HTTP status 200.
        Function<HttpServletRequest, AbstractResponse> handler = routeMap.get(target);
        if (handler != null) {
            // MyLog supplies one description per route; a route with no entry there, such as
            // /restart, logs a null message.
            logger.info(MyLog.logMap().get(target));
            // Some routes return null, such as /stop, /nidekabort and /update under infogérance;
            // the body then holds no JSON.
            response = handler.apply(httpServletRequest);
        } else {
            logger.error("Route inconnue : " + target);
            response = new BaseResponse<>();
            response.setErrCode(-9999);
            response.setErrLib("Route inconnue : " + target);
        }

        // Every routed request is answered with status 200, so clients must read errCode and
        // errLib to detect failures.
        httpServletResponse.setContentType(callback != null ? "application/javascript;charset=utf-8" : "application/json;charset=utf-8");
        httpServletResponse.setStatus(200);
        baseRequest.setHandled(true);

        if (callback != null) {
            // With callback "cb", the body is "cb({...});" for a response and "cb();" for a null
            // one.
            httpServletResponse.getWriter().write(callback + "(");
        }

        if (response != null) {
            String result = mapper.writeValueAsString(response);
            // For this route only errCode and errLib are logged, which keeps the serialised body
            // out of the log.
            if (target.equals("/areapecconnect")) {
                logger.info("Reponse is : " + "errCode : " + response.getErrCode() + ", " + "errLib : " + response.getErrLib());
            } else {
                logger.info("Reponse is : " + result);
            }
            httpServletResponse.getWriter().write(result);
        }

        if (callback != null) {
            httpServletResponse.getWriter().write(");");
        }
    }

    private Map<String, Function<HttpServletRequest, AbstractResponse>> creerRouteMap(String target, HttpServletRequest httpServletRequest) {
        Map<String, Function<HttpServletRequest, AbstractResponse>> routeMap = new HashMap<>();
        routeMap.put("/ready", httpReq -> myAction.onReady());

        routeMap.put("/config", httpReq -> myAction.onConfig());

        routeMap.put("/signotec/sign", httpReq -> {
            // A missing timeout means 45000; a non-numeric one throws NumberFormatException out of
            // handle. The timestamp flag is true only for "true" in any case, so an absent flag
            // gives false.
            long timeout = httpServletRequest.getParameter("timeout") == null ? 45000 : Long.valueOf(httpServletRequest.getParameter("timeout"));
            return myAction.onSignotecSign(Boolean.valueOf(httpServletRequest.getParameter("timestamp")), timeout);
        });
        routeMap.put("/signotec/testPad", httpReq -> myAction.onSignotecTestPad());

        routeMap.put("/wacom/sign", httpReq -> {
            // Same timeout rule as the Signotec route, 45000 by default.
            long timeout = httpServletRequest.getParameter("timeout") == null ? 45000 : Long.valueOf(httpServletRequest.getParameter("timeout"));
            return myAction.onWacomSign(timeout);
        });
        routeMap.put("/wacom/testPad", httpReq -> myAction.onWacomTestPad());

        routeMap.put("/nidek", httpReq -> myAction.onNidekRequest(httpServletRequest));

        // Both Nidek control routes return null, so their reply carries no JSON, only "cb();"
        // under JSONP.
        routeMap.put("/nidekabort", httpReq -> {
            myAction.nidekAbort(httpServletRequest);
            return null;
        });

        routeMap.put("/nidekdir", httpReq -> {
            myAction.checkNidekDir(httpServletRequest);
            return null;
        });

        routeMap.put("/scannerConfig", httpReq -> {
            // Case-sensitive: only "true" selects PowerShell, so "TRUE" or an absent parameter
            // gives false.
            boolean isPowerShell = "true".equals(httpServletRequest.getParameter("powerShell"));
            return twainScannerLocalService.onScannerConfig(isPowerShell);
        });

        routeMap.put("/scanImage", httpReq -> twainScannerLocalService.onScanImage(httpServletRequest));

        routeMap.put("/print", this::handlePrint);

        routeMap.put("/lireCarte", httpReq -> myAction.onLireCarte());

        routeMap.put("/lireCarteBeid", httpReq -> myAction.onLireCarteBeid());

        routeMap.put("/assistance", httpReq -> myAction.onAssistance());

        routeMap.put("/update/assistance", httpReq -> {
            String version = httpServletRequest.getParameter("version");
            return myAction.onUpdateAssistance(version);
        });

        routeMap.put("/areapecconnect", httpReq -> myAction.onAreaPecConnect(extractPayload(httpServletRequest)));

        // Under infogérance this returns null with status 200, so the caller cannot tell a skipped
        // update from other empty replies.
        routeMap.put("/update", httpReq -> {
            // Pas de mise à jour si c'est une installation en infogérance.
            if (MyEasyLocalServiceConfiguration.getInstance().isInfogerance()) {
                return null;
            }

            String askedByMeo = httpServletRequest.getParameter("askedByMeo");
            // askedByMeo is passed as received and may be null when the parameter is absent.
            return myAction.onUpdate(true, askedByMeo);
        });

        routeMap.put("/putfiletolocalnetwork", httpReq -> {
            String jSessionId = httpServletRequest.getParameter("jSessionId");
            return myAction.onPutFileToLocalNetwork(extractPayload(httpServletRequest), jSessionId);
        });

        routeMap.put("/getfilefromlocalnetwork", httpReq -> {
            String jSessionId = httpServletRequest.getParameter("jSessionId");
            return myAction.onGetFileFromLocalNetwork(extractPayload(httpServletRequest), jSessionId);
        });

        routeMap.put("/startActivisu", httpReq -> myAction.onStartActivisu(extractPayload(httpServletRequest)));

        routeMap.put("/startMeyefit", httpReq -> myAction.onStartMeyefit(extractPayload(httpServletRequest)));

        // /startCodirlog and /startWinfit share onStartApplication and differ only in the
        // executable name.
        routeMap.put("/startCodirlog", httpReq -> myAction.onStartApplication(CODIRLOG_EXENAME, extractPayload(httpServletRequest)));

        // Unlike /startCodirlog, this route reads plain parameters and Base64 data rather than the
        // "requete" payload.
        routeMap.put("/startCodirlog2", this::handleStartCodirlog2);

        routeMap.put("/startWinfit", httpReq -> myAction.onStartApplication(WINFIT_EXENAME, extractPayload(httpServletRequest)));

        routeMap.put("/stop", httpReq -> handleStop(httpServletRequest));

        // An IOException from EasyPlug becomes a null response, meaning an empty 200 reply, and is
        // not logged here.
        routeMap.put("/onPostFile", httpReq -> {
            try {
                return easyPlugLocalSrv.sendRequest(httpServletRequest);
            } catch (IOException e) {
                return null;
            }
        });

        routeMap.put("/onEasyPlugResponse", httpReq -> {
            try {
                easyPlugLocalSrv.onEasyPlugResponse(httpServletRequest);
                return null;
            } catch (IOException e) {
                return null;
            }
        });

        routeMap.put("/svNfcRead", httpReq -> myAction.svNfcRead());

        routeMap.put("/corsProxy", httpReq -> handleCorsProxy(httpServletRequest));

        routeMap.put("/kapnlink/sign", httpReq -> myAction.onKLSign(httpServletRequest.getParameter("prompt")));

        routeMap.put("/areaFse/ctrlMaj", this::handleAreaFseCtrlMaj);

        // Both flags are fixed, so every call to this route starts AreaFse the same way.
        routeMap.put("/areaFse/start", httpReq -> areaFse.onStartAreaFse(true, false));

        routeMap.put("/svLireQRCode", httpReq -> {
            // Only the code and label are logged before the response is returned.
            BaseResponse<String> response = myAction.svLireQRCodePortCom();
            logger.info(response.getErrCode() + " - " + response.getErrLib());
            return response;
        });

        routeMap.put("/restart", httpReq -> myAction.onRestart());

        return routeMap;
    }

    private PrintResponse handlePrint(HttpServletRequest httpServletRequest) {
        String pdfUrl = httpServletRequest.getParameter("pdfUrl");
        String printer = httpServletRequest.getParameter("printer");
        String encodedprinter = httpServletRequest.getParameter("encodedprinter");
        // A non-empty encodedprinter replaces printer; an empty one leaves printer as sent.
        if (encodedprinter != null && !encodedprinter.isEmpty()) {
            printer = encodedprinter;
        }
        String media = httpServletRequest.getParameter("media");
        String jSessionId = httpServletRequest.getParameter("jSessionId");
        boolean rawPrint = "true".equals(httpServletRequest.getParameter("rawprint"));

        // Raw printing uses only the URL, printer, media and session; the layout parameters below
        // are not read.
        if (rawPrint) {
            return myAction.onRawFilePrint(pdfUrl, printer, media, jSessionId);
        }

        // True unless the value equals "false" in any case, so an absent or empty value, or "no",
        // gives true. swapDimensions is the opposite: true only for "true" in any case.
        boolean useDocumentPageSize = !"false".equalsIgnoreCase(httpServletRequest.getParameter("useDocumentPageSize"));
        boolean swapDimensions = Boolean.parseBoolean(httpServletRequest.getParameter("swapDimensions"));
        Integer density;
        try {
            // Integer.parseInt also throws NumberFormatException on null, so an absent or
            // non-numeric value gives null, while "300" gives 300. Orientation follows the same
            // rule.
            density = Integer.parseInt(httpServletRequest.getParameter("density"));
        } catch (NumberFormatException e) {
            density = null;
        }
        Integer orientation;
        try {
            orientation = Integer.parseInt(httpServletRequest.getParameter("orientation"));
        } catch (NumberFormatException e) {
            orientation = null;
        }
        return myAction.onPdfFilePrint(pdfUrl, printer, media, jSessionId, useDocumentPageSize, density, orientation, swapDimensions);
    }

    private AbstractResponse handleStop(HttpServletRequest httpServletRequest) {
        String requete = httpServletRequest.getParameter("requete");
        logger.info("stop : " + requete);

        // une page web (en-têtes Origin ou Sec-Fetch-Site du navigateur) n'arrête pas le service
        if ("meoinstaller".equals(requete) && httpServletRequest.getHeader("Origin") == null && httpServletRequest.getHeader("Sec-Fetch-Site") == null) {
            logger.warn("stop demandé -- ");
            // Ends the JVM at once, so no response is written for this request.
            System.exit(0);
        }

        return null;
    }

    private AbstractResponse handleStartCodirlog2(HttpServletRequest httpServletRequest) {
        // A GET reaches here because the routes accept it; it is answered with errCode 405 inside
        // the JSON under HTTP 200, not with an HTTP 405.
        if (!HttpMethod.POST.is(httpServletRequest.getMethod())) {
            CommandeResponse response = new CommandeResponse();
            response.setErrCode(405);
            response.setErrLib("Seule la méthode POST est prise en charge pour /startCodirlog2");
            return response;
        }

        String timeout = httpServletRequest.getParameter("timeout");
        // An absent, empty or non-numeric timeout becomes "10". A digit string too long for a long
        // still passes this check and throws in Long.valueOf.
        if (StringUtils.isEmpty(timeout) || !NUMERIC_PATTERN.matcher(timeout).matches()) {
            timeout = "10";
        }

        return myAction.onStartFileProcessingApplication(
                httpServletRequest.getParameter("basePath"),
                CODIRLOG_EXENAME,
                httpServletRequest.getParameter("inputDir"),
                httpServletRequest.getParameter("outputDir"),
                httpServletRequest.getParameter("filename"),
                Base64.decodeBase64(httpServletRequest.getParameter("data")),
                Long.valueOf(timeout)
        );
    }

    private BaseResponse<byte[]> handleCorsProxy(HttpServletRequest httpServletRequest) {
        logger.info("Proxy CORS");
        HttpMethod method = HttpMethod.GET;
        try {
            // Enum valueOf is case-sensitive and throws on null, so a missing method or "post"
            // falls back to GET with a warning.
            method = HttpMethod.valueOf(httpServletRequest.getParameter("method"));
        } catch (Exception e) {
            logger.warn("Méthode à utiliser pour le proxy CORS non précisée ou invalide: " + httpServletRequest.getParameter("method"));
        }

        String[] headersNames = httpServletRequest.getParameterValues("headerName");
        String[] headersValues = httpServletRequest.getParameterValues("headerValue");
        Map<String, String> headers = new HashMap<>();
        // Names and values are paired by position. Mismatched counts drop every header, so two
        // names with one value give an empty map, and a repeated name keeps its last value.
        if (headersNames != null && headersValues != null && headersNames.length == headersValues.length) {
            for (int i = 0; i < headersNames.length; i++) {
                headers.put(headersNames[i], headersValues[i]);
            }
        }

        // The request body goes through extractPayload first and is then Base64-decoded to bytes,
        // so a GET or JSONP caller sends it gzipped around an inner Base64 layer.
        return myAction.corsProxy(method, httpServletRequest.getParameter("targetUrl"), headers, Base64.decodeBase64(extractPayload(httpServletRequest)));
    }

    private AbstractResponse handleAreaFseCtrlMaj(HttpServletRequest httpServletRequest) {
        logger.info("Vérification des versions des composants SV AreaFse");

        String cryptoLibVersion = httpServletRequest.getParameter("cryptoLibVersion");
        String areaFseVersion = httpServletRequest.getParameter("areaFseVersion");
        // This placeholder is returned only when parsing or processing throws. It then carries
        // errCode -1 and the exception message.
        AbstractResponse response = new AreaFseResponse();

        try {
            response = areaFse.onMajAreaFse(cryptoLibVersion, areaFseVersion, mapper.readTree(extractPayload(httpServletRequest)));
        } catch (JsonProcessingException e) {
            response.setErrCode(-1);
            response.setErrLib(e.getMessage());
        } catch (IOException e) {
            response.setErrCode(-1);
            response.setErrLib(e.getMessage());
        }

        return response;
    }

    /**
     * The payload is gunzipped by default. Only an explicit false attribute, set in handle for a
     * CORS POST, returns the parameter as it is.
     */
    private String extractPayload(HttpServletRequest request) {
        String payload = request.getParameter("requete");

        // Passage par défaut par la décompression du payload.
        // S'il y a l'attribut "compressedPayload" dans la request et qu'il vaut false, pas de décompression.
        if (request.getAttribute("compressedPayload") != null && !((boolean) request.getAttribute("compressedPayload"))) {
            return payload;
        }

        // The gzip path expects Base64 of gzip bytes, and the text inside is read as UTF-8.
        byte[] compressedRequete = Base64Utils.fromBase64(payload);
        logger.info("Décompression d'une requête de " + compressedRequete.length + " octet(s)");

        Reader reader = null;
        StringWriter writer = null;

        try {
            reader = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(compressedRequete)), StandardCharsets.UTF_8);
            writer = new StringWriter();
            IOUtils.copy(reader, writer);
        } catch (IOException e) {
            logger.error("Erreur lors de la décompression de la requête", e);
            // Any read failure, such as data that is not gzip, yields null, which the route then
            // receives as its payload.
            return null;
        } finally {
            // Closing the reader also closes the gzip and byte streams; the StringWriter holds
            // memory only and needs no close.
            IOUtils.closeQuietly(reader);
        }

        payload = writer.toString();
        return payload;
    }

    private void addCorsHeaders(HttpServletRequest request, HttpServletResponse response) {
        // Answers a browser's private-network preflight only when the request header parses as
        // true.
        if (Boolean.valueOf(request.getHeader("Access-Control-Request-Private-Network"))) {
            response.setHeader("Access-Control-Allow-Private-Network", "true");
        }
        // Echoes the caller's Origin instead of "*", which origineAutorisee has already approved.
        response.setHeader("Access-Control-Allow-Origin", request.getHeader("Origin"));
        response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        // Only X-Requested-With is granted, so a preflight that asks for any other request header
        // is not allowed.
        response.setHeader("Access-Control-Allow-Headers", "X-Requested-With");
    }

    /**
     * @return vrai sans en-tête Origin, ou pour une origine de la propriété reflex.mels.allowedOrigins (séparées par des virgules)
     */
    private static boolean origineAutorisee(String origin) {
        // Comparison is exact and untrimmed, so a list written as "a, b" matches " b" but not "b".
        // With the property unset the list holds one empty entry and any browser origin is
        // refused.
        return origin == null || Arrays.asList(System.getProperty("reflex.mels.allowedOrigins", "").split(",")).contains(origin);
    }
}
