package com.peldevia.melodies.watermelodies.streesrelief;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells if the device has a network connection.
 */
final class ConnectionChecker {

	private ConnectionChecker() {
	}

	/**
	 * Return if a network interface that is not the loopback one is up.
	 */
	static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces returns null when the device has no interfaces; that counts as
			// not connected.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// An error while listing interfaces also counts as not connected.
		return false;
	}
}
