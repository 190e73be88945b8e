package nws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the National Weather Service's alert feeds, which this machine cannot reach. It
 * serves the CAP alert files (*.xml) of one folder as an HTTP proxy on localhost, so the app
 * reaches it through -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT with its own URLs:
 * - a county feed URL (...?x=CODE) gets an ATOM feed with an entry for each CAP file whose
 *   geocode names CODE, or NWS's single "no active alerts" entry when none does;
 * - any other URL whose path has "rotating" gets an entry for every CAP file;
 * - a CAP URL (the feed host's /cap/FILE) gets that file.
 * Run: java stubs/nws/NwsFeedStub.java PORT FOLDER
 */
public class NwsFeedStub {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("NWS feed stand-in on localhost:" + args[0] + " serving " + args[1]);
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", handler(folder));
		server.start();
		return server;
	}

	public static HttpHandler handler(File folder) {
		return exchange -> handle(exchange, folder);
	}

	private static void handle(HttpExchange exchange, File folder) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = "http://" + (uri.getHost() != null ? uri.getAuthority() : exchange.getRequestHeaders().getFirst("Host"));
		String query = uri.getQuery();
		File[] caps = folder.listFiles((dir, name) -> name.endsWith(".xml"));
		Arrays.sort(caps);
		String body = null;
		if (query != null && query.startsWith("x=")) {
			body = feed(host, caps, query.substring(2));
		} else if (uri.getPath().contains("rotating")) {
			body = feed(host, caps, null);
		} else if (uri.getPath().startsWith("/cap/") && new File(folder, uri.getPath().substring(5)).isFile()) {
			body = read(new File(folder, uri.getPath().substring(5)));
		}
		byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * An ATOM feed of the CAP files for the code, or of every file when code is null.
	 */
	private static String feed(String host, File[] caps, String code) throws IOException {
		StringBuilder atom = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:cap=\"urn:oasis:names:tc:emergency:cap:1.1\">\n"
				+ "<id>" + host + "/feed?x=" + code + "</id>\n<title>Current Watches, Warnings and Advisories</title>\n");
		boolean any = false;
		for (File cap : caps) {
			String xml = read(cap);
			if (code == null || namesCode(xml, code)) {
				String capUrl = host + "/cap/" + cap.getName();
				// NWS ATOM entries also carry updated, published, author and summary elements, and
				// cap:status, cap:msgType, cap:category, cap:polygon and cap:geocode; this stub
				// writes only id, title, link and the seven CAP fields below, copied raw from the
				// CAP file.
				atom.append("<entry>\n<id>").append(capUrl).append("</id>\n<title>").append(text(xml, "headline"))
						.append("</title>\n<link href=\"").append(capUrl).append("\"/>\n");
				for (String tag : new String[] { "event", "effective", "expires", "urgency", "severity", "certainty", "areaDesc" }) {
					atom.append("<cap:").append(tag).append('>').append(text(xml, tag)).append("</cap:").append(tag).append(">\n");
				}
				atom.append("</entry>\n");
				any = true;
			}
		}
		if (!any) {
			atom.append("<entry>\n<id>").append(host).append("/feed?x=").append(code)
					.append("</id>\n<title>There are no active watches, warnings or advisories</title>\n</entry>\n");
		}
		return atom.append("</feed>\n").toString();
	}

	private static boolean namesCode(String xml, String code) {
		Matcher geocode = Pattern.compile("<geocode>(.*?)</geocode>", Pattern.DOTALL).matcher(xml);
		while (geocode.find()) {
			String value = text(geocode.group(1), "value");
			if (Arrays.asList(value.trim().split("\\s+")).contains(code)) {
				return true;
			}
		}
		return false;
	}

	/** The raw text of the first element with that name, or an empty string. */
	private static String text(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
