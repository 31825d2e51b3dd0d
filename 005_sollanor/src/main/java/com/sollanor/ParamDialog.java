/*
 * Modal AWT settings dialog: it shows the version, a port field filled with the running port, a
 * button that restores the default port and a button that opens the log folder, and on Windows two
 * registry buttons. Clicks arrive through the AWT action(Event, Object) callback, which tells
 * buttons apart by comparing the label with the label constants. Closing runs controlePort. Only a
 * non-null port disposes the dialog and passes that port to the result listener together with
 * true.
 */
package com.sollanor;

import com.sun.jna.Platform;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;
import java.net.ServerSocket;

/* Frame de paramétrage
 */

class ParamDialog extends Dialog
                  
{
	static final int H_SIZE = 400 ;
	static final int V_SIZE = 250 ;
	private String version= null ;
	private int runningPort ;
	private int defautPort ;
	/**
	 * Both bounds are inclusive: 1000 and 32000 are accepted by controlePort.
	 */
	private final int miniport=1000 ;
	private final int maxiport=32000 ;
	/**
	 * Built once from the bounds; it is shown in the info row and reused as the out-of-range
	 * message.
	 */
	private String infoport = " Le Port doit être compris entre " + miniport + " et " + maxiport;
	private TextField textField= null ;
	private Image iconImage ; 
	private MyTrayIcon.ResultListener resultListener ; 

	/**
	 * These labels also serve as action keys, so changing a button text changes what action()
	 * matches.
	 */
	private final String demarAutoLib = "Ajouter" ;
	private final String closeLib = "Fermer" ;
	private final String defautLib = "Défaut" ;
	private final String parcourirLib = "Parcourir" ;
	private final String uacLib = "Désactiver" ;

	/** Crée la fenêtre de paramétrage de MyEasyLocalService
	 * 
	 * @param parent Frame parent
	 * @param version MyEasyLocalService version
	 * @param runningPort le port en cours de fonctionnement
	 * @param defautPort le port par defaut
	 * @param iconImage pour affichage dans la barre des tâches
	 * @param resultListener classe pour exécution après fermeture de la boite de dialog
	 */
	public ParamDialog(Frame parent,
			           String version,
	                   int runningPort,
	                   int defautPort,
	                   Image iconImage,
	                   MyTrayIcon.ResultListener resultListener)
	{
		// Modal, so a caller's setVisible(true) blocks until action() disposes the dialog.
		super(parent,true);
		this.version = version ;
		this.runningPort = runningPort ;
		this.defautPort = defautPort ;
		this.resultListener = resultListener ;
		this.iconImage = iconImage ;
		// Centrer la fenêtre sur l'ecran 
		centerWindow(this);
		setBackground(Color.lightGray);
		// Seven rows, one per panel added below; panels left empty off Windows still take up their
		// row.
		setLayout(new GridLayout(7,1)); // 7 lignes

		setTitle("Paramétrage de MyEasyLocalService © Acme Software");
		// With a null listener, as in main, no icon is set.
		if (resultListener!=null) setIconImage(iconImage);
		// 5 boutons
		Button closeButton = new Button(closeLib) ;
		Button defautButton = new Button(defautLib) ;
		Button autostartButton = new Button(demarAutoLib) ;
		Button parcourirButton = new Button(parcourirLib) ;
		Button uacButton = new Button(uacLib) ;
		
		Label label = new Label("Port : ") ;
		textField = new TextField();
		textField.setColumns(5);
		// controlePort compares the field against this running port and skips the range and
		// availability checks when they are equal.
		textField.setText(runningPort+"");
		
		
		// 7 Panel
		Panel ptitre = new Panel() ;
		ptitre.add(new Label("MyEasyLocalService version " + version)) ;

		Panel pport = new Panel() ;
		pport.add(label);
		pport.add(textField) ;
		pport.add(defautButton) ;

		Panel pinfo = new Panel() ;
		pinfo.add(new Label(infoport)) ;
		
		Panel pdemarage = new Panel() ;
		
		Panel pacces = new Panel() ;
    pacces.add(new Label("Accès aux logs")) ;
    pacces.add(parcourirButton) ;
		
		Panel puac = new Panel() ;
		
		Panel end = new Panel() ;
		end.add(closeButton);
		
		// Options propres à Windows
		if (Platform.isWindows())
		{
		  puac.add(new Label("Désactiver message UAC")) ;		  
		  puac.add(uacButton) ;

      pdemarage.add(new Label("Ajout de la clé dans le registre")) ;
      pdemarage.add(autostartButton);
	  }  
		// ajoute les Panels dans l'ordre d'apparition 
		add(ptitre) ;
		add(pport) ;
		add(pinfo) ;
		add(pdemarage);
		add(pacces) ;
		add(puac) ;

		add(end,BorderLayout.SOUTH) ;
		
		setSize(H_SIZE,V_SIZE) ;
		
	}
	// gestion des boutons
	public boolean action(Event evt, Object arg)
	{	
		// arg is the clicked button's label. Every path except a successful close returns false,
		// leaving the event unhandled.
		if (arg.equals(uacLib))
		{
			if (Platform.isWindows())
			{
        MyEasyLocalService.doHideUacMessage() ;
	      MessageBox info = new MessageBox(null,
	          "Ajout dans le registre effectuée, pensez à redémarrer l'ordinateur",false,iconImage);
			}
		}
		else if (arg.equals(closeLib))
		{	
			// controle de la validité du format du  port
			Integer newPort = controlePort() ;
			// A null result keeps the dialog open so the user can correct the value.
			if (newPort!=null)
			{	
				dispose();
				// The listener is called after dispose, with true and the accepted port.
				if (resultListener!=null) resultListener.notify(true, newPort);
				return true ;
			}
		}
		else if (arg.equals(defautLib))
		{
			// This only refills the field; the value is checked when the dialog is closed.
			textField.setText(defautPort+"") ;
		}
		else if (arg.equals(demarAutoLib))
		{
		  if (Platform.isWindows()) {
	      MyEasyLocalService.doAutomaticStart() ;
	      MessageBox info = new MessageBox(null,
            "Ajout dans le registre effectuée, pensez à redémarrer l'ordinateur",false,iconImage);
		  } 
		}
    else if (arg.equals(parcourirLib)) {  

      String path = MyEasyLocalService.getLogDir();
      String cmd = "";
      // cmd stays empty on platforms other than macOS and Windows, and then nothing is launched.
      if (Platform.isMac()) {
        cmd = "open "; 
      } else
        if (Platform.isWindows()) {
          cmd = "explorer ";
        }
      
      if (cmd != "") {
        try {
          // The command and the path are separate array elements, so a path containing spaces
          // stays a single argument; a launch failure is silently ignored.
          Runtime.getRuntime().exec(new String[] {cmd.trim(), path});
        } catch (IOException ioe) {}
      }
      
    }

		return false ;
	}
		
	// Controle que la valeur est correcte et autorisée
	private Integer controlePort() 
	{
		// Returns the accepted port or null. Example with the running port 8080: "8080" is
		// returned unchecked; "500" shows the range message and gives null; "abc" fails parsing,
		// is caught below and gives null.
		Integer result = null ;
		try
		{
			Integer value = Integer.parseInt(textField.getText().trim()) ;
			if (!value.equals(runningPort))
			{
				if (value < miniport || value > maxiport)
				{
					MessageBox pbrValue = new MessageBox(null, infoport,false,iconImage) ;
				}
				else
				{
					// result is set before the availability test; the catch clears it only when
					// the user declines.
					result = value ;
					// vérifie que le port est libre en tentant de l'ouvrir
					ServerSocket serverSocket = null ;
					try 
					{
						// Binding fails if the port is already bound, which serves as the "in use"
						// test; the socket is closed in finally straight away.
						serverSocket = new ServerSocket(value) ;
					}
					catch (IOException ex)
					{
						MessageBox pbrPort = new MessageBox(null,
								                            "Le port "+value+" est déjà en cours d'utilisation. \n"+
								                            " Confirmer la modification ?",true,iconImage) ;
						// isOk is read from the confirmation box; a refusal cancels the change.
						if (!pbrPort.isOk) result = null ;
					}
					finally
	                {
	                    if( serverSocket != null )
	                    {
	                        try
	                        {
	                            serverSocket.close();
	                        }
	                        catch (IOException e)
	                        {
	                        	serverSocket = null ;
	                        }
	                    }
	                }
				}
			}
			else
			{
				// Le port de service est utilisé mais par le même programme
				// Rien ne change
				result = value ;
			}
			
		}
		catch (Exception ex)
		{
			// Any exception in the block ends here, not only a parse failure.
			MessageBox dialog = new MessageBox(null,  "Valeur de port incorrecte",false,iconImage) ;
		}
		
		return result ;
		
	}
	
	public static void centerWindow(Window frame) 
	{
	    Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
	    // Example: on a 1920×1080 screen a 400×250 window gets (760, 415), so the current size is
	    // centred.
	    int x = (int) ((dimension.getWidth() - frame.getWidth()) / 2);
	    int y = (int) ((dimension.getHeight() - frame.getHeight()) / 2);
	    frame.setLocation(x, y);
	}
	// Centrer un texte sur une ligne
	public void drawCenter(Graphics g,String text,Font font,Window frame, Integer ligne) 
	{
		FontMetrics fm = g.getFontMetrics(font);
		int stringWidth = fm.stringWidth(text);
		g.setFont(font);
		g.setColor(Color.BLACK);
		// A null line means the vertical middle of the window.
		if (ligne == null) ligne = frame.getHeight() / 2;
		// (width + textWidth)/2 - textWidth centres the text horizontally: a width of 400 and a
		// text of 100 give x = 150.
		g.drawString(text, (frame.getWidth() + stringWidth) / 2 - stringWidth, ligne);
	}
	
	public void paint(Graphics g)
	{	
		 g.setColor(Color.white);
		 Font font = getFont() ; 
		 // Fixed baselines 83 and 143 place the two texts near the title row and the info row.
		 this.drawCenter(g, "MyEasyLocalService version "+ version, font, this, 83);
		 this.drawCenter(g, infoport, font, this, 143);
	}
		
	public static void main(String[] args)
	{	 ParamDialog par = new ParamDialog(null,"1.01",1,2,null,null) ;
	 par.setVisible(true) ;
	}
	
}
