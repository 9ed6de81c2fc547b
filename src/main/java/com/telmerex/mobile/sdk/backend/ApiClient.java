/*
 * Builds one OkHttp client for the backend and holds the settings that each request task reads
 * from it. The constructor copies the certificates and derives a Basic authorization value when
 * both username and password are non-empty. It then configures TLS, HTTP/1.1 only, 60-second
 * timeouts and, with credentials, a 401 authenticator, so those fields must be set before
 * configureTls and addAuthInterceptor run. PostRequestTask calls authorize, addUserAgent and
 * getHttpClient for every request, and post returns the task's result through the handler.
 */
package com.telmerex.mobile.sdk.backend;

import android.os.Handler;

import com.telmerex.mobile.sdk.exception.ApiException2;
import com.telmerex.mobile.sdk.listener.EventListener;
import okhttp3.Route;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.OkHttpClient;
import okhttp3.Authenticator;
import okhttp3.Protocol;
import okhttp3.Response;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class ApiClient {
	private Handler handler;
	private String baseUrl;
	private String authorization;
	private boolean useCustomCerts;
	private boolean useAuth;
	private Certificate[] certificates;
	private String appVersion;

	private OkHttpClient httpClient;

	public ApiClient(Handler handler, String baseUrl, String username, String password, boolean useCustomCerts, Certificate[] certificates, String appVersion) throws ApiException2 {
		super();
		this.useAuth = false;

		this.handler = handler;
		this.baseUrl = baseUrl;
		this.appVersion = appVersion;
		this.useCustomCerts = useCustomCerts;

		if(certificates != null) {
			// The array is copied so that a caller who later changes their own array cannot alter
			// what configureTls loads. Null becomes an empty array.
			this.certificates = certificates.clone();
		} else {
			this.certificates = new Certificate[]{};
		}

		// If either value is null or empty, useAuth stays false: no Authorization header is added
		// and no authenticator is installed.
		if(username != null && !"".equals(username) && password != null && !"".equals(password)) {
			this.useAuth = true;
			this.authorization = Credentials.basic(username, password);
		}

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		configureTls(builder);
		// With only HTTP_1_1 in the list, OkHttp never negotiates HTTP/2.
		List<Protocol> protocols = new ArrayList<Protocol>(1);
		protocols.add(Protocol.HTTP_1_1);
		builder.protocols(protocols);
		builder.connectTimeout(60, TimeUnit.SECONDS);
		builder.readTimeout(60, TimeUnit.SECONDS);
		builder.writeTimeout(60, TimeUnit.SECONDS);

		if(this.useAuth) {
			this.addAuthInterceptor(builder);
		}

		this.httpClient = builder.build();
	}

	/**
	 * With custom certificates, trust comes only from the given certificates in a fresh, empty BKS
	 * store; otherwise the platform's default store is used. Any failure is rethrown as an
	 * ApiException2 built by fromThrowable.
	 */
	private void configureTls(OkHttpClient.Builder builder) throws ApiException2 {
		try {
			X509TrustManager trustManager;
			TlsSocketFactory sslSocketFactory;
			if(this.useCustomCerts) {
				final KeyStore sslTrustStore = KeyStore.getInstance("BKS");
				sslTrustStore.load(null);

				if(this.certificates != null) {
					for(Certificate certificate : this.certificates) {
						try {
							// The subject name is the alias, so of two certificates with the same
							// subject only the later one stays. A non-X.509 entry throws here and
							// is skipped.
							sslTrustStore.setCertificateEntry(((X509Certificate) certificate).getSubjectDN().getName(), certificate);
						} catch(Exception ignored) {
							//  Just ignore it
						}
					}
				}

				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init(sslTrustStore);
				sslSocketFactory = new TlsSocketFactory(null, trustManagerFactory.getTrustManagers(), null);
				// The first trust manager is taken as the X.509 one that OkHttp needs alongside
				// the socket factory.
				trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
			} else {
				sslSocketFactory = new TlsSocketFactory();
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// null => use the system keystore
				trustManagerFactory.init((KeyStore) null);
				trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
			}

			builder.sslSocketFactory(sslSocketFactory, trustManager);
		} catch(Exception e) {
			throw ResponseUtils.fromThrowable(e);
		}
	}

	public Request authorize(Request request) {
		return (this.useAuth)?request.newBuilder().header("Authorization", authorization).build():request;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void addAuthInterceptor(OkHttpClient.Builder builder) {
		if(this.useAuth) {
			// OkHttp calls this on a 401. PostRequestTask has already set the same header through
			// authorize, so the check below matches and the 401 goes back to the caller rather
			// than being retried.
			builder.authenticator(new Authenticator() {
				@Override
				public Request authenticate(Route route, Response original) {
					if(authorization.equals(original.request().header("Authorization"))) {
						return null; // credentials were already sent, give up
					}
					Request req = original.request().newBuilder()
							.header("Authorization", authorization)
							.build();
					return req;
				}
			});
		}
	}

	public void post(String name, JSONObject params, final EventListener listener) {
		new PostRequestTask(this,
				new EventListener() {
					@Override
					public void onEvent(final Result result) {
						// The result is posted as a message, so the caller's listener runs on the
						// handler's thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onEvent(result);
							}
						});
					}
				}).execute(name, params);
	}

	public Request addUserAgent(Request request) {
		// For example, appVersion "2.1" gives "TelmerexMobileSdk/V2.1".
		String value = "TelmerexMobileSdk/V" + this.appVersion;
		return request.newBuilder().header("User-Agent", value).build();
	}

	public OkHttpClient getHttpClient() {
		return httpClient;
	}

	public boolean usesCustomCertificates() {
		return useCustomCerts;
	}
}
