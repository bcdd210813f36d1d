/*
 * Stand-in for IBM SSLight's SSLGenSock, written from its caller sslsock:
 * a java.net.Socket whose streams, read timeout and close are those of the
 * JSSE TLS socket that it wraps.
 */
package com.ibm.sslight;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SSLGenSock extends Socket
{
	protected Socket tls;

	public InputStream getInputStream() throws IOException
	{
		return tls.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return tls.getOutputStream();
	}

	public void setSoTimeout(int timeout) throws SocketException
	{
		tls.setSoTimeout(timeout);
	}

	public void close() throws IOException
	{
		tls.close();
	}
}
