/*
 * Relays a file to EasyPlug and waits for its asynchronous reply. sendRequest downloads the file
 * with the caller's session id, Base64-encodes it, registers a Requete under a new requestId,
 * posts it, and then holds its thread until that Requete is resolved. The callback arrives with
 * the requestId and uploadUrl carried in the return URL. onEasyPlugResponse finds the shared
 * Requete, uploads the decoded reply, and sets either the fileId or error code -1, which releases
 * the waiting thread.
 */
package com.sollanor.easyplug;

import com.sollanor.MyEasyLocalService;
import com.sollanor.MyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

public class EasyPlugLocalService {
	
	private static final Logger logger = Logger.getLogger(EasyPlugLocalService.class);
	
	RestTemplate restTemplate = new RestTemplate();
	
	Base64 base64 = new Base64();
	// les demandes en attente du rappel d'EasyPlug, par numéro (paramètre requestId de l'url de retour)
	Map<String, Requete> requetes = new ConcurrentHashMap<String, Requete>();
	/**
	 * Source of requestIds: the first request gets 1, and the atomic increment keeps concurrent
	 * calls from sharing an id.
	 */
	AtomicInteger numeroRequete = new AtomicInteger(0);
	
	/**
	 * State shared between the thread waiting in sendRequest and the callback thread; the atomic
	 * fields make the callback's writes visible to the waiting loop.
	 */
	static class Requete {
		String jSessionId;
		String equipementId;
		AtomicReference<String> returnFileId = new AtomicReference<String>();
		AtomicInteger errorCode = new AtomicInteger(0);
	}
	
	public EasyPlugResponse sendRequest(HttpServletRequest httpServletRequest) throws IOException {
		
		Requete requete = new Requete();
		String requestId = String.valueOf(numeroRequete.incrementAndGet());
		
		requete.jSessionId = httpServletRequest.getParameter("jSessionId");
		requete.equipementId = httpServletRequest.getParameter("equipementId");
		String downloadUrl = httpServletRequest.getParameter("downloadUrl");
		String uploadUrl = httpServletRequest.getParameter("uploadUrl");
		String easyPlugUrl = httpServletRequest.getParameter("url");
		String cmd = httpServletRequest.getParameter("cmd");
		String file = httpServletRequest.getParameter("file");
		String returnUrl = String.valueOf(httpServletRequest.getParameter("returnUrl"));
		// Appends with & when returnUrl already has a query, otherwise with ?; for example cb?x=1
		// with requestId 5 becomes cb?x=1&uploadUrl=<encoded>&requestId=5. A missing returnUrl
		// becomes the text null.
		returnUrl += (returnUrl.contains("?") ? "&" : "?") + "uploadUrl=" + UriUtils.encode(uploadUrl, "UTF-8") + "&requestId=" + requestId;
		
		String postRequest = easyPlugUrl + "?cmd=" + UriUtils.encode(cmd, "UTF-8") + "&file=" + UriUtils.encode(file, "UTF-8") + "&url=" + UriUtils.encode(returnUrl, "UTF-8");
		logger.info("requete : " + postRequest);
		
		logger.info("before reading.. (" + downloadUrl + ")");
		InputStream in = MyUtil.getInputStreamFromUrl(downloadUrl,requete.jSessionId);
		String data = IOUtils.toString(in);
		in.close();
		
		logger.info("after reading.. (" + downloadUrl + ")");
		logger.info("Data = ");
		logger.info(data);
		
		String encodedString = new String(base64.encode(data.getBytes()));
		// Registered before posting, so a callback that arrives during the POST can already find
		// the request.
		requetes.put(requestId, requete);
		try {
			ResponseEntity<Void> response = restTemplate.postForEntity(URI.create(postRequest), encodedString, Void.class);
			
			// Spins without sleeping while the POST answered 200 and the callback has set neither
			// a fileId nor an error code; any other status ends the wait at once.
			while (HttpStatus.OK.equals(response.getStatusCode()) &&
					requete.returnFileId.get() == null &&
					requete.errorCode.get() == 0) { //wait for call back
			}
			
			logger.info("easyPlug request ended");
			return new EasyPlugResponse(response.getStatusCode(), requete.returnFileId.get());
			
		} catch (RestClientException e) {
			logger.error("An error has occured while sending request to EasyPlug", e);
			return new EasyPlugResponse(HttpStatus.NOT_FOUND, null);
		} finally {
			// Removed on every exit, so a later callback for this id finds no entry.
			requetes.remove(requestId);
		}
		 
        
	}
	
	public void onEasyPlugResponse(HttpServletRequest request) throws IOException {
		
		// The requestId must name a request still waiting in sendRequest; the body is Base64 text
		// that decodes back to the reply file.
		Requete requete = requetes.get(request.getParameter("requestId"));
		String encodedBody = IOUtils.toString(request.getReader());
		String body = new String(base64.decode(encodedBody));
		
		if (StringUtils.isEmpty(body)) {
			requete.errorCode.set(-1);
			return;
		}
		
		String uploadUrl = request.getParameter("uploadUrl");
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("externeId", "EASYPLUG");
		fields.put("externe", "EASYPLUG");
		fields.put("path", "Externes");
		fields.put("equipementId", requete.equipementId);
		fields.put("filename", "easyPlug-retour.oma");
		
		logger.info("upload file to MEO server");
        String result = MyUtil.uploadFlux(uploadUrl, "easyPlug-retour.oma",
                body, requete.jSessionId, logger, fields, MyEasyLocalService.getVersion());
        logger.info("file uploaded to MEO server");
        
        // Scans the upload result line by line; if several lines start with fileId:, the last one
        // wins.
        for(String r : result.split("\n")){
            if(r.startsWith("fileId:")) {
            	requete.returnFileId.set(r.replaceFirst("fileId:",""));
            }
        }
        if (requete.returnFileId.get() == null) { // dépôt refusé ou sans fileId : la demande en attente s'arrête
        	requete.errorCode.set(-1);
        }
        
     logger.info("result = " + requete.returnFileId);
	}

}
