/*
 * Declares the work behind each local HTTP route and tray menu entry. MyHandler maps one request
 * path to one method and turns the returned response object into JSON, while MyTrayIcon calls
 * onAssistance and onUpdate from its menu.
 */
package com.sollanor;

import com.sollanor.business.AssistanceResponse;
import com.sollanor.business.CommandeResponse;
import com.sollanor.business.ConfigResponse;
import com.sollanor.business.CopieResponse;
import com.sollanor.business.LireCarteResponse;
import com.sollanor.business.PrintResponse;
import com.sollanor.business.ReadyResponse;
import com.sollanor.business.UpdateResponse;
import com.sollanor.business.XmlResponse;

/**
 * Interface à implementer.
 *
 */
public interface MyAction
{
  ReadyResponse onReady();

  ConfigResponse onConfig();

  /**
   * MyHandler passes encodedprinter here in place of printer when it is non-empty, and pdfPrint is
   * false only when the request has rawprint=true.
   */
  PrintResponse onPrint(String pdfUrl, String printer, String media, String jSessionId, boolean pdfPrint);

  LireCarteResponse onLireCarte();

  AssistanceResponse onAssistance();

  /**
   * Gets requete exactly as sent, unlike the file, download and start methods below, which get it
   * after MyUtil.decompresseRequete.
   */
  XmlResponse onWebIntellio(String requete);

  XmlResponse onAreaPecConnect(String requete);

  /** --- update --- **/

  UpdateResponse onUpdate();

  CopieResponse onPutFileToLocalNetwork(String requete, String jSessionId);

  CopieResponse onGetFileFromLocalNetwork(String requete, String jSessionId);

  /** --- ACTIVISU --- **/

  CommandeResponse onStartActivisu(String requete);

  /** --- download --- **/

  CopieResponse downloadToLocal(String requete, String jSessionId);

  /** --- MEYEFIT --- **/

  CommandeResponse onStartMeyefit(String requete);

}
