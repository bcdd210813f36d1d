/*
 * Stand-in for IBM SSLight's SSLContext, written from its caller sslsock.
 * It hands the work on to JSSE: a non-empty key ring is read as a base64
 * PKCS12 store of trusted certificates opened with the password; an empty
 * one keeps the JVM's default trust (-Djavax.net.ssl.trustStore).
 */
package com.ibm.sslight;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLContext
{
	private javax.net.ssl.SSLContext context;

	public void importKeyRings(String keyRings, String password) throws SSLException
	{
		try {
			if (keyRings == null || keyRings.length() == 0) {
				context = javax.net.ssl.SSLContext.getDefault();
				return;
			}
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(keyRings)),
				password.toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			context = javax.net.ssl.SSLContext.getInstance("TLS");
			context.init(null, trust.getTrustManagers(), null);
		}
		catch (Exception e) {
			throw new SSLException(SSLException.INTERFACEERROR, 0, "key ring not imported", e);
		}
	}

	SSLSocketFactory getSocketFactory()
	{
		return context.getSocketFactory();
	}
}
