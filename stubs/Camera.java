// Camera stand-in: not a real network camera, only a plain loopback HTTP server to run sp against.
// A GET whose path names a file under the folder it runs in gets that file (so /sp.jnlp and
// /target/sp.jar are served); any other GET gets an endless Motion-JPEG stream of frames drawn as
// it goes: a frame number on a background that changes.
// Run from the project's root: java stubs/Camera.java [port]   (default 8090, on 127.0.0.1 only)
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

public class Camera {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("camera stand-in on 127.0.0.1:" + port);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			System.out.println(request);
			for (String line; (line = in.readLine()) != null && !line.isEmpty();)
				if (line.regionMatches(true, 0, "Authorization:", 0, 14))
					System.out.println(line);
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			Path file = Paths.get("." + request.split(" ")[1]).normalize();
			if (!file.startsWith("..") && Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				String type = file.toString().endsWith(".jnlp") ? "application/x-java-jnlp-file" : "application/java-archive";
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				out.flush();
				return;
			}
			out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=frame\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			for (int n = 0;; n++) {
				BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(Color.getHSBColor(n % 50 / 50f, 0.5f, 0.9f));
				g.fillRect(0, 0, 320, 240);
				g.setColor(Color.black);
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 96));
				g.drawString(String.valueOf(n), 20, 160);
				g.dispose();
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", jpeg);
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				jpeg.writeTo(out);
				out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				Thread.sleep(200);
			}
		} catch (Exception e) {
			System.out.println("connection closed: " + e);
		}
	}
}
