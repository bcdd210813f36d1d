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

	void notifyIdPasswordEvent(
		boolean fOk
		)
	{
		synchronized (this.idpassPanel) {
			idpassPanel.notify();
		}
	}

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
		byte[] byteArray2= new byte[2];
		byte[] byteArray1 = new byte[1];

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
				getBytes(in, byteArray2, 2);
				this.fSSL = (byteArray2[0] != 0);
				this.fEnableFileTransfer = (byteArray2[1] != 0);
				// if application password protection is enabled, keep the entered user ID, password
				if (this.fAuthenticated)
				{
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
			this.fLogon = false;
		}

		synchronized (this) {
			   this.notify();
		}

		if (this.fLogon) {
			// keep the connection alive until a write fails
			byteArray1[0] = 0;
			while (putBytes(out, byteArray1, 1)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}

		closeConnection();

		return;
	}

	private boolean negotiate(
		InputStream in,
		OutputStream out
		) throws IOException
	{
		byte byteBuffer;
		byte[] byteArray2 = new byte[2];
		short[] shortArray3 = new short[3];
		byte[] byteArray4 = new byte[4];
		byte[] byteArray36 = new byte[36];
		byte[] byteArray16 = new byte[16];
		byte[] byteArray4B = new byte[4];
		byte[] byteArray24 = new byte[24];

		MD5dtoc2 md5 = new MD5dtoc2();

		// send +e
		byteArray2[0] = SE_INIT_MAJOR;
		byteArray2[1] = SE_INIT_MINOR;
		putBytes(out, byteArray2, 2);

		// recv +e, appl pw protection flag
		getShorts(in, shortArray3, 3);

		if (shortArray3[2]==1) { // if app pw protection not enabled, skip all pw processing

			add(this.idpassPanel);
			this.validate();

			// recv +e, random seed 
			getBytes(in, byteArray4, 4);

			while (true) {
				// retries until user cancels or valid logon
				this.idpassPanel.init();
				this.idpassPanel.initFocus();
				// wait user input
				synchronized (this.idpassPanel) {
					try {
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
					byteArray4B[0] = (byte) ((ltime >> 24) & 0xff);
					byteArray4B[1] = (byte) ((ltime >> 16) & 0xff);
					byteArray4B[2] = (byte) ((ltime >> 8) & 0xff);
					byteArray4B[3] = (byte) (ltime & 0xff);
					// digest input byteArray24 has the form:
					//
					// {ltime (4), padded password (16), random seed (4)}
					//
					int i = 0;
					while (i < 4) {
						byteArray24[i] = byteArray4B[i];
						i++;
					}
					int j = 0;
					while (j < bytePassword.length && j < 16) {	
						byteArray24[i + j] = bytePassword[j];
						j++;
					}
					while (j < 16) {
						byteArray24[i + j] = 0x00;
						j++;
					}
					for (int n = 0; n < 4; n++) {
						byteArray24[20 + n] = byteArray4[n];
					}

					// MD5 digest of byteArray24
					byte[] byteDigest16 = md5.MD5Trans(byteArray24);
					// store result to byteArray36
					int pos_BLANK;
					for (pos_BLANK = 0;
						pos_BLANK < byteUserId.length && pos_BLANK < 16;
						pos_BLANK++) {
						byteArray36[pos_BLANK] = byteUserId[pos_BLANK];
					}
					while (pos_BLANK < 16) {
						byteArray36[pos_BLANK] = 0x00;
						pos_BLANK++;
					}
					for (int n = 0; n < 16; n++) {
						byteArray36[n+16] = byteDigest16[n];
					}
					byteArray36[32] = byteArray4B[0];
					byteArray36[33] = byteArray4B[1];
					byteArray36[34] = byteArray4B[2];
					byteArray36[35] = byteArray4B[3];
					// send +e, user id + digest + ltime
					putBytes(out, byteArray36, 36);

					// recv +e, AP request ack
					byteBuffer = getByte(in);
					// recv +e, authentication result
					byteBuffer = getByte(in);

					switch (byteBuffer) {
					case 0:
						// success; recv +e, server digest
						getBytes(in, byteArray16, 16);
						// check digest: {random seed (4), padded password (16), ltime (4)}
						for (int n = 0; n < 4; n++){
							byteArray24[n] = byteArray4[n];
						}
						int k;
						for (k = 0; k < bytePassword.length && k < 16; k++) {
							byteArray24[4 + k] = bytePassword[k];
						}
						while (k<16) {
							byteArray24[4+k] = 0x00;
							k++;
						}
						for (int n = 0; n < 4; n++) {
							byteArray24[20+n] = byteArray4B[n];
						}
						byte[] byteDigest16Again = md5.MD5Trans(byteArray24);
						for (int n = 0; n < 16; n++) {
							if (byteDigest16Again[n] != byteArray16[n]) {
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

					default:
						break;
					}
				}
				else {
					// cancel button was hit -> request network to disconnect
					for (int i = 0; i < 36; i++) {
						byteArray36[i] = 0;
					}
					putBytes(out, byteArray36, 36);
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
		if (in.read(inputBuf) == -1)
			throw new EOFException();

		return inputBuf[0];
	}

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
