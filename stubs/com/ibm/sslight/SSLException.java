/*
 * Stand-in for IBM SSLight's SSLException, written from its caller sslsock:
 * an IOException carrying the category and error codes that sslsock prints.
 * The JSSE failures of this stand-in are mapped to the nearest of them.
 */
package com.ibm.sslight;

import java.io.IOException;

public class SSLException extends IOException
{
	public static final int PEERCONNECTIONTERMINATION = 0;
	public static final int CONNECTIONESTABLISHMENT = 2;
	public static final int TRUSTPOLICY = 4;
	public static final int INTERFACEERROR = 7;

	private int category;
	private int error;

	public SSLException(int category, int error, String message, Throwable cause)
	{
		super(message, cause);
		this.category = category;
		this.error = error;
	}

	public int getCategory()
	{
		return category;
	}

	public int getError()
	{
		return error;
	}
}
