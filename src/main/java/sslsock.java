/*
 * Opens an SSL client socket with the SSLight library: it loads a class named "keyring" at run
 * time, takes its key ring data, imports that into a new SSLContext and then connects to the given
 * server and port. Every failure ends in a null return, and a connection error first prints its
 * category to standard output.
 */
import com.ibm.sslight.SSLContext;
import com.ibm.sslight.SSLException;
import com.ibm.sslight.SSLGenSock;
import com.ibm.sslight.SSLSocket;
import com.ibm.sslight.SSLightKeyRing;

import java.io.IOException;
import java.net.Socket;

public class sslsock {

	public Socket openSocket(String server, int port) {

		// Create SSLight context and import the key rings
		// provided by the "keyring" class.

		SSLContext context = new SSLContext();

		String keyRings = null;
		try {
			// The class is looked up by name, so it must be on the classpath, have a public
			// no-argument constructor and implement SSLightKeyRing; any failure, including a bad
			// cast, goes to the catch and returns null.
			SSLightKeyRing sskr = (SSLightKeyRing) Class.forName("keyring").newInstance();
			keyRings     = sskr.getKeyRingData();
		} catch (Exception e) {
			return null;
			}
		    
		try {
			// The key rings must be imported before the socket is built, because the context
			// supplies the keys used during the handshake.
			context.importKeyRings(keyRings, "KEYRING_PASSWORD");
		} catch (SSLException e) {
			return null;
		}

		// get a socket from SSLight
		try {
	        SSLGenSock socket = new SSLSocket(server, port, context, false, null);
			// Reads on the socket then wait at most 1000 ms instead of blocking without end.
			socket.setSoTimeout(1000);
			return socket;
		} catch (SSLException ex) {
			System.out.println("SSL Socket exception");
	        // Only the printed message depends on the category; for category 3 a second switch on
	        // the error code prints a finer reason.
	        switch (ex.getCategory())  {
	    	    	case 0:
	        			System.out.println("PEERCONNECTIONTERMINATION"); break;
	    	    	case 1:
	            		System.out.println("MESSAGEFORMAT"); break;
	    	    	case 2:
	        	    	System.out.println("CONNECTIONESTABLISHMENT"); break;
		    		case 3: {
		    			System.out.println("PEERCERTIFICATE");
	   	        		switch (ex.getError())  { 
		        			case 1003:	
		            			System.out.println("BEFORECERTIFICATEVALIDITYPERIOD"); break;
		        			case 1009:
		            			System.out.println("EXCEPTIONOCCURRED"); break;
		        			case 1010:	
		            			System.out.println("IMPROPERX509FORMAT"); break;
		        			case 1021:
		            			System.out.println("SIGNATUREFORMATINCORRECT"); break;
		        			case 1022:
		            			System.out.println("SIGNATURELENGTHINCORRECT"); break;
		        			case 1027:
		            			System.out.println("UNSUPPORTEDPUBLICKEYALG"); break;
		        			case 1028:	
		            			System.out.println("UNSUPPORTEDSIGNINGALG"); break;
	            			default: System.out.println("other reason"); break;
	            		} // switch
		    			break;
		            	} 
	    	    	case 4:
	        	    	System.out.println("TRUSTPOLICY"); break;
	        		case 6:
			            System.out.println("TIMEREXPIRED"); break;
	    	    	case 7:
	            		System.out.println("INTERFACEERROR"); break;
	    	    	case 8: 
	        			System.out.println("INTERNALPROCESSINGERROR"); break;
	            	default: System.out.println("other reason"); break;
	            } // switch
		} catch (IOException e) {
			return null;
		}
		// Reached only after an SSLException has been reported above.
		return null;
	}
}
