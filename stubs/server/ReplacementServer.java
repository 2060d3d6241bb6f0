package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the outside servers that the app talks to, which cannot be reached here: one small
 * JDK-only HTTP server on this machine. It serves
 * - files from a folder (asset zips, marker databases), for GET of any other path;
 * - the CMS's PDI answer to a POST (PDIParser): the places nearest pmf_ucoords, within the posted
 *   or queried radius in metres when one is given;
 * - the CMS's Alya answer (AlyaParser) at .../contents/coords/ar_Objects/mobile.ashx: every place
 *   with its distance in metres from pmf_ucoords;
 * - Wikipedia's geosearch (WikiParser) at /w/api.php: the places within gsradius metres of gscoord;
 * - Google's walking directions (GoogleParser) at /maps/api/directions/json: from origin north or
 *   south, then east or west, to destination; no route when the two are the same place.
 * Places come from a tab-separated file: id, name, latitude, longitude, url; '#' starts a comment.
 * It answers proxy requests (an absolute URL in the request line) the same way, so the JVM settings
 * http.proxyHost and http.proxyPort point the fixed hosts the app names at it.
 *
 * Usage: java -cp target/classes server.ReplacementServer PORT FOLDER PLACES_FILE
 */
public class ReplacementServer {

	private final File mFolder;
	private final List<String[]> mPlaces = new ArrayList<String[]>();
	private ServerSocket mSocket;
	private Thread mThread;

	public ReplacementServer(File folder, File places) throws IOException {
		mFolder = folder;
		for (String line : Files.readAllLines(places.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				mPlaces.add(line.split("\t"));
			}
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		ReplacementServer server = new ReplacementServer(new File(args[1]), new File(args[2]));
		System.out.println("Replacement server on port " + server.start(Integer.parseInt(args[0])));
		server.mThread.join();
	}

	/** Listens on 127.0.0.1 (port 0: any free port) and returns the port. */
	public int start(int port) throws IOException {
		mSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		mThread = new Thread(new Runnable() {
			public void run() {
				while (!mSocket.isClosed()) {
					try (Socket client = mSocket.accept()) {
						answer(client.getInputStream(), client.getOutputStream());
					} catch (IOException | RuntimeException e) {
						// A broken or bad request ends that request alone; a closed socket ends the loop.
					}
				}
			}
		}, "ReplacementServer");
		mThread.setDaemon(true);
		mThread.start();
		return mSocket.getLocalPort();
	}

	public void stop() throws IOException {
		mSocket.close();
	}

	private void answer(InputStream in, OutputStream out) throws IOException {
		String[] request = readLine(in).split(" ");
		int length = 0;
		for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
			if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
				length = Integer.parseInt(header.substring(15).trim());
			}
		}
		byte[] body = in.readNBytes(length);
		String target = request[1].replaceFirst("^https?://[^/]*", "");
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> params = parse(q < 0 ? "" : target.substring(q + 1));
		params.putAll(parse(new String(body, StandardCharsets.UTF_8)));

		if (path.endsWith("/w/api.php")) {
			send(out, 200, "application/json", wiki(params));
		} else if (path.endsWith("/maps/api/directions/json")) {
			send(out, 200, "application/json", directions(params));
		} else if (path.endsWith("/contents/coords/ar_Objects/mobile.ashx")) {
			send(out, 200, "application/json", places(params, -1, true));
		} else if (request[0].equals("POST")) {
			double radius = params.containsKey("radius") ? Double.parseDouble(params.get("radius")) : -1;
			send(out, 200, "application/json", places(params, radius, false));
		} else {
			File file = new File(mFolder, URLDecoder.decode(path, "UTF-8"));
			if (file.isFile() && file.getCanonicalPath().startsWith(mFolder.getCanonicalPath())) {
				send(out, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			} else {
				send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** Wikipedia geosearch: the places within gsradius metres of gscoord, nearest first. */
	private byte[] wiki(Map<String, String> params) {
		double[] at = coordinates(params.get("gscoord"), "\\|");
		double radius = Double.parseDouble(params.get("gsradius"));
		StringBuilder json = new StringBuilder("{\"batchcomplete\":\"\",\"query\":{\"geosearch\":[");
		String separator = "";
		for (String[] place : nearest(at)) {
			double distance = distance(at, place);
			if (distance <= radius) {
				json.append(separator).append("{\"pageid\":").append(place[0]).append(",\"ns\":0,\"title\":").append(quote(place[1]))
						.append(",\"lat\":").append(place[2]).append(",\"lon\":").append(place[3])
						.append(",\"dist\":").append(Math.round(distance * 10) / 10.0).append("}");
				separator = ",";
			}
		}
		return json.append("]}}").toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The CMS's answer, nearest first: for PDI (alya false) the places within radius (all when it
	 * is negative); for Alya every place with its distance.
	 */
	private byte[] places(Map<String, String> params, double radius, boolean alya) {
		double[] at = coordinates(params.get("pmf_ucoords"), "\\|");
		StringBuilder json = new StringBuilder("[{\"success\":true,\"data\":[");
		String separator = "";
		for (String[] place : nearest(at)) {
			double distance = distance(at, place);
			if (radius >= 0 && distance > radius) {
				continue;
			}
			json.append(separator).append("{\"id\":").append(place[0]).append(",\"latitude\":").append(place[2])
					.append(",\"longitude\":").append(place[3]);
			if (alya) {
				json.append(",\"Nome\":").append(quote(place[1])).append(",\"Url\":").append(quote(place[4]))
						.append(",\"distance\":").append(Math.round(distance));
			} else {
				json.append(",\"indexDescription\":").append(quote(place[1]))
						.append(",\"recordWebUrl\":\"page.aspx?id=\",\"recordId\":").append(place[0]);
			}
			json.append("}");
			separator = ",";
		}
		return json.append("]}]").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Walking directions: north or south to the destination's latitude, then east or west. */
	private byte[] directions(Map<String, String> params) {
		double[] from = coordinates(params.get("origin"), ",");
		double[] to = coordinates(params.get("destination"), ",");
		double[] corner = { to[0], from[1] };
		boolean routed = from[0] != to[0] || from[1] != to[1];
		StringBuilder json = new StringBuilder("{\"routes\":[");
		if (routed) {
			json.append("{\"legs\":[{\"steps\":[");
			String separator = "";
			if (from[0] != to[0]) {
				json.append(step(from, corner, "Head <b>" + (to[0] > from[0] ? "north" : "south") + "</b>"));
				separator = ",";
			}
			if (from[1] != to[1]) {
				json.append(separator).append(step(corner, to, "Walk <b>" + (to[1] > from[1] ? "east" : "west") + "</b>"));
			}
			json.append("]}]}");
		}
		json.append("],\"status\":\"").append(routed ? "OK" : "ZERO_RESULTS").append("\"}");
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String step(double[] from, double[] to, String instruction) {
		long metres = Math.round(distance(from, to));
		return "{\"start_location\":{\"lat\":" + from[0] + ",\"lng\":" + from[1] + "},\"end_location\":{\"lat\":" + to[0]
				+ ",\"lng\":" + to[1] + "},\"distance\":{\"value\":" + metres + ",\"text\":\"" + metres + " m\"},"
				+ "\"travel_mode\":\"WALKING\",\"html_instructions\":" + quote(instruction + " for " + metres + " m") + "}";
	}

	private List<String[]> nearest(final double[] at) {
		List<String[]> sorted = new ArrayList<String[]>(mPlaces);
		sorted.sort((a, b) -> Double.compare(distance(at, a), distance(at, b)));
		return sorted;
	}

	private static double distance(double[] at, String[] place) {
		return distance(at, new double[] { Double.parseDouble(place[2]), Double.parseDouble(place[3]) });
	}

	/** Great-circle distance in metres. */
	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static double[] coordinates(String value, String separatorPattern) {
		String[] parts = value.split(separatorPattern);
		return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("ISO-8859-1");
	}

	private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
