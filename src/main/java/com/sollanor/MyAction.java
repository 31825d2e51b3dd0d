/*
 * Lists the operations that a local service handler implements, with one method for each kind of
 * request. They cover readiness and configuration, pad signatures and pad tests, printing, card
 * and QR or NFC reading, updates, copying files to and from the local network, launching
 * applications, device exchanges built on raw servlet requests, a CORS proxy and a restart. Most
 * methods return a typed response from the business package, often a BaseResponse wrapping bytes,
 * a boolean or a string.
 */
package com.sollanor;

import com.sollanor.business.AssistanceResponse;
import com.sollanor.business.BaseResponse;
import com.sollanor.business.CommandeResponse;
import com.sollanor.business.ConfigResponse;
import com.sollanor.business.CopieResponse;
import com.sollanor.business.FileResponse;
import com.sollanor.business.LireCarteBeidResponse;
import com.sollanor.business.LireCarteResponse;
import com.sollanor.business.NidekResponse;
import com.sollanor.business.PrintResponse;
import com.sollanor.business.ReadyResponse;
import com.sollanor.business.UpdateResponse;
import com.sollanor.business.XmlResponse;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.http.HttpMethod;

public interface MyAction {
	ReadyResponse onReady();

	ConfigResponse onConfig();

	/**
	 * The signature methods return the captured data as bytes inside a BaseResponse, and the pad
	 * tests return a boolean result.
	 */
	BaseResponse<byte[]> onSignotecSign(boolean includeTimestamp, long timeout);

	BaseResponse<byte[]> onKLSign(String prompt);

	BaseResponse<Boolean> onSignotecTestPad();

	BaseResponse<byte[]> onWacomSign(long timeout);

	BaseResponse<Boolean> onWacomTestPad();

	/**
	 * Both print methods take the document URL, printer, media and session id. The PDF variant
	 * adds page-size, density, orientation and dimension-swap options, where null density or
	 * orientation is allowed by the boxed types.
	 */
	PrintResponse onPdfFilePrint(String pdfUrl, String printer, String media, String jSessionId, boolean useDocumentPageSize, Integer density, Integer orientation, boolean swapDimensions);

	PrintResponse onRawFilePrint(String pdfUrl, String printer, String media, String jSessionId);

	LireCarteResponse onLireCarte();

	LireCarteBeidResponse onLireCarteBeid();

	AssistanceResponse onAssistance();

	XmlResponse onAreaPecConnect(String content);

	UpdateResponse onUpdate(boolean isSilence, String askedByMeo);

	CopieResponse onPutFileToLocalNetwork(String requete, String jSessionId);

	CopieResponse onGetFileFromLocalNetwork(String requete, String jSessionId);

	CommandeResponse onStartActivisu(String params);

	CommandeResponse onStartMeyefit(String params);

	CommandeResponse onStartApplication(String cmd, String requete);

	/**
	 * These three methods work directly on the servlet request, and two of them return nothing, so
	 * their outcome is not reported through a response object.
	 */
	NidekResponse onNidekRequest(HttpServletRequest request);
	void nidekAbort(HttpServletRequest request);
	void checkNidekDir(HttpServletRequest request);
	
	/**
	 * Passes the file content as bytes along with the input and output directories, the executable
	 * name and a timeout.
	 */
	FileResponse onStartFileProcessingApplication(String basePath, String exename, String inputDir, String outputDir, String filename, byte[] data, long timeout);

	BaseResponse<String> svNfcRead();
	
	/**
	 * Forwards a request with the given method, headers and body to the target and returns the raw
	 * response bytes.
	 */
	BaseResponse<byte[]> corsProxy(HttpMethod method, String target, Map<String, String> headers, byte[] body);

	AssistanceResponse onUpdateAssistance(String version);

	BaseResponse<String> svLireQRCodePortCom();

	BaseResponse<String> onRestart();

}
