/*
 * Stand-in for IBM SSLight's SSLSocket, written from its caller sslsock:
 * a client TLS connection made through JSSE, the handshake done in the
 * constructor. sslsock passes false and null for the last two arguments,
 * the only case this stand-in takes.
 */
package com.ibm.sslight;

import java.io.IOException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;

public class SSLSocket extends SSLGenSock
{
	public SSLSocket(String host, int port, SSLContext context, boolean mode, Object parameters)
		throws SSLException
	{
		try {
			tls = context.getSocketFactory().createSocket(host, port);
		}
		catch (IOException e) {
			throw new SSLException(SSLException.CONNECTIONESTABLISHMENT, 0, e.toString(), e);
		}
		try {
			((javax.net.ssl.SSLSocket) tls).startHandshake();
		}
		catch (IOException e) {
			try {
				tls.close();
			}
			catch (IOException c) {
			}
			int category = SSLException.PEERCONNECTIONTERMINATION;
			if (e instanceof SSLHandshakeException) {
				category = SSLException.CONNECTIONESTABLISHMENT;
				for (Throwable t = e; t != null; t = t.getCause())
					if (t instanceof CertificateException)
						category = SSLException.TRUSTPOLICY;
			}
			throw new SSLException(category, 0, e.toString(), e);
		}
	}
}
