/*
 * Drives one signature pad through one signing session. openPad lists devices through a facade
 * that is created on first use, takes the first device, rejects non-Sigma models, sets sample rate
 * and pen width, uploads a background image with three touch hotspots and a signing rectangle,
 * then starts capture. Hotspot releases, routed through the inner listener, cancel, restart or
 * confirm the signature, and confirming stores a rendered image for getSignature. Most errors go
 * through setError, which keeps only the first code and message, finalizes the API and wakes one
 * thread waiting on this object's monitor, as finishSignature also does.
 */
package com.sollanor.sigpad;

import de.signotec.stpad.api.ImageMemory;
import de.signotec.stpad.api.SigPadApi;
import de.signotec.stpad.api.SigPadDevice;
import de.signotec.stpad.api.SigPadFacade;
import de.signotec.stpad.api.SigPadRectangle;
import de.signotec.stpad.api.events.DisconnectListener;
import de.signotec.stpad.api.events.ErrorOccurredEvent;
import de.signotec.stpad.api.events.HotspotListener;
import de.signotec.stpad.api.events.SigPadAdapter;
import de.signotec.stpad.api.exceptions.SigPadException;
import de.signotec.stpad.enums.SampleRate;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class SigPad implements DisconnectListener,Closeable
{
    private static final Logger LOG = Logger.getLogger(SigPad.class);
    
    
    /**
     * Result codes read through getCodeErreur: zero means no error and every failure code is
     * negative, so the field's initial 0 reads as success until some step records otherwise.
     */
    public static final int ERROR_NONE=0;
    public static final int ERROR_CANCELED=-1;
    public static final int ERROR_LISTING=-2;
    public static final int ERROR_NO_DEVICE=-3;
    public static final int ERROR_API=-4;
    public static final int ERROR_UNSUPPORTED=-5;
    public static final int ERROR_IMAGE_CONVERSION=-6;
    public static final int ERROR_TIMEOUT=-7;
    public static final int ERROR_GENERIC=-100;
    

    /**
     * Pen width passed to setSignaturePenWidth when the pad is opened.
     */
    private static final int PEN_WIDTH_SIGMA_PAD=2;

    /**
     * Resolution, in DPI, of the signature image rendered on confirmation.
     */
    private static final int IMAGE_DPI=300;

    private static final int PEN_WIDTH=0;
    /**
     * Created at most once by getSigPadFacade and reset to null by close, so a later device
     * listing initializes the API again.
     */
    private SigPadFacade stpadNativeFacade;
  
    private SigPadApi sigPad;
	
    
    /**
     * Pad-side buffer that receives the background in startSignature and is then shown with
     * setImageFromStore.
     */
    private ImageMemory signingPageMemory;
    /**
     * Loaded in openPad and replaced by the pad's current display image when the confirm hotspot
     * is released.
     */
    private BufferedImage imgBackgroundSignature;
    /**
     * Set only by confirmSignature, so it stays null after a cancel or a failed confirmation.
     */
    private BufferedImage signature;
    private final boolean includeTimestamp;
    
    
	/**
	 * setError writes these only while codeErreur is still ERROR_NONE, but cancelSignature and the
	 * device error listener overwrite them directly.
	 */
	private String messageErreur;
	private int codeErreur;

	
	/**
	 * Has no leading slash, so getResourceAsStream resolves it relative to this class's package.
	 */
	public static final String RES_IMG_SIGNATURE_SIGMA = "resources/signature_sigma.png";

    
    public SigPad(boolean includeTimestamp)
    {
        this.includeTimestamp=includeTimestamp;
    }


    
    
    
    /**
     * A null listing, where the API failed and setError already ran, also counts as no pad.
     */
    public boolean isPadPresent()
    {
        SigPadDevice[] devices=getSigPadDevices();
        if (devices!=null && devices.length>0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    public void openPad()
    {
        SigPadDevice[] pads=getSigPadDevices();
        
        // A null list means getSigPadDevices already recorded ERROR_API, closed the API and
        // notified waiters.
        if (pads==null){
            return;
        }
        
        if (pads.length == 0)
        {
            messageErreur="Aucune tablette détectée";
            codeErreur=ERROR_LISTING;
            return;
        }
        
        // Only the first listed device is used, however many pads are connected.
        SigPadDevice device=pads[0];
        
        sigPad=new SigPadApi(device);
        // Device errors are recorded here directly rather than through setError, so they overwrite
        // any earlier error, the API stays initialized and no waiter is notified.
        sigPad.addSigPadListener(new SigPadAdapter() {
            @Override
            public void errorOccurred(ErrorOccurredEvent event)
            {
                event.consume();
                messageErreur="Le périphérique a remonté une erreur\u00a0: "+event.cause.getMessage();
                codeErreur=ERROR_API;
            }
        });
        
        try
        {
            // The model check runs before openDevice, so an unsupported pad is never opened.
            if (!device.isModelSigma())
            {
                messageErreur="Les tablettes «\u00a0"+device.getModelName()+" » ne sont pas prises en charge, seuls les modèles Sigma peuvent être utilisés";
                codeErreur=ERROR_UNSUPPORTED;
                return;
            }
            
            // Passing this registers the instance as disconnect listener, so unplugging the pad
            // leads to closePad.
            sigPad.openDevice(this);
            
            sigPad.setSampleRate(SampleRate.HZ_250);
            sigPad.setSignaturePenWidth(PEN_WIDTH_SIGMA_PAD);
            
            // The buffer is requested only once the device is open and configured; loadBackground
            // returns null if the resource cannot be read.
            signingPageMemory = ImageMemory.requestBackgroundBuffer(sigPad);
            imgBackgroundSignature = loadBackground();
            
        }
        catch (SigPadException e)
        {
            setError(ERROR_API,"Erreur lors de la configuration de la tablette", e);
            return;
        }


        
        // Reached only when every configuration step succeeded, since each failure path above
        // returns early.
        startSignature();
        
    }





    /**
     * Returns null after logging when reading fails; the stream is closed quietly on every path.
     */
    private BufferedImage loadBackground()
    {
        
        try
        {
            InputStream is = null;
            try
            {
                
                is = getClass().getResourceAsStream(RES_IMG_SIGNATURE_SIGMA);
                return ImageIO.read(is);

            }
            finally
            {
                IOUtils.closeQuietly(is);
            }
        }
        catch (IOException e)
        {
            LOG.error("Impossible de charger l'image "+RES_IMG_SIGNATURE_SIGMA, e);
            return null;
        }
    }
    
    

    
    /**
     * cancelSignature already records ERROR_CANCELED, closes the device and notifies waiters, so
     * any exception from the closeDevice call that follows is only logged.
     */
    private void closePad()
    {
        if (sigPad!=null)
        {
            cancelSignature();
            
            try
            {
                sigPad.closeDevice();
            }
            catch (SigPadException e)
            {
                LOG.error(e.getMessage());
            }
        }
    }
    
    
    /**
     * Each failing step records ERROR_API through setError and returns, so later steps never run
     * on a half-built layout.
     */
    private void startSignature ()
    {
        // prepare the user actions
        SigPadDevice device = sigPad.getPad();
        SigPadRectangle[] hotspots = null;
        SigPadRectangle signingArea = null;
        try
        {
          clearDisplay();
          sigPad.clearSignRect();
          sigPad.clearHotSpots();
          
          // define hotspots and sign rectangle
          if(device.isModelSigma()) {
            sigPad.setImage(0,0,imgBackgroundSignature, signingPageMemory);
            // Three 89x37 buttons across the top at x 10, 115 and 220, added in this order below;
            // SigningHotspotListener treats ids 0, 1 and 2 as cancel, retry and confirm.
            hotspots = new SigPadRectangle[] {
              new SigPadRectangle(10, 7, 89, 37, sigPad),
              new SigPadRectangle(115, 7, 89, 37, sigPad),
              new SigPadRectangle(220, 7, 89, 37, sigPad)
            };
            
            // A 300x96 signing area starting at y 54, under the buttons whose bottom edge is at 7
            // + 37 = 44.
            signingArea =  new SigPadRectangle(10, 54, 300, 96, sigPad);
          }
          
          // Shows the buffer that setImage has just filled.
          sigPad.setImageFromStore(signingPageMemory);          
          
        }
        catch(SigPadException e) {
          setError(ERROR_API,"Erreur lors de la définition de l'aspect de la signature", e);
          return;
        }
        
        
        // activate the hotspots for this document
          try
        {
          if(null != hotspots) {
            sigPad.addHotSpot(hotspots[0]);
            sigPad.addHotSpot(hotspots[1]);
            sigPad.addHotSpot(hotspots[2]);
          }
        }
        catch(SigPadException e) {
          setError(ERROR_API,"Erreur lors de la défintiion des points d'interaction avec la tablette", e);
          return;
        }
          // The handler is installed even when no hotspot was added.
          sigPad.setHotSpotEventHandler(new SigningHotspotListener());
        

        // activate the sign dialog controls and actions for this document
        try
        {
          sigPad.setSignRect(signingArea);
        }
        catch(SigPadException e) {
          setError(ERROR_API,"Erreur lors de la définition de la zone de signature", e);
          return;
        }
        
        try
        {
          // Returns once capture has started; the rest of the session is driven by hotspot
          // releases.
          sigPad.startSignature();
        }
        catch(SigPadException e) {
          setError(ERROR_API,"Erreur lors du démarrage du processus de signature", e);
          return;
        }
      }
    
    /**
     * On a confirm failure signature stays null and setError does the cleanup; otherwise the image
     * is rendered before the session is closed.
     */
    private void confirmSignature ()
    {
      // stop signing mode
      try
      {
        sigPad.confirmSignature();
      }
      catch(SigPadException e) {
        setError(ERROR_API,"Erreur lors de la finalisation du processus de signature", e);
        return;
       
      }
      // retrieve the generated signature
        signature=getBufferedImage();
        
      
      finishSignature(false);
    }
      
    /**
     * Renders at IMAGE_DPI with a timestamp only if the constructor asked for one; the 0 and the
     * flag sum 4 + 8 = 12 are passed to the API as they are.
     */
    private BufferedImage getBufferedImage()
    {
        // 300 DPI, timestamp included on demand, flags 4+8
        return sigPad.saveSignatureAsStream(IMAGE_DPI,0,includeTimestamp,4+8);
      
    }
   
       
    /**
     * On initialization failure the API is finalized and the exception wrapped, leaving the cache
     * null so the next call tries again.
     */
    private SigPadFacade getSigPadFacade() throws SigPadException
    {
        if (stpadNativeFacade == null)
        {
            SigPadFacade facade = null;
            try
            {
                facade = SigPadFacade.getInstance();
                facade.initializeApi();
                stpadNativeFacade = facade;
            }
            catch (SigPadException e)
            {
                facade.finalizeApi();
                throw new SigPadException("unable to initialize SigPadFacade", e);
            }
        }
        
        return stpadNativeFacade;
    }
      
    
    
    /**
     * Returns null instead of throwing, after setError has recorded ERROR_API, closed the API and
     * notified waiters.
     */
    private SigPadDevice[] getSigPadDevices()
    {
        try
        {
            SigPadFacade facade=getSigPadFacade();
            SigPadDevice[] toutDevices=facade.getSignatureDevices();
            
            
            return toutDevices;
            
        }
        catch (SigPadException e)
        {
            setError(ERROR_API, "Erreur lors de la récupération de la liste des tablettes: "+e.getMessage(), e);;
            return null;
        }
    }
    
    
    /**
     * Shared end of the cancel and confirm paths: close failures are only logged, so the notify at
     * the end is always reached. Both callers pass false, so the Swing viewer does not open.
     */
    private void finishSignature(boolean showSignature)
    {
        try
        {
            // clear all assigned hotspots
            sigPad.clearHotSpots();

            sigPad.closeDevice();
        }
        catch(SigPadException e)
        {
            LOG.error("Erreur lors de la fermeture de communication avec la tablette", e);
        }

        if (showSignature)
        {
                // display generated signature in a simple image viewer
                JFrame window = new JFrame("image");
                ImageIcon image = new ImageIcon(signature);
                window.add (new JLabel(image));
                window.pack();
                window.setVisible(true);
        }
        
        sendNotify();
    }
    
    
    
    /**
     * Wakes one thread blocked in wait on this instance; notify needs the monitor held, hence the
     * synchronized block.
     */
    private void sendNotify()
    {
        synchronized (this)
        {
            this.notify();
        }        
    }



    /**
     * An erase failure is logged but does not stop startSignature.
     */
    private void clearDisplay()
    {
        try
        {
            sigPad.eraseDisplay();
        }
        catch (SigPadException e)
        {
            LOG.error("Erreur lors de l'effacement de l'affichage", e);
        }
    }
    
    
    /**
     * Before cancel and confirm the handler is detached, so further taps have no effect while the
     * session closes.
     */
    private final class SigningHotspotListener implements HotspotListener
    {
      private static final int HOTSPOT_ID_CANCEL = 0;
      private static final int HOTSPOT_ID_RETRY = 1;
      private static final int HOTSPOT_ID_CONFIRM = 2;
      
      /**
       * Press events are ignored and only the release acts, so one tap runs one action.
       */
      @Override
      public void pressHotSpot(int hotSpotId, boolean isPressed)
      {
        if(!isPressed) {
          handleHotSpot(hotSpotId);
        }
      }
      
      private void handleHotSpot(int hotSpotId)
      {
        switch(hotSpotId) {
          case (HOTSPOT_ID_CANCEL) :
            sigPad.setHotSpotEventHandler(null);
            cancelSignature();
            break;
          case (HOTSPOT_ID_RETRY) :
            retrySignature();
            break;
          case (HOTSPOT_ID_CONFIRM) :
              // The pad's current display replaces the background image before confirmation.
              imgBackgroundSignature = sigPad.saveDisplayImageAsStream();
            sigPad.setHotSpotEventHandler(null);
            confirmSignature();
            break;
          // Any other id is ignored.
          default :
            break;
        }
      }
      
      @Override
      public void handleError(SigPadException cause)
      {
        // Passes listener errors to the outer handler, which records ERROR_API and closes the API.
        SigPad.this.handleError(cause);
      }
    }
    
    /**
     * Records the cancel code and message unconditionally, overwriting any earlier error, then
     * closes the session through finishSignature.
     */
    private void cancelSignature ()
    {
      try
      {
        sigPad.cancelSignature();
      }
      catch(SigPadException e)
      {
          LOG.error("Erreur lors de l'annulation de la signature", e);
      }
      messageErreur = "La signature a été annulée par l'utilisateur";
      codeErreur=ERROR_CANCELED;
      finishSignature(false);
    }
    
    /**
     * Restarts capture with the same layout; a failure is only logged and no error code is set.
     */
    private void retrySignature ()
    {
      try
      {
        sigPad.retrySignature();
      }
      catch(SigPadException e)
      {
          LOG.error("Erreur lors de la réinitialisation de la signature", e);
      }
    }
    
    
    

    /**
     * Invoked through the registration made by openDevice(this) when the pad disconnects.
     */
    @Override
    public void disconnect()
    {
        closePad();
    }
    
    
    
    public void handleError(SigPadException cause)
      {
        
        setError(ERROR_API, "Erreur lors de l'interaction avec la tablette: "+ (cause==null?"erreur inconnue":cause.getMessage()), cause);
      };
    
      /**
       * Always logs, closes the API and notifies; the code and message are kept only for the first
       * error, so a later API failure after a cancel still leaves ERROR_CANCELED.
       */
      private void setError(int code, String message, Exception e)
      {
          LOG.error(message, e);
          if (codeErreur == ERROR_NONE)
          {
              messageErreur=message;
              codeErreur=code;
          }
          close();
          sendNotify();
      }
      
      /**
       * Finalizes the API and drops the cached facade so the next listing reinitializes it; the
       * device itself is not closed here.
       */
      @Override
      public void close()
      {
    SigPadFacade facade=null;
      
          try
          {
            facade = SigPadFacade.getInstance();
            // before the application terminates, finalize the Interface
            facade.finalizeApi();
            stpadNativeFacade = null;
          }
          catch(SigPadException e)
          {
            LOG.error("Erreur lors de la finalisation de l'API", e);
          }
      }

    /**
     * Null until a confirmation succeeds.
     */
    public BufferedImage getSignature()
    {
        return signature;
    }




    public String getMessageErreur()
    {
        return messageErreur;
    }




    public int getCodeErreur()
    {
        return codeErreur;
    }


    
}
