// Stand-in for the studio's game server (api.scores.example), which is not rebuilt here.
// It answers the app's three paths on a loopback port; the app reaches it through the JVM's proxy
// setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so the app's host names stay.
//   /studio-userapi.php          action=list|submit, gameid, uid, name, score: the leaderboard, one "name score" line each, best first;
//                                each user's best score per game is kept in memory
//   /featured-app-list.php       the featured games file it is started with, one "package title" line each
//   /studio-game-api-v2-dyn.php  action=geturl: the promo config file it is started with
// Run: java stubs/studio/StudioServer.java PORT stubs/featured.txt stubs/promo.txt
package studio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StudioServer
{
	/** game id, then user id: the user's name and best score. */
	final Map<String, Map<String, Object[]>> scores = new HashMap<String, Map<String, Object[]>>();

	public static HttpServer start(int port, final Path featured, final Path promo) throws IOException {
		final StudioServer studio = new StudioServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/studio-userapi.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, studio.leaderboard(query(exchange)));
			}
		});
		server.createContext("/featured-app-list.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, Files.readString(featured));
			}
		});
		server.createContext("/studio-game-api-v2-dyn.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, "geturl".equals(query(exchange).get("action")) ? Files.readString(promo) : "");
			}
		});
		server.start();
		return server;
	}

	synchronized String leaderboard(Map<String, String> query) {
		Map<String, Object[]> game = scores.computeIfAbsent(String.valueOf(query.get("gameid")), k -> new HashMap<String, Object[]>());
		if ("submit".equals(query.get("action"))) {
			int score = Integer.parseInt(query.get("score"));
			Object[] best = game.get(query.get("uid"));
			if (best == null || score > (Integer)best[1]) {
				game.put(query.get("uid"), new Object[] {query.get("name"), score});
			}
		}
		ArrayList<Object[]> entries = new ArrayList<Object[]>(game.values());
		entries.sort((a, b) -> (Integer)b[1] - (Integer)a[1]);
		StringBuilder text = new StringBuilder();
		for (Object[] entry : entries) {
			text.append(entry[0]).append(' ').append(entry[1]).append('\n');
		}
		return text.toString();
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
		System.out.println("Studio server stand-in on 127.0.0.1:" + args[0]);
	}
}
