/*
 * Manual Windows check that writes a Run-key value for the current user, so Windows launches the
 * service wrapper with its config at logon.
 */
package com.sollanor;

import java.lang.reflect.InvocationTargetException;

public class WinRegistryTest {

	public static void main(String[] args) {

		WinRegistryUtil winReg = new WinRegistryUtil();
		String key = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";
		String value = "MyEasyLocalService";
		// The quotes keep each path, which contains spaces, as a single argument.
		String data = "\"C:\\Program Files (x86)\\MyEasyLocalService\\bin\\wrapperw.exe\" -c \"C:\\Program Files (x86)\\MyEasyLocalService\\conf\\wrapper.conf\"";
		try {
			// -2147483647 is HKEY_CURRENT_USER (0x80000001)
			WinRegistryUtil.writeStringValue(-2147483647, key, value, data);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

}
