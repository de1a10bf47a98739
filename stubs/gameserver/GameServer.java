// Stand-in for the game's server: serves the packs of stubs/gameserver/data on loopback.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Stand-in for the game's server, on loopback. For each source (data/<sourceId>/packs.json) it
 * serves:
 *   GET /packs/<source>            the JSON list, with checksum (MD5) and size of each zip, its date
 *                                  (the zip's time) and its cover URL
 *   GET /pack/<source>/<id>.zip    the pack, or 403 when its price is above 0 (nothing is paid)
 *   GET /cover/<source>/<id>.jpg   the cover
 * Start: java -cp target/classes:<android-all jar> gameserver.GameServer PORT [DATA_DIR]
 */
public class GameServer {
	protected final HttpServer server;
	protected final File dataDir;

	public GameServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		new GameServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/gameserver/data")).start();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	protected JSONArray packs(String source) throws Exception {
		return new JSONArray(new String(Files.readAllBytes(new File(dataDir, source + "/packs.json").toPath()), "UTF-8"));
	}

	protected JSONObject pack(String source, String id) throws Exception {
		JSONArray packs = packs(source);
		for (int i = 0; i < packs.length(); i++) {
			if (String.valueOf(packs.getJSONObject(i).getInt("id")).equals(id))
				return packs.getJSONObject(i);
		}
		return null;
	}

	protected void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		try {
			if (path.length == 3 && path[1].equals("packs")) {
				JSONArray packs = packs(path[2]);
				for (int i = 0; i < packs.length(); i++) {
					JSONObject pack = packs.getJSONObject(i);
					File zip = new File(dataDir, path[2] + "/" + pack.getInt("id") + ".zip");
					pack.put("checksum", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip.toPath())))));
					pack.put("packSize", zip.length());
					pack.put("creationDate", zip.lastModified() / 1000);
					pack.put("coverUrl", new JSONArray().put("http://" + exchange.getRequestHeaders().getFirst("Host") + "/cover/" + path[2] + "/" + pack.getInt("id") + ".jpg"));
				}
				send(exchange, 200, packs.toString().getBytes("UTF-8"));
			} else if (path.length == 4 && (path[1].equals("pack") || path[1].equals("cover"))) {
				String id = path[3].replaceAll("\\.(zip|jpg)$", "");
				JSONObject pack = pack(path[2], id);
				if (pack == null) {
					send(exchange, 404, new byte[0]);
				} else if (path[1].equals("pack") && pack.getDouble("price") > 0) {
					send(exchange, 403, new byte[0]);
				} else {
					send(exchange, 200, Files.readAllBytes(new File(dataDir, path[2] + "/" + id + (path[1].equals("pack") ? ".zip" : ".jpg")).toPath()));
				}
			} else {
				send(exchange, 404, new byte[0]);
			}
		} catch (Exception e) {
			send(exchange, 404, new byte[0]);
		}
	}

	protected void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
