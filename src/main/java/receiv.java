import java.io.IOException;
import java.io.InputStream;

public final class receiv implements Runnable {
	
	private final String copyright = "Licensed Materials - Property of Acme " +
		"  26L4430 (C) Copyright Acme Ltd. 1997, 1998 " + 
		"  All rights reserved. " +
		"  US Government Users Restricted Rights Use, duplication or disclosure " +
		"  restricted by GSA ADP Schedule Contract with Acme Ltd.";

	/* Initialize the necessary structures */

	public void initialize(InputStream is) {
		// Only the first call takes effect; while a reader thread exists, later calls are ignored
		// and the old stream is kept.
		if (runner == null) {
			this.is = is;
			count = pos = tail = head = 0;
			fWaitFill = fWaitRoom = false;
			fValid = true;

			runner = new Thread(this);
			runner.start();
		}
	}

	
	/* Once the session is over, set fValid to false and
	 * close the input stream */

	public void terminate() {
		if (runner != null) {
			if (runner.isAlive()) {
				runner.stop();
			}

			runner = null;

			try {
				if (is != null)
					is.close();
			} catch (IOException e) {}
			is = null;

			fValid = false;
		}
	}


	/* Read data from the input stream and pass it
	 * into the buffer when applicable */
	 
	public void run() {
		try {
			for (;fValid;) {
				int length, free;

				// see if we can read and if so, how much
				synchronized (buffer) {
					// One slot always stays empty, so head == tail means empty and this test means
					// full.
					for (;(tail + 1) % buffer.length == head;) {
						fWaitRoom = true;
						buffer.wait();
					}
					// head is read once. Only the consumer moves it, and only forward, so the
					// space worked out from it can only grow meanwhile.
					free = head;
				}

				// free space runs up to the end of the buffer,
				// keeping one byte free in front of head
				if (free <= tail) {
					if (free == 0) {
						// With head at 0, filling to the end would wrap tail to 0 and look empty.
						// For example, tail 262000 leaves 262144 - 262000 - 1 = 143 bytes.
						free = buffer.length - tail - 1;
					} else {
						free = buffer.length - tail;
					}
				} else {
					// tail < head, (head - tail - 1) bytes possible
					free = free - tail - 1;
				}

				// read data into the receive buffer
				length = is.read(buffer, tail, free);

				// EOF
				if (length == -1) {
					// Leaving the loop clears fValid below, which lets a waiting fill() return
					// with no data.
					break;
				}

				// update buffer
				synchronized (buffer) {
					// Wraps to 0 when the read ended exactly at the end of the array.
					tail = (tail + length) % buffer.length;

					// see if we need to notify anyone
					if (fWaitFill) {
						fWaitFill = false;
						buffer.notify();
					}
				}
			}
		} catch (InterruptedException e) {
		} catch (IOException e) {
		}
		// Wake the consumer so it rechecks fValid instead of waiting forever on an empty buffer.
		synchronized (buffer) {
			fValid = false;
			buffer.notify();
		}
	}
	
	
	/* Take up to 4096 bytes out of the receive queue,
	 * this may not be the same as getShort/getByte */
	 
	private void fill() {
		int length;

		synchronized (buffer) {
			try {
				for (;head == tail && fValid;) {
					fWaitFill = true;
					buffer.wait();
				}

				// the stream has ended
				if (head == tail) {
					// Only reached once the reader has stopped; count stays 0 and getByte()
					// returns 0.
					return;
				}

				// read data out of the receive buffer
				if (head < tail) {
					// head < tail
					length = tail - head;
					// Only the contiguous run is taken; bytes past the wrap come on the next call.
					length = length > tmpbuf.length ? tmpbuf.length : length;
				} else {
					// tail < head < buffer.length
					length = buffer.length - head;
					length = length > tmpbuf.length ? tmpbuf.length : length;
				}

				System.arraycopy(buffer, head, tmpbuf, 0, length);
				head = (head + length) % buffer.length;

				// available data
				count = length;
				pos = 0;

				// see if we need to notify anyone
				if (fWaitRoom) {
					fWaitRoom = false;
					buffer.notify();
				}
			} catch (InterruptedException e) {
				fValid = false;
			}
		}
	}


	public void getShorts(short array[], int len) {
		for (int i=0; i<len; i++) {
			// Masking gives 0..255, so byte -1 becomes 255.
			array[i] = (short)(getByte() & 0x00ff);
		}
	}

	public void getBytes(byte array[], int len) {
		for (int i=0; i<len; i++) {
			array[i] = getByte();
		}
	}
	
	public byte getByte() {
		// get data buffer from receive queue
		if (count == 0) {
			fill();
			// A returned 0 can't be told apart from a data byte; isAvailable() tells whether real
			// data was left.
			if (count == 0) {
				// no data is left
				return 0;
			}
		}

		byte value = tmpbuf[pos];

		pos ++;
		count --;

		return value;
	}
	
	public boolean isValid() {
		return fValid;
	}

	// whether any received data is left to read
	public boolean isAvailable() {
		// Data may still sit in tmpbuf (count) or in the ring (head != tail).
		return !(count == 0 && head == tail);
	}


	private InputStream is;
	private Thread runner;
	private byte buffer[] = new byte[256 * 1024];
	private int head = 0, tail = 0;
	private boolean fWaitFill = false, fWaitRoom = false;

	private byte tmpbuf[] = new byte[4096];
	private int count = 0, pos = 0;

	private boolean fValid = false;
}
