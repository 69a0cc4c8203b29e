/*
 * Reports display metrics and a local IPv4 address through static methods. setContext must be
 * called before any display method, because each display method reads the stored context's
 * resources on every call.
 */
package com.caldario.libs.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Screen size, density and address of this device.
 */
public class DeviceUtils {

	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static DisplayMetrics getDisPlayMetrics() {
		return context.getResources().getDisplayMetrics();
	}

	public static int dip2px(float dipValue) {
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel; e.g. 3 dip
		// at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dipValue * getDisPlayMetrics().density + 0.5f);
	}

	public static int getScreenWdith() {
		return getDisPlayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getDisPlayMetrics().heightPixels;
	}

	/**
	 * First IPv4 address of a non-loopback interface, or "127.0.0.1" when there is none.
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// Returns the first match in enumeration order and skips IPv6 and loopback
					// addresses. A SocketException falls through to the loopback default.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "127.0.0.1";
	}
}
