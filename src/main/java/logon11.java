/*
 * Applet that connects back to its code-base host on the configured port, runs a logon handshake
 * and then holds the connection open. start creates the ID/password panel and a worker thread
 * whose run opens the socket, calls negotiate, reads two option flags and records the outcome in
 * fLogon and the credential fields. Every exit path of that work notifies threads waiting on the
 * applet. During the handshake the worker blocks on the panel's monitor until
 * notifyIdPasswordEvent, called from the panel, wakes it.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class logon11 extends Applet implements Runnable {

	final String Copyright = "Licensed Materials - Property of Northwind   26L4430 (C) Copyright Northwind Systems 1997, 1998   All rights reserved.   US Government Users Restricted Rights Use, duplication or disclosure   restricted by GSA ADP Schedule Contract with Northwind Systems.";

	private static final byte SE_INIT_MAJOR	= 5;
	private static final byte SE_INIT_MINOR	= (byte) 0xff;

	private Thread runner;

	private String hostAddr;
	private int hostPort;

	private mrimain mri = new mrimain();

	private boolean fLogon = false;
	private idpass11 idpassPanel;

	private boolean fAuthenticated = false;

	private byte[] byteUserId;
	private byte[] bytePassword;
	private String strUserId;
	private String strPassword;

	private boolean fSSL;
	private boolean fLogonFail;
	private Socket logonSocket;

	private boolean fEnableFileTransfer;

	static final int WORKER_ID_REMOTE_CONTROL = 0;
	static final int WORKER_ID_FILE_TRANSFER = 1;


	public void init()
	{
		// The Port parameter must be a decimal integer; if it is missing or not numeric,
		// Integer.valueOf throws NumberFormatException.
		hostAddr = this.getCodeBase().getHost();
		hostPort = Integer.valueOf(this.getParameter("Port")).intValue();

		return;
	}

	public void start()
	{
		if (runner == null) {
			this.idpassPanel = new idpass11(this);

			// start worker thread
			runner = new Thread(this);
			runner.start();
		}

		return;
	}

	public void stop()
	{
		if (runner != null) {
			runner.stop();
			closeConnection();
			this.idpassPanel = null;
			runner = null;
			// Wakes any thread waiting on the applet so it does not stay blocked once the worker
			// is gone.
			synchronized (this) { 
				this.notify();
			}
		}

		return;
	}

	public void destroy()
	{
	}

	public void paint(Graphics g)
	{
		Dimension d = this.getSize();
		g.setColor(new Color(0xff, 0xff, 0xff));
		g.clipRect(0, 0, d.width, d.height);
		g.fillRect(0, 0, d.width, d.height);

		return;
	}

	/**
	 * Called from the panel's actionPerformed; it only wakes the worker waiting in negotiate,
	 * which then reads the outcome from the panel itself.
	 */
	void notifyIdPasswordEvent(
		boolean fOk
		)
	{
		synchronized (this.idpassPanel) {
			idpassPanel.notify();
		}
	}

	/**
	 * Synchronized and null-safe, so both run and stop may call it; the second call finds a null
	 * socket and does nothing.
	 */
	private synchronized void closeConnection() {
		closeSocket(this.logonSocket);
		this.logonSocket = null;
	}

	public boolean getLogonStatus()
	{
		return this.fLogon;
	}

	public String getUserId()
	{
		return this.strUserId;
	}

	public String getPassword()
	{
		return this.strPassword;
	}

	public void run()
	{	
		byte[] byteFlags= new byte[2];
		byte[] byteKeepAlive = new byte[1];

		this.logonSocket = openSocket(hostAddr, hostPort);
		if (this.logonSocket == null) {
			this.fLogon = false;
			synchronized (this) {
				   this.notify();
			}
			return;
		}
		BufferedInputStream in;
		BufferedOutputStream out;
		try {
			in = new BufferedInputStream(this.logonSocket.getInputStream());
			out = new BufferedOutputStream(this.logonSocket.getOutputStream());
		}
		catch (IOException e) {
			closeSocket(this.logonSocket);
			runner = null;
			synchronized (this) {
				   this.notify();
			}
			return;
		}

		try {
			if (negotiate(in, out)) {
				// logon success
				getBytes(in, byteFlags, 2);
				// Any nonzero byte means enabled: the first flag is SSL, the second file transfer.
				this.fSSL = (byteFlags[0] != 0);
				this.fEnableFileTransfer = (byteFlags[1] != 0);
				// if application password protection is enabled, keep the entered user ID, password
				if (this.fAuthenticated)
				{
					// Credentials are kept only when the password exchange ran and succeeded;
					// without protection they become empty strings.
					this.strUserId = this.idpassPanel.getUserId();
					this.strPassword = this.idpassPanel.getPassword();
				}
				else
				{
					this.strUserId = "";
					this.strPassword = "";

				}

				this.fLogon = true;
			}
			else {
				// logon failure
				this.fLogon = false;
			}
		}
		catch (IOException e) {
			// connection lost during negotiation
			remove(this.idpassPanel);
			// Also reached on EOFException from getByte when the server ends the stream.
			this.fLogon = false;
		}

		// Waiters are released only after fLogon and the credentials are final, so they read
		// settled values.
		synchronized (this) {
			   this.notify();
		}

		if (this.fLogon) {
			// keep the connection alive until a write fails
			byteKeepAlive[0] = 0;
			while (putBytes(out, byteKeepAlive, 1)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}

		closeConnection();

		return;
	}

	/**
	 * Returns true when the server reports no password protection, or when the credentials pass
	 * and the server's own digest matches. Returns false on cancel, on result byte 2 or 3, or on a
	 * digest mismatch; any other result byte prompts the user again.
	 */
	private boolean negotiate(
		InputStream in,
		OutputStream out
		) throws IOException
	{
		byte byteBuffer;
		byte[] byteInit = new byte[2];
		short[] shortInitReply = new short[3];
		byte[] byteSeed = new byte[4];
		byte[] byteReply = new byte[36];
		byte[] byteServerDigest = new byte[16];
		byte[] byteTime = new byte[4];
		byte[] byteDigestInput = new byte[24];

		MD5dtoc2 md5 = new MD5dtoc2();

		// send +e
		byteInit[0] = SE_INIT_MAJOR;
		byteInit[1] = SE_INIT_MINOR;
		putBytes(out, byteInit, 2);

		// recv +e, appl pw protection flag
		getShorts(in, shortInitReply, 3);

		// The three reply bytes are read as unsigned values; only the third decides whether the
		// ID/password exchange follows.
		if (shortInitReply[2]==1) { // if app pw protection not enabled, skip all pw processing

			add(this.idpassPanel);
			this.validate();

			// recv +e, random seed 
			getBytes(in, byteSeed, 4);

			while (true) {
				// retries until user cancels or valid logon
				this.idpassPanel.init();
				this.idpassPanel.initFocus();
				// wait user input
				synchronized (this.idpassPanel) {
					try {
						// notifyIdPasswordEvent ends this wait; an empty user ID never notifies,
						// so the worker keeps waiting.
						this.idpassPanel.wait();
					} catch (InterruptedException e) {
					}
				}
				// get user's input
				this.byteUserId = this.idpassPanel.getUserId().getBytes();
				this.bytePassword = this.idpassPanel.getPassword().getBytes();
				if (this.idpassPanel.isOk()) {
					// ok button was hit
					// get system time
					long ltime = System.currentTimeMillis();
					// Only the low 32 bits of the millisecond clock are sent, big-endian: for
					// 0x1234567890AB the bytes are 56 78 90 AB.
					byteTime[0] = (byte) ((ltime >> 24) & 0xff);
					byteTime[1] = (byte) ((ltime >> 16) & 0xff);
					byteTime[2] = (byte) ((ltime >> 8) & 0xff);
					byteTime[3] = (byte) (ltime & 0xff);
					// the digest input has the form:
					//
					// {ltime (4), padded password (16), random seed (4)}
					//
					int i = 0;
					while (i < 4) {
						byteDigestInput[i] = byteTime[i];
						i++;
					}
					int j = 0;
					// Passwords longer than 16 bytes are cut and shorter ones zero-filled, so
					// "abc" becomes 61 62 63 followed by 13 zero bytes.
					while (j < bytePassword.length && j < 16) {	
						byteDigestInput[i + j] = bytePassword[j];
						j++;
					}
					while (j < 16) {
						byteDigestInput[i + j] = 0x00;
						j++;
					}
					for (int n = 0; n < 4; n++) {
						byteDigestInput[20 + n] = byteSeed[n];
					}

					// MD5 digest of byteDigestInput
					byte[] byteDigest = md5.MD5Trans(byteDigestInput);
					// store result to byteReply
					int pos;
					// Reply layout: user ID padded to 16 bytes, the 16-byte digest, then the 4
					// time bytes, 36 in all.
					for (pos = 0;
						pos < byteUserId.length && pos < 16;
						pos++) {
						byteReply[pos] = byteUserId[pos];
					}
					while (pos < 16) {
						byteReply[pos] = 0x00;
						pos++;
					}
					for (int n = 0; n < 16; n++) {
						byteReply[n+16] = byteDigest[n];
					}
					byteReply[32] = byteTime[0];
					byteReply[33] = byteTime[1];
					byteReply[34] = byteTime[2];
					byteReply[35] = byteTime[3];
					// send +e, user id + digest + ltime
					putBytes(out, byteReply, 36);

					// recv +e, AP request ack
					byteBuffer = getByte(in);
					// recv +e, authentication result
					byteBuffer = getByte(in);

					switch (byteBuffer) {
					case 0:
						// success; recv +e, server digest
						getBytes(in, byteServerDigest, 16);
						// check digest: {random seed (4), padded password (16), ltime (4)}
						for (int n = 0; n < 4; n++){
							// The server's proof uses the same parts in reverse order, seed first
							// and time last, so it differs from the digest the client sent.
							byteDigestInput[n] = byteSeed[n];
						}
						int k;
						for (k = 0; k < bytePassword.length && k < 16; k++) {
							byteDigestInput[4 + k] = bytePassword[k];
						}
						while (k<16) {
							byteDigestInput[4+k] = 0x00;
							k++;
						}
						for (int n = 0; n < 4; n++) {
							byteDigestInput[20+n] = byteTime[n];
						}
						byte[] byteExpectedDigest = md5.MD5Trans(byteDigestInput);
						for (int n = 0; n < 16; n++) {
							if (byteExpectedDigest[n] != byteServerDigest[n]) {
								// cannot verify
								this.fAuthenticated = false;
								this.fLogonFail = true;
								remove(this.idpassPanel);
								return false;
							}
						}
						// successfully authenticated
						this.fAuthenticated = true;
						this.fLogonFail = false;
						remove(this.idpassPanel);
						return true;

					case 2:
					case 3:
						// authentication failed
						this.fAuthenticated = false;
						this.fLogonFail = true;
						remove(this.idpassPanel);
						return false;

					// Other result values keep the loop running, so the user is prompted again
					// with the same seed.
					default:
						break;
					}
				}
				else {
					// cancel button was hit -> request network to disconnect
					for (int i = 0; i < 36; i++) {
						// A reply of 36 zero bytes signals cancel; fLogonFail stays false to
						// separate a cancel from a rejected password.
						byteReply[i] = 0;
					}
					putBytes(out, byteReply, 36);
					// authentication failed
					this.fAuthenticated = false;
					this.fLogonFail = false;
					remove(this.idpassPanel);
					return false;
				}
			}
		}
		// password protection not enabled
		this.fLogonFail = false;
		this.fAuthenticated = false;
		return true;
	}

	private Socket openSocket(String host, int port)
	{
		Socket hSocket;

		try {
			hSocket = new Socket(host, port);
		}
		catch (UnknownHostException e) {
			hSocket = null;
		}
		catch (IOException e) {
			hSocket = null;
		} 

		return hSocket;
	}

	private void closeSocket(Socket s)
	{
		try {
			if (s == null)
				return;
			s.close();
		}
		catch (IOException e) {
		}

		return;
	}

	private void getShorts(
		InputStream in,
		short[] shortArray,
		int nElem
		) throws IOException
	{
		int nRead;

		nRead = 0;
		while (nRead < nElem) {
			// Masking with 0xff keeps each value in 0 to 255, so a byte 0xff reads as 255 rather
			// than -1.
			shortArray[nRead] = (short) (getByte(in) & 0xff);
			nRead++;
		}

		return;
	}

	private void getBytes(
		InputStream in,
		byte[] byteArray,
		int nElem
		) throws IOException
	{
		int nRead;

		nRead = 0;
		while (nRead < nElem) {
			byteArray[nRead] = getByte(in);
			nRead++;
		}

		return;
	}

	private byte[] inputBuf = new byte[1];

	private byte getByte(InputStream in) throws IOException
	{
		// End of stream becomes EOFException, an IOException that run treats as a lost connection.
		if (in.read(inputBuf) == -1)
			throw new EOFException();

		return inputBuf[0];
	}

	/**
	 * Flushes each write so the bytes leave at once; an IOException becomes false, which is what
	 * ends the keep-alive loop in run.
	 */
	private boolean putBytes(OutputStream out, byte[] values, int count) {
		try {
			out.write(values, 0, count);
			out.flush();
		}
		catch (IOException p) {
			return false;
		} 

		return true;
	}

}
