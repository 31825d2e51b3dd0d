/*
 * Runs as a Jetty handler that answers local HTTP calls. It checks the caller's address, the
 * Origin header and the HTTP method, then picks an action by exact match on the request path and
 * passes it to MyAction, the TWAIN scanner, EasyPlug or AreaFse services. The returned response
 * object is written as JSON with status 200, or wrapped in a JSONP call when a valid callback
 * parameter is given. The ObjectMapper and the service instances are created once per handler and
 * shared by every request. For POST requests without a callback, handle sets a request attribute
 * that extractPayload later reads, so it must be set before any payload is read.
 */
package com.sollanor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sollanor.areafse.AreaFse;
import com.sollanor.base64.Base64Utils;
import com.sollanor.business.AbstractResponse;
import com.sollanor.business.CommandeResponse;
import com.sollanor.easyplug.EasyPlugLocalService;
import com.sollanor.twainscanner.TwainScannerLocalService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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
	 * OPTIONS is answered earlier as a preflight, so in practice only GET and POST reach the
	 * dispatch; any other method name gets 405.
	 */
	private static final Set<HttpMethod> ALLOWED_METHODS = new HashSet<HttpMethod>(
			Arrays.asList(HttpMethod.GET, HttpMethod.POST, HttpMethod.OPTIONS));

	/**
	 * Used with matches(), so the whole string must be digits: "30" passes, while "-5" or "30s"
	 * makes /startCodirlog2 fall back to 10.
	 */
	private static final Pattern NUMERIC_PATTERN = Pattern.compile("\\d+");

	private final MyAction myAction;
	/**
	 * Used both to serialize responses and to parse the AreaFse JSON payload.
	 */
	ObjectMapper mapper = new ObjectMapper();

	private final EasyPlugLocalService easyPlugLocalSrv = new EasyPlugLocalService();

	private final TwainScannerLocalService twainScannerLocalService = new TwainScannerLocalService();

	private final AreaFse areaFse = new AreaFse();

	public MyHandler(MyAction myAction) {
		this.myAction = myAction;
	}

	@Override
	public void handle(String target, Request baseRequest,
			HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
			throws IOException, ServletException {
		logger.info(baseRequest.getMethod() + " " + baseRequest.getRequestURL().toString()
				+ (baseRequest.getQueryString() == null ? "" : "?" + baseRequest.getQueryString()));

		// Boolean.getBoolean reads a system property, so non-local callers are accepted only when
		// the JVM runs with that property set to "true".
		boolean accessGranted = "127.0.0.1".equals(httpServletRequest.getRemoteAddr()) || Boolean.getBoolean("reflex.mels.allowNonLocal");

		if (!accessGranted) {
			logger.warn("Tentative d'accès frauduleuse depuis " + httpServletRequest.getRemoteAddr());
			httpServletResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
			baseRequest.setHandled(true);
			return;
		}

		String origin = httpServletRequest.getHeader("Origin");
		// Requests without an Origin header pass; browser requests must carry an origin listed
		// exactly in the configured property.
		if (!origineAutorisee(origin)) {
			logger.warn("Origine non autorisée : " + origin);
			httpServletResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
			baseRequest.setHandled(true);
			return;
		}

		// Preflight requests get only the CORS headers and a 204 with no body; no action runs.
		if (HttpMethod.OPTIONS.is(httpServletRequest.getMethod())) {
			addCorsHeaders(httpServletRequest, httpServletResponse);
			httpServletResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
			baseRequest.setHandled(true);
			return;
		}

		if (!ALLOWED_METHODS.contains(HttpMethod.fromString(httpServletRequest.getMethod().toUpperCase()))) {
			logger.info("Méthode " + httpServletRequest.getMethod() + " non autorisée, abandon");
			httpServletResponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			baseRequest.setHandled(true);
			return;
		}

		String callback = httpServletRequest.getParameter("callback");
		// seul un nom de fonction JavaScript est accepte comme callback JSONP
		if (callback != null && !callback.matches("[A-Za-z0-9_$.]+")) {
			callback = null;
		}

		// A POST without a callback sends its payload uncompressed, so the attribute set to false
		// makes extractPayload return the raw parameter; GET and JSONP requests leave it unset,
		// and the payload is then read as Base64 gzip.
		if (callback == null && HttpMethod.POST.is(httpServletRequest.getMethod())) {
			addCorsHeaders(httpServletRequest, httpServletResponse);
			httpServletRequest.setAttribute("compressedPayload", false);
		}

		AbstractResponse response = null;

		if (target.equals("/ready")) {

			response = myAction.onReady();

		} else if (target.equals("/config")) {
			response = myAction.onConfig();
		} else if (target.equals("/signotec/sign")) {

			// A missing timeout means 45000; a non-numeric one makes Long.valueOf throw
			// NumberFormatException, which leaves handle without writing a response.
			long timeout = httpServletRequest.getParameter("timeout") == null ? 45000l :
					Long.valueOf(httpServletRequest.getParameter("timeout")).longValue();
			response = myAction.onSignotecSign(
					Boolean.valueOf(httpServletRequest.getParameter("timestamp")), timeout);

		} else if (target.equals("/signotec/testPad")) {
			response = myAction.onSignotecTestPad();
		}  else if (target.equals("/wacom/sign")) {

			long timeout = httpServletRequest.getParameter("timeout") == null ? 45000l :
					Long.valueOf(httpServletRequest.getParameter("timeout")).longValue();
			response = myAction.onWacomSign(timeout);

		} else if (target.equals("/wacom/testPad")) {

			response = myAction.onWacomTestPad();

		} else if (target.equals("/nidek")) {

			response = myAction.onNidekRequest(httpServletRequest);

		} else if (target.equals("/nidekabort")) {
		
			// This call and the next return nothing, so the response stays null and the body is
			// empty, or just "callback();" under JSONP.
			myAction.nidekAbort(httpServletRequest);
		
		} else if (target.equals("/nidekdir")) {
				
			myAction.checkNidekDir(httpServletRequest);	
		}  else if (target.equals("/scannerConfig")) {

			boolean isPowerShell = "true".equals(httpServletRequest.getParameter("powerShell"));
			response = twainScannerLocalService.onScannerConfig(isPowerShell);

		} else if (target.equals("/scanImage")) {

			response = twainScannerLocalService.onScanImage(httpServletRequest);

		} else if (target.equals("/print")) {

			String pdfUrl = httpServletRequest.getParameter("pdfUrl");
			String printer = httpServletRequest.getParameter("printer");
			String encodedprinter = httpServletRequest.getParameter("encodedprinter");
			// A non-empty encodedprinter value replaces the printer parameter.
			if (encodedprinter != null && !encodedprinter.isEmpty()) {
				printer = encodedprinter;
			}
			String media = httpServletRequest.getParameter("media");
			String jSessionId = httpServletRequest.getParameter("jSessionId");

			boolean rawPrint = "true".equals(httpServletRequest.getParameter("rawprint"));

			if (rawPrint) {
				response = myAction.onRawFilePrint(pdfUrl, printer, media, jSessionId);
			} else {
				// Paramètres optionnels
				boolean useDocumentPageSize = !"false".equalsIgnoreCase(httpServletRequest.getParameter("useDocumentPageSize"));
				boolean swapDimensions = Boolean.parseBoolean(httpServletRequest.getParameter("swapDimensions"));
				Integer density;
				try {
					// Integer.parseInt(null) also throws NumberFormatException, so both a missing
					// density and a value like "abc" become null.
					density = Integer.parseInt(httpServletRequest.getParameter("density"));
				} catch (NumberFormatException ignored) {
					density = null;
				}
				Integer orientation;
				try {
					orientation = Integer.parseInt(httpServletRequest.getParameter("orientation"));
				} catch (NumberFormatException ignored) {
					orientation = null;
				}

				response = myAction.onPdfFilePrint(pdfUrl, printer, media, jSessionId, useDocumentPageSize, density,
						orientation, swapDimensions);
			}

		} else if (target.equals("/lireCarte")) {

			response = myAction.onLireCarte();

		} else if (target.equals("/lireCarteBeid")) {

			response = myAction.onLireCarteBeid();

		} else if (target.equals("/assistance")) {

			response = myAction.onAssistance();

		} else if (target.equals("/areapecconnect")) {

			response = myAction.onAreaPecConnect(extractPayload(httpServletRequest));

		} else if (target.equals("/update")) {

			// On an infogéré workstation no update runs and the reply body is empty; the tray menu
			// disables its update entry for the same reason.
			if (!MyEasyLocalServiceConfiguration.getInstance().isInfogerance()) {
				String askedByMeo = httpServletRequest.getParameter("askedByMeo");
				response = myAction.onUpdate(true, askedByMeo);
			}

		} else if (target.equals("/putfiletolocalnetwork")) {

			String jSessionId = httpServletRequest.getParameter("jSessionId");
			response = myAction.onPutFileToLocalNetwork(extractPayload(httpServletRequest), jSessionId);

		} else if (target.equals("/getfilefromlocalnetwork")) {

			String jSessionId = httpServletRequest.getParameter("jSessionId");
			response = myAction.onGetFileFromLocalNetwork(extractPayload(httpServletRequest), jSessionId);

		} else if (target.equals("/startActivisu")) {

			response = myAction.onStartActivisu(extractPayload(httpServletRequest));

		} else if (target.equals("/startMeyefit")) {

			response = myAction.onStartMeyefit(extractPayload(httpServletRequest));

		} else if ("/startCodirlog".equals(target)) {

			response = myAction.onStartApplication(CODIRLOG_EXENAME, extractPayload(httpServletRequest));

		} else if("/startCodirlog2".equals(target)) {

			// A rejected method still gets HTTP 200; the 405 is carried only in the errCode of the
			// JSON body.
			if(!HttpMethod.POST.is(httpServletRequest.getMethod())) {

				// la requête arrive en GET par exemple, donc rejet

				response = new CommandeResponse();
				response.setErrCode(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				response.setErrLib("Seule la méthode POST est prise en charge pour /startCodirlog2");

			} else {

				String timeout = httpServletRequest.getParameter("timeout");

				// Example: timeout "abc" or no timeout at all gives "10"; "25" is kept and becomes
				// 25L.
				if(StringUtils.isEmpty(timeout) || ! NUMERIC_PATTERN.matcher(timeout).matches()) {
					timeout = "10";
				}

				// The file content comes from the "data" parameter, decoded from Base64 here
				// rather than through extractPayload.
				response = myAction.onStartFileProcessingApplication(httpServletRequest.getParameter("basePath"),
						CODIRLOG_EXENAME, httpServletRequest.getParameter("inputDir"), httpServletRequest.getParameter("outputDir"),
						httpServletRequest.getParameter("filename"), Base64.decodeBase64(httpServletRequest.getParameter("data")),
						Long.valueOf(timeout));

			}

		} else if (target.equals("/startWinfit")) {

			response = myAction.onStartApplication(WINFIT_EXENAME, extractPayload(httpServletRequest));

		} else if (target.equals("/stop")) {

			String requete = httpServletRequest.getParameter("requete");
			logger.info("stop : " + requete);
			// The process exits only when requete is "meoinstaller" and neither Origin nor
			// Sec-Fetch-Site is present; any other stop call ends with an empty 200 reply.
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
		} else if (target.equals("/svNfcRead")) {
			logger.info("Demande de lecture NFC");
			response = myAction.svNfcRead();
		}
		else if (target.equals("/corsProxy")) {

			logger.info("Proxy CORS");

			// GET is the default: valueOf throws for a missing or unknown name, and the catch
			// keeps GET.
			HttpMethod method = HttpMethod.GET;
			try {
				method = HttpMethod.valueOf(httpServletRequest.getParameter("method"));
			} catch (Exception ignored) {
				logger.warn("Méthode à utiliser pour le proxy CORS non précisée ou invalide: " + httpServletRequest.getParameter("method"));
			}

			String[] headersNames = httpServletRequest.getParameterValues("headerName");
			String[] headersValues = httpServletRequest.getParameterValues("headerValue");

			Map<String, String> headers = new HashMap<String, String>();

			// Headers are paired by index and forwarded only when both arrays exist with equal
			// length; a repeated name keeps its last value.
			if(headersNames != null && headersValues != null && headersNames.length == headersValues.length) {
				for(int i=0; i<headersNames.length; i++) {
					headers.put(headersNames[i], headersValues[i]);
				}
			}

			response = myAction.corsProxy(method,
					httpServletRequest.getParameter("targetUrl"), headers, Base64.decodeBase64(extractPayload(httpServletRequest)));

		}	else if (target.equals("/kapnlink/sign")) {
			logger.info("Demande de signature K&L");
			response = myAction.onKLSign(httpServletRequest.getParameter("prompt"));

		} else if (target.equals("/areaFse/ctrlMaj")) {
			logger.info("Vérification des versions des composants SV AreaFse");
			String cryptoLibVersion = httpServletRequest.getParameter("cryptoLibVersion");
			String areaFseVersion = httpServletRequest.getParameter("areaFseVersion");
			// readTree parses the decoded payload as JSON before AreaFse receives it.
			response = areaFse.onMajAreaFse(cryptoLibVersion, areaFseVersion, mapper.readTree(extractPayload(httpServletRequest)));

		} else if (target.equals("/areaFse/start")) {
			response = areaFse.onStartAreaFse(true, false);
		}

		// Every path that reaches this point replies 200, whatever errCode the response object
		// holds.
		httpServletResponse.setContentType(callback != null ? "application/javascript;charset=utf-8" : "application/json;charset=utf-8");
		httpServletResponse.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);

		// Example: callback "cb" with a response gives cb({...}); and with no response gives
		// cb();.
		if (callback != null) {
			httpServletResponse.getWriter().write(callback + "(");
		}

		if (response != null) {
			String result = mapper.writeValueAsString(response);
			logger.info("Reponse is : " + result);
			httpServletResponse.getWriter().write(result);
		}

		if (callback != null) {
			httpServletResponse.getWriter().write(");");
		}
	}

	/**
	 * Extrait le contenu d'une requête passée dans le paramètre <code>requete</code>.
	 * @param request la requête à décoder.
	 * @return le contenu décodé ou null dans le cas où celui-ci est illisible.
	 */
	private String extractPayload(HttpServletRequest request) {

		String payload = request.getParameter("requete");

		// A missing attribute counts as compressed, so a payload is decompressed unless handle set
		// the attribute to false.
		if(request.getAttribute("compressedPayload") == null || (boolean)request.getAttribute("compressedPayload")) {
			byte[] compressedRequete = Base64Utils.fromBase64(payload);
			logger.info("Décompression d'une requête de " + compressedRequete.length + " octet(s)");
			Reader reader = null;
			StringWriter writer = null;
			try {
				// The bytes are read as gzip and turned into characters with the platform default
				// charset, since InputStreamReader gets no charset here.
				reader = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(compressedRequete)));
				writer = new StringWriter();
				IOUtils.copy(reader, writer);
			} catch (IOException e) {
				logger.error("Erreur lors de la décompression de la requête", e);
				// A payload that is not valid gzip is logged and yields null for the caller.
				return null;
			} finally {
				// Closing the reader also closes the gzip and byte streams beneath it; the
				// StringWriter holds only memory.
				IOUtils.closeQuietly(reader);
			}
			payload = writer.toString();
		}

		return payload;
	}

	/**
	 * Ajoute les entêtes CORS adéquats à la réponse en fonction de la requête.
	 */
	private void addCorsHeaders(HttpServletRequest request, HttpServletResponse response) {


		// Gestion du CORS Private Network Access
		if (Boolean.valueOf(request.getHeader("Access-Control-Request-Private-Network"))) {
			response.setHeader("Access-Control-Allow-Private-Network", "true");
		}

		// On renvoie l'origine de la requête
		response.setHeader("Access-Control-Allow-Origin", request.getHeader("Origin"));
		// These values allow the same methods as ALLOWED_METHODS.
		response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		response.setHeader("Access-Control-Allow-Headers", "X-Requested-With");
	}

	private static boolean origineAutorisee(String origin) {
		return origin == null || Arrays.asList(System.getProperty("reflex.mels.allowedOrigins", "").split(",")).contains(origin);
	}

}
