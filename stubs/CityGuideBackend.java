package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the city-guide backend (http://backend.city-guide.example/), which can't be had
 * here. It listens on loopback as an HTTP proxy for that one host, so the app reaches it through
 * the JVM's http.proxyHost/http.proxyPort, and answers from a data folder:
 * data/hash (table name and MD5 of each table file), data/TABLE (the file, gzip when accepted),
 * objektai/getImageDir/HEIGHT (the URL of the photos folder), photos/ID.EXT and
 * public/audios/LANG/FILE. Anything else is 404; other hosts get 502, as an unknown host would.
 *
 * Run alone: java stubs/CityGuideBackend.java PORT DATA_FOLDER
 */
public class CityGuideBackend {

	public static final String HOST = "backend.city-guide.example";

	private final File root;
	private final HttpServer server;

	public CityGuideBackend(int port, File root) throws IOException {
		this.root = root.getCanonicalFile();
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
			if (host == null || !HOST.equals(host.replaceFirst(":\\d+$", ""))) {
				send(exchange, 502, "unknown host " + host + "\n");
				return;
			}
			String path = uri.getPath();
			if (path.equals("/data/hash")) {
				send(exchange, 200, hashes());
			} else if (path.startsWith("/data/")) {
				sendFile(exchange, file(path.substring("/data/".length())));
			} else if (path.startsWith("/objektai/getImageDir/")) {
				send(exchange, 200, "http://" + HOST + "/photos/\n");
			} else if (path.startsWith("/photos/")) {
				sendFile(exchange, file(path.substring(1)));
			} else if (path.startsWith("/public/audios/")) {
				sendFile(exchange, file("audios/" + path.substring("/public/audios/".length())));
			} else {
				send(exchange, 404, "not found\n");
			}
		} finally {
			exchange.close();
		}
	}

	/** One line per table file of the folder: its name and the MD5 of its bytes. */
	private String hashes() throws IOException {
		StringBuilder sb = new StringBuilder();
		File[] files = root.listFiles(File::isFile);
		Arrays.sort(files);
		for (File table : files) {
			sb.append(table.getName()).append(',').append(md5(Files.readAllBytes(table.toPath()))).append('\n');
		}
		return sb.toString();
	}

	public static String md5(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The file a request names, or null when it is missing or lies outside the folder. */
	private File file(String relative) throws IOException {
		File file = new File(root, relative).getCanonicalFile();
		return file.isFile() && file.getPath().startsWith(root.getPath() + File.separator) ? file : null;
	}

	private void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file == null) {
			send(exchange, 404, "not found\n");
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (accepted != null && accepted.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(body);
			}
			body = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		send(exchange, 200, body);
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		CityGuideBackend backend = new CityGuideBackend(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("City-guide backend stand-in on 127.0.0.1:" + backend.getPort() + ", data " + args[1]);
	}
}
