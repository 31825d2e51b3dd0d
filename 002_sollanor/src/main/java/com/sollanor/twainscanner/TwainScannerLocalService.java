/*
 * Serves two scanner actions for the local HTTP service: listing scanner names and scanning one
 * image for upload. onScanImage reads the device and upload fields from request parameters and
 * hands a callback to TwainService. The callback writes the response and releases a one-count
 * latch, so the blocked request thread can return. In test mode four fixed device labels are
 * offered and answered directly, without touching a scanner.
 */
package com.sollanor.twainscanner;

import com.sollanor.MyEasyLocalService;
import com.sollanor.MyUtil;
import com.sollanor.business.ScanImageResponse;
import com.sollanor.business.ScannerConfigResponse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import uk.co.mmscomputing.device.scanner.Scanner;
import uk.co.mmscomputing.device.scanner.ScannerIOException;

public class TwainScannerLocalService {

	private static final Logger logger = Logger.getLogger(TwainScannerLocalService.class);

	/**
	 * Fake device labels offered only in test mode; onScanImage compares the requested device with
	 * them by exact equality, so the list and the dispatch must use the same strings.
	 */
	private static final String UNAVAILABLE_SCANNER = "[TEST] Indisponible";
	private static final String FAILURE_SCANNER = "[TEST] Échec";
	private static final String CANCELED_SCANNER = "[TEST] Annulation";
	private static final String IMAGE_SCANNER = "[TEST] Image";

	/**
	 * Returns the non-empty device names joined by newlines with no trailing newline, e.g. devices
	 * "A" and "" give "A". In test mode the last label is appended without one. Returns null if
	 * the scanner library fails to list devices.
	 */
	public ScannerConfigResponse onScannerConfig() {
		ScannerConfigResponse res = new ScannerConfigResponse();
		try {
			String scannerConfig = "";
			Scanner scanner = Scanner.getDevice();
			for (String deviceName : scanner.getDeviceNames()) {
				if(deviceName != null && deviceName.length() > 0) {
					scannerConfig += deviceName + "\n";
				}
			}
			if (MyEasyLocalService.isTestMode()) {
				scannerConfig += UNAVAILABLE_SCANNER + "\n";
				scannerConfig += FAILURE_SCANNER + "\n";
				scannerConfig += CANCELED_SCANNER + "\n";
				scannerConfig += IMAGE_SCANNER;
			}
			if (scannerConfig.endsWith("\n"))
				scannerConfig = scannerConfig.substring(0, scannerConfig.length() - 1);
			res.setScannerConfig(scannerConfig);
			return res;
		} catch (ScannerIOException e) {
			logger.warn("Exception", e);
		}
		return null;
	}

	public ScanImageResponse onScanImage(HttpServletRequest httpServletRequest) {
		final ScanImageResponse res = new ScanImageResponse();
		// Counted down by the callback on each of its paths; the count is 1, so the first outcome
		// releases the waiting thread and later calls change nothing.
		final CountDownLatch latch = new CountDownLatch(1);
		
		final String jSessionId = httpServletRequest.getParameter("jSessionId");
		final String uploadUrl = httpServletRequest.getParameter("uploadUrl");
		final String device = httpServletRequest.getParameter("device");
		final String fileDbPath = httpServletRequest.getParameter("path");
		final String clientId = httpServletRequest.getParameter("clientId");
		final String visiteGroupId = httpServletRequest.getParameter("visiteGroupId");
		final String factureId = httpServletRequest.getParameter("factureId");
		final String filename = httpServletRequest.getParameter("filename") != null && httpServletRequest.getParameter("filename").length() > 0 ? httpServletRequest.getParameter("filename") : "";

		// Runs on this thread for test labels, an unlisted device or a scanner I/O error. After
		// acquisition it runs on another thread through TwainService.update, since this thread is
		// then blocked in latch.await; hence the response and latch are shared final objects.
		final TwainScannerCallback scannerCallback = new TwainScannerCallback() {

			@Override
			public void onScan(BufferedImage image, String state) {
				if (image != null) {
					File tempFile;
					try {
						tempFile = File.createTempFile("MELSScanFile", ".png");
						ImageIO.write(image, "png", tempFile);
					} catch (IOException e) {
						logger.warn("Erreur lors de la récupération des données d'image", e);
						res.setResponse(TwainService.STATE_FAILURE);
						latch.countDown();
						return;
					}
					// Guards against a write that produced an empty file, so no empty image is
					// uploaded.
					if (tempFile.length() == 0) {
						logger.warn("Le fichier scanné est vide, abandon");
						res.setResponse(TwainService.STATE_FAILURE);
						latch.countDown();
						return;
					}
					
					HashMap<String, String> fields = new HashMap<String, String>();
					fields.put("path", fileDbPath);
					fields.put("filename", filename);
					fields.put("clientId", clientId);
					fields.put("visiteId", visiteGroupId);
					fields.put("reLoadFile", "false");
					fields.put("scan", "true");
					// An invoice id is sent along and switches conversion on; otherwise convert is
					// false and no factureId field is sent.
					if(factureId != null) {
						fields.put("factureId", factureId);
						fields.put("convert", "true");
					} else {
						fields.put("convert", "false");
					}
					
					logger.info("upload file to MEO server");
					// The upload's returned string becomes the response as is; the temp file is
					// deleted afterwards whatever that result is.
					String result = MyUtil.uploadScannedFlux(tempFile, uploadUrl, jSessionId, logger, fields, MyEasyLocalService.getVersion());
					logger.info("file uploaded to MEO server");

					tempFile.delete();
					res.setResponse(result);
				} else {
					res.setResponse(state);
				}
				latch.countDown();
			}
		};
		
		// Test mode
		if(MyEasyLocalService.isTestMode()) {
			// Each test label calls the callback synchronously, so the response is set before
			// returning and the latch is never awaited; the image label runs the full
			// write-and-upload path with a bundled image.
			if(UNAVAILABLE_SCANNER.equals(device)) {
				scannerCallback.onScan(null, TwainService.STATE_UNAVAILABLE);
				return res;
				
			} else if(CANCELED_SCANNER.equals(device)) {
				scannerCallback.onScan(null, TwainService.STATE_CANCELED);
				return res;

			} else if(FAILURE_SCANNER.equals(device)) {
				scannerCallback.onScan(null, TwainService.STATE_FAILURE);
				return res;

			} else if(IMAGE_SCANNER.equals(device)) {
				InputStream is = MyEasyLocalService.getTestImage();
				
				try {
					scannerCallback.onScan(ImageIO.read(is), TwainService.STATE_SUCCESS);
				} catch (IOException ioe) {
					logger.warn("Error while sending test image", ioe);
					scannerCallback.onScan(null, TwainService.STATE_FAILURE);
					return res;
				} finally {
					IOUtils.closeQuietly(is);
				}
				return res;
			}
		}

		try {
			// The constructor calls the callback itself when the device name is not listed, which
			// counts the latch down before acquire could run.
			TwainService twainService = new TwainService(device, scannerCallback);
			// scanner indisponible : la réponse est déjà donnée, pas d'acquisition
			if (latch.getCount() > 0) {
				twainService.acquire();
				latch.await();
			}
			twainService = null;
		} catch (InterruptedException e) {
			logger.warn("Exception", e);
		} catch (ScannerIOException e) {
			logger.warn("Erreur lors de l'interaction avec le scanner", e);
			scannerCallback.onScan(null, TwainService.STATE_FAILURE);
		}
		
		return res;
	}
}
