/*
 * Builds a quoted launch command for the service wrapper and passes it to
 * WinRegistryUtil.writeStringValue under the Run key path, printing the stack trace of any
 * reflection exception instead of rethrowing it.
 */
package com.sollanor;

import java.lang.reflect.InvocationTargetException;

public class WinRegistryTest{
	public static void main(String[] args) {
		new WinRegistryUtil();
		

		// Both paths are wrapped in escaped quotes because they contain spaces.
		String app = "\"C:\\Program Files (x86)\\"+MyEasyLocalService.APPLICATION_NAME+"\\bin\\wrapper.exe\" -c \"C:\\Program Files (x86)\\"+MyEasyLocalService.APPLICATION_NAME+"\\conf\\wrapper.conf\"";
		try {
			// -2147483647 is HKEY_CURRENT_USER (0x80000001)
			WinRegistryUtil.writeStringValue(-2147483647, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", MyEasyLocalService.APPLICATION_NAME, app);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}
}
