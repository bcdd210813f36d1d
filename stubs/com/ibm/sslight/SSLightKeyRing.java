/*
 * Stand-in for IBM SSLight's SSLightKeyRing, written from its callers here
 * (keyring, sslsock): the source of the key ring data that SSLContext imports.
 */
package com.ibm.sslight;

public interface SSLightKeyRing
{
	String getKeyRingData();
}
