/*
 * Wraps an SSLContext for "TLS" and sets the enabled protocols on every socket it creates. Each
 * createSocket overload delegates to the context's own factory and passes the socket through
 * enableTls. That step enables the supported versions whose names start with "TLS" and turns the
 * rest off. ApiClient installs the factory in OkHttp together with a matching trust manager.
 */
package com.telmerex.mobile.sdk.backend;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {
	private SSLContext sslContext ;

	public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		// Null arguments let SSLContext.init use the installed default key managers, trust
		// managers and random source.
		this.initContext(null, null, null);
	}

	public TlsSocketFactory(KeyManager[] km, TrustManager[] tm, SecureRandom srd) throws KeyManagementException, NoSuchAlgorithmException {
		this.initContext(km, tm, srd);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return sslContext.getSocketFactory().getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return sslContext.getSocketFactory().getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return this.enableTls(this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return this.enableTls(this.sslContext.getSocketFactory().createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return this.enableTls(this.sslContext.getSocketFactory().createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return this.enableTls(this.sslContext.getSocketFactory().createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return this.enableTls(this.sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort));
	}

	// Enables every TLS protocol version the socket supports; cipher suites stay at the platform defaults
	private Socket enableTls(Socket socket) {
		if (socket instanceof SSLSocket) {
			String[] protocols = tlsProtocols(((SSLSocket) socket).getSupportedProtocols());
			// If there are no TLS entries, the socket keeps its default protocols rather than
			// getting an empty list.
			if (protocols.length > 0) {
				((SSLSocket) socket).setEnabledProtocols(protocols);
			}
		}

		return socket;
	}

	/**
	 * For supported {"SSLv3", "TLSv1", "TLSv1.2"} this returns {"TLSv1", "TLSv1.2"}; null entries
	 * are skipped.
	 */
	private static String[] tlsProtocols(String[] supported) {
		List<String> result = new ArrayList<String>();
		for (String protocol : supported) {
			if (protocol != null && protocol.startsWith("TLS")) {
				result.add(protocol);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private void initContext (KeyManager[] km, TrustManager[] tm, SecureRandom srd) throws KeyManagementException, NoSuchAlgorithmException {
		// One context is built per factory instance, so every socket it creates shares the same
		// trust managers.
		this.sslContext = SSLContext.getInstance("TLS");
		this.sslContext.init(km, tm, srd);
	}
}
