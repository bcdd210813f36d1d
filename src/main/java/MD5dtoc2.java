/*
 * Hashes a byte array with the platform MD5 digest and returns the 16-byte result.
 */
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5dtoc2 {

	final String Copyright = "Licensed Materials - Property of Northwind   26L4430 (C) Copyright Northwind Systems 1997, 1998   All rights reserved.   US Government Users Restricted Rights Use, duplication or disclosure   restricted by GSA ADP Schedule Contract with Northwind Systems.";

	// 16-byte MD5 digest of input
	public byte[] MD5Trans(byte[] input)
	{
		try {
			return MessageDigest.getInstance("MD5").digest(input);
		}
		catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so its absence surfaces as an unchecked error.
			throw new InternalError(e.toString());
		}
	}
}
