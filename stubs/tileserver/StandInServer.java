/*
 * Stand-in for the outside servers the project fetches from, which can't be had here: the online
 * tile services (Google, AutoNavi, Tianditu, Baidu tiles and Baidu's static image) and the map
 * server's REST interface. It draws every picture per request; none is read from a file.
 *
 * Start: java -cp <classes>:<jettison jar> tileserver.StandInServer PORT [dataFile]
 * (dataFile defaults to stubs/tileserver/mapserver.json), or start(port, dataFile) in-process.
 *
 * - Tile hosts: the project's HTTP calls reach it as an HTTP proxy
 *   (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); a proxied request arrives with its full
 *   URL. It answers a 256x256 PNG (static image: width x height) filled with a colour computed from
 *   layer and address, with a black 1-px border and the layer and address as black text in the
 *   top-left corner (above y = 32). Unknown hosts and URL forms get 404.
 * - Map server: http://127.0.0.1:PORT/arcgis/rest/services/<name>/MapServer, described by the data
 *   file (an object of service name -> description, its layers with fields and features). A bbox
 *   picture (f=image, at the service URL or /export) and /tile/{level}/{row}/{col} colour each
 *   pixel by its map coordinate only, so two pictures of one place agree.
 */
package tileserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer implements HttpHandler {
	/** Ground step of the map pictures in map units: red and green step with x and y. */
	private static final double STEP = 25;
	private static final Pattern TILE = Pattern.compile("/tile/(\\d+)/(\\d+)/(\\d+)");
	private static final Pattern LAYER = Pattern.compile("/(\\d+)(/query)?");

	private final JSONObject services;

	private StandInServer(JSONObject services) {
		this.services = services;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/tileserver/mapserver.json");
		System.out.println("stand-in server on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the server on 127.0.0.1 (port 0: any free port, see getAddress().getPort()). */
	public static HttpServer start(int port, String dataFile) throws IOException, JSONException {
		String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
		// answers at once rather than after the client's delayed acknowledgement (about 40 ms a tile)
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new StandInServer(new JSONObject(text)));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String path = uri.getPath();
			if (path.startsWith("/arcgis/rest/services/")) {
				mapServer(exchange, path.substring("/arcgis/rest/services/".length()), query(uri.getRawQuery()));
			} else if (uri.getHost() != null) {
				tileHost(exchange, uri.getHost().toLowerCase(), uri.getRawPath() + "?" + (uri.getRawQuery() == null ? "" : uri.getRawQuery()));
			} else {
				notFound(exchange);
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private void tileHost(HttpExchange exchange, String host, String url) throws IOException {
		String layer = null;
		String[] address = null;
		if (host.endsWith(".google.cn") && url.startsWith("/vt/")) {
			// /vt/lyrs=m@226000000&...&x=&y=&z=: the layer is lyrs before the '@'
			String lyrs = param(url, "lyrs");
			layer = lyrs == null ? null : "google " + lyrs.split("@")[0];
			address = new String[] { param(url, "x"), param(url, "y"), param(url, "z") };
		} else if (host.endsWith(".is.autonavi.com") && url.startsWith("/appmaptile?")) {
			// the form without style gets the road map's picture (style 7)
			String style = param(url, "style");
			layer = "autonavi " + (style == null ? "7" : style);
			address = new String[] { param(url, "x"), param(url, "y"), param(url, "z") };
		} else if (host.matches("t\\d\\.tianditu\\.(com|cn)")) {
			Matcher wmts = Pattern.compile("/(\\w+)/wmts\\?").matcher(url);
			if (url.startsWith("/DataServer?") && param(url, "T") != null) {
				layer = "tianditu " + param(url, "T");
				address = new String[] { param(url, "X"), param(url, "Y"), param(url, "L") };
			} else if (wmts.lookingAt()) {
				layer = "tianditu " + wmts.group(1);
				address = new String[] { param(url, "TileCol"), param(url, "TileRow"), param(url, "TileMatrix") };
			}
		} else if (host.matches("online\\d\\.map\\.bdimg\\.com") && "tile".equals(param(url, "qt"))) {
			layer = "baidu " + param(url, "styles");
			address = new String[] { param(url, "x"), param(url, "y"), param(url, "z") };
		} else if (host.matches("shangetu\\d\\.map\\.bdimg\\.com") && url.startsWith("/it/u=")) {
			// /it/u=x=27;y=7;z=6;v=009;type=sate&fm=46&udt=20141015
			layer = "baidu " + param(url, "type");
			address = new String[] { param(url, "x"), param(url, "y"), param(url, "z") };
		} else if (host.equals("api.map.baidu.com") && url.startsWith("/staticimage?")) {
			String center = param(url, "center");
			String zoom = param(url, "zoom");
			if (center != null && zoom != null) {
				int width = Integer.parseInt(param(url, "width"));
				int height = Integer.parseInt(param(url, "height"));
				send(exchange, 200, "image/png", picture("baidu static", "zoom=" + zoom + " center=" + center, width, height));
				return;
			}
		}
		if (layer == null || address == null || address[0] == null || address[1] == null || address[2] == null) {
			notFound(exchange);
			return;
		}
		String text = "z=" + Integer.parseInt(address[2]) + " x=" + Integer.parseInt(address[0]) + " y=" + Integer.parseInt(address[1]);
		send(exchange, 200, "image/png", picture(layer, text, 256, 256));
	}

	/** The value of name=... in a URL whose parameters are split by '?', '&', ';', '/' or '='. */
	private static String param(String url, String name) {
		Matcher m = Pattern.compile("[?&;/=]" + name + "=([^&;]*)").matcher(url);
		return m.find() ? m.group(1) : null;
	}

	private static byte[] picture(String layer, String address, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		int h = (layer + " " + address).hashCode() * 0x9E3779B1;
		g.setColor(new Color(64 + (h >>> 24) % 192, 64 + (h >>> 16 & 0xff) % 192, 64 + (h >>> 8 & 0xff) % 192));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, width - 1, height - 1);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
		g.drawString(layer, 4, 14);
		g.drawString(address, 4, 28);
		g.dispose();
		return png(image);
	}

	private void mapServer(HttpExchange exchange, String rest, Map<String, String> q) throws Exception {
		int i = rest.indexOf("/MapServer");
		JSONObject service = i < 0 ? null : services.optJSONObject(rest.substring(0, i));
		if (service == null) {
			notFound(exchange);
			return;
		}
		String sub = rest.substring(i + "/MapServer".length()).replaceAll("/$", "");
		Matcher tile = TILE.matcher(sub);
		Matcher layer = LAYER.matcher(sub);
		if ((sub.isEmpty() || sub.equals("/export")) && q.containsKey("bbox")) {
			String[] bbox = q.get("bbox").split(",");
			String[] size = q.containsKey("size") ? q.get("size").split(",") : new String[] { "400", "400" };
			send(exchange, 200, "image/png", mapPicture(Double.parseDouble(bbox[0]), Double.parseDouble(bbox[1]), Double.parseDouble(bbox[2]),
					Double.parseDouble(bbox[3]), Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim())));
		} else if (sub.isEmpty()) {
			JSONObject description = new JSONObject(service.toString());
			JSONArray layers = new JSONArray();
			JSONArray all = service.getJSONArray("layers");
			for (int j = 0; j < all.length(); j++) {
				layers.put(new JSONObject().put("id", all.getJSONObject(j).get("id")).put("name", all.getJSONObject(j).get("name")));
			}
			description.put("layers", layers);
			sendJson(exchange, description);
		} else if (tile.matches()) {
			JSONObject tileInfo = service.getJSONObject("tileInfo");
			int level = Integer.parseInt(tile.group(1));
			if (level >= tileInfo.getJSONArray("lods").length()) {
				notFound(exchange);
				return;
			}
			double resolution = tileInfo.getJSONArray("lods").getJSONObject(level).getDouble("resolution");
			int row = Integer.parseInt(tile.group(2));
			int col = Integer.parseInt(tile.group(3));
			int cols = tileInfo.getInt("cols");
			int rows = tileInfo.getInt("rows");
			double x0 = tileInfo.getJSONObject("origin").getDouble("x");
			double y0 = tileInfo.getJSONObject("origin").getDouble("y");
			double tileWidth = resolution * cols;
			double tileHeight = resolution * rows;
			send(exchange, 200, "image/png", mapPicture(x0 + col * tileWidth, y0 - (row + 1) * tileHeight, x0 + (col + 1) * tileWidth,
					y0 - row * tileHeight, cols, rows));
		} else if (layer.matches()) {
			JSONObject found = null;
			JSONArray all = service.getJSONArray("layers");
			for (int j = 0; j < all.length(); j++) {
				if (all.getJSONObject(j).getInt("id") == Integer.parseInt(layer.group(1))) {
					found = all.getJSONObject(j);
				}
			}
			if (found == null) {
				notFound(exchange);
			} else if (layer.group(2) == null) {
				JSONObject description = new JSONObject(found.toString());
				description.remove("features");
				sendJson(exchange, description);
			} else {
				// Filters by the geometry envelope only: where, outFields and the rest are ignored.
				double[] envelope = null;
				String geometry = q.get("geometry");
				if (geometry != null && geometry.trim().startsWith("{")) {
					envelope = bounds(new JSONObject(geometry));
				} else if (geometry != null && geometry.trim().length() > 0) {
					String[] parts = geometry.split(",");
					envelope = new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
							Double.parseDouble(parts[3]) };
				}
				JSONArray features = new JSONArray();
				JSONArray candidates = found.getJSONArray("features");
				for (int j = 0; j < candidates.length(); j++) {
					double[] b = bounds(candidates.getJSONObject(j).getJSONObject("geometry"));
					if (envelope == null || (b[0] <= envelope[2] && envelope[0] <= b[2] && b[1] <= envelope[3] && envelope[1] <= b[3])) {
						features.put(candidates.getJSONObject(j));
					}
				}
				sendJson(exchange, new JSONObject().put("geometryType", found.optString("geometryType")).put("features", features));
			}
		} else {
			notFound(exchange);
		}
	}

	/** xmin, ymin, xmax, ymax of an ArcGIS JSON geometry (point, multipoint, polyline, polygon, envelope). */
	private static double[] bounds(JSONObject geometry) throws JSONException {
		if (geometry.has("xmin")) {
			return new double[] { geometry.getDouble("xmin"), geometry.getDouble("ymin"), geometry.getDouble("xmax"), geometry.getDouble("ymax") };
		}
		if (geometry.has("x")) {
			return new double[] { geometry.getDouble("x"), geometry.getDouble("y"), geometry.getDouble("x"), geometry.getDouble("y") };
		}
		JSONArray parts = geometry.has("points") ? new JSONArray().put(geometry.getJSONArray("points"))
				: geometry.has("paths") ? geometry.getJSONArray("paths") : geometry.getJSONArray("rings");
		double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = 0; i < parts.length(); i++) {
			for (int j = 0; j < parts.getJSONArray(i).length(); j++) {
				JSONArray xy = parts.getJSONArray(i).getJSONArray(j);
				b[0] = Math.min(b[0], xy.getDouble(0));
				b[1] = Math.min(b[1], xy.getDouble(1));
				b[2] = Math.max(b[2], xy.getDouble(0));
				b[3] = Math.max(b[3], xy.getDouble(1));
			}
		}
		return b;
	}

	/** A picture of the box: each pixel's centre taken to map x, y, coloured by colourAt(x, y). */
	private static byte[] mapPicture(double xmin, double ymin, double xmax, double ymax, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int row = 0; row < height; row++) {
			double y = ymax - (row + 0.5) * (ymax - ymin) / height;
			for (int col = 0; col < width; col++) {
				image.setRGB(col, row, colourAt(xmin + (col + 0.5) * (xmax - xmin) / width, y));
			}
		}
		return png(image);
	}

	/** Red: floor(x / STEP) mod 256, green: floor(y / STEP) mod 256, blue: 255 on every other square of 40 steps. */
	private static int colourAt(double x, double y) {
		long cx = (long) Math.floor(x / STEP);
		long cy = (long) Math.floor(y / STEP);
		int blue = Math.floorMod(Math.floorDiv(cx, 40) + Math.floorDiv(cy, 40), 2) == 0 ? 0 : 255;
		return (int) Math.floorMod(cx, 256L) << 16 | (int) Math.floorMod(cy, 256L) << 8 | blue;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
		send(exchange, 200, "application/json;charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}
