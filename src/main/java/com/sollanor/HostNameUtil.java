/*
 * Finds the workstation's host name and operating system details on first request and keeps them
 * in static fields for later calls. On Windows, the OS details come from a PowerShell script that
 * is written once into the configuration directory, run, and parsed from JSON into an
 * OsInformation. If that fails, or on other systems, the Java system properties are used instead,
 * and on macOS the version and CPU architecture are then replaced with the output of sw_vers and
 * uname. The caches are not synchronized, so two threads making the first call at the same time
 * may both do the lookup.
 */
package com.sollanor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sollanor.business.OsInformation;
import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class HostNameUtil {

	private final static Logger logger = Logger.getLogger(HostNameUtil.class);
	
	// Informations POste de travail
	private static String hostName = null;
	private static OsInformation osInformation = null;
	
	// Retour le hosName
	public static String getHostName() {
		// A failed lookup leaves hostName null, so each later call tries the lookup again instead
		// of caching the failure.
		if (hostName == null) {
			logger.info("Détection du hostName...");
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				logger.error(e);
				hostName = null;
			}
			logger.info("hostName=" + hostName);
		}
		
		return hostName;
	}
	
	// Retour les informations OS du poste de travail
	public static OsInformation getOsInformation() {
		if (osInformation != null) return osInformation;
		
		// Recupération des informations sur la configuration windows via un powershell
		if (Platform.isWindows()) {
			osInformation = getVersionPowerShell();
			// A null result means the script could not be created, run or parsed, and the code
			// then falls back to the system properties.
			if (osInformation != null) return osInformation;
		}
		
		// Recupération des informations de manière classique
		osInformation = new OsInformation();
		osInformation.setOsName(System.getProperty("os.name"));
		osInformation.setOsVersion(System.getProperty("os.version"));
		
		// Recupération des informations MacOs via le terminal
		if (Platform.isMac()) {
			// The os.version property is passed in as the fallback, so it is kept if sw_vers fails
			// or prints nothing.
			osInformation.setOsVersion(getVersionMacOs(osInformation.getOsVersion()));
			osInformation.setCpuArchitecture(getArchitectureMacOs());
		}
		
		return osInformation;
	}

	// Récuperation de la version du OS MacOs
	private static String getVersionMacOs(String osVersion) {
	    try {
	    	
	        final Process process = Runtime.getRuntime().exec("sw_vers -productVersion");
	        
	        // Ouvre / Lit / Ferme le stream
	        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String version = reader.readLine();
	        reader.close();

	        // Only the first output line is used, and it is trimmed.
	        return version != null ? version.trim() : osVersion;
	    } catch (Exception e) {
	    	logger.error("Erreur lors l'execution de sv_wers - " + e.getMessage());
	    }

	    return osVersion;
	}	

	// Récuperation de l'architecture CPU du OS MacOs
	private static String getArchitectureMacOs() {
	    try {
	        
	        final Process process = Runtime.getRuntime().exec("uname -m");
	        
	        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String arch = reader.readLine();
	        reader.close();

	        // Returns "Inconnu" when the command prints nothing or throws.
	        return arch != null ? arch.trim() : "Inconnu";
	    } catch (Exception e) {
	    	logger.error("Erreur lors l'execution de uname - " +  e.getMessage()); 
	    	e.printStackTrace();
	    	
	    }

	    return "Inconnu";
	}

	// Récuperation des informations OS via powerShell
	private static OsInformation getVersionPowerShell() {
		
		// Recupération les informations sur la configuration OS poste via powershell
		int version = 1;
		final String scriptPrefixe = "os_version";
		final String scriptExtension = ".ps1";

		MyUtil.deleteOldScript(version, scriptPrefixe, scriptExtension);
		// The version number is part of the file name, for example os_version1.ps1. Because an
		// existing file is reused as it is, a change to the script text needs a new version to get
		// a new file written.
		String scriptName = scriptPrefixe + version + scriptExtension;
		if (!creationScriptOsVersionIfNotExist(scriptName)) {
			return null;
		}
		BufferedReader cmdOut = null;
		try {
			Process cmd = Runtime.getRuntime().exec(MyUtil.basePowerShell(scriptName).toString());
			// Closing standard input gives the script an end of input, so it cannot wait for data
			// from this process.
			cmd.getOutputStream().close();
			cmd.waitFor();

			cmdOut = new BufferedReader(new InputStreamReader(cmd.getInputStream()));

			// Lecture du message renvoyé par la commande
			StringBuilder jsonInput = new StringBuilder();
			String line;
			while ((line = cmdOut.readLine()) != null) {
				jsonInput.append(line);
			}

			ObjectMapper objectMapper = new ObjectMapper();
			// The JSON keys written by the script (osName, osVersion, osArchitecture,
			// cpuArchitecture) must match OsInformation properties. A parse error is an
			// IOException and leads to a null return.
			OsInformation osInformation = objectMapper.readValue(jsonInput.toString(), OsInformation.class);
			cmdOut.close();
			return osInformation;
		}
		catch (IOException e) {
			logger.error("Erreur lors de lecture version widows powershell : ", e);
		}
		catch (InterruptedException e) 
		{
			logger.error("InterruptedException", e);
			Thread.currentThread().interrupt();
		}	
		finally {
			// Closes the reader on every path, including the early return after a successful
			// parse.
			IOUtils.closeQuietly(cmdOut);
		}
		return null;
	}

	// Création du script qui récupere les versions du poste via powershell 
	private static boolean creationScriptOsVersionIfNotExist(String fileName) {
		File scriptFile = new File(MyEasyLocalServiceConfiguration.getConfigDir(), fileName);
		// An existing file is trusted without checking its content.
		if (scriptFile.exists()) {
			return true;
		}				
		try {
			// createNewFile returns false if the file already exists, for example if another
			// process created it after the exists check.
			if (!scriptFile.createNewFile()) {
				logger.warn("Erreur Création du fichier "+fileName);
				return false;
			}
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFile))) {
				// The script maps the processor architecture codes to names, uses "Unknown" for
				// any other code, and prints one hashtable as JSON.
				String[] ligne = {
					"$os = Get-CimInstance Win32_OperatingSystem",
					"$cpu = Get-CimInstance Win32_Processor",
					"",
					"$archName = switch ($cpu.Architecture) {",
					"   0  { \"x86\" }",
					"   9  { \"x64\" }",
					"   5  { \"ARM\" }",
					"   12 { \"ARM64\" }",
					"   Default { \"Unknown\" }",
					"}",
					"",
					"@{\"osName\"=$os.Caption;\"osVersion\"=$os.Version; \"osArchitecture\"=$os.OSArchitecture; \"cpuArchitecture\"=$archName} | ConvertTo-Json" 
				};
				MyUtil.writeLines(bw, ligne);
				// Runs only right after the script is first written, not on later calls that reuse
				// the file.
				MyUtil.changeExecutionPolicy();						
			}	
		} catch (IOException e) {
			logger.warn("IOException",e);
			return false;
		}			
		return true;
	}


}
