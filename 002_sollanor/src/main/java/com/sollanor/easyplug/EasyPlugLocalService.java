package com.sollanor.easyplug;

import com.sollanor.MyEasyLocalService;
import com.sollanor.MyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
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

public class EasyPlugLocalService {
	
	private static final Logger logger = Logger.getLogger(EasyPlugLocalService.class);
	
	RestTemplate restTemplate = new RestTemplate();
	
	Base64 base64 = new Base64();
	String jSessionId;
	String equipementId;
	AtomicReference<String> returnFileId;
	AtomicInteger errorCode;
	
	public EasyPlugResponse sendRequest(HttpServletRequest httpServletRequest) throws IOException {
		
		returnFileId = new AtomicReference<String>();
		errorCode = new AtomicInteger(0);
		
		jSessionId = httpServletRequest.getParameter("jSessionId");
		equipementId = httpServletRequest.getParameter("equipementId");
		String downloadUrl = httpServletRequest.getParameter("downloadUrl");
		String uploadUrl = httpServletRequest.getParameter("uploadUrl");
		String easyPlugUrl = httpServletRequest.getParameter("url");
		String cmd = httpServletRequest.getParameter("cmd");
		String file = httpServletRequest.getParameter("file");
		String returnUrl = httpServletRequest.getParameter("returnUrl") + "?uploadUrl=" + uploadUrl;
		
		String postRequest = easyPlugUrl + "?cmd=" + cmd + "&file=" + file + "&url=" + returnUrl;
		logger.info("requete : " + postRequest);
		
		logger.info("before reading.. (" + downloadUrl + ")");
		InputStream in = MyUtil.getInputStreamFromUrl(downloadUrl,jSessionId);
		String data = IOUtils.toString(in);
		in.close();
		
		logger.info("after reading.. (" + downloadUrl + ")");
		logger.info("Data = ");
		logger.info(data);
		
		String encodedString = new String(base64.encode(data.getBytes()));
		try {
			ResponseEntity<Void> response = restTemplate.postForEntity(postRequest, encodedString, Void.class);
			
			while (HttpStatus.OK.equals(response.getStatusCode()) &&
					returnFileId.get() == null &&
					errorCode.get() == 0) { //wait for call back
			}
			
			logger.info("easyPlug request ended");
			return new EasyPlugResponse(response.getStatusCode(), returnFileId.get());
			
		} catch (RestClientException e) {
			logger.error("An error has occured while sending request to EasyPlug", e);
			return new EasyPlugResponse(HttpStatus.NOT_FOUND, null);
		}
		 
        
	}
	
	public void onEasyPlugResponse(HttpServletRequest request) throws IOException {
		
		String encodedBody = IOUtils.toString(request.getReader());
		String body = new String(base64.decode(encodedBody));
		
		if (StringUtils.isEmpty(body)) {
			errorCode.set(-1);
			return;
		}
		
		String uploadUrl = request.getParameter("uploadUrl");
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("externeId", "EASYPLUG");
		fields.put("externe", "EASYPLUG");
		fields.put("path", "Externes");
		fields.put("equipementId", equipementId);
		fields.put("filename", "easyPlug-retour.oma");
		
		logger.info("upload file to MEO server");
        List<String> result = MyUtil.uploadFlux(uploadUrl, "easyPlug-retour.oma",
                body, jSessionId, fields, MyEasyLocalService.getVersion());
        logger.info("file uploaded to MEO server");
        
        for(String r : result){
            if(r.startsWith("fileId:")) {
            	returnFileId.set(r.replaceFirst("fileId:",""));
            }
        }
        
     logger.info("result = " + returnFileId);
	}

}
