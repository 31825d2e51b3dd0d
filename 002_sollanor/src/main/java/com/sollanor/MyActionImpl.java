/*
 * Carries out the actions of the `MyAction` interface for a service running on the user's machine.
 * These cover printing, listing printers, getting XML from `ApiVitale` and `ApiBeid`, capturing a
 * signature image, copying files between URLs, local folders and SMB shares, launching local
 * executables, downloading and launching an installer, and swapping request and response files
 * with an external program through folders. Most public methods follow one pattern: they parse a
 * newline-separated `key=value` request, branch on the operating system through JNA's `Platform`,
 * and return a response object whose error code and label report the outcome. The instance holds
 * the version string, the tray icon used for notifications, and lazily created helper objects that
 * later calls reuse.
 */
package com.sollanor;

import com.areasante.areapec.connect.servlets.AreaFsePecConnectServlet;
import com.sollanor.beid.ApiBeid;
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
import com.sollanor.intellio.ApiWebIntellio;
import com.sollanor.print.PdfBoxPrintJob;
import com.sollanor.print.Printer;
import com.sollanor.print.PrintingService;
import com.sollanor.sigpad.SigPad;
import com.sollanor.vitale.ApiVitale;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;

import java.awt.TrayIcon;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;
import jcifs.util.LogStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class MyActionImpl implements MyAction
{
  private static final Pattern FILENAME_PATTERN = Pattern.compile(".*?(\\w+\\.pdf).*", Pattern.CASE_INSENSITIVE);

  private static final Logger logger = Logger.getLogger(MyActionImpl.class);
  /**
   * Version of this program: `onReady` reports it, `onUpdateExecute` compares it with the server's
   * version, and the upload calls send it along.
   */
  private String version;
  /**
   * Receives update progress through `setTooltip`, `showNotification` and `showPopupMenu`.
   */
  private MyTrayIcon myTrayIcon;

  /**
   * Created on first use by `apiVitale()` and then reused by later calls.
   */
  private ApiVitale vitale;
  private ApiBeid apiBeid = new ApiBeid();
  private ApiWebIntellio apiWebIntellio = new ApiWebIntellio();
  /**
   * Built on the first `onAreaPecConnect` call and kept for the rest of the instance's life.
   */
  private AreaFsePecConnectServlet areaFsePecConnect = null;

  /**
   * Logs the JVM's data model, version, class path, home directory and start arguments for
   * diagnosis. It then registers this instance with the tray icon and stores the version.
   */
  public MyActionImpl(MyTrayIcon myTrayIcon, String version) throws IOException
  {
    logger.info("sun.arch.data.model=" + System.getProperty("sun.arch.data.model"));
    logger.info("java.vm.version=" + System.getProperty("java.vm.version"));
    logger.info("java.class.path=" + System.getProperty("java.class.path"));
    logger.info("user.home=" + System.getProperty("user.home"));
    RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
    StringBuilder sb = new StringBuilder(32);
    // Joins the JVM input arguments with single spaces; the length check stops a leading space
    // before the first one.
    for(String arg : bean.getInputArguments())
    {
      if(sb.length() > 0)
      {
        sb.append(' ');
      }
      sb.append(arg);
    }
    logger.info("Arguments de la JVM\u00a0: " + sb.toString());
    this.myTrayIcon = myTrayIcon;
    // Registers this instance with the tray icon before any action runs, so the icon holds the
    // object whose methods `onUpdate` and the other actions use.
    myTrayIcon.setMyAction(this);
    this.version = version;
  }

  /**
   * Answers a readiness probe with the host name and the version passed to the constructor.
   */
  public ReadyResponse onReady()
  {
    ReadyResponse result = new ReadyResponse();
    result.setHostName(HostNameUtil.getHostName());
    result.setVersion(version);
    return result;
  }

  @SuppressWarnings("unused")
  public ConfigResponse onConfig()
  {
    logger.info("onConfig : user.name=" + System.getProperty("user.name"));
    String hostName = HostNameUtil.getHostName();
    String config = hostName + '\n';
    if(Platform.isWindows())
    {
      PrintingService printingService = new PrintingService();
      config += printingService.getDefaultPrinterName() + '\n';
      List<Printer> printers = printingService.listPrinters();
      for(Printer printer : printers)
      {
        logger.info("imprimante : " + printer.getName());
        for(String media : printer.getMedias())
          logger.info("  media : " + media);
        // `Printer.getMediasString` formats the media list so the Windows lines take the same
        // `name:medias` form as the other branch.
        config = config + printer.getName() + ':' + Printer.getMediasString(printer) + '\n';
      }
    }
    else
    {
      // Placeholder kept in the report when `lpstat` gives no first line with a colon after its
      // first character.
      String defaultPrinterName = "(indéterminé)";
      List<String> printers = new ArrayList<String>();
      try
      {
        // The trailing spaces produce empty tokens that `String.split` drops, so the process gets
        // exactly `lpstat` and `-s` as arguments.
        String commandString = "lpstat -s  ";
        logger.info("Execution de '" + commandString + "' :");
        Process child = Runtime.getRuntime().exec(commandString.split(" "));
        // Standard output is read to its end before standard error, so the loop blocks until the
        // command closes its output.
        BufferedReader stdinStream = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF8"));
        String stdinString = "";
        while(true)
        {
          String ligne = stdinStream.readLine();
          if(ligne == null)
            break;
          stdinString += new String(ligne.getBytes()) + "\n";
        }
        stdinStream.close();
        logger.info("stdin :\n" + stdinString);
        String[] retourTab = stdinString.split("\n");
        for(int i = 0; i < retourTab.length; i++)
        {
          String printer = retourTab[i];
          int index;
          // The first line is the default destination, for a line such as `system default
          // destination: laser1`, everything after the first colon is trimmed and kept, giving
          // `laser1`.
          if(i == 0)
          {
            index = printer.indexOf(":");
            if(index > 0)
            {
              printer = printer.substring(index + 1).trim();
              logger.info("Imprimante par défaut :" + printer);
              defaultPrinterName = printer;
            }
          }
          else
          {
            index = printer.indexOf(":");
            if(index > 0)
            {
              logger.info("printer.substring(0, index).trim(): printer=" + printer + "| index=" + index);
              printer = printer.substring(0, index).trim();
              index = printer.lastIndexOf(" ");
              if(index > 0)
              {
                printer = printer.substring(index).trim();
                logger.info("imprimante:" + printer);
                printers.add(printer);
              }
            }
          }
        }
        // On lit tout stderr
        BufferedReader stderrStream = new BufferedReader(new InputStreamReader(child.getErrorStream(), "UTF8"));
        String stderrString = "";
        while(true)
        {
          String ligne = stderrStream.readLine();
          if(ligne == null)
            break;
          stderrString += new String(ligne.getBytes()) + "\n";
        }
        stderrStream.close();
        logger.info("stderr :\n" + stderrString);
      }
      catch(IOException e)
      {
        logger.warn("error", e);
      }
      // The default printer line is written even when the `lpstat` call failed, so the report
      // always has its second line.
      config += defaultPrinterName + '\n';
      try
      {
        // The loop counts positions by hand so a corrected name can be written back into
        // `printers` at the same index.
        int printerIndex = -1;
        for(String printer : printers)
        {
          printerIndex++;
          // On lance la commande
          String stdinString = getLpoptions(printer);
          // Empty `lpoptions` output starts a retry with the last character cut off, then, if
          // needed, one more retry. For example, a name `abcx` is tried as `abc` and then `ab`.
          // The final name is stored whether or not a retry produced output.
          if(stdinString.isEmpty())
          {
            String newPrinter = printer.substring(0, printer.length() - 1);
            logger.warn("CORRECTION 1 'printer' : '" + printer + "' -> '" + newPrinter + "'");
            printer = newPrinter;
            stdinString = getLpoptions(printer);
            if(stdinString.isEmpty())
            {
              newPrinter = printer.substring(0, printer.length() - 1);
              logger.warn("CORRECTION 2 'printer' : '" + printer + "' -> '" + newPrinter + "'");
              printer = newPrinter;
              stdinString = getLpoptions(printer);
            }
            printers.set(printerIndex, printer);
          }
          // On parse
          String medias = "";
          String[] lignes = stdinString.split("\n");
          for(String ligne : lignes)
          {
            // Only the first line that contains `InputSlot` and has a colon after its first
            // character is used, because of the `break`. For example, `InputSlot/Media Source:
            // *Auto Tray1` gives `Auto;Tray1`, with the star that marks the current choice
            // removed.
            if(ligne.contains("InputSlot"))
            {
              int index = ligne.indexOf(":");
              if(index > 0)
              {
                ligne = ligne.substring(index + 1).trim();
                String[] values = ligne.split(" ");
                for(String value : values)
                {
                  if(value.startsWith("*"))
                    value = value.substring(1);
                  logger.info(value);
                  if(medias.length() == 0)
                    medias = value;
                  else
                    medias += ";" + value;
                }
                break;
              }
            }
          }
          // When no `InputSlot` line is found, the printer is still listed with an empty media
          // part, such as `laser1:`.
          config = config + printer + ':' + medias + '\n';
        }
      }
      catch(IOException e)
      {
        logger.error("IOException", e);
      }
    }

    logger.info("\nconfig=" + config.length() + " caractères\n" + config + "\n----");
    ConfigResponse result = new ConfigResponse();
    result.setConfig(config);
    return result;
  }

  @SuppressWarnings("boxing")
  @Override
  public BaseResponse<byte[]> onSignotecSign(boolean includeTimestamp)
  {
    SigPad sigPad = new SigPad(includeTimestamp);
    try
    {
      // `Object.wait` requires holding the monitor of `sigPad`. `wait` releases that monitor, so
      // other code that locks the same object can call `notify` and end the wait before the 20
      // seconds run out.
      synchronized(sigPad)
      {
        sigPad.openPad();
        if(sigPad.getCodeErreur() != 0)
        {
          // Returns at once when opening fails; the `finally` block still closes the pad.
          return new BaseResponse<byte[]>(sigPad.getCodeErreur(), sigPad.getMessageErreur());
        }
        sigPad.wait(20000);
      }
    }
    catch(InterruptedException exception)
    {
      // Interruption during the wait gives code -100. The `finally` block still closes the pad
      // before the method returns.
      return new BaseResponse<byte[]>(-100, "L'attente de signature a été interrompue");
    }
    finally
    {
      sigPad.close();
    }

    // These checks run after `close()`, so they read the state the pad had when the wait ended.
    if(sigPad.getCodeErreur() != 0)
    {
      return new BaseResponse<byte[]>(sigPad.getCodeErreur(), sigPad.getMessageErreur());
    }
    else if(sigPad.getSignature() == null)
    {
      return new BaseResponse<byte[]>(-7, "Temps pour signer dépassé");
    }
    else
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try
      {
        ImageIO.write(sigPad.getSignature(), "png", baos);
        return new BaseResponse<byte[]>(baos.toByteArray());
      }
      catch(IOException exception)
      {
        String message = "Erreur lors de la conversion de la signature au format PNG";
        logger.error("Erreur lors de la conversion de la signature au format PNG", exception);

        return new BaseResponse<byte[]>(-6, "Erreur lors de la conversion de la signature au format PNG");
      }
    }
  }

  @Override
  public BaseResponse<Boolean> onSignotecTestPad()
  {
    SigPad sigPad = new SigPad(false);
    try
    {
      boolean present = sigPad.isPadPresent();
      if(sigPad.getCodeErreur() != 0)
      {
        return new BaseResponse<Boolean>(sigPad.getCodeErreur(), sigPad.getMessageErreur());
      }

      return new BaseResponse<Boolean>(Boolean.valueOf(present));
    }
    catch(Exception exception)
    {
      return new BaseResponse<Boolean>(-100, "Erreur lors de la détection de la tablette\u00a0: " + exception.getMessage());
    }
    finally
    {
      IOUtils.closeQuietly(sigPad);
    }
  }

  /**
   * Runs `lpoptions -E -p <printer> -l` and returns everything the command wrote to standard
   * output; an empty string means it printed nothing. Each byte is cast straight to a `char`, and
   * standard error is only logged.
   */
  private String getLpoptions(String printer) throws IOException
  {
    // On lance la commande
    String commandString = "lpoptions -E -p " + printer + " -l  ";
    logger.info("Execution de '" + commandString + "' :");
    Process child = Runtime.getRuntime().exec(commandString.split(" "));
    // On lit tout stdin
    InputStream stdinStream = child.getInputStream();
    String stdinString = "";
    int stdinChar;
    // Standard output is drained completely before standard error is read.
    while((stdinChar = stdinStream.read()) != -1)
    {
      stdinString += (char) stdinChar;
      logger.debug(">I>" + stdinChar);
    }
    stdinStream.close();
    // On lit tout stderr
    InputStream stderrStream = child.getErrorStream();
    String stderrString = "";
    int stderrChar;
    while((stderrChar = stderrStream.read()) != -1)
    {
      stderrString += (char) stderrChar;
      logger.debug(">E>" + stderrChar);
    }
    stderrStream.close();
    logger.info("stdin :\n" + stdinString);
    logger.info("stderr :\n" + stderrString);
    return stdinString;
  }

  /**
   * Entry point for PDF printing, passed to `print` with `pdfPrint` set to true and every layout
   * option forwarded.
   */
  public PrintResponse onPdfFilePrint(String pdfUrl, String printer, String media, String jSessionId, boolean useDocumentPageSize, Integer density, Integer orientation, boolean swapDimensions)
  {
    return print(pdfUrl, printer, media, jSessionId, true, useDocumentPageSize, density, orientation, swapDimensions);
  }

  /**
   * Entry point for raw printing: `pdfPrint` is false, and the page-size, density, orientation and
   * swap options take their neutral values.
   */
  public PrintResponse onRawFilePrint(String pdfUrl, String printer, String media, String jSessionId)
  {
    return print(pdfUrl, printer, media, jSessionId, false, false, null, null, false);
  }

  /**
   * Downloads the document, then prints it. On Windows it uses `PdfBoxPrintJob` for PDFs and a
   * Java print service for raw data; elsewhere it pipes the bytes to `lp`. Only a failed download
   * returns an error (code -1). Printing failures are logged, and an empty `PrintResponse` is
   * returned.
   */
  public PrintResponse print(String pdfUrl, String printer, String media, String jSessionId, boolean pdfPrint,
                             boolean useDocumentPageSize, Integer density, Integer orientation, boolean swapDimensions)
  {
    if(!pdfUrl.startsWith("file:"))
    {
      pdfUrl += "&mode=inline";
    }
    logger.info("onPrint() pdfUrl=[" + pdfUrl + "] printer=[" + printer + "] media=[" + media + "] jSessionId=[" + jSessionId
                    + "]");

    byte[] fileContent = null;
    try
    {
      URL url = new URL(pdfUrl);
      URLConnection urlConnection = url.openConnection();
      if(jSessionId != null)
      {
        // Sends the session id as a `JSESSIONID` cookie so the download runs within the caller's
        // server session.
        urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + jSessionId);
      }
      fileContent = IOUtils.toByteArray(urlConnection.getInputStream());
      logger.info("Taille du fichier à imprimer: " + fileContent.length);
    }
    catch(MalformedURLException e)
    {
      logger.error("MalformedURLException", e);
    }
    catch(IOException e)
    {
      logger.error("IOException", e);
    }
    if(fileContent == null)
    {
      PrintResponse erreur = new PrintResponse();
      erreur.setErrCode(-1);
      erreur.setErrLib("Impossible de récupérer le document " + pdfUrl);
      return erreur;
    }

    logger.info("osName=" + System.getProperty("os.name"));
    if(com.sun.jna.Platform.isWindows())
    {
      if(pdfPrint)
      {
        //TESTS POUR VOIR COMMENT LE PDF EST GENERE
        if(fileContent.length > 10)
        {
          String pdfentete = new String(fileContent, 0, 8);
          String pdfSeparateur = new String(fileContent, 8, 1);
          boolean isSeparateur = pdfSeparateur.equals("\n") || pdfSeparateur.equals("\r");
          if(isSeparateur)
          {
            if(pdfentete.equalsIgnoreCase("%PDF-1.2"))
            {
              logger.warn(" PDF 1.2 détecté");
            }
            else if(pdfentete.equalsIgnoreCase("%PDF-1.3"))
            {
              logger.warn(" PDF 1.3 détecté");
            }
          }
          logger.info("version pdf : [" + pdfentete.substring(0, 8) + "]");
        }
        String filename = null;
        // The file name taken from the URL goes to the print job. It stays null when the URL has
        // no `name.pdf` part.
        Matcher m = FILENAME_PATTERN.matcher(pdfUrl);
        if(m.matches()) {
          filename = m.group(1);
        }

        // PRINT AS pdf
        try
        {
          PdfBoxPrintJob.printJob(printer, media, fileContent, filename, useDocumentPageSize, density, orientation, swapDimensions);
        }
        catch(Exception exc)
        {
          logger.warn("Erreur print as pdf '" + printer + "' '" + media + "'", exc);
          // After a PDF print failure, the active print service and the known printers are logged
          // to help diagnose the failure; exceptions raised here are logged too.
          try
          {
            PrintingService printingService = new PrintingService();
            logger.info("print service:" + printingService.getActualPrintService().getName());
            List<Printer> lst = printingService.listPrinters();
            for(Printer printer2 : lst)
            {
              logger.info("printer : " + printer2.getName());
            }
          }
          catch(Exception exc2)
          {
            logger.warn("Exception ", exc2);
          }
        }
      }
      else
      {
        // Raw printing with no printer named falls back to the system default printer.
        if((printer == null) || (printer.isEmpty()))
        {
          PrintingService printingService = new PrintingService();
          printer = printingService.getDefaultPrinterName();
        }
        // PRINT AS RAW
        try
        {
          printRawDocument(fileContent, printer, media);
        }
        catch(Exception e)
        {
          logger.warn("Exception:", e);
        }
      }
    }
    else
    {
      String commandString = "lp";
      // Options are added only when a printer is named. With a null printer, the bare `lp` command
      // is used.
      if((printer != null))
      {
        commandString += " -d " + printer;
        if(pdfPrint)
          commandString += " -o PageSize=A4";
        else
          commandString += " -o raw";
        if((media != null))
        {
          // Spaces are removed from the media because the command line is later split on single
          // spaces. For example, `Tray 2` becomes `-o InputSlot=Tray2`.
          media = media.replace(" ", "");
          commandString += " -o InputSlot=" + media;
        }
      }
      try
      {
        logger.info("Execution de '" + commandString + "' :");
        Process child = Runtime.getRuntime().exec(commandString.split(" "));
        // On écrit tout stdout
        OutputStream stdout = child.getOutputStream();
        // The document goes to `lp` on its standard input. Closing the stream signals the end of
        // the data, so the command can finish before its output is read.
        stdout.write(fileContent);
        stdout.close();
        // On lit tout stdin
        InputStream stdinStream = child.getInputStream();
        String stdinString = "";
        int stdinChar;
        while((stdinChar = stdinStream.read()) != -1)
          stdinString += (char) stdinChar;
        stdinStream.close();
        logger.info("stdin :\n" + stdinString);
        // On lit tout stderr
        InputStream stderrStream = child.getErrorStream();
        String stderrString = "";
        int stderrChar;
        while((stderrChar = stderrStream.read()) != -1)
          stderrString += (char) stderrChar;
        stderrStream.close();
        logger.info("stderr :\n" + stderrString);
      }
      catch(IOException e)
      {
        logger.error("IOException", e);
      }
    }
    logger.info("Après édition");
    PrintResponse result = new PrintResponse();
    return result;
  }

  // Impression brute du document sur l'imprimante désignée
  private void printRawDocument(byte[] document, String printer, String media) throws PrintException, IOException
  {
    logger.info("rawPrint printer=" + printer + " media=" + media);
    PrintService printService = findPrintService(printer);
    logger.info("Printer online: " + printService);
    DocPrintJob job = printService.createPrintJob();
    InputStream is = new ByteArrayInputStream(document);
    DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
    Doc doc = new SimpleDoc(is, flavor, null);
    logger.info("avant printJob");
    job.print(doc, null);
    is.close();
    logger.info("après printJob");
  }

  /**
   * Returns the XML produced by `ApiVitale`, which is created on the first call.
   */
  public LireCarteResponse onLireCarte()
  {
    String xml = apiVitale().lireCarte();
    LireCarteResponse result = new LireCarteResponse();
    result.setXml(xml);
    return result;
  }

  /**
   * An interruption while `ApiBeid` works is logged, and the response then carries an empty XML
   * string.
   */
  public LireCarteBeidResponse onLireCarteBeid()
  {
    String xml = "";
    try
    {
      xml = apiBeid.lireCarte();
    }
    catch(InterruptedException e)
    {
      logger.error("InterruptedException", e);
    }
    LireCarteBeidResponse result = new LireCarteBeidResponse();
    result.setXml(xml);
    return result;
  }

  /**
   * Launches a helper program chosen by operating system. Unsupported systems get code -1 and no
   * launch. An `IOException` from a launch outside Windows also sets -1, with the exception
   * message.
   */
  public AssistanceResponse onAssistance()
  {
    AssistanceResponse result = new AssistanceResponse();

    String commandString;
    if(com.sun.jna.Platform.isWindows())
    {
      commandString = "assistance.exe";
    }
    else if(Platform.isMac())
    {
      commandString = "open -a /Applications/assistance.app";
    }
    else if(Platform.isLinux())
    {
      commandString = "command teamviewer";
    }
    else
    {
      result.setErrCode(-1);
      result.setErrLib("OS non supporté");
      return result;
    }
    try
    {
      logger.info("Avant lancement " + commandString);
      // On Windows, the command goes through `createChildProcess` without waiting for the program
      // to end, and only its error label is logged.
      if(com.sun.jna.Platform.isWindows())
      {
        CommandeResponse response = createChildProcess(commandString, false);
        logger.info(response.getErrLib());
      }
      else
      {
        // Outside Windows, this method blocks until the launched command closes its output and
        // error streams, since both are read to their end.
        Process child = Runtime.getRuntime().exec(commandString.split(" "));
        logger.info("Après lancement " + commandString);
        // On lit tout stdin
        InputStream stdinStream = child.getInputStream();
        String stdinString = "";
        int stdinChar;
        while((stdinChar = stdinStream.read()) != -1)
        {
          stdinString += (char) stdinChar;
        }
        stdinStream.close();
        logger.info("stdin :\n" + stdinString);
        // On lit tout stderr
        InputStream stderrStream = child.getErrorStream();
        String stderrString = "";
        int stderrChar;
        while((stderrChar = stderrStream.read()) != -1)
        {
          stderrString += (char) stderrChar;
        }
        stderrStream.close();
        logger.info("stderr :\n" + stderrString);
      }
    }
    catch(IOException e)
    {
      logger.error("IOException", e);
      result.setErrCode(-1);
      result.setErrLib(e.getMessage());
    }
    return result;
  }

  /**
   * Passes the request text to `ApiWebIntellio` and wraps the returned string as XML.
   */
  public XmlResponse onWebIntellio(final String requete)
  {
    XmlResponse response = new XmlResponse();
    response.setXml(apiWebIntellio.execute(requete));
    return response;
  }

  /**
   * Uses a single `AreaFsePecConnectServlet` for all calls, created with a null argument on the
   * first call, and processes the request text as UTF-8.
   */
  public XmlResponse onAreaPecConnect(final String requete)
  {
    if(areaFsePecConnect == null)
    {
      areaFsePecConnect = new AreaFsePecConnectServlet(null);
    }
    logger.info("AreaPecConnect decodedRequest=\n" + requete);
    XmlResponse xmlResponse = new XmlResponse();
    String xml = areaFsePecConnect.processRequest(requete, "UTF8");
    xmlResponse.setXml(xml);
    return xmlResponse;
  }

  /**
   * Flux de lecture sur le contenu restant d'un ByteBuffer.
   */
  public static InputStream newInputStream(final ByteBuffer buf)
  {
    // The returned stream consumes the buffer: each read advances its position. A second stream
    // over the same buffer therefore sees only the bytes that remain.
    return new InputStream()
    {
      public synchronized int read() throws IOException
      {
        if(!buf.hasRemaining())
        {
          return -1;
        }
        // The mask turns the signed byte into the 0–255 range that `InputStream.read` must return,
        // so -1 can still mean end of stream.
        return buf.get() & 0xFF;
      }

      public synchronized int read(byte[] bytes, int off, int len) throws IOException
      {
        // A zero-length request returns 0 even at the end of the buffer. Only a positive length
        // reports end of stream with -1.
        if(len > 0 && !buf.hasRemaining())
        {
          return -1;
        }
        // Read only what's left
        len = Math.min(len, buf.remaining());
        buf.get(bytes, off, len);
        return len;
      }
    };
  }

  /**
   * Creates the `ApiVitale` instance, with two null arguments, on first use and returns the same
   * instance on later calls.
   */
  private ApiVitale apiVitale()
  {
    if(vitale == null)
    {
      vitale = new ApiVitale(null, null);
    }
    return vitale;
  }

  @Override
  public UpdateResponse onUpdate()
  {
    myTrayIcon.showPopupMenu(false);
    UpdateResponse result = onUpdateExecute();
    myTrayIcon.showPopupMenu(true);
    return result;
  }

  /**
   * Reads the latest version for this operating system from the update server's text file. If it
   * differs from the running version, this method downloads the installer to a temporary file with
   * progress shown on the tray icon, then launches it. Every outcome is reported through a tray
   * notification, and the returned `UpdateResponse` is always a new, unfilled object.
   */
  private UpdateResponse onUpdateExecute()
  {
    UpdateResponse result = new UpdateResponse();
    String operatingSystem = null;
    String extension = null;
    if(Platform.isWindows())
    {
      operatingSystem = "windows";
      extension = ".exe";
    }
    else if(Platform.isMac())
    {
      operatingSystem = "macos";
      extension = ".pkg";
    }
    else if(Platform.isLinux())
    {
      operatingSystem = "linux";
      extension = ".bsx";
    }
    else
    {
      myTrayIcon.showNotification("Votre système d'exploitation n'est pas pris en charge",
                                  TrayIcon.MessageType.ERROR);
      return result;
    }

    // The server base comes from the `reflex.mels.updateServer` system property, with a built-in
    // default. It must end with a slash, because file names are appended to it directly.
    String updateServer = System.getProperty("reflex.mels.updateServer", "http://updates.example/");
    String currentVersionUrl = updateServer + MyEasyLocalService.APPLICATION_NAME + ".txt";
    String currentVersion = null;

    try
    {
      URL url = new URL(currentVersionUrl);
      URLConnection urlConnection = url.openConnection();
      BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
      String line;
      while((line = reader.readLine()) != null)
      {
        // Any line starting with the system name matches, and a later match overwrites an earlier
        // one. For example, `windows=2.4.1` yields `2.4.1`.
        if(line.startsWith(operatingSystem))
        {
          currentVersion = line.split("=")[1];
        }
      }
    }
    catch(Exception e)
    {
      logger.error("Erreur lors de la récupération du fichier de version", e);
    }

    if(currentVersion != null && !currentVersion.isEmpty())
    {
      if(currentVersion.equals(version))
      {
        myTrayIcon.showNotification("Vous avez déjà la dernière version.", TrayIcon.MessageType.INFO);
      }
      else
      {
        myTrayIcon.showNotification("Téléchargement de la version : " + currentVersion, TrayIcon.MessageType.NONE);
        long lastNotification = System.currentTimeMillis();
        // For example, version `2.4.1` on Windows gives
        // `<server>media/<APPLICATION_NAME>-installer-2.4.1.exe`.
        String fileUrl = updateServer + "media/" + MyEasyLocalService.APPLICATION_NAME + "-installer-" + currentVersion + extension;
        logger.info("fileUrl = " + fileUrl);
        InputStream inputStream = null;
        File tmpExecutableFile = null;
        FileOutputStream outputStream = null;
        try
        {
          URL url = new URL(fileUrl);
          URLConnection urlConnection = url.openConnection();
          // Sizes are counted in KiB. An unknown content length is -1, which gives 0 after the
          // division, so the percentage then stays at 0.
          int totalSize = urlConnection.getContentLength() / 1024;
          inputStream = urlConnection.getInputStream();
          tmpExecutableFile = File
              .createTempFile(MyEasyLocalService.APPLICATION_NAME + "-installer-" + currentVersion + "-", extension);
          tmpExecutableFile.deleteOnExit();
          tmpExecutableFile.setExecutable(true);
          outputStream = new FileOutputStream(tmpExecutableFile);
          int length;
          byte[] buffer = new byte[64 * 1024];
          int downloaded = 0;
          while((length = inputStream.read(buffer)) != -1)
          {
            outputStream.write(buffer, 0, length);
            // Each chunk adds its size divided by 1024, rounded down. For example, 32 full 64 KiB
            // reads of a 2048 KiB file add 2048, which gives 2048*100/2048 = 100%.
            downloaded += length / 1024;
            final int pourcent = totalSize > 0 ? (downloaded * 100) / totalSize : 0;
            myTrayIcon.setTooltip("Téléchargement de la version " + currentVersion + " : " + pourcent + "%");
            // The tooltip updates on every chunk, but a popup notification appears at most once
            // every 60 seconds.
            if(System.currentTimeMillis() - lastNotification >= 60000)
            {
              myTrayIcon.showNotification("Téléchargement de la mise à jour " + MyEasyLocalService.APPLICATION_NAME + "\u00a0:  " + pourcent
                                              + "%",
                                          TrayIcon.MessageType.INFO);
              lastNotification = System.currentTimeMillis();
            }

            // The 100 ms pause after each chunk slows the download.
            Thread.sleep(100);
          }
        }
        catch(Exception e)
        {
          // Clearing the file reference sends control to the error notification below, instead of
          // launching a partly written installer.
          tmpExecutableFile = null;
          logger.error("Erreur lors du téléchargement de la nouvelle version", e);
        }
        finally
        {
          IOUtils.closeQuietly(inputStream);
          IOUtils.closeQuietly(outputStream);
          // The tooltip is restored whether the download succeeded or failed.
          myTrayIcon.resetTooltip();
        }

        if(tmpExecutableFile != null)
        {
          try
          {
            String commandString = tmpExecutableFile.getCanonicalPath();
            if(Platform.isMac())
            {
              commandString = "open " + commandString;
            }
            else if(Platform.isLinux())
            {
              // On Linux the command goes through `sh -c`, because `&&` is shell syntax. `chmod`
              // makes the installer executable, and it only runs if `chmod` succeeds.
              commandString = "chmod u+x " + commandString + " && " + commandString;
            }
            myTrayIcon.showNotification("Lancement de l'installation, redémarrez votre navigateur à l'issue de celle-ci",
                                        TrayIcon.MessageType.INFO);
            logger.info("Execution de '" + commandString + "' :");
            if(Platform.isLinux())
            {
              Runtime.getRuntime().exec(new String[] {"sh", "-c", commandString});
            }
            else
            {
              Runtime.getRuntime().exec(commandString);
            }
            if(Platform.isWindows())
            {
              logger.info("delete " + tmpExecutableFile);
              // On Windows the temporary file is deleted right after the launch call; on other
              // systems it is left for `deleteOnExit`.
              tmpExecutableFile.delete();
            }
          }
          catch(IOException e)
          {
            logger.error("IOException", e);
          }
        }
        else
        {
          myTrayIcon.showNotification("Une erreur est survenue lors du téléchargement du fichier. Veuillez ré-essayer plus tard.",
                                      TrayIcon.MessageType.ERROR);
        }
      }
    }
    else
    {
      myTrayIcon.showNotification("Impossible de déterminer la version à télécharger.", TrayIcon.MessageType.ERROR);
    }

    return result;
  }

  /**
   * Parses `key=value` lines for source, target, domain, login, password and an optional file to
   * delete, then delegates the copy. Keys are trimmed but values are not. Lines with no `=` after
   * their first character are ignored. A repeated key keeps its last value.
   */
  public CopieResponse onPutFileToLocalNetwork(String requete, String jSessionId)
  {
    String sourceURL = "";
    String targetURL = "";
    String domain = "";
    String login = "";
    String password = "";
    String fileToDelete = null;
    if(!requete.isEmpty())
    {
      int pos;
      String[] lignes = requete.split("\n");
      for(String ligne : lignes)
      {
        pos = ligne.indexOf("=");
        if(pos > 0)
        {
          String clef = ligne.substring(0, pos).trim();
          String val = ligne.substring(pos + 1);
          if("sourceURL".equals(clef))
          {
            sourceURL = val;
          }
          else if("targetURL".equals(clef))
          {
            targetURL = val;
          }
          else if("domain".equals(clef))
          {
            domain = val;
          }
          else if("login".equals(clef))
          {
            login = val;
          }
          else if("password".equals(clef))
          {
            password = val;
          }
          else if("fileToDelete".equals(clef))
          {
            fileToDelete = val;
          }
        }
      }
    }
    if(fileToDelete != null && !fileToDelete.isEmpty())
    {
      logger.info("File to delete : " + fileToDelete);
      File file = new File(fileToDelete);
      try
      {
        // seul un fichier du dossier de la cible locale est supprimé
        if(!targetURL.startsWith("file:") || !new File(targetURL.substring(5)).getCanonicalFile().getParentFile().equals(file.getCanonicalFile().getParentFile()))
        {
          logger.warn("Fichier hors du dossier de la cible, non supprimé : " + fileToDelete);
        }
        else if(file.exists())
        {
          file.delete();
          logger.info("File deleted : " + fileToDelete);
        }
      }
      catch(IOException e)
      {
        logger.warn("Fichier non supprimé : " + fileToDelete, e);
      }
    }
    // The copy runs whether or not the deletion happened.
    return onPutFileToLocalNetwork(sourceURL, targetURL, domain, login, password, jSessionId);
  }

  /**
   * Downloads the source with the session cookie into a buffer. A `file:` target is written with
   * `FileOutputStream`, and write errors give codes 20 or 21. Any other target is treated as an
   * SMB URL, written through jcifs with NTLM credentials, and mapped to codes -10 to -13 or -20.
   */
  private CopieResponse onPutFileToLocalNetwork(String sourceURL, String targetURL, String domain, String login, String password, String jSessionId)
  {
    boolean dbg = true;

    CopieResponse response = new CopieResponse();

    if(sourceURL == null || sourceURL.isEmpty())
    {
      response.setErrCode(-1);
      response.setErrLib("source file null or empty");
    }
    if(targetURL == null)
    {
      response.setErrCode(-2);
      response.setErrLib("null target url");
    }

    logger.info("before reading.. (" + sourceURL + ")");

    ByteBuffer byteBuffer = MyUtil.getBytesFromUrl(sourceURL, jSessionId, logger);
    logger.info("after reading.. (" + sourceURL + ")");
    if(byteBuffer == null)
    {
      logger.warn("null buffer");
    }

    if(dbg)
      logger.info("MyActionImpl.onPutFileToLocal()");

    if(targetURL.startsWith("file:"))
    {
      response.setErrCode(0);
      // Removes the 5-character `file:` prefix. For example, `file:/tmp/a.pdf` becomes
      // `/tmp/a.pdf`.
      String localURL = targetURL.substring(5);

      try
      {
        FileOutputStream out = new FileOutputStream(localURL);
        byte[] buffer = new byte[1024];
        int length;
        // When the download returned no buffer, the local file is still created or truncated, but
        // nothing is written to it.
        if(byteBuffer != null)
        {
          InputStream in = newInputStream(byteBuffer);
          while((in != null) && ((length = in.read(buffer)) > 0))
          {
            out.write(buffer, 0, length);
          }
        }
        out.close();
      }
      catch(FileNotFoundException e)
      {
        logger.error(e);
        response.setErrCode(20);
        response.setErrLib("file not found - " + e.getMessage());
      }
      catch(IOException e)
      {
        logger.error(e);
        response.setErrCode(21);
        response.setErrLib("file not writable/readable - " + e.getMessage());
      }

      return response;
    }

    // ============================================
    // ecriture
    // ============================================

    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, login, password);

    if(dbg)
    {
      logger.info("source : [" + sourceURL + "]");
      logger.info("target : [" + targetURL + "]");
      logger.info("domain : [" + domain + "]");
      logger.info("login  : [" + login + "]");
      logger.info("passwd : ***");
    }

    if(dbg)
    {
      LogStream.getInstance().flush();
      logger.info("avant l'acces fichier");
      LogStream.getInstance().flush();
    }

    // Sets up the jcifs library through `MyUtil` before the first `SmbFile` is built.
    MyUtil.initJcif(logger);

    SmbFile file;
    try
    {
      file = new SmbFile(targetURL, auth);

      // An existing path that is not a file, such as a folder, gives -20 and no write.
      if(file.exists() && !file.isFile())
      {
        response.setErrCode(-20);
        response.setErrLib("this is not a file.");
      }
      else
      {
        // A missing target file is created first so `canWrite` can be checked on it.
        if(!file.exists())
        {
          logger.info(targetURL + " : file dont exists ");
          file.createNewFile();
        }

        if(file.canWrite())
        {
          logger.info(targetURL + " : writable");

          String str = "";
          if(byteBuffer == null)
          {
            str = "empty buffer";
          }
          else
          {
            str = byteBuffer.toString();
          }
          logger.warn(str);
          str = str + "\ntime:" + (new Date()).getTime();
          str = str + "\ninput str:";
          str = str + sourceURL;

          SmbFileOutputStream out = new SmbFileOutputStream(file);
          if(dbg)
          {
            logger.info("writing " + str.length() + " bytes");
          }
          byte[] buffer = new byte[1024];
          int length;
          // As in the local branch, a null buffer leaves an empty file on the share.
          if(byteBuffer != null)
          {
            InputStream in = newInputStream(byteBuffer);
            while((in != null) && ((length = in.read(buffer)) > 0))
            {
              out.write(buffer, 0, length);
            }
          }
          out.close();
        }
      }
    }
    catch(MalformedURLException e)
    {
      response.setErrCode(-10);
      response.setErrLib(e.getMessage());
      logger.warn(e.getMessage());
    }
    catch(SmbException e)
    {
      response.setErrCode(-11);
      response.setErrLib(e.getMessage());
      logger.warn(e.getMessage());
    }
    catch(UnknownHostException e)
    {
      response.setErrCode(-12);
      response.setErrLib(e.getMessage());
      logger.warn(e.getMessage());
    }
    catch(IOException e)
    {
      response.setErrCode(-13);
      response.setErrLib(e.getMessage());
      logger.warn(e.getMessage());
    }

    if(dbg)
    {
      logger.info("avant sortie ");
      logger.info("Code erreur : " + response.getErrCode());
      logger.info("Desc erreur : " + response.getErrLib());
    }
    return (response);
  }

  /**
   * Same line format as `onPutFileToLocalNetwork`, plus `sourceFilter` and the repeatable keys
   * `field` and `option`. Their values are written `name:value`, with the name trimmed and the
   * value kept as is; each such value must contain a colon.
   */
  public CopieResponse onGetFileFromLocalNetwork(String requete, String jSessionId)
  {
    String sourceURL = "";
    String sourceFilter = "";
    String targetURL = "";
    String domain = "";
    String login = "";
    String password = "";
    HashMap<String, String> fields = new HashMap<String, String>();
    HashMap<String, String> options = new HashMap<String, String>();

    if(!requete.isEmpty())
    {
      int pos;
      String[] lignes = requete.split("\n");
      for(String ligne : lignes)
      {
        pos = ligne.indexOf("=");
        if(pos > 0)
        {
          String clef = ligne.substring(0, pos).trim();
          String val = ligne.substring(pos + 1);
          if("sourceURL".equals(clef))
          {
            sourceURL = val;
          }
          else if("sourceFilter".equals(clef))
          {
            sourceFilter = val;
          }
          else if("targetURL".equals(clef))
          {
            targetURL = val;
          }
          else if("domain".equals(clef))
          {
            domain = val;
          }
          else if("login".equals(clef))
          {
            login = val;
          }
          else if("password".equals(clef))
          {
            password = val;
          }
          else if("field".equals(clef))
          {
            pos = val.indexOf(":");
            String fieldKey = val.substring(0, pos).trim();
            String fieldValue = val.substring(pos + 1);
            fields.put(fieldKey, fieldValue);
          }
          else if("option".equals(clef))
          {
            pos = val.indexOf(":");
            String optionKey = val.substring(0, pos).trim();
            String optionValue = val.substring(pos + 1);
            options.put(optionKey, optionValue);
          }
        }
      }
    }
    return onGetFileFromLocalNetwork(sourceURL, sourceFilter, targetURL, domain, login, password, jSessionId, fields, options);
  }

  /**
   * Uploads one named local file, or every matching and content-checked file in an SMB folder, to
   * `targetURL` via `MyUtil.uploadFlux`. The text returned by each upload is appended to the
   * response, one line per upload. SMB files are deleted after they are uploaded.
   */
  private CopieResponse onGetFileFromLocalNetwork(String sourceURL, String sourceFilter, String targetURL, String domain, String login, String password,
                                                  String jSessionId,
                                                  HashMap<String, String> fields, HashMap<String, String> options)
  {
    boolean dbg = false;

    CopieResponse response = new CopieResponse();

    if(sourceURL == null || sourceURL.isEmpty())
    {
      response.setErrCode(-1);
      response.setErrLib("source file null or empty");
    }

    if(sourceFilter == null || sourceFilter.isEmpty())
    {
      response.setErrCode(-2);
      response.setErrLib("source filter null or empty");
    }

    if(targetURL == null)
    {
      response.setErrCode(-3);
      response.setErrLib("null target url");
    }

    logger.info("after reading.. (" + sourceURL + ")");

    if(dbg)
      logger.info("MyActionImpl.onGetFileToLocal()");

    if(sourceURL.startsWith("file:"))
    {
      response.setErrCode(0);
      // The filter is appended directly to the folder path. For example, `file:/in/` with filter
      // `res.xml` reads `/in/res.xml`, so the folder part must end with a separator.
      String localURL = sourceURL.substring(5) + sourceFilter;

      try
      {
        String flux = null;
        if(new File(localURL).exists())
        {
          flux = FileUtils.readFileToString(new File(localURL), "utf-8");
          // This variable is the caller's map, not a copy. The `filename` default is added to the
          // map that was passed in.
          HashMap<String, String> tmpfields = fields;
          if(!tmpfields.containsKey("filename"))
            tmpfields.put("filename", new File(localURL).getName());
          String retourUpload = MyUtil.uploadFlux(targetURL, new File(localURL).getName(), flux, jSessionId, logger, tmpfields, version);
          // A missing local file gives -10 and no upload; read errors give 20.
          response.setReponse(response.getReponse() + retourUpload + "\n");
        }
        else
        {
          response.setErrCode(-10);
          response.setErrLib("file not written yet");
        }
      }
      catch(IOException e)
      {
        logger.error(e);
        response.setErrCode(20);
        response.setErrLib(e.getMessage());
      }

      return response;
    }

    // The SMB branch runs only if none of the checks above set an error code.
    if(response.getErrCode() == 0)
    {
      NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, login, password);

      if(dbg)
      {
        logger.info("source : " + sourceURL);
        logger.info("target : " + targetURL);
        logger.info("domain : " + domain);
        logger.info("login  : " + login);
        logger.info("passwd : ***");
      }

      if(dbg)
        logger.info("avant l'acces fichier");

      boolean deleteAfterUpload = true;
      boolean testActivisuComplet = false;
      // This assignment makes the content check below mandatory, so only files that pass
      // `MyUtil.testFluxActivisu` are uploaded.
      testActivisuComplet = true;

      MyUtil.initJcif(logger);

      SmbFile file;
      try
      {
        logger.info("before new smbfile");
        file = new SmbFile(sourceURL, auth);
        logger.info("after new smbfile");
        response.setReponse("");
        // `listFiles` applies the wildcard filter on the share. An empty result gives -10.
        SmbFile[] liste = file.listFiles(sourceFilter);
        logger.info("len of liste : " + liste.length);
        if(liste.length > 0)
        {
          int fileUploaded = 0;
          for(SmbFile smbFile : liste)
          {
            String flux = "";
            logger.info("file is : '" + smbFile.getName() + "' size :  " + smbFile.getContentLength());
            flux = MyUtil.getContent(smbFile);
            if((testActivisuComplet && MyUtil.testFluxActivisu(flux)) || (!testActivisuComplet))
            {
              // Each file gets its own copy of `fields`, so the `filename` default set for one
              // file does not carry over to the next.
              HashMap<String, String> tmpfields = new HashMap<String, String>(fields);
              if(!tmpfields.containsKey("filename"))
                tmpfields.put("filename", smbFile.getName());
              String retourUpload = MyUtil.uploadFlux(targetURL, smbFile.getName(), flux, jSessionId, logger, tmpfields, version);
              response.setReponse(response.getReponse() + retourUpload + "\n");
              fileUploaded++;
              if(deleteAfterUpload)
              {
                logger.info("deleting :" + smbFile.getCanonicalPath());
                // The file is deleted only after its upload call returns, and files that fail the
                // content check stay on the share.
                smbFile.delete();
              }
              logger.info("retour : '" + retourUpload + "'");
            }
          }
          // Files were found, but none passed the content check: code -11.
          if(fileUploaded == 0)
          {
            response.setErrCode(-11);
            response.setErrLib("no files with content found");
          }
        }
        else
        {
          response.setErrCode(-10);
          response.setErrLib("no files founded");
        }
      }
      catch(IOException exception)
      {
        // Any I/O failure while listing, reading, uploading or deleting ends the loop with -24.
        // Uploads and deletions already done remain.
        response.setErrCode(-24);
        response.setErrLib(exception.getMessage());
        logger.warn(exception.getMessage());
      }
    }

    return (response);
  }

  /**
   * Launches the fixed executable named here, with the path and arguments taken from the request.
   */
  public CommandeResponse onStartActivisu(String requete)
  {
    String cmd = "IVS.exe";
    return onStartApplication(cmd, requete);
  }

  /**
   * Same as above, with a different fixed executable name.
   */
  public CommandeResponse onStartMeyefit(String requete)
  {
    String cmd = "pdm.exe";
    return onStartApplication(cmd, requete);
  }

  /**
   * Reads `path` and any number of `args[]` lines, keeping the arguments in the order they appear.
   * It then starts the program without waiting, through `CreateProcess` on Windows and
   * `ProcessBuilder` elsewhere.
   */
  public CommandeResponse onStartApplication(String cmd, String requete)
  {
    List<String> args = new ArrayList<String>();
    String path = "";
    if(!requete.isEmpty())
    {
      int pos;
      String[] lignes = requete.split("\n");
      for(String ligne : lignes)
      {
        pos = ligne.indexOf("=");
        if(pos > 0)
        {
          String clef = ligne.substring(0, pos).trim();
          String val = ligne.substring(pos + 1);
          if("path".equals(clef))
          {
            path = val;
          }
          else if("args[]".equals(clef))
          {
            args.add(val);
          }
        }
      }
    }
    return Platform.isWindows() ? onStartLocalProcessMSWindows(cmd, path, args, false) : onStartLocalProcess(cmd, path, args, false);
  }

  @Override
  public FileResponse onStartFileProcessingApplication(String basePath, String exename, String inputDir, String outputDir, String filename, byte[] data, long timeout)
  {
    CommandeResponse cr;
    // Converts seconds to milliseconds; for example, 30 becomes 30000 for the polling deadline.
    timeout *= 1000;
    // Validation des arguments
    if(basePath == null
       || inputDir == null
       || outputDir == null
       || filename == null
       || data == null
       || data.length == 0)
    {
      return new FileResponse(50, "Paramètres obligatoires manquants");
    }

    File exeFile = new File(basePath, exename);
    if(!exeFile.exists() || !exeFile.canExecute())
    {
      return new FileResponse(100, "Le fichier " + exeFile.getAbsolutePath() + " n'existe pas");
    }

    File sourceDir = new File(basePath, inputDir);
    // `mkdirs` creates any missing folders. The checks that follow then require the folder to
    // exist and be writable, giving 110 otherwise.
    sourceDir.mkdirs();
    if(!sourceDir.exists() || !sourceDir.canWrite())
    {
      return new FileResponse(110, "Le répertoire d'entrée "
                                       + sourceDir.getAbsolutePath()
                                       + " n'est pas accessible en écriture");
    }

    File destDir = new File(basePath, outputDir);
    destDir.mkdirs();
    if(!destDir.exists() || !destDir.canWrite())
    {
      return new FileResponse(110, "Le répertoire de sortie "
                                       + destDir.getAbsolutePath()
                                       + " n'est pas accessible en écriture");
    }

    // Suppression d'un éventuel fichier de sortie existant
    OutputStream os;
    File destFile = new File(destDir, filename);
    // An old output file is removed first, so polling cannot pick up a result from an earlier run.
    // If the deletion fails, the method returns 115.
    if(destFile.exists() && !destFile.delete())
    {
      return new FileResponse(115, "Impossible de supprimer le fichier de sortie " + destFile.getAbsolutePath());
    }

    // Écriture du fichier pour le fichier d'entrée
    File sourceFile = new File(sourceDir, filename);
    os = null;
    try
    {
      os = new FileOutputStream(sourceFile);
      IOUtils.write(data, os);
    }
    catch(IOException ioe)
    {
      logger.error("Erreur lors de l'écriture du fichier " + sourceFile.getAbsolutePath(), ioe);
      return new FileResponse(120, "Erreur lors de la création du fichier d'entrée " + sourceFile.getAbsolutePath());
    }
    finally
    {
      IOUtils.closeQuietly(os);
    }

    // Appel de l'application
    cr = Platform.isWindows() ? onStartLocalProcessMSWindows(exeFile.getName(),
                                      exeFile.getParent() + File.separator,
                                      Arrays.asList(sourceFile.getAbsolutePath(), destFile.getAbsolutePath()),
                                      false) : onStartLocalProcess(exeFile.getName(), exeFile.getParent() + File.separator,
                                      Arrays.asList(sourceFile.getAbsolutePath(), destFile.getAbsolutePath()), false);
    if(cr.getErrCode() != 0)
    {
      return new FileResponse(cr.getErrCode(), cr.getErrLib());
    }

    // Tant que la taille du fichier décrit entre deux itération n'est pas identique
    long lastSize = -1;
    long size;
    long startTime = System.currentTimeMillis();
    // Polls once a second. The file is returned when two polls in a row see the same size. For
    // example, sizes 4000, 8000 and 8000 at 1-second intervals return the file on the third poll.
    // A file that never appears, or keeps growing, ends with code 4 after the timeout.
    do
    {
      if(destFile.exists())
      {
        size = destFile.length();
        // The first poll that sees the file only records its size, so the file is never returned
        // on the poll that first finds it.
        if(lastSize == -1)
        {
          lastSize = size;
        }
        else
        {
          if(lastSize == size)
          {
            InputStream is = null;
            try
            {
              is = new FileInputStream(destFile);
              return new FileResponse(IOUtils.toByteArray(is));
            }
            catch(IOException ioe)
            {
              logger.error("Impossible de lire le contenu du fichier " + destFile.getAbsolutePath());
              return new FileResponse(130,
                                      "Erreur lors de la lecture du fichier de destination " + destFile.getAbsolutePath());
            }
            finally
            {
              IOUtils.closeQuietly(is);
            }
          }
          lastSize = size;
        }
      }
      try
      {
        // An interruption only cuts the current pause short; the loop still runs until the
        // deadline.
        Thread.sleep(1000);
      }
      catch(InterruptedException ie)
      {
        // NOP
      }
    }
    while((System.currentTimeMillis() - startTime) < timeout);

    return new FileResponse(4, "Expiration du délai d'attente lors de la lecture de " + destFile.getAbsolutePath());
  }

  /**
   * Builds one Windows command-line string and passes it to `createChildProcess`. Empty `path` or
   * `cmd` returns -1 before anything is launched. Only a `NullPointerException` from the launch is
   * caught, and it becomes -1.
   */
  private CommandeResponse onStartLocalProcessMSWindows(String cmd, String path, final List<String> args, boolean waitForProcessEnd)
  {
    if(StringUtils.isEmpty(path) || StringUtils.isEmpty(cmd))
    {
      return new CommandeResponse(-1, "erreur d'argument dans la fonction");
    }
    CommandeResponse response = new CommandeResponse();
    path = path.trim();

    // A path that does not end with a slash or backslash is ignored, and `cmd` is then resolved by
    // Windows' own search.
    if(path.endsWith("/") || path.endsWith("\\"))
    {
      cmd = path + cmd;
    }
    logger.info("in onStartLocalProcessMSWindows('" + cmd + "', '" + args + "')");
    List<String> commandList = new ArrayList<String>();
    commandList.add(cmd);
    for(String string : args)
    {
      commandList.add(string);
    }

    String finaleCommande = "";
    for(String string : commandList)
    {
      // un élément avec des espaces est mis entre guillemets (les \ qui le terminent doublés)
      finaleCommande += (string.contains(" ") && !string.startsWith("\"") ? "\"" + string.replaceAll("\\\\+$", "$0$0") + "\"" : string) + " ";
    }

    logger.debug("the command is : '" + finaleCommande + "'");
    logger.info("Starting");
    try
    {
      response = createChildProcess(finaleCommande, waitForProcessEnd);
      logger.info("started");
    }
    catch(NullPointerException npe)
    {
      logger.warn("exception " + cmd + " - " + path, npe);
      response.setErrCode(-1);
      response.setErrLib("Erreur d'exécution");
    }
    return response;
  }

  /**
   * Starts the program with `ProcessBuilder`, where each list element is a separate argument, so
   * no quoting is needed. Empty `path` or `cmd` gives -1 and nothing is started. A start failure
   * gives -1 with the exception message.
   */
  private CommandeResponse onStartLocalProcess(String cmd, String path, final List<String> args, boolean waitForProcessEnd)
  {
    CommandeResponse response = new CommandeResponse();
    response.setErrCode(0);

    // =============================
    // TRAITEMENT DES ENTREES
    // =============================

    if(path == null || path.isEmpty())
    {
      response.setErrCode(-1);
      response.setErrLib("erreur d'arguments dans la fonction");
    }
    else
    {
      if(cmd == null || cmd.isEmpty())
      {
        response.setErrCode(-1);
        response.setErrLib("erreur d'argument dans la fonction");
      }
    }

    if(response.getErrCode() == 0)
    {
      path = path.trim();

      String finaleCommande = cmd;
      if(path.endsWith("/") || path.endsWith("\\"))
      {
        finaleCommande = path + finaleCommande;
      }

      logger.info("in onStartLocalProcess('" + finaleCommande + "', '" + args + "')");
      List<String> commandList = new ArrayList<String>();

      commandList.add(finaleCommande);
      for(String string : args)
      {
        commandList.add(string);
      }
      ProcessBuilder processBuilder = new ProcessBuilder(commandList);
      logger.debug("the command is : " + commandList.toString());
      // Error output is merged into standard output. The process is started and left running; its
      // output is never read.
      processBuilder.redirectErrorStream(true);
      try
      {
        processBuilder.start();
        logger.info("started");
      }
      catch(IOException e)
      {
        logger.error("Exception", e);
        response.setErrCode(-1);
        response.setErrLib(e.getMessage());
      }
    }
    return response;
  }

  private CommandeResponse createChildProcess(final String cmd, boolean waitForProcessEnd)
  {
    // Calls `CreateProcess` through JNA with the whole command line. It passes true so handles are
    // inherited, and sets `CREATE_NEW_PROCESS_GROUP`. On failure it returns the `GetLastError`
    // code with the system's message text; on success it leaves the error code at the response's
    // default.
    String szCmdline = cmd;
    CommandeResponse response = new CommandeResponse();
    WinNT.HANDLEByReference childStdInRead = new WinNT.HANDLEByReference();
    WinNT.HANDLEByReference childStdOutWrite = new WinNT.HANDLEByReference();
    int STARTF_USESTDHANDLES = 0x00000100;
    WinBase.PROCESS_INFORMATION processInformation = new WinBase.PROCESS_INFORMATION();
    WinBase.STARTUPINFO startupInfo = new WinBase.STARTUPINFO();
    startupInfo.cb = new WinDef.DWORD(startupInfo.size());
    startupInfo.hStdError = childStdOutWrite.getValue();
    startupInfo.hStdOutput = childStdOutWrite.getValue();
    startupInfo.hStdInput = childStdInRead.getValue();
    // `STARTF_USESTDHANDLES` tells Windows to use the standard handles set in `startupInfo`.
    startupInfo.dwFlags |= STARTF_USESTDHANDLES;

    WinDef.DWORD dwCreationFlags = new WinDef.DWORD(0x00000200);//CREATE_NEW_PROCESS_GROUP
    if(!Kernel32.INSTANCE.CreateProcess(null, szCmdline, null, null, true, dwCreationFlags, null, null, startupInfo, processInformation))
    {
      response.setErrCode(Kernel32.INSTANCE.GetLastError());
      PointerByReference buffer = new PointerByReference();
      // `FORMAT_MESSAGE_ALLOCATE_BUFFER` makes Windows allocate the message buffer and store its
      // address in `buffer`. `FORMAT_MESSAGE_FROM_SYSTEM` looks up the text for the error code.
      // The wide-character read then copies the text into a Java string.
      Kernel32.INSTANCE.FormatMessage(
          0x00001000 | //FORMAT_MESSAGE_FROM_SYSTEM
              0x00000100,   //FORMAT_MESSAGE_ALLOCATE_BUFFER
          null,
          response.getErrCode(),
          0,
          buffer,
          0,
          null);
      response.setErrLib(buffer.getValue().getWideString(0));
    }
    else
    {
      if(waitForProcessEnd)
      {
        logger.warn("Attente de la fin du process ...");
        // Blocks the calling thread with no time limit until the child ends. This only happens
        // when the caller asks for it.
        Kernel32.INSTANCE.WaitForSingleObject(processInformation.hProcess, WinBase.INFINITE);
      }
      else
      {
        logger.info("pas d'attente de fin du proces");
      }
      // Closing the process and thread handles releases this program's references to the child
      // without stopping it.
      Kernel32.INSTANCE.CloseHandle(processInformation.hProcess);
      Kernel32.INSTANCE.CloseHandle(processInformation.hThread);
    }
    return response;
  }

  /**
   * Parses the request into a `RequeteDownloadFichiers` object. When it has a URL, this method
   * computes a local folder with `MyUtil.calculPath`, runs the downloader there with the session
   * id, and returns the folder path in the response. Without a URL, the response is left empty.
   */
  public CopieResponse downloadToLocal(String requete, String jSessionId)
  {
    logger.info("downloadToLocal - requete size : " + requete.length());
    logger.info("downloadToLocal - requete : " + requete);
    CopieResponse response = new CopieResponse();
    RequeteDownloadFichiers requeteDownloadFichiers = new RequeteDownloadFichiers(requete);
    if(requeteDownloadFichiers.getUrl() != null)
    {
      String path = MyUtil.calculPath("MEO-WIO");
      WebIntellioDownloader downloader = new WebIntellioDownloader(requeteDownloadFichiers, jSessionId, path);
      downloader.evaluate();
      response.setReponse(path);
    }
    return response;
  }

  /**
   * Returns the first installed print service whose lower-cased name contains the lower-cased
   * argument, or null when none match. The argument must not be null. For example, `laser` matches
   * `Office Laser 2` before any later service with a matching name.
   */
  public static PrintService findPrintService(String printerName)
  {
    printerName = printerName.toLowerCase();
    PrintService service = null;
    // Get array of all print services
    PrintService[] services = PrinterJob.lookupPrintServices();
    // Retrieve a print service from the array
    for(int index = 0; service == null && index < services.length; index++)
    {
      if(services[index].getName().toLowerCase().indexOf(printerName) >= 0)
      {
        service = services[index];
      }
    }
    // Return the print service
    return service;
  }

  /**
   * Writes the request content to `inputDir/fileName`, with each space-separated token on its own
   * line. It then waits for a file of the same name in `outputDir`, reads `KEY=value` lines from
   * it into the response, and deletes it. For example, `SPH=1.25 CYL=-0.5` is written as two
   * lines.
   */
  public NidekResponse onNidekRequest(HttpServletRequest request)
  {
    String fileName = request.getParameter("fileName");
    String inputDir = request.getParameter("inputDir");
    String outputDir = request.getParameter("outputDir");
    String fileContent = request.getParameter("fileContent");
    String name = request.getParameter("threadName");
    NidekResponse response = new NidekResponse();
    // Names the current thread after the `threadName` request parameter, so `nidekAbort` can find
    // it by name and interrupt it.
    Thread.currentThread().setName(name);
    try
    {
      FileOutputStream fos = new FileOutputStream(inputDir + File.separator + fileName);
      String[] tab = fileContent.split(" ");

      for(String s : tab)
      {
        fos.write(s.getBytes());
        // Tokens are separated with the platform's line separator, so the line endings depend on
        // the system running this code.
        fos.write(System.getProperty("line.separator").getBytes());
      }
      fos.close();
      File f = new File(outputDir + File.separator + fileName);
      Scanner sc;
      while(true)
      {
        // Checks every 5 seconds with no time limit. Only an interrupt ends the wait early:
        // `Thread.sleep` then throws, and the method returns an empty response.
        if(!f.exists())
        {
          Thread.sleep(5000);
        }
        else
        {
          System.out.println("response file found...");
          sc = new Scanner(f);
          String line;
          while(sc.hasNextLine())
          {
            line = sc.nextLine();
            // Matching uses the line prefix, and `replace` removes the `KEY=` text wherever it
            // appears in the line. Lines with other prefixes are skipped, and a repeated key keeps
            // its last value.
            if(line.startsWith("SPH"))
            {
              line = line.replace("SPH=", "");
              response.setSph(line);
            }
            else if(line.startsWith("CYL"))
            {
              line = line.replace("CYL=", "");
              response.setCyl(line);
            }
            else if(line.startsWith("AX"))
            {
              line = line.replace("AX=", "");
              response.setAxe(line);
            }
            else if(line.startsWith("ADD"))
            {
              line = line.replace("ADD=", "");
              response.setAdd(line);
            }
            else if(line.startsWith("PRVM"))
            {
              line = line.replace("PRVM=", "");
              response.setPrvm(line);
            }
            else if(line.startsWith("PRVA"))
            {
              line = line.replace("PRVA=", "");
              response.setPrva(line);
            }
            else if(line.startsWith("IPD"))
            {
              line = line.replace("IPD=", "");
              response.setIpd(line);
            }
            else if(line.startsWith("OCHT"))
            {
              line = line.replace("OCHT=", "");
              response.setOcht(line);
            }
            else if(line.startsWith("SEGHT"))
            {
              line = line.replace("SEGHT=", "");
              response.setSeght(line);
            }
          }
          sc.close();
          // The response file is deleted after it is read, so the next request waits for a fresh
          // file.
          f.delete();
          return response;
        }
      }
    }
    catch(IOException e)
    {
      e.printStackTrace();
    }
    catch(InterruptedException e)
    {
    }
    return response;
  }

  /**
   * Interrupts every live thread whose name equals the `threadName` parameter. This ends a waiting
   * `onNidekRequest` at its next sleep. The parameter must be present, because the comparison
   * calls `equals` on it.
   */
  public void nidekAbort(HttpServletRequest request)
  {
    String name = request.getParameter("threadName");
    for(Thread t : Thread.getAllStackTraces().keySet())
    {
      if(name.equals(t.getName()))
      {
        t.interrupt();
      }
    }
  }

  /**
   * Creates the input and output folders named in the request if they are missing. The result of
   * `mkdirs` is not checked.
   */
  public void checkNidekDir(HttpServletRequest request)
  {
    String inputDir = request.getParameter("inputDir");
    String outputDir = request.getParameter("outputDir");

    File f = new File(inputDir);
    if(!f.exists())
    {
      f.mkdirs();
    }

    f = new File(outputDir);
    if(!f.exists())
    {
      f.mkdirs();
    }
  }
}
