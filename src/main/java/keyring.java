/*
 * Returns the shared static keyRingData string through the imported key-ring interface.
 */
import com.ibm.sslight.SSLightKeyRing;

public class keyring implements SSLightKeyRing
{
	public static String keyRingData = "";
	
	public String getKeyRingData()
	{
		return keyRingData;
	}
}
