import java.io.IOException;
import java.io.OutputStream;

/**
 * Events are queued in a 4096-byte ring drained by the sender thread, but special events are
 * written straight to the stream, so they can overtake queued events.
 */
public final class sender implements Runnable {
	
	private final String copyright = "Licensed Materials - Property of Acme " +
		"  26L4430 (C) Copyright Acme Ltd. 1997, 1998 " +
		"  All rights reserved. " +
		"  US Government Users Restricted Rights Use, duplication or disclosure " +
		"  restricted by GSA ADP Schedule Contract with Acme Ltd.";

	/* Initialize the necessary structures and send
	 * a Special Event for 'INIT' */

	public void initialize(OutputStream os) {
		if (runner == null) {
			this.os = os;
			tail = head = 0;
			fWait = false;

			fValid = true;

			// spawn sender thread
			runner = new Thread(this);
			runner.start();

			// send 'INIT' special event
			synchronized (special) {
				// The INIT event is two bytes, major then minor, written directly rather than
				// queued.
				special[0] = SE_INIT_MAJOR;
				special[1] = SE_INIT_MINOR;
				writeBytes(special, 0, 2);
			}
		}
	}


	/* Send a Special Event for 'TERMINATE'
	 * before closing streams and variables */

	public void terminate() {
		if (runner != null) {
			// send 'TERMINATE' special event
			sendSpecialEvent(SE_TERMINATE, (byte)0);

			if (runner.isAlive()) {
				runner.stop();
			}

			runner = null;

			try {
				if (os != null)
					os.close();
			} catch (IOException e) {}
			os = null;

			fValid = false;
		}
	}


	/* Send the buffered events down to the server
	 * via the output stream */
	 
	public void run() {
		try {
			for (;fValid;) {
				int stop;
				
				// wait until there are data
				synchronized (buffer) {
					for (;tail == head;) {
						fWait = true;
						buffer.wait();
					}

					// Producers never touch bytes between head and tail, so they can be written
					// outside the lock.
					stop = tail;
				}

				// send buffered data out
				if (stop > head) {
					// head < stop
					writeBytes(buffer, head, stop - head);
				} else if (stop < head) {
					// stop < head <= buffer.length
					writeBytes(buffer, head, buffer.length - head);

					// 0 <= stop < head
					if (stop != 0)
						writeBytes(buffer, 0, stop);
				} else {
					// head == stop
					continue;
				}

				// head moves only after the write, so producers can't overwrite bytes still being
				// sent.
				synchronized (buffer) {
					// update buffer
					head = stop;
				}
			}
		} catch (InterruptedException e) {}
		fValid = false;
	}


	/* Put the event info into send buffer */

	private synchronized void putBytes(byte array[], int len) {
		int start;

		synchronized (buffer) {
			// Space can only grow while copying, since only the sender thread moves head.
			start = head;
		}

		if (tail >= start) {
			int avail = buffer.length - tail;

			// One byte stays free in front of head. For example, tail 4000 and head 100 accept up
			// to 195 bytes, leaving tail at 99. An event that doesn't fit is dropped whole, never
			// cut.
			if (len >= avail + start) {
				// abandon data which is too big for buffer
				return;
			}

			if (len <= avail) {
				System.arraycopy(array, 0, buffer, tail, len);
			} else {
				System.arraycopy(array, 0, buffer, tail, avail);
				// The rest of the event wraps to the front of the array.
				System.arraycopy(array, avail, buffer, 0, len - avail);
			}
		} else {
			// For example, tail 10 and head 20 accept at most 9 bytes.
			if (len >= start - tail) {
				// abandon data which is too big for buffer
				return;
			}

			System.arraycopy(array, 0, buffer, tail, len);
		}

		// tail is published only after the copy, so the sender thread never sees unwritten bytes.
		synchronized (buffer) {
			// update buffer
			tail = (tail + len) % buffer.length;

			// wake up the sender thread
			if (fWait) {
				fWait = false;
				buffer.notify();
			}
		}
	}

	void writeBytes(byte buf[], int pos, int len) {
		try {
			// Locking os keeps direct special events from interleaving with buffered data. A
			// failed write marks the sender invalid and its data is lost.
			synchronized (os) {
				os.write(buf, pos, len);
				os.flush();
			}
		} catch (IOException e) {
			fValid = false;
		}
	}
	
	public boolean isValid() {
		return fValid;
	}


	
	// ------------- Special Events -------------

	public void sendSpecialEvent(byte code, byte detail) {
		synchronized (special) {
			// code fills the low nibble and detail the high one; only detail's low 4 bits survive.
			// For example, code 7 and detail 2 give 0x27.
			special[0] = (byte)(code | (detail << 4));
			writeBytes(special, 0, 1);
		}
	}

	public void watchDogTimer() {
		sendSpecialEvent(SE_WATCHDOGTIMER, (byte)0);
	}


	
	// ------------ Control Events --------------


	public void sendControlEvent(byte code, byte detail) {
		// control is shared; putBytes copies it into the ring before the lock is released.
		synchronized (control) {
			control[0] = (byte)(code | (detail << 4));
			putBytes(control, 1);
		}
	}
	
	public void control(byte param) {
		sendControlEvent(CE_CONTROL, param);
	}
	
	public void debugOut(byte param) {
		sendControlEvent(CE_DEBUGOUT, param);
	}
	
	public void lrm(byte param) {
		sendControlEvent(CE_LRM, param);
	}
	
	

	// ------------ Keyboard events -------------

	public void sendKeyEvent(byte keyAction, byte state, byte keyCode) {
		input[0] = keyAction;
		input[1] = keyCode;
		// Only the low 7 bits of state are sent.
		input[2] = (byte)(state & 0x007f);
		putBytes(input, 3);
	}

	// value = 0x08
	public void keyPress(byte state, byte keyCode) {
		sendKeyEvent(KE_PRESS, state, keyCode);
	}

	// value = 0x09
	public void keyRelease(byte state, byte keyCode) {
		sendKeyEvent(KE_RELEASE, state, keyCode);
	}


	
	// ------------- Mouse Events ---------------

	public void sendMouseEvent(byte buttonAction, byte state) {
		input[0] = buttonAction;
		input[1] = state;
		putBytes(input, 2);
	}

	// value = 0x02
	public void mouseDown1(byte state) {
		sendMouseEvent(ME_DOWN1, state);
	}

	// value = 0x03
	public void mouseUp1(byte state) {
		sendMouseEvent(ME_UP1, state);
	}

	// value = 0x0a
	public void mouseDown2(byte state) {
		sendMouseEvent(ME_DOWN2, state);
	}

	// value = 0x0b
	public void mouseUp2(byte state) {
		sendMouseEvent(ME_UP2, state);
	}

	// value = 0x0c
	public void mouseDown3(byte state) {
		sendMouseEvent(ME_DOWN3, state);
	}

	// value = 0x0d
	public void mouseUp3(byte state) {
		sendMouseEvent(ME_UP3, state);
	}


	// value = 0x04, 0x05
	public void sendMouseMotionEvent(byte motionAction, short dx, short dy) {
		input[0] = motionAction;
		input[1] = (byte)(dx & 0xff);
		input[2] = (byte)(dy & 0xff);

		// combine the high ord bits of dx/dy with one byte
		dx &= 0x0f00;
		dy &= 0x0f00;
		// Each delta goes out as 12 bits: the low 8 in bytes 1 and 2, bits 8-11 of dx in the low
		// nibble of byte 3 and of dy in its high nibble. For example, dx 0x123 and dy 0x456 give
		// 0x23, 0x56, 0x41; -1 gives 0xFF and nibble 0xF.
		input[3] = (byte)((dx >> 8) | (dy >> 4));
		putBytes(input, 4);
	}

	// value = 0x04
	public void mouseMove(short dx, short dy) {
		sendMouseMotionEvent(MME_MOVE, dx, dy);
	}

	// value = 0x05
	public void mouseDrag(short dx, short dy) {
		sendMouseMotionEvent(MME_DRAG, dx, dy);
	}

	public void mouseEnter() {
		// does nothing
	}

	public void mouseExit() {
		// does nothing
	}


	public static final byte SE_INIT_MAJOR = 5;
	public static final byte SE_INIT_MINOR = 0;
	public static final byte SE_TERMINATE = 1;
	public static final byte SE_WATCHDOGTIMER = 15;

	public static final byte CE_DEBUGOUT = 6;
	public static final byte CE_CONTROL = 7;
	public static final byte CE_LRM = 14;

	public static final byte KE_PRESS = 8;
	public static final byte KE_RELEASE = 9;

	public static final byte ME_DOWN1 = 2;
	public static final byte ME_UP1 = 3;
	public static final byte ME_DOWN2 = 10;
	public static final byte ME_UP2 = 11;
	public static final byte ME_DOWN3 = 12;
	public static final byte ME_UP3 = 13;

	public static final byte MME_MOVE = 4;
	public static final byte MME_DRAG = 5;
	

	private OutputStream os;
	private Thread runner;

	private byte buffer[] = new byte[4096];
	private int head = 0, tail = 0;
	private boolean fWait = false;

	private boolean fValid = false;

	private byte special[] = new byte[2];
	private byte control[] = new byte[1];
	private byte input[] = new byte[4];
}
