/*
 * Serves each local HTTP request by matching its exact path, reading its query parameters and
 * calling the matching MyAction method. The result is written as JSON, wrapped as a JSONP call
 * when a valid callback name is given. The put, get, download and start routes have their requete
 * decompressed by MyUtil first. Each request that returns ends with status 200, unknown paths
 * included.
 */
package com.sollanor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sollanor.business.AbstractResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class MyHandler extends AbstractHandler {

  private static final Logger logger = Logger.getLogger(MyHandler.class);

  final private MyAction myAction;

  public MyHandler(MyAction myAction) {
    super();
    this.myAction = myAction;
  }

  /**
   * Runs on a Jetty thread for each request; the MyAction call happens inline, so the response is
   * written only after the action returns.
   */
  @Override
  public void handle(String target,
                     Request baseRequest,
                     HttpServletRequest httpServletRequest,
                     HttpServletResponse httpServletResponse)
      throws IOException, ServletException
  {
    logger.info("target=" + target);

    String callback = httpServletRequest.getParameter("callback");
    logger.info("callback=" + callback);
    // seul un nom de fonction JavaScript est accepte comme callback JSONP
    if (callback != null && !callback.matches("[A-Za-z0-9_$.]+")) {
      // A name such as alert(1) fails the pattern, so the reply goes out as plain JSON instead of
      // being refused.
      callback = null;
    }

    // Stays null for unknown paths and for /stop when it does not exit, so those requests get the
    // body null.
    AbstractResponse objectResponse = null;
    if (target.equals("/ready")) {
      objectResponse = myAction.onReady();
    } else if (target.equals("/config")) {
      objectResponse = myAction.onConfig();
    } else if (target.equals("/print")) {
      final String pdfUrlRequest = httpServletRequest.getParameter("pdfUrl");
      final String printerRequest = httpServletRequest.getParameter("printer");
      // encodedprinter, s'il est renseigne, remplace printer
      String encodedprinter = httpServletRequest.getParameter("encodedprinter");
      String printerName;
      if (encodedprinter != null && !encodedprinter.isEmpty()) {
        printerName = encodedprinter;
      } else {
        printerName = printerRequest;
      }
      final String media = httpServletRequest.getParameter("media");
      final String jSessionId = httpServletRequest.getParameter("jSessionId");
      final String rawPrintRequest = httpServletRequest.getParameter("rawprint");
      // Any rawprint value other than the exact string true, or no value at all, keeps PDF
      // printing.
      boolean pdfPrinting = true;
      if ("true".equals(rawPrintRequest)) {
        pdfPrinting = false;
      }
      objectResponse = myAction.onPrint(pdfUrlRequest, printerName, media, jSessionId, pdfPrinting);
    } else if (target.equals("/lireCarte")) {
      objectResponse = myAction.onLireCarte();
    } else if (target.equals("/assistance")) {
      objectResponse = myAction.onAssistance();
    } else if (target.equals("/webintellio")) {
      final String requeteRequest = httpServletRequest.getParameter("requete");
      objectResponse = myAction.onWebIntellio(requeteRequest);
    } else if (target.equals("/areapecconnect")) {
      final String requeteRequest = httpServletRequest.getParameter("requete");
      objectResponse = myAction.onAreaPecConnect(requeteRequest);
    } else if (target.equals("/update")) {
      objectResponse = myAction.onUpdate();
    } else if (target.equals("/putfiletolocalnetwork")) {
      final String requeteRequest = httpServletRequest.getParameter("requete");
      // Only these five routes decompress requete before use; webintellio and areapecconnect pass
      // it on untouched.
      String requeteDecompressee = MyUtil.decompresseRequete(requeteRequest, logger);
      final String jSessionId = httpServletRequest.getParameter("jSessionId");
      objectResponse = myAction.onPutFileToLocalNetwork(requeteDecompressee, jSessionId);
    } else if (target.equals("/getfilefromlocalnetwork")) {
      final String requeteRequest = httpServletRequest.getParameter("requete");
      String requeteDecompressee = MyUtil.decompresseRequete(requeteRequest, logger);
      final String jSessionId = httpServletRequest.getParameter("jSessionId");
      objectResponse = myAction.onGetFileFromLocalNetwork(requeteDecompressee, jSessionId);
    } else if (target.equals("/startActivisu")) {
      final String requeteRequest = httpServletRequest.getParameter("requete");
      String requeteDecompressee = MyUtil.decompresseRequete(requeteRequest, logger);
      objectResponse = myAction.onStartActivisu(requeteDecompressee);
    } else if (target.equals("/startMeyefit")) {
      final String requeteRequest = httpServletRequest.getParameter("requete");
      String requeteDecompressee = MyUtil.decompresseRequete(requeteRequest, logger);
      objectResponse = myAction.onStartMeyefit(requeteDecompressee);
    } else if (target.equals("/downloadtolocal")) {
      final String requeteRequest = httpServletRequest.getParameter("requete");
      String requeteDecompressee = MyUtil.decompresseRequete(requeteRequest, logger);
      final String jSessionId = httpServletRequest.getParameter("jSessionId");
      objectResponse = myAction.downloadToLocal(requeteDecompressee, jSessionId);
    } else if (target.equals("/stop")) {
      final String passwordRequest = httpServletRequest.getParameter("requete");
      logger.info("stop : " + passwordRequest);
      // The JVM exits only when requete matches the fixed value and neither Origin nor
      // Sec-Fetch-Site is present, headers that browsers add to requests issued from web pages.
      // Otherwise the request falls through with a null response.
      if ("meoinstaller".equals(passwordRequest) && httpServletRequest.getHeader("Origin") == null && httpServletRequest.getHeader("Sec-Fetch-Site") == null) {
        logger.warn("stop demandé -- ");
        System.exit(0);
      }
    }

    // Status and content type are fixed whatever the route returned, and setHandled stops Jetty
    // from passing the request on.
    httpServletResponse.setContentType("text/html;charset=utf-8");
    httpServletResponse.setStatus(HttpServletResponse.SC_OK);
    baseRequest.setHandled(true);
    
    if (callback != null) {
      httpServletResponse.getWriter().write(callback + "(");
    }
    // A new ObjectMapper per request turns the response object into JSON; for a null response it
    // writes the text null.
    ObjectMapper objectMapper = new ObjectMapper();
    String msg = objectMapper.writeValueAsString(objectResponse);
    logger.info("Reponse is : " + msg);

    if (msg != null) {
      httpServletResponse.getWriter().write(msg);
    }
    // Closes the JSONP call opened before the body, giving cb(...); around the JSON.
    if (callback != null) {
      httpServletResponse.getWriter().write(");");
    }
  }
}
