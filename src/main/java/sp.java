/*
 * An applet that shows a stream of JPEG frames read over a raw HTTP/1.0 socket. start() reads the
 * parameters and starts the vi thread. That thread sends a GET with Basic authorization, scans the
 * bytes for the FF D8 start and FF D9 end markers, and copies each frame into a growable array. It
 * then decodes the frame into jpgImg, calls repaint and blocks in waitForSyn1 until paint calls
 * ReleaseSyn1, so frames pass to the UI one at a time through Syn1 and waitSyn1. stop() sets
 * pushStop, which the reader checks before handling each byte and each time it reconnects; when it
 * sees the flag it closes its socket and ends.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;

public final class sp extends MyAp implements Runnable {
	URL codeBase;
	MediaTracker mTracker;
	Image noVideo;
	/**
	 * The latest decoded frame: the reader thread replaces it and paint draws it.
	 */
	Image jpgImg;
	String userName;
	String password;
	String host;
	int port;
	String path;
	String cgi;
	String textURL;

	/**
	 * Reader thread. bptr is a cursor into Buffer, which holds the current chunk of DATA_SIZE
	 * bytes. hptr is the write position in Heads, for bytes before a frame start, and jptr is the
	 * write position in jpeg, for the frame being built.
	 */
	public static class vi extends Thread {
		private final sp owner;
		String httpString, str, strings, auth;
		String userName, password;
		InputStream in;
		BufferedReader inb;
		DataOutputStream out;
		Socket httpSocket;
		byte b[], Heads[], jpeg[], Buffer[];
		int waitTime, DATA_SIZE, imgLen, rem, pos, MAX_BUFFER,
				MaxWait, MinWait;
		boolean cont, Connected, giveup, End, noVideo;
		int hsize, lenB, lenE, bptr, hptr, jptr;
		byte bFF, bD8, bD9;

		/**
		 * Replaces any earlier socket with a new one to owner.host:owner.port and sends the
		 * request. It returns false if the socket can't be made or the send fails, and run then
		 * treats the connection as down.
		 */
		public boolean ConnectInit() {
			userName = "USERNAME";
			password = "PASSWORD";
			String t = userName + ":" + password;

			// The credentials are Base64-encoded as "user:password" and sent after the GET line as
			// an HTTP Basic Authorization header.
			auth = owner.encodeBase64(t);
			httpString = "GET " + owner.cgi + " HTTP/1.0\r\n";
			httpString = httpString + "Authorization: Basic " + auth + "\r\n";

			// The empty line ends the header block of the request.
			httpString = httpString + "\r\n";
			if (httpSocket != null) {
				try {
					httpSocket.close();
				} catch (Exception e) {
					System.out.println("socket close failed");
				}
			}
			httpSocket = null;
			try {
				httpSocket = new Socket(owner.host, owner.port);
				out = new DataOutputStream(new BufferedOutputStream(httpSocket.getOutputStream()));
				in = new BufferedInputStream(httpSocket.getInputStream(), MAX_BUFFER);

				in = httpSocket.getInputStream();
				inb = new BufferedReader(new InputStreamReader(httpSocket.getInputStream()));
			} catch (Exception e) {
				System.out.println("create socket failed:");

			}
			if (httpSocket == null) {
				return false;
			}

			try {
				// Read timeout in milliseconds; Recv doubles waitTime after a failed read, up to
				// MaxWait, but the new value only applies on the next connect.
				httpSocket.setSoTimeout(waitTime);
				out.writeBytes(httpString);
				out.flush();
			} catch (Exception e) {
				System.out.println("send request failed");
				return false;
			}
			return true;
		}

		/**
		 * Reads up to MAX_BUFFER bytes into Buffer, sets DATA_SIZE to the count and puts bptr back
		 * at 0. It returns false on a closed socket, a timeout or other read error, or at end of
		 * stream; after an exception DATA_SIZE keeps its old value.
		 */
		public boolean Recv() {
			int rcv = 0;
			boolean connected = true;
			try {
				Thread.sleep(4);

				DATA_SIZE = in.read(Buffer, 0, MAX_BUFFER);
			} catch (SocketException e) {
				System.out.println("sokcet was closed in.read");
				connected = false;
			} catch (Exception e) {
				// Starting from 1000 ms this gives 2000, 4000 and so on up to 128000, then stays
				// at 160000.
				waitTime = Math.min(waitTime * 2, MaxWait);
				System.out.println("read packet failed, DATA_SIZE=" + DATA_SIZE);
				System.out.println("waitTime = " + waitTime);
				connected = false;
			}
			// A read of -1 means end of stream: it marks noVideo and the connection is lost; a
			// frame that ends right before it is still shown.
			if (DATA_SIZE == -1) {
				noVideo = true;
				connected = false;
			} else
				noVideo = false;
			bptr = 0;
			return connected;

		}

		public void Back() {
			jptr--;
			jpeg[jptr] = 0x00;
		}

		/**
		 * Moves the cursor one byte and moves both hptr and jptr. With DATA_SIZE 100, bptr runs 0
		 * to 99, and the step past 99 reads a new chunk; the result is false only if that read
		 * fails.
		 */
		public boolean NextBoth() {
			boolean connected = true;
			if (bptr < DATA_SIZE - 1)
				bptr++;
			else {
				connected = Recv();
				bptr = 0;
			}
			jptr++;
			hptr++;
			return connected;
		}

		/**
		 * Drops the 0xFF that was put into Heads just before the FF D8 start marker was
		 * recognised.
		 */
		public void BackH() {
			hptr--;
			Heads[hptr] = 0x00;
		}

		/**
		 * Clears cont and Connected so both loops in run end, closes the socket, and sets coreStop
		 * on the owner.
		 */
		public void VStop() {
			System.out.println("video thread stop---");

			cont = false;
			Connected = false;
			End = true;
			try {
				httpSocket.close();
				httpSocket = null;
			} catch (Exception e) {
				System.out.println("Close HTTP Socket");
			}
			owner.coreStop = true;
		}

		/**
		 * Like NextBoth, but moves only hptr, for bytes that belong to the header.
		 */
		public boolean NextH() {
			boolean connected = true;
			if (bptr < DATA_SIZE - 1) {
				bptr++;
			} else {
				connected = Recv();
				bptr = 0;
			}
			hptr++;
			return connected;
		}

		public void run() {
			System.out.println("video thread start");

			waitTime = 1000;
			MaxWait = 160000;
			MinWait = 1000;
			out = null;
			in = null;
			// Heads has room for 500 bytes, but header bytes stop being stored at 300.
			Heads = new byte[500];
			Buffer = new byte[MAX_BUFFER];
			int baseSize = 100000;
			int sizeFactor = 1;
			// The frame buffer starts at 100000 bytes and grows by 100000 each time a frame
			// overflows it.
			jpeg = new byte[baseSize * sizeFactor];
			cont = true;
			Connected = false;
			while (cont) {
				if (owner.pushStop) {
					VStop();
					break;
				}
				if (Connected == false && cont == true) {
					// A new connection starts a new header and frame.
					hptr = 0;
					jptr = 0;
					Connected = ConnectInit();
				}
				Connected = Recv(); // Read HTTP Header and JPEG Header
				while (Connected) {
					if (owner.pushStop) {
						VStop();
						break;
					}

					// A frame that fills jpeg is dropped, and the connection is redone with every
					// position reset.
					if (jptr >= baseSize * sizeFactor) {
						Connected = false;
						bptr = 0;
						hptr = 0;
						jptr = 0;
						break;
					}

					// A 0xFF may begin the FF D8 start marker, so it is stored in both Heads and
					// jpeg until the next byte decides which it belongs to.
					if (Buffer[bptr] == bFF && Connected == true) {
						str = new String(Heads);
						Heads[hptr] = Buffer[bptr];
						jpeg[jptr] = Buffer[bptr];
						Connected = NextBoth();
						// Header bytes never leave jptr moved forward, so FF D8 lands at the very
						// start of jpeg.
						if (Buffer[bptr] == bD8 && Connected == true) {
							jpeg[jptr] = Buffer[bptr];
							BackH();
							resetHead();
							Connected = Next();
							End = false;
							while (!End && Connected) {
								// A 0xFF in or past the last place of jpeg leaves no room for the
								// marker byte after it, so it is appended below, where jpeg grows.
								if (Buffer[bptr] == bFF && Connected && jptr < jpeg.length - 1) {
									jpeg[jptr] = Buffer[bptr];
									Connected = Next();
									// 0xFF followed by 0xD9 is the JPEG end marker; the frame is
									// complete once the byte after it can be read or the stream
									// ends there.
									if (Buffer[bptr] == bD9 && Connected) {
										jpeg[jptr] = Buffer[bptr];
										Connected = Next();
										/* ----------------- EOI Reached, End of JPEG Image ----------------- ! */
										if (Connected || noVideo) {
											try {
												if (owner.jpgImg != null) {
													owner.jpgImg.flush();
													owner.jpgImg = null;
												}
												owner.jpgImg = owner.toolkit.createImage(jpeg);

											} catch (Exception e) {
												System.out.println("jpgImg=");

											}

											try {
												// Waiting for the decode means paint draws a
												// complete frame. statusID with load true then
												// reports whether decoding finished without error.
												owner.mTracker.addImage(owner.jpgImg, 0);
												owner.mTracker.waitForAll();
											} catch (Exception e) {
												System.out.println("mTracker add image error");
											}
											try {
												owner.imgError = !(owner.mTracker.statusID(0, true) == MediaTracker.COMPLETE);
											} catch (Exception e) {
												owner.imgError = true;
												System.out.println("mtracker complete judged error");
											}
											if (owner.imgError == false) {
												owner.repaint();
												// Blocks this thread until paint calls ReleaseSyn1,
												// so jpgImg is not replaced while it is being drawn.
												owner.waitForSyn1();
											} else {
												// A frame that fails to decode drops the connection,
												// and run reconnects on its next pass.
												Connected = false;
												try {
													owner.mTracker.removeImage(owner.jpgImg, 0);
												} catch (Exception e) {
													System.out.print("mTrack remove error");
												}
												System.out.println("Jpeg Image is not ready or something wrong");
												System.gc();
											}
											jptr = 0;
											End = true;
										} // if Stream_End Check

										// The stream ended just after a frame: wait 200 ms and
										// reconnect.
										if (noVideo) {
											try {

												Thread.sleep(200);
												Connected = false;
											} catch (Exception e) {
												System.out.println("no video sleep failed");
											}
										}

									} // if IMGEND Check
									else {
										try {
											jpeg[jptr] = Buffer[bptr];
											Connected = Next();
										} catch (Exception e) {
											// Writing past the end of jpeg throws
											// ArrayIndexOutOfBoundsException. The array then grows
											// by baseSize, for example from 100000 to 200000
											// bytes, and the current frame is lost as the
											// connection restarts.
											sizeFactor = sizeFactor + 1;
											jpeg = new byte[baseSize * sizeFactor];
											Connected = false;
											bptr = 0;
											hptr = 0;
											jptr = 0;
											System.out.println("buffer exceed. re-Init.");
											break;
										}
									}
								} // FF Check
								else // Need to Append JPEG Data
								{
									try {
										jpeg[jptr] = Buffer[bptr];
										Connected = Next();
									} catch (Exception e) {
										// Same growth and restart as for a 0xFF byte that
										// overflows jpeg.
										sizeFactor = sizeFactor + 1;
										jpeg = new byte[baseSize * sizeFactor];
										Connected = false;
										bptr = 0;
										hptr = 0;
										jptr = 0;
										System.out.println("buffer exceed. re-Init.");
										break;
									}
								}
							} // while
						} // if Header Continue
						else // Need to Append Header
						{
							Heads[hptr] = Buffer[bptr];
							Connected = NextH();
							// NextBoth moved jptr forward for the 0xFF; stepping back and clearing
							// that byte keeps header bytes out of jpeg.
							Back();
						}
					} // FF Check
					else // Need to Append Header
					{
						// With no frame start found within 300 header bytes, the stream is treated
						// as broken and reconnected.
						if (hptr >= 300) {
							System.out.println("Missing FFD9, reconnect.. Connected=" + Connected);
							Connected = false;
							hptr = 0;
						} else {
							Heads[hptr] = Buffer[bptr];
							Connected = NextH();
						}
					}
				}
			} // while cont
			System.out.println("trace to end of start of video");

		}

		public void resetHead() {
			for (int i = 0; i < Heads.length; i++) {
				Heads[i] = 0x00;
			}
			hptr = 0;
		}

		/**
		 * Like NextBoth, but moves only jptr, for bytes of the frame.
		 */
		public boolean Next() {
			boolean connected = true;
			if (bptr < DATA_SIZE - 1)
				bptr++;
			else {
				connected = Recv();
				bptr = 0;
			}
			jptr++;
			return connected;
		}

		public vi(sp parent) {
			owner = parent;
			httpSocket = null;
			// The most bytes that a single Recv reads.
			MAX_BUFFER = 15140;
			noVideo = true;
			hsize = 100;
			lenB = 56;
			lenE = 62;
			bptr = 0;
			hptr = 0;
			jptr = 0;

			// These are stored as signed bytes so they compare directly with Buffer entries;
			// (byte) 0xFF is -1.
			bFF = (byte) 0xFF;
			bD8 = (byte) 0xD8;
			bD9 = (byte) 0xD9;
		}
	} // class vi

	/**
	 * pushStop makes the reader close its socket. core is set to null so that a later start()
	 * creates a new thread.
	 */
	public void stop() {
		pushStop = true;
		System.gc();
		if (video1 != null) {
			try {
				pushStop = true;
			} catch (Exception e) {
				System.out.println("stop video failed");
			}
		} else
			System.out.println("video thread is null");
		System.gc();
		if (core != null) {
			core.stop();
			super.stop();
			core = null;
			System.out.println("Stop applet S1...");
			destroy();
		} else
			System.out.println("core thread is null");
	}

	/**
	 * Removing the drawn frame from tracker id 0 means the next waitForAll waits only on the new
	 * frame. Clearing waitSyn1 and calling notifyAll wakes the reader.
	 */
	public void ReleaseSyn1() {
		synchronized (Syn1) {
			try {
				waitSyn1 = false;
				mTracker.removeImage(jpgImg, 0);
				Syn1.notifyAll();
			} catch (Exception e) {
				System.out.println("unlock Sync1 failed");
			}
		}
	}

	/**
	 * The loop re-checks the flag after every wakeup. Setting it back to true makes the next call
	 * block until the next paint.
	 */
	public void waitForSyn1() {
		synchronized (Syn1) {
			try {
				while (waitSyn1)
					Syn1.wait();
				waitSyn1 = true;
			} catch (Exception e) {
				System.out.println("waitSync1 object wait failed");
			}
		}
	}

	/**
	 * Draws the frame, shows a running average frame rate in the status bar, then frees the reader
	 * for the next frame.
	 */
	public synchronized void paint(Graphics g) {
		t2 = (int) System.currentTimeMillis();

		try {
			Thread.sleep(200);
			// A value of 1 draws the frame at its natural size; anything else scales it to the
			// width and height parameters over white.
			if (fixsize == 1) //fixsize=1
				g.drawImage(jpgImg, 0, 0, null);
			else
				g.drawImage(jpgImg, 0, 0, ap_width, ap_height, Color.white, null);
		} catch (Exception e) {
			System.out.println("paint error");
		}

		if (t1 != 0) {
			tTime = tTime + (t2 - t1);
			if (tTime != 0) {
				tCount++;
				try {
					// With paints 250 ms apart, after four intervals tTime is 1000 and tCount is
					// 4, so avTime is 250 and the status reads 4. An avTime of 0 throws
					// ArithmeticException, which the catch below logs.
					avTime = tTime / tCount;
					showStatus("Frame Rate=" + 1000 / avTime);
				} catch (Exception e) {
					System.out.println("t1=" + t1 + " t2=" + t2);
					System.out.println("tTime=" + tTime + " tCount=" + tCount + " avTime=" + avTime);
				}
				// After 101 samples the average restarts from the latest interval alone.
				if (tCount == 101) {
					tTime = (t2 - t1);
					tCount = 1;
				}
			}

		}
		// The first paint only records t1, so it never reports a rate.
		t1 = t2;
		ReleaseSyn1();
	} // paint

	Toolkit toolkit = Toolkit.getDefaultToolkit();

	Thread core = null;
	Thread video1 = null;
	boolean imgError;
	boolean AppletError = false;
	Object Syn1 = new Object();
	/**
	 * True means the reader must wait for paint before it continues.
	 */
	boolean waitSyn1 = true;
	boolean pushStop = false;
	boolean coreStop = false;

	int fixsize = 0;

	int ap_width, ap_height;
	int t1 = 0;
	int t2;
	int avTime;
	int tTime = 0;
	int tCount = 0;

	/**
	 * Prints len bytes as two-digit hex, 16 per line, with "- " after the eighth. (byte) 0xD8 is
	 * -40, which toHexString gives as "ffffffd8", and this is cut down to "d8".
	 */
	public void showBuffer(byte buffer[], int len) {
		int cnt = 1;
		String Str1 = "";
		for (int i = 0; i < len; i++) {
			Str1 = Integer.toHexString(buffer[i]);
			int nlen = Str1.length();
			if (nlen == 1)
				Str1 = "0" + Str1;
			if (nlen > 2)
				Str1 = Str1.substring(nlen - 2, nlen);
			if (cnt++ == 16) {
				cnt = 1;
				System.out.println(Str1 + " ");
			} else {
				System.out.print(Str1 + " ");
			}
			if (cnt == 9)
				System.out.print("- ");
		}
	}

	/**
	 * Skips the background clear done by the default update, so each frame is drawn straight over
	 * the last.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void run() {

	}

	/**
	 * Each call starts a new vi reader thread.
	 */
	public void start() {
		cgi = getParam("cgi", cgi);
		fixsize = getParam("fixsize", fixsize);
		ap_width = getParam("width", ap_width);
		ap_height = getParam("height", ap_height);

		codeBase = getCodeBase();
		System.out.println("CodeBase=" + codeBase);

		host = this.getParam("host", host);
		// If no port parameter is given, the HTTP default of 80 is used.
		port = this.getParam("port", 80);
		path = codeBase.getFile();

		mTracker = new MediaTracker(this);
		// A start after stop() streams again.
		pushStop = false;
		if (core == null) {
			core = new Thread(this);
			super.start();
			core.start();
			System.out.println("Start applet sp...");
		} else
			System.out.println("core exist, not null");
		video1 = new vi(this);
		video1.start();
		video1.setName("video");
	}

	/**
	 * Gathers three character codes into l, then writes them out as four 6-bit indexes into b,
	 * high bits first. "ab" is 0x61 0x62; shifted to 0x616200 it gives indexes 24, 22, 8, and a
	 * pad, which is "YWI=".
	 */
	public String encodeBase64(String c)

	{

		String r = "";

		// The 64 Base64 symbols, followed by '=' at index 64, which is used for padding.
		String b = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

		int n = -1, m = 0;

		long l = 0;

		int[] v = new int[4];

		int i = c.length(), p;

		while (++n < i) {

			p = c.charAt(n);

			// When a fourth character arrives, the three already gathered are written out and l
			// restarts with this character.
			if (m++ > 2) {

				for (m = 0; m < 4; v[m++] = (int) (l & 63), l >>= 6)

					;

				for (m = 3; m >= 0; --m) {

					r = r + b.charAt(v[m]);

				}

				m = 1;

				l = p;

			} else {

				l = (l << 8) + p;

			}

		}

		// one trailing character: pad with two '='
		if (m == 1) {

			l <<= 16;

			for (m = 0; m < 4; v[m++] = (int) (l & 63), l >>= 6)

				;

			// Index 64 selects '=' in b.
			v[0] = 64;

			v[1] = 64;

		}

		if (m == 2) {

			l <<= 8;

			for (m = 0; m < 4; v[m++] = (int) (l & 63), l >>= 6)

				;

			v[0] = 64;

		}

		// Three characters left need no padding.
		if (m == 3)

			for (m = 0; m < 4; v[m++] = (int) (l & 63), l >>= 6)

				;

		// m is 0 here only for empty input, which returns an empty string.
		if (m != 0)

			for (m = 3; m >= 0; --m) {

				r = r + b.charAt(v[m]);

			}

		return r;

	} // End of Encode

}
