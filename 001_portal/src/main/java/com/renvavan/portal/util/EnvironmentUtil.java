package com.renvavan.portal.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnvironmentUtil {

	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
		}
	}

	/**
	 * The addresses of this machine's interfaces, loopback left out.
	 */
	public static List<String> getAllLocalIps() {
		List<String> ips = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress()) {
						ips.add(address.getHostAddress());
					}
				}
			}
		} catch (Exception e) {
			throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
		}
		return ips;
	}

	/**
	 * The Implementation-Version in the manifest of the portal jar; null when not run from the jar.
	 */
	public static String getPortalVersion() {
		return EnvironmentUtil.class.getPackage().getImplementationVersion();
	}
}
