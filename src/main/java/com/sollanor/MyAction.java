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

	BaseResponse<byte[]> onSignotecSign(boolean cancelButton, long timeout);

	BaseResponse<byte[]> onKLSign(String pinCode);

	BaseResponse<Boolean> onSignotecTestPad();

	BaseResponse<byte[]> onWacomSign(long timeout);

	BaseResponse<Boolean> onWacomTestPad();

	PrintResponse onPdfFilePrint(String printerName, String printerCopies, String sumatraPdfOptions, String content, boolean total, Integer lastPage, Integer printerTray, boolean duplex);

	PrintResponse onRawFilePrint(String printerName, String printerCopies, String content, String paperSize);

	LireCarteResponse onLireCarte();

	LireCarteBeidResponse onLireCarteBeid();

	AssistanceResponse onAssistance();

	XmlResponse onAreaPecConnect(String content);

	UpdateResponse onUpdate(boolean forceUpdate, String updateServerUrl);

	CopieResponse onPutFileToLocalNetwork(String content, String shareRoot);

	CopieResponse onGetFileFromLocalNetwork(String sourcePath, String shareRoot);

	CommandeResponse onStartActivisu(String params);

	CommandeResponse onStartMeyefit(String params);

	CommandeResponse onStartApplication(String navigator, String applicationName);

	NidekResponse onNidekRequest(HttpServletRequest request);
	void nidekAbort(HttpServletRequest request);
	void checkNidekDir(HttpServletRequest request);
	
	FileResponse onStartFileProcessingApplication(String executablePathname, String localLabel, String inputFilenamePattern, String outputFilename, String elyconCmd, byte[] pdf, long uploadTimeout);

	BaseResponse<String> svNfcRead();
	
	BaseResponse<byte[]> corsProxy(HttpMethod method, String target, Map<String, String> headers, byte[] body);

	AssistanceResponse onUpdateAssistance(String version);

	BaseResponse<String> svLireQRCodePortCom();

	BaseResponse<String> onRestart();

}
