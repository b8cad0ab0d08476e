/*
 * Tests the sp video applet and the MyAp parameter helpers against a loopback Camera thread that
 * answers each connection with canned HTTP bytes. hosted gives an applet one proxy that acts as
 * both its stub and its context, and it records every showStatus text. started points sp at the
 * Camera through host, port and cgi parameters and starts it. awaitFrame and paint take turns with
 * the video thread, so a test can step through frames one at a time. end must run last, so that no
 * video thread outlives its test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.Test;

public class spTest {
	/**
	 * The boundary is "b", so each part in these replies opens with "--b".
	 */
	static final String HEAD = "HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=b\r\n\r\n";

	/**
	 * Other threads add to this list while the test thread streams over it in await, so it must be
	 * a concurrent list.
	 */
	final List<String> status = new CopyOnWriteArrayList<>();
	Image drawn;

	/** A camera on loopback: the n-th connection gets replies[n] (after the last, the last again), then is closed. */
	static class Camera extends Thread {
		final ServerSocket server;
		final byte[][] replies;
		final List<String> requests = new CopyOnWriteArrayList<>();
		/**
		 * Only the camera thread increments this, and the test thread reads it, hence volatile.
		 */
		volatile int connections;

		Camera(byte[]... replies) throws Exception {
			this.replies = replies;
			// Port 0 lets the system pick a free port. Tests read the chosen port with
			// getLocalPort.
			server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			setDaemon(true);
			start();
		}

		public void run() {
			// Closing the server makes accept throw. The catch swallows that, and this check then
			// ends the loop.
			while (!server.isClosed()) {
				try (Socket c = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
					// The whole request header is read up to its blank line before replying.
					// Closing the socket afterwards ends the stream, which is what makes sp
					// reconnect.
					for (String line; (line = in.readLine()) != null && !line.isEmpty();)
						requests.add(line);
					// With 5 replies, connections 0 to 4 get replies[0] to replies[4], and every
					// later connection gets replies[4] again.
					c.getOutputStream().write(replies[Math.min(connections++, replies.length - 1)]);
				} catch (Exception e) {
				}
			}
		}
	}

	static byte[] reply(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts)
			out.write(part instanceof String ? ((String) part).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) part);
		return out.toByteArray();
	}

	/** One multipart part holding a JPEG frame of the given width; it ends at the 0xFF 0xD9 marker. */
	static byte[] frame(int width) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The image is all black and 8 pixels high. Only its width tells the tests which frame was
		// decoded.
		ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		return reply("\r\n--b\r\nContent-Type: image/jpeg\r\n\r\n", jpeg.toByteArray());
	}

	/** Hands the applet a host that gives it these parameters and records showStatus. */
	<T extends MyAp> T hosted(T applet, String... params) throws Exception {
		Map<String, String> map = new HashMap<>();
		// Parameters come as name, value pairs. An odd count makes params[i + 1] throw.
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		URL codeBase = new URL("http://127.0.0.1/");
		// getAppletContext returns the same proxy, so showStatus calls made on the context reach
		// status.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameter":
						return map.get(args[0]);
					case "getCodeBase":
						return codeBase;
					case "getAppletContext":
						return proxy;
					case "showStatus":
						status.add((String) args[0]);
						return null;
					default:
						// Any other boolean method answers true, and the rest answer null.
						return method.getReturnType() == boolean.class ? true : null;
					}
				}));
		return applet;
	}

	sp started(Camera camera) throws Exception {
		sp s = hosted(new sp(), "host", "127.0.0.1", "port", "" + camera.server.getLocalPort(), "cgi", "/video.cgi", "width", "80",
				"height", "60");
		s.start();
		return s;
	}

	static void await(BooleanSupplier condition) throws Exception {
		// This polls every 10 ms for up to 1000 tries, about 10 s, so a condition that never holds
		// fails the assertion below.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until the video thread has decoded a frame other than the last one painted, and gives its width. */
	int awaitFrame(sp s) throws Exception {
		// MediaTracker id 0 being COMPLETE means the image is fully loaded. Comparing against
		// drawn skips the frame that was already painted.
		await(() -> s.jpgImg != null && s.jpgImg != drawn && s.mTracker.statusID(0, false) == MediaTracker.COMPLETE);
		return s.jpgImg.getWidth(null);
	}

	/** Paints the frame as the host would, which lets the video thread go on. */
	void paint(sp s) {
		drawn = s.jpgImg;
		// A 1x1 off-screen image supplies a Graphics without needing a window.
		s.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
	}

	static void end(sp s) throws Exception {
		s.stop();
		// Each round calls ReleaseSyn1 and then joins for 100 ms, up to 100 rounds (about 10 s),
		// until the video thread has ended.
		for (int i = 0; i < 100 && s.video1.isAlive(); i++) {
			s.ReleaseSyn1();
			s.video1.join(100);
		}
	}

	@Test
	public void liveViewShowsFramesAndFrameRate() throws Exception {
		// One connection carries three frames, all 40 pixels wide.
		Camera camera = new Camera(reply(HEAD, frame(40), frame(40), frame(40)));
		sp s = started(camera);
		Frame window = new Frame();
		window.add(s);
		window.setSize(200, 150);
		window.setVisible(true);
		try {
			await(() -> status.stream().anyMatch(text -> text.startsWith("Frame Rate=")));
			assertEquals(40, s.jpgImg.getWidth(null));
			assertTrue(camera.requests.contains("GET /video.cgi HTTP/1.0"));
			// The expected header is built with the JDK encoder, which cross-checks sp's own
			// encodeBase64.
			String auth = Base64.getEncoder().encodeToString("USERNAME:PASSWORD".getBytes(StandardCharsets.ISO_8859_1));
			assertTrue(camera.requests.contains("Authorization: Basic " + auth));
		} finally {
			end(s);
			window.dispose();
		}
	}

	@Test
	public void reconnectsAfterStreamEndMissingStartMarkerAndOversizedFrame() throws Exception {
		byte[] marker = { (byte) 0xFF, (byte) 0xD8 }, data = new byte[100010];
		data[100000 - marker.length] = (byte) 0xFF; // the first byte past the 100000 that jpeg holds
		byte[] truncated = reply(HEAD, "--b\r\n\r\n", marker, new byte[10]);
		// Connection 1 gives width 10. Connections 2 to 4 must give no frame: the first has 400
		// bytes before its part, the second has a frame larger than the buffer, and the third is
		// cut off. Connection 5 gives width 30.
		Camera camera = new Camera(reply(HEAD, frame(10)), reply(HEAD, new byte[400], frame(20)), reply(HEAD, "--b\r\n\r\n", marker, data), truncated,
				reply(HEAD, frame(30)));
		sp s = started(camera);
		try {
			assertEquals(10, awaitFrame(s));
			paint(s);
			assertEquals(30, awaitFrame(s));
			assertEquals(5, camera.connections);
			// The oversized frame is expected to leave the buffer grown from 100000 to 200000
			// bytes.
			assertEquals(200000, ((sp.vi) s.video1).jpeg.length);
		} finally {
			end(s);
		}
	}

	@Test
	public void videoThreadWaitsForEachFrameToBePainted() throws Exception {
		sp s = started(new Camera(reply(HEAD, frame(1), frame(2), frame(3))));
		try {
			assertEquals(1, awaitFrame(s));
			paint(s);
			assertEquals(2, awaitFrame(s));
			Image second = s.jpgImg;
			// Frame 3 is already sent, but nothing is painted for 500 ms, so the image must stay
			// the second one.
			Thread.sleep(500);
			assertSame(second, s.jpgImg);
		} finally {
			end(s);
		}
	}

	@Test
	public void stopEndsVideoThreadAndStartResumesIt() throws Exception {
		Camera camera = new Camera(reply(HEAD));
		sp s = started(camera);
		// Waiting for a connection means stop hits a thread that already holds a socket.
		await(() -> camera.connections > 0);
		s.stop();
		s.video1.join(5000);
		assertFalse(s.video1.isAlive());
		// After stop, the thread is expected to have dropped its socket. The check after start
		// then proves a new connection was made.
		assertNull(((sp.vi) s.video1).httpSocket);
		assertTrue(s.coreStop);
		s.start();
		try {
			await(() -> ((sp.vi) s.video1).httpSocket != null);
		} finally {
			end(s);
		}
	}

	@Test
	public void unreachableCameraKeepsReadTimeoutBounded() throws Exception {
		Camera camera = new Camera(reply(HEAD));
		// Closing the server first makes every connection attempt fail.
		camera.server.close();
		sp s = started(camera);
		try {
			await(() -> ((sp.vi) s.video1).waitTime == ((sp.vi) s.video1).MaxWait);
		} finally {
			end(s);
		}
	}

	@Test
	public void encodeBase64PadsTrailingBytes() throws Exception {
		sp s = new sp();
		assertEquals("TWFu", s.encodeBase64("Man"));
		assertEquals("TWE=", s.encodeBase64("Ma"));
		assertEquals("TQ==", s.encodeBase64("M"));
		assertEquals("", s.encodeBase64(""));
	}

	@Test
	public void showBufferPrintsSixteenBytesALine() throws Exception {
		byte[] bytes = new byte[32];
		for (int i = 0; i < 32; i++)
			bytes[i] = (byte) i;
		// 0xFF is negative as a byte, so the expected "ff" checks that no sign-extended digits are
		// printed.
		bytes[0] = (byte) 0xFF;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			new sp().showBuffer(bytes, 32);
		} finally {
			System.setOut(out);
		}
		String n = System.lineSeparator();
		assertEquals("ff 01 02 03 04 05 06 07 - 08 09 0a 0b 0c 0d 0e 0f " + n + "10 11 12 13 14 15 16 17 - 18 19 1a 1b 1c 1d 1e 1f " + n,
				printed.toString());
	}

	@Test
	public void getParamGivesParameterOrDefault() throws Exception {
		// "red" is not a hex color, so the Color overload must fall back to its default.
		MyAp ap = hosted(new MyAp(), "s", "text", "i", "7", "f", "1.5", "c", "#FF8000", "bad", "red");
		assertEquals("text", ap.getParam("s"));
		assertEquals("text", ap.getParam("s", "def"));
		assertEquals("def", ap.getParam("none", "def"));
		assertEquals(7, ap.getParam("i", 3));
		assertEquals(3, ap.getParam("none", 3));
		assertEquals(1.5f, ap.getParam("f", 2f), 0);
		assertEquals(2f, ap.getParam("none", 2f), 0);
		assertEquals(new Color(255, 128, 0), ap.getParam("c", Color.black));
		assertEquals(Color.black, ap.getParam("bad", Color.black));
		assertEquals(Color.black, ap.getParam("none", Color.black));
		// With an int default, a non-numeric value throws instead of giving the default.
		assertThrows(NumberFormatException.class, () -> ap.getParam("s", 0));
	}
}
