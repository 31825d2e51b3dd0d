/*
 * Holds operating system and CPU details as plain properties and builds a short display name from
 * the OS name.
 */
package com.sollanor.business;

import org.eclipse.jetty.util.StringUtil;

public class OsInformation {

	private String	osName;
	private String	osVersion;
	private String	osArchitecture;
	private String	cpuArchitecture;

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getOsArchitecture() {
		return osArchitecture;
	}

	public void setOsArchitecture(String osArchitecture) {
		this.osArchitecture = osArchitecture;
	}

	public String getCpuArchitecture() {
		return cpuArchitecture;
	}

	public void setCpuArchitecture(String cpuArchitecture) {
		this.cpuArchitecture = cpuArchitecture;
	}

	public String getShortName() {
		StringBuilder shortOsName = new StringBuilder();
		// Each space-separated word other than Microsoft, in any case, is cut to its first three
		// characters; for example, Microsoft Windows 10 becomes "Win 10 ".
		for (String value : osName.split(" ")) {
			if (!value.equalsIgnoreCase("Microsoft")) {
				if (value.length() > 3) {
					shortOsName.append(value.substring(0, 3)).append(" ");
				} else {
					shortOsName.append(value).append(" ");
				}
			}
		}
		// The builder is empty only when every word was Microsoft, and then the full OS name is
		// used.
		if (StringUtil.isEmpty(shortOsName.toString())) {
			shortOsName.append(osName);
		}
		// Names of up to 20 characters are trimmed, and longer ones are cut to their first 20
		// characters.
		return shortOsName.length() <= 20 ? shortOsName.toString().trim() : shortOsName.substring(0, 20);
	}

}
