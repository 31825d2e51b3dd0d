/*
 * Answers HTTP calls made on the local machine by turning each request path into one action and
 * sending the result back as JSON, or as JSONP when a valid callback is given. Each request goes
 * through checks in a fixed order before any action runs: the client address, then the Origin
 * header, then OPTIONS preflight, then the HTTP method. Most paths call the shared MyAction, and
 * scanner and EasyPlug paths call service objects that this handler owns. Text payloads in the
 * "requete" parameter are Base64 and gzip decoded unless a POST without callback has marked them
 * as plain. Whatever response object results is serialized last, inside the callback wrapper when
 * there is one.
 */
package com.sollanor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sollanor.business.AbstractResponse;
import com.sollanor.business.CommandeResponse;
import com.sollanor.easyplug.EasyPlugLocalService;
import com.sollanor.intellio.Base64Utils;
import com.sollanor.twainscanner.TwainScannerLocalService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.springframework.util.StringUtils;

public class MyHandler extends AbstractHandler {

    private static final Logger logger = Logger.getLogger(MyHandler.class);

    /**
     * Executable names passed to MyAction to say which program to start; the /startCodirlog and
     * /startCodirlog2 paths use the first, /startWinfit the second.
     */
    private static final String CODIRLOG_EXENAME = "CALG3Runner.exe";
    private static final String WINFIT_EXENAME = "winfit.exe";

    /**
     * OPTIONS is answered before this set is checked, so the check here only lets GET and POST
     * through.
     */
    private static final Set<String> ALLOWED_METHODS = new HashSet<>(Arrays.asList("GET", "POST", "OPTIONS"));

    /**
     * Whole-string digits only, used to check the /startCodirlog2 timeout; "30" matches, "-5" and
     * "3.0" do not.
     */
    private static final Pattern NUMERIC_PATTERN = Pattern.compile("\\d+");

    private final MyAction myAction;

    /**
     * One mapper for all requests, used only to turn the response object into the JSON body.
     */
    ObjectMapper mapper = new ObjectMapper();

    /**
     * Each service below is created once per handler and used by every request it routes to them.
     */
    private final EasyPlugLocalService easyPlugLocalSrv = new EasyPlugLocalService();

    private final TwainScannerLocalService twainScannerLocalService = new TwainScannerLocalService();

    /**
     * The given MyAction receives most of the paths, and the tray menu may call the same type.
     */
    public MyHandler(MyAction myAction) {
        this.myAction = myAction;
    }
    
    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
        // Logs each request as method, full URL and query string before any check, so refused
        // calls are logged too.
        logger.info(baseRequest.getMethod() + " " + baseRequest.getRequestURL().toString() + (baseRequest.getQueryString() == null ? "" : "?" + baseRequest.getQueryString()));

        // Accès depuis le localhost exclusivement, sauf si overridé :
        boolean accessGranted = "127.0.0.1".equals(httpServletRequest.getRemoteAddr()) || Boolean.getBoolean("reflex.mels.allowNonLocal");

        if (!accessGranted) {
            logger.warn("Tentative d'accès frauduleuse depuis " + httpServletRequest.getRemoteAddr());
            httpServletResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
            baseRequest.setHandled(true);
            return;
        }

        // Runs before the OPTIONS branch, so a preflight from an origin not on the list gets 403
        // and no CORS headers.
        String origin = httpServletRequest.getHeader("Origin");
        if (!origineAutorisee(origin)) {
            logger.warn("Origine non autorisée : " + origin);
            httpServletResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
            baseRequest.setHandled(true);
            return;
        }

        // A preflight ends here with 204 and CORS headers and never reaches the routing below.
        if ("OPTIONS".equals(httpServletRequest.getMethod())) {
            addCorsHeaders(httpServletRequest, httpServletResponse);
            httpServletResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
            baseRequest.setHandled(true);
            return;   
        }
        
        if (!ALLOWED_METHODS.contains(httpServletRequest.getMethod())) {
            logger.info("Méthode " + httpServletRequest.getMethod() + " non autorisée, abandon");
            httpServletResponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            baseRequest.setHandled(true);
            return;
        }

        String callback = httpServletRequest.getParameter("callback");
        // seul un nom de fonction JavaScript est accepte comme callback JSONP
        if (callback != null && !callback.matches("[A-Za-z0-9_$.]+")) {
            // A callback with any character other than letters, digits, '_', '$' or '.' is dropped
            // without an error, so the reply falls back to plain JSON; "app.cb" is kept, "cb()" is
            // dropped.
            callback = null;
        }
        // Requête POST sans callback : en-têtes CORS, et le payload n'est pas compressé
        if (callback == null && "POST".equals(httpServletRequest.getMethod())) {
            // Only a POST without callback gets CORS headers, and it marks its payload as plain
            // text for extractPayload; GET calls and JSONP calls leave the attribute unset, so
            // their payloads are decompressed.
            addCorsHeaders(httpServletRequest, httpServletResponse);
            httpServletRequest.setAttribute("compressedPayload", false);
        }

        // Stays null for /nidekabort, /nidekdir, /stop, /onEasyPlugResponse and any unknown path,
        // which then get a 200 reply with an empty body.
        AbstractResponse response = null;
        if (target.equals("/ready")) {
            // Check pour JavaScript
            response = myAction.onReady();
        } else if (target.equals("/config")) {
            // configuration
            response = myAction.onConfig();
        } else if (target.equals("/signotec/sign")) {
            // signature Signotec demandée -- paramètre facultatif en entrée
            // timestamp : si vrai, doit apposer des timestamps sur le PDF
            response = myAction.onSignotecSign(Boolean.valueOf(httpServletRequest.getParameter("timestamp")));
        } else if (target.equals("/signotec/testPad")) {
            response = myAction.onSignotecTestPad();
        } else if (target.equals("/nidek")) {
            response = myAction.onNidekRequest(httpServletRequest);
        } else if (target.equals("/nidekabort")) {
            myAction.nidekAbort(httpServletRequest);
        } else if (target.equals("/nidekdir")) {
        	myAction.checkNidekDir(httpServletRequest);
        } else if (target.equals("/scannerConfig")) {
            // Scan Twain ou JTwain
            response = twainScannerLocalService.onScannerConfig();

        } else if (target.equals("/scanImage")) {
            // Scan Twain ou JTwain
            response = twainScannerLocalService.onScanImage(httpServletRequest);

        } else if (target.equals("/print")) {
            ///print?pdfUrl=$url&printer=$printerName&media=$media&jSessionId=$osession&rawprint=false&useDocumentPageSize=$printPageFormat&density=$res&orientation=$pageOrientation

            String pdfUrl = httpServletRequest.getParameter("pdfUrl");
            // If encodedprinter is given and not empty, it replaces printer.
            String printer = httpServletRequest.getParameter("printer");
            String encodedprinter = httpServletRequest.getParameter("encodedprinter");
            if (encodedprinter != null && !encodedprinter.isEmpty()) {
                printer = encodedprinter ;
            }
            String media = httpServletRequest.getParameter("media");
            String jSessionId = httpServletRequest.getParameter("jSessionId");
            // Exact, case-sensitive match: only "true" selects raw printing, and "TRUE" does not.
            boolean rawPrint = "true".equals(httpServletRequest.getParameter("rawprint"));
	
	    if (rawPrint) {
		//Parameters: URL to the file, printer name, selected media paper size and jSessionid
		response = myAction.onRawFilePrint(pdfUrl, printer, media, jSessionId);
	    } else {
		//Provide additional parameters to override default behaviour
		boolean useDocumentPageSize = !"false".equalsIgnoreCase(httpServletRequest.getParameter("useDocumentPageSize")); // default is true
		// useDocumentPageSize is false only for "false" in any case, and a missing value gives
		// true; swapDimensions is true only for "true" in any case.
		boolean swapDimensions = Boolean.parseBoolean(httpServletRequest.getParameter("swapDimensions")); //default is false
		Integer density = null ; 
		try {
			// A missing parameter makes parseInt throw NumberFormatException, as text does, so
			// density stays null; "300" gives 300 and "abc" gives null.
			density = Integer.parseInt(httpServletRequest.getParameter("density"));
		   } catch (NumberFormatException ignored) { }
		Integer orientation = null ;
		try { 
			// Same parsing as density: a missing or non-numeric orientation is passed on as null.
			orientation = Integer.parseInt(httpServletRequest.getParameter("orientation"));
		    } catch (NumberFormatException ignored) { }
		response = myAction.onPdfFilePrint(pdfUrl, printer, media, jSessionId, useDocumentPageSize, density, orientation, swapDimensions);
	    }
        } else if (target.equals("/lireCarte")) {
            response = myAction.onLireCarte();
        } else if (target.equals("/lireCarteBeid")) {
            response = myAction.onLireCarteBeid();
        } else if (target.equals("/assistance")) {
            // Affichage de la fenetre d'assistance
            response = myAction.onAssistance();
        } else if (target.equals("/webintellio")) {
            // The action receives the decoded "requete" text (see extractPayload), never the raw
            // parameter.
            response = myAction.onWebIntellio(extractPayload(httpServletRequest));
        } else if (target.equals("/areapecconnect")) {
            response = myAction.onAreaPecConnect(extractPayload(httpServletRequest));
        } else if (target.equals("/update")) {
            response = myAction.onUpdate();
        } else if (target.equals("/putfiletolocalnetwork")) {
            // appel à mettre le fichier dans le partage réseau local
            String jSessionId = httpServletRequest.getParameter("jSessionId");
            response = myAction.onPutFileToLocalNetwork(extractPayload(httpServletRequest), jSessionId);
        } else if (target.equals("/getfilefromlocalnetwork")) {
            // appel à get le fichier depuis le partage réseau local
            String jSessionId = httpServletRequest.getParameter("jSessionId");
            response = myAction.onGetFileFromLocalNetwork(extractPayload(httpServletRequest),jSessionId);
        } else if (target.equals("/startActivisu")) {
            // lancement d'activisu (le fichier online URL est passé en paramètre)
            response = myAction.onStartActivisu(extractPayload(httpServletRequest));
        } else if (target.equals("/startMeyefit")) {
            // lancement de Meyefit
            response = myAction.onStartMeyefit(extractPayload(httpServletRequest));
        } else if ("/startCodirlog".equals(target)) {
            // lancement de CODIRLOG
            response = myAction.onStartApplication(CODIRLOG_EXENAME, extractPayload(httpServletRequest));
        } else if ("/startCodirlog2".equals(target)) {
            // lancement de CODIRLOG, version 2 (post les fichiers).

            if (!"POST".equals(httpServletRequest.getMethod())) {
                // The refusal is returned inside the JSON body as errCode 405; the HTTP status
                // written below is still 200.
                response = new CommandeResponse();
                response.setErrCode(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                response.setErrLib("Seule la méthode POST est prise en charge pour /startCodirlog2");
            } else {

                String timeout = httpServletRequest.getParameter("timeout");
                // An empty or non-digit timeout falls back to "10"; "abc" gives 10 and "45" gives
                // 45.
                if (StringUtils.isEmpty(timeout) || !NUMERIC_PATTERN.matcher(timeout).matches()) {
                    timeout = "10";
                }
                // The file content comes Base64 encoded in the "data" parameter and is decoded to
                // bytes here; the other parameters are passed as given.
                response = myAction.onStartFileProcessingApplication(
                        httpServletRequest.getParameter("basePath"),
                        CODIRLOG_EXENAME,
                        httpServletRequest.getParameter("inputDir"),
                        httpServletRequest.getParameter("outputDir"),
                        httpServletRequest.getParameter("filename"),
                        Base64Utils.fromBase64(httpServletRequest.getParameter("data")),
                        Long.valueOf(timeout));
            }
        } else if (target.equals("/startWinfit")) {
            // lancement de WINFIT
            response = myAction.onStartApplication(WINFIT_EXENAME, extractPayload(httpServletRequest));
        } else if (target.equals("/downloadtolocal")) {
            String jSessionId = httpServletRequest.getParameter("jSessionId");
            response = myAction.downloadToLocal(extractPayload(httpServletRequest), jSessionId);
        } else if (target.equals("/stop")) {
            // seul meoinstaller arrête le service !
            String requete = httpServletRequest.getParameter("requete");
            logger.info("stop : " + requete);
            // The process ends only when requete is exactly "meoinstaller" and the request carries
            // neither an Origin nor a Sec-Fetch-Site header; in every other case the request falls
            // through to an empty 200 reply.
            if ("meoinstaller".equals(requete) && httpServletRequest.getHeader("Origin") == null && httpServletRequest.getHeader("Sec-Fetch-Site") == null) {
                logger.warn("stop demandé -- ");
                System.exit(0);
            }
        } else if (target.equals("/onPostFile")) {
            logger.info("onPostFile");
            response = easyPlugLocalSrv.sendRequest(httpServletRequest);
        } else if (target.equals("/onEasyPlugResponse")) {
            logger.info("onEasyPlugResponse");
            easyPlugLocalSrv.onEasyPlugResponse(httpServletRequest);
        }

        // Content type, status 200 and the handled flag are set for every routed path, including
        // unknown ones.
        httpServletResponse.setContentType(callback != null ? "application/javascript;charset=utf-8" : "application/json;charset=utf-8");
        httpServletResponse.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);
        // With callback "cb" and a response, the body becomes cb({...}); with no response it is
        // cb();.
        if (callback!=null) {
            httpServletResponse.getWriter().write(callback + "(");
        }
        if (response!=null) {
            String result = mapper.writeValueAsString(response);
            logger.info("Reponse is : " + result);
            httpServletResponse.getWriter().write(result);
        }
        if (callback!=null) {
            httpServletResponse.getWriter().write(");");
        }
	}

    /**
     * Returns the "requete" parameter as it is when the request was marked uncompressed; in every
     * other case it treats the value as Base64 of gzip data and returns the UTF-8 text.
     */
    private String extractPayload(HttpServletRequest request) {
        String payload = request.getParameter("requete");
        // The attribute is only ever set to false, by POST requests without callback; when it is
        // absent, the payload is decompressed.
        if (request.getAttribute("compressedPayload") != null && !(Boolean)request.getAttribute("compressedPayload")) {
            // payload non compressé, utilisé tel quel
        } else {
            byte[] compressedRequete = Base64Utils.fromBase64(payload);
            logger.info("Décompression d'une requête de " + compressedRequete.length + " octet(s)");

            Reader reader = null;
            StringWriter writer = new StringWriter();
            try {
                // If decompression fails, the error is logged and the method returns what was
                // already copied into the writer, which may be empty or partial, rather than
                // throwing.
                reader = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(compressedRequete)), StandardCharsets.UTF_8);
                IOUtils.copy(reader, writer);
            } catch (IOException ioe) {
                logger.error("Erreur lors de la décompression de la requête", ioe);
            } finally {
                IOUtils.closeQuietly(reader);
            }
            payload = writer.toString();
        }
        return payload;
    }

    private void addCorsHeaders(HttpServletRequest request, HttpServletResponse response) {
        // Adds the private-network permission only when the request asks for it with a value
        // Boolean.valueOf reads as true, such as "true" or "TRUE".
        if (Boolean.valueOf(request.getHeader("Access-Control-Request-Private-Network"))) {
            response.setHeader("Access-Control-Allow-Private-Network", "true");
        }
        // Sends back the caller's Origin as the allowed origin; by this point origineAutorisee has
        // already accepted it.
        response.setHeader("Access-Control-Allow-Origin", request.getHeader("Origin"));
        response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        response.setHeader("Access-Control-Allow-Headers", "X-Requested-With");        
    }

    private static boolean origineAutorisee(String origin) {
        // A request with no Origin header is accepted; any other origin must match one entry of
        // the comma-separated reflex.mels.allowedOrigins property exactly, with no trimming, so
        // "a, b" matches " b" and not "b".
        return origin == null || Arrays.asList(System.getProperty("reflex.mels.allowedOrigins", "").split(",")).contains(origin);
    }

}
