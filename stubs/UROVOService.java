// Stand-in for UROVOService, the Urovo device's own service that the Devices screen's scenario calls by
// its bare name (a device: not rebuilt here). It keeps the Wi-Fi network it is given and the package
// address it is asked to install, and downloads and installs nothing. isServerAvailable really tries the
// host's HTTP port.

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class UROVOService {

	private static String sSsid;
	private static String sPassword;
	private static String sPackageUrl;

	/**
	 * Keeps the Wi-Fi network the device is to join
	 */
	public static void setWifiNetwork(String ssid, String password) {
		sSsid = ssid;
		sPassword = password;
	}

	/**
	 * Whether a TCP connection to the host's HTTP port opens within the timeout (ms);
	 * false at once for a host that does not resolve
	 */
	public static boolean isServerAvailable(String host, int timeout) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, 80), timeout);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Keeps the address of the package the device is asked to install
	 */
	public static void installPackage(String url) {
		sPackageUrl = url;
	}
}
