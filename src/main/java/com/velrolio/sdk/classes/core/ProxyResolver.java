/*
 * Finds the proxy configured on the system for a VPN profile's server. resolveProxyAddress builds
 * an https URL from the server name and port and hands it to selectSystemProxy, which asks the
 * default ProxySelector with system proxies enabled. The first proxy that has an address is
 * returned as an InetSocketAddress. If no such proxy exists, or the URL or URI is malformed, the
 * result is null, and the malformed cases are also logged.
 */
package com.velrolio.sdk.classes.core;

import com.velrolio.sdk.VpnConstants;
import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.VpnStatus;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class ProxyResolver {

	static SocketAddress resolveProxyAddress(VpnProfile profile){
		try {
			URL url = new URL(String.format("https://%s:%s",profile.mServerName,profile.mServerPort));
			Proxy proxy = selectSystemProxy(url);
			if(proxy == null)
				return null;
			
			SocketAddress addr = proxy.address();
			if(addr instanceof InetSocketAddress)
			    return addr;
		} catch (MalformedURLException e) {
			VpnStatus.logError(VpnConstants.PROXY_ERROR,e.getLocalizedMessage());
		} catch (URISyntaxException e) {
			VpnStatus.logError(VpnConstants.PROXY_ERROR,e.getLocalizedMessage());
		}
		return null;
	}
	
	static Proxy selectSystemProxy(URL url) throws URISyntaxException {
		// Turns on use of the operating system's proxy settings before the default selector is
		// fetched and queried.
		System.setProperty("java.net.useSystemProxies", "true");
		ProxySelector ps = ProxySelector.getDefault();
		List<Proxy> proxylist = ps.select(url.toURI());
		
		if (proxylist != null) {
			for (Proxy proxy : proxylist) {
				// A direct, no-proxy entry has a null address, so it is skipped rather than
				// returned.
				if(proxy.address() != null)
					return proxy;
			}
			
		}
		return null;
	}
}
