// GameSite: a plain stand-in for the game website that the online client (gui.Main, remote.RemoteCalls)
// talks to, for local runs and tests; not the real site. It keeps users, games, messages and ratings in
// memory only and serves the same paths as https://boardgames.example/wp-content/games/api/ on localhost.
//
// Start from the repository root (JDK 17+, no dependencies):   java stubs/site/GameSite.java [port]
// It makes a self-signed certificate at each start and writes target/site-trust.p12 (password
// "changeit") for the client to trust; then it prints the base URL it serves.
// Errors are answered with a 4xx status and a JSON {"message": ...}. Every endpoint takes GET or POST
// (the client's GET with a body arrives as POST), parameters in the query string and/or a JSON body.

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

import javax.net.ssl.*;

public class GameSite {
	static final String ROOT = "/wp-content/games/api/", PASS = "changeit";
	static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	/** Length of a "day" for move deadlines and claims; a test may shorten it with -Dsite.daySeconds=N. */
	static final long DAY_SECONDS = Long.getLong("site.daySeconds", 86400);
	static final int ACTIVE_MINUTES = 30, K = 32;

	static final Map<String, User> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	static final Map<Integer, Game> games = new TreeMap<>();
	static final List<Msg> messages = new ArrayList<>();
	static int nextGame = 1, nextMsg = 1;

	static class User {
		String name, pwd, tempPwd, email;
		boolean notify;
		LocalDateTime lastSeen = LocalDateTime.MIN;
		final Map<String, Rating> ratings = new TreeMap<>();
	}

	static class Rating {
		String gameName;
		double elo = 1500;
		int wins, draws, losses;
	}

	static class Msg {
		int id;
		Integer instance;
		String from, text, summary;
		LocalDateTime date = now();
		Set<String> to = new HashSet<>(), read = new HashSet<>();
	}

	/** Game states as the client reads them: 1 in progress, 0 awaiting players, -1 over, -4 abandoned. */
	static class Game {
		int id, days, numPlayers, toMove, state, winner;
		String description, gameName, gameFile, stateDesc, initDesc, challenger;
		Object mgl;
		LocalDateTime created = now(), lastMove = created, ended;
		final List<String> players = new ArrayList<>();
		final Set<String> active = new HashSet<>();
		final List<Map<String, Object>> moves = new ArrayList<>();

		int seat(String name) {
			return players.indexOf(name) + 1 > 0 ? players.indexOf(name) + 1 : -1;
		}

		String mover() {
			return state > 0 && toMove >= 1 && toMove <= players.size() ? players.get(toMove - 1) : "";
		}

		Map<String, Object> record(User me, boolean detail) {
			Map<String, Object> r = obj("game_instance_id", id, "description", description, "game_name", gameName,
					"game_file", gameFile, "state_description", stateDesc, "initial_state_description", initDesc,
					"days_per_move", days, "num_players", numPlayers, "players", String.join(",", players),
					"to_move", toMove, "username_to_move", mover(), "game_state", state, "winner", winner,
					"challenger_id", challenger, "created", TS.format(created), "last_move", TS.format(lastMove),
					"ended", ended == null ? null : TS.format(ended), "position", seat(me.name),
					"active", seat(me.name) < 0 || active.contains(me.name));
			if (detail) {
				r.put("mgl", mgl);
				r.put("moves", moves);
			}
			return r;
		}
	}

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		Path dir = Files.createTempDirectory("gamesite");
		File keys = dir.resolve("site-key.p12").toFile();
		dir.toFile().deleteOnExit();
		keys.deleteOnExit();
		Process kt = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", keys.getPath(), "-storepass", PASS, "-keypass", PASS).inheritIO().start();
		if (kt.waitFor() != 0) throw new IllegalStateException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			ks.load(in, PASS.toCharArray());
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("site", ks.getCertificate("site"));
		File trustFile = new File("target", "site-trust.p12");
		trustFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(trustFile)) {
			trust.store(out, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(ROOT, GameSite::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("Truststore: " + trustFile.getAbsolutePath() + " (password " + PASS + ")");
		System.out.println("Serving https://localhost:" + server.getAddress().getPort() + ROOT);
	}

	@SuppressWarnings("unchecked")
	static void handle(HttpExchange ex) {
		int code = 200;
		Object out;
		String path = ex.getRequestURI().getPath().substring(ROOT.length());
		try {
			Map<String, Object> p = new LinkedHashMap<>();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (!body.isBlank()) {
				Object json = Json.parse(body);
				if (!(json instanceof Map)) throw new Fail(400, "The request body must be a JSON object");
				p.putAll((Map<String, Object>) json);
			}
			String query = ex.getRequestURI().getRawQuery();
			if (query != null)
				for (String kv : query.split("&")) {
					int eq = kv.indexOf('=');
					if (eq > 0)
						p.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
								URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
				}
			synchronized (GameSite.class) {
				out = route(path, p);
			}
		} catch (Fail f) {
			code = f.code;
			out = obj("message", f.getMessage());
		} catch (Exception e) {
			code = 400;
			out = obj("message", "Bad request: " + e.getMessage());
		}
		System.out.println(ex.getRequestMethod() + " " + path + " -> " + code);
		try (OutputStream os = ex.getResponseBody()) {
			byte[] bytes = Json.write(out).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(code, bytes.length);
			os.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static Object route(String path, Map<String, Object> p) {
		switch (path) {
			case "user/create_user.php": return createUser(p);
			case "user/reset_pwd_request.php": return resetPassword(p);
		}
		User me = auth(p);
		switch (path) {
			case "user/login.php": return obj("message", "Logged in as " + me.name,
					"messageCount", unread(me).size(), "gameCount", list(g -> g.mover().equals(me.name)).size());
			case "user/list_active_users.php": return obj("users", users.values().stream()
					.filter(u -> u.lastSeen.isAfter(now().minusMinutes(ACTIVE_MINUTES))).map(u -> u.name).toArray());
			case "user/broadcast.php": return send(me, p);
			case "user/my_unread_messages.php": {
				List<Msg> l = unread(me);
				l.forEach(m -> m.read.add(me.name));
				return msgRecords(l);
			}
			case "user/instance_messages.php": {
				int id = game(p).id;
				return msgRecords(messages.stream().filter(m -> m.instance != null && m.instance == id
						&& (m.to.contains(me.name) || m.from.equals(me.name))).toList());
			}
			case "user/my_message_history.php": {
				LocalDateTime from = LocalDate.now().plusDays(intOf(p.get("from"), -7)).atStartOfDay();
				LocalDateTime to = LocalDate.now().plusDays(intOf(p.get("to"), 0) + 1).atStartOfDay();
				List<Msg> l = new ArrayList<>(messages.stream().filter(m -> (m.to.contains(me.name)
						|| m.from.equals(me.name)) && !m.date.isBefore(from) && m.date.isBefore(to)).toList());
				Collections.reverse(l);
				return msgRecords(l);
			}
			case "game/list_games.php": {
				Map<String, String> files = new TreeMap<>();
				games.values().forEach(g -> files.put(g.gameFile, g.gameName));
				return records(files.entrySet().stream()
						.map(e -> obj("game_name", e.getValue(), "game_file", e.getKey())).toList());
			}
			case "game/create_new_instance.php": return challenge(me, p);
			case "game/join.php": return join(me, game(p));
			case "game/get_instance_detail.php": {
				Map<String, Object> r = game(p).record(me, true);
				Map<String, Object> res = new LinkedHashMap<>(r);
				res.put("records", List.of(r));
				return res;
			}
			case "game/all_open_instances.php": return gameRecords(me, g -> g.state == 0);
			case "game/my_active_instances.php": return gameRecords(me, g -> g.state >= 0 && g.seat(me.name) > 0);
			case "game/my_instance_history.php": return gameRecords(me, g -> g.state < 0 && g.seat(me.name) > 0);
			case "game/game_history.php": {
				String file = need(p, "game_file");
				return gameRecords(me, g -> g.gameFile.equals(file));
			}
			case "game/make_move.php": return move(me, game(p), p);
			case "game/resign.php": return resign(me, game(p), p);
			case "game/claim.php": return claim(me, game(p), p);
			case "ratings/my_ratings.php": return records(me.ratings.entrySet().stream()
					.map(e -> ratingRecord(e.getValue(), "game_name", e.getValue().gameName, "game_file", e.getKey())).toList());
			case "ratings/game_ratings.php": {
				String file = need(p, "game_file");
				return records(users.values().stream().filter(u -> u.ratings.containsKey(file))
						.sorted((a, b) -> Double.compare(b.ratings.get(file).elo, a.ratings.get(file).elo))
						.map(u -> ratingRecord(u.ratings.get(file), "username", u.name, "game_file", file)).toList());
			}
		}
		throw new Fail(404, "No such endpoint: " + path);
	}

	// ---- users and messages ----------------------------------------------------------------------

	static Object createUser(Map<String, Object> p) {
		String name = need(p, "user"), pwd = need(p, "pwd");
		if (!name.matches("[A-Za-z0-9]{4,32}")) throw new Fail(400, "Username must be 4 to 32 letters or digits");
		if (pwd.length() < 4) throw new Fail(400, "Password is too short");
		if (users.containsKey(name)) throw new Fail(409, "Username " + name + " is already taken");
		User u = new User();
		u.name = name;
		u.pwd = pwd;
		u.email = String.valueOf(p.getOrDefault("email", ""));
		u.notify = Boolean.TRUE.equals(p.get("notify_moves"));
		users.put(name, u);
		return obj("message", "Account " + name + " created");
	}

	/** No mail leaves a stand-in: the reset mail goes to the console; its password, once used, replaces the old one. */
	static Object resetPassword(Map<String, Object> p) {
		User u = user(need(p, "user"));
		u.tempPwd = UUID.randomUUID().toString().substring(0, 8);
		System.out.println("MAIL to " + u.email + ": a new password for " + u.name + " is " + u.tempPwd);
		return obj("message", "A new password has been sent to the email address of " + u.name);
	}

	static User auth(Map<String, Object> p) {
		User u = users.get(String.valueOf(p.get("user")));
		String pwd = String.valueOf(p.get("pwd"));
		if (u == null || !(pwd.equals(u.pwd) || pwd.equals(u.tempPwd))) throw new Fail(401, "Wrong username or password");
		if (pwd.equals(u.tempPwd)) {
			u.pwd = pwd;
			u.tempPwd = null;
		}
		u.lastSeen = now();
		return u;
	}

	static User user(String name) {
		User u = users.get(name);
		if (u == null) throw new Fail(404, "No such user: " + name);
		return u;
	}

	/** Broadcast (message only), game chat (instance_id), private message (username) or a note (username = sender, instance_id). */
	static Object send(User me, Map<String, Object> p) {
		String text = need(p, "message");
		Game g = p.get("instance_id") == null ? null : game(intOf(p.get("instance_id"), -1));
		Msg m;
		if (p.get("username") != null) {
			User to = user(String.valueOf(p.get("username")));
			m = post(me.name, List.of(to.name), g, to == me
					? "Note by " + me.name + (g == null ? "" : " on #" + g.id)
					: "Private message from " + me.name + " to " + to.name);
		} else if (g != null) {
			if (g.seat(me.name) < 0) throw new Fail(403, "You are not a player in game #" + g.id);
			m = post(me.name, g.players, g, "Chat in #" + g.id + " " + g.gameName);
		} else
			m = post(me.name, users.keySet(), null, "Broadcast from " + me.name);
		m.text = text;
		return obj("message", "Message sent to " + m.to.size() + " user(s)");
	}

	static Msg post(String from, Iterable<String> to, Game g, String summary) {
		Msg m = new Msg();
		m.id = nextMsg++;
		m.from = from;
		to.forEach(m.to::add);
		// The sender's own copy (a broadcast, a game chat, a note) is not news to him.
		m.read.add(from);
		m.instance = g == null ? null : g.id;
		m.summary = summary;
		messages.add(m);
		return m;
	}

	static List<Msg> unread(User me) {
		return messages.stream().filter(m -> m.to.contains(me.name) && !m.read.contains(me.name)).toList();
	}

	static Map<String, Object> msgRecords(List<Msg> l) {
		return records(l.stream().map(m -> obj("msg_id", m.id, "msg_date", TS.format(m.date), "username", m.from,
				"summary", m.summary, "message", m.text, "game_instance_id", m.instance)).toList());
	}

	// ---- games -----------------------------------------------------------------------------------

	static Game game(Map<String, Object> p) {
		return game(intOf(p.get("id"), -1));
	}

	static Game game(int id) {
		Game g = games.get(id);
		if (g == null) throw new Fail(404, "No such game: #" + id);
		return g;
	}

	static List<Game> list(Predicate<Game> filter) {
		return games.values().stream().filter(filter).toList();
	}

	static Map<String, Object> gameRecords(User me, Predicate<Game> filter) {
		List<Map<String, Object>> l = new ArrayList<>(list(filter).stream().map(g -> g.record(me, false)).toList());
		Collections.reverse(l);
		return records(l);
	}

	static Object challenge(User me, Map<String, Object> p) {
		Game g = new Game();
		g.numPlayers = intOf(p.get("num_players"), 2);
		if (!(p.get("mgl") instanceof Map) || g.numPlayers < 1 || !(p.get("player_list") instanceof List))
			throw new Fail(400, "A challenge needs mgl, num_players and player_list");
		for (Object name : (List<?>) p.get("player_list")) {
			String n = user(String.valueOf(name).trim()).name;
			if (g.players.contains(n)) throw new Fail(400, n + " is listed twice");
			if (g.players.size() < g.numPlayers) g.players.add(n);
		}
		g.id = nextGame++;
		g.challenger = me.name;
		g.description = String.valueOf(p.getOrDefault("description", ""));
		g.gameName = need(p, "game_name");
		g.gameFile = need(p, "game_file");
		g.days = intOf(p.get("days_per_move"), 0);
		g.toMove = intOf(p.get("to_move"), 1);
		g.stateDesc = String.valueOf(p.getOrDefault("state_description", ""));
		g.initDesc = String.valueOf(p.getOrDefault("initial_state_description", ""));
		g.mgl = p.get("mgl");
		if (g.players.contains(me.name)) g.active.add(me.name);
		g.state = g.players.size() == g.numPlayers ? 1 : 0;
		games.put(g.id, g);
		List<String> invited = g.players.stream().filter(n -> !n.equals(me.name)).toList();
		if (!invited.isEmpty())
			post(me.name, invited, g, "Challenge #" + g.id + " " + g.gameName).text =
					me.name + " has challenged you to " + g.gameName + " (#" + g.id + "): " + g.description;
		return obj("message", "Challenge #" + g.id + " created" + (g.state == 0 ? ", open for "
				+ (g.numPlayers - g.players.size()) + " more player(s)" : ""), "game_instance_id", g.id);
	}

	static Object join(User me, Game g) {
		if (g.state != 0) throw new Fail(409, "Game #" + g.id + " is not open");
		if (g.seat(me.name) > 0) throw new Fail(409, "You are already a player in game #" + g.id);
		g.players.add(me.name);
		g.active.add(me.name);
		if (g.players.size() == g.numPlayers) {
			g.state = 1;
			g.lastMove = now();
		}
		return obj("message", "Joined game #" + g.id + (g.state > 0 ? ", which has now started" : ""));
	}

	@SuppressWarnings("unchecked")
	static Object move(User me, Game g, Map<String, Object> p) {
		playing(me, g);
		if (g.state == 0) throw new Fail(409, "Game #" + g.id + " is still waiting for players");
		if (!g.mover().equals(me.name)) throw new Fail(409, "It is not your move in game #" + g.id);
		int toMove = intOf(p.get("to_move"), g.toMove);
		if (!(p.get("mgl") instanceof Map) || toMove < 1 || toMove > g.numPlayers)
			throw new Fail(400, "A move needs mgl and a to_move from 1 to " + g.numPlayers);
		update(g, p);
		g.toMove = toMove;
		g.active.add(me.name);
		g.moves.add(obj("username", me.name, "action_description", p.getOrDefault("action_description", ""),
				"date", TS.format(g.lastMove)));
		if (Boolean.TRUE.equals(p.get("game_over"))) {
			double[] scores = new double[g.players.size()];
			List<Object> results = p.get("results") instanceof List ? (List<Object>) p.get("results") : List.of();
			for (int i = 0; i < scores.length && i < results.size(); i++)
				scores[i] = Double.parseDouble(String.valueOf(results.get(i)));
			finish(g, scores);
			return obj("message", "Move accepted; game #" + g.id + " is over");
		}
		return obj("message", "Move accepted for game #" + g.id);
	}

	static Object resign(User me, Game g, Map<String, Object> p) {
		playing(me, g);
		update(g, p);
		if (g.state == 0 || !g.active.contains(me.name)) {
			g.state = -4;
			g.ended = now();
			return obj("message", me.name + " declined; game #" + g.id + " is abandoned");
		}
		finish(g, lose(g, me.name));
		return obj("message", me.name + " resigned from game #" + g.id);
	}

	static Object claim(User me, Game g, Map<String, Object> p) {
		playing(me, g);
		String slow = g.mover();
		if (g.state == 0 || slow.equals(me.name) || g.days <= 0)
			throw new Fail(409, "Game #" + g.id + " cannot be claimed by you");
		if (g.lastMove.plusSeconds(g.days * DAY_SECONDS).isAfter(now()))
			throw new Fail(409, "Too early: " + slow + " has " + g.days + " day(s) per move from " + TS.format(g.lastMove));
		update(g, p);
		finish(g, lose(g, slow));
		return obj("message", "Game #" + g.id + " claimed from " + slow);
	}

	static void playing(User me, Game g) {
		if (g.seat(me.name) < 0) throw new Fail(403, "You are not a player in game #" + g.id);
		if (g.state < 0) throw new Fail(409, "Game #" + g.id + " is over");
	}

	static void update(Game g, Map<String, Object> p) {
		if (p.get("mgl") instanceof Map) g.mgl = p.get("mgl");
		if (p.get("state_description") != null) g.stateDesc = String.valueOf(p.get("state_description"));
		g.lastMove = now();
	}

	static double[] lose(Game g, String loser) {
		double[] scores = new double[g.players.size()];
		scores[g.players.indexOf(loser)] = -1;
		return scores;
	}

	/** Ends the game: the unique best score wins (winner is its 1-based seat); Elo moves pairwise. */
	static void finish(Game g, double[] s) {
		g.state = -1;
		g.ended = g.lastMove = now();
		int n = s.length, best = 0, top = 0;
		double max = s[0], min = s[0];
		for (double v : s) {
			max = Math.max(max, v);
			min = Math.min(min, v);
		}
		for (int i = n - 1; i >= 0; i--)
			if (s[i] == max) {
				best = i;
				top++;
			}
		g.winner = top == 1 && n > 1 ? best + 1 : 0;
		Rating[] r = new Rating[n];
		for (int i = 0; i < n; i++) {
			r[i] = users.get(g.players.get(i)).ratings.computeIfAbsent(g.gameFile, f -> new Rating());
			r[i].gameName = g.gameName;
		}
		double[] delta = new double[n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				if (i != j) {
					double expected = 1 / (1 + Math.pow(10, (r[j].elo - r[i].elo) / 400));
					delta[i] += K * ((s[i] > s[j] ? 1 : s[i] == s[j] ? 0.5 : 0) - expected) / (n - 1);
				}
		for (int i = 0; i < n; i++) {
			r[i].elo += delta[i];
			if (max == min) r[i].draws++;
			else if (s[i] == max) r[i].wins++;
			else r[i].losses++;
		}
	}

	static Map<String, Object> ratingRecord(Rating r, String k1, Object v1, String k2, Object v2) {
		return obj(k1, v1, k2, v2, "elo", Math.round(r.elo), "wins", r.wins, "draws", r.draws, "losses", r.losses);
	}

	// ---- helpers and JSON ------------------------------------------------------------------------

	static LocalDateTime now() {
		return LocalDateTime.now().withNano(0);
	}

	static Map<String, Object> records(List<?> l) {
		return obj("records", l);
	}

	/** A JSON object from key/value pairs; null values are left out. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String need(Map<String, Object> p, String key) {
		Object v = p.get(key);
		if (v == null || String.valueOf(v).isBlank()) throw new Fail(400, "Missing " + key);
		return String.valueOf(v);
	}

	static int intOf(Object v, int def) {
		return v == null ? def : (int) Double.parseDouble(String.valueOf(v).trim());
	}

	/** A number kept as the text it arrived in, so stored game descriptions go back out unchanged. */
	record Num(String raw) {
		public String toString() {
			return raw;
		}
	}

	static final class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		static Object parse(String s) {
			Json j = new Json(s);
			Object v = j.value();
			if (j.skip() < s.length()) throw new IllegalArgumentException("text after JSON at " + j.i);
			return v;
		}

		int skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
			return i;
		}

		boolean take(char c) {
			if (skip() < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		void expect(char c) {
			if (!take(c)) throw new IllegalArgumentException("'" + c + "' expected in JSON at " + i);
		}

		Object value() {
			if (take('{')) {
				Map<String, Object> m = new LinkedHashMap<>();
				if (take('}')) return m;
				do {
					skip();
					String k = string();
					expect(':');
					m.put(k, value());
				} while (take(','));
				expect('}');
				return m;
			}
			if (take('[')) {
				List<Object> l = new ArrayList<>();
				if (take(']')) return l;
				do
					l.add(value());
				while (take(','));
				expect(']');
				return l;
			}
			if (skip() < s.length() && s.charAt(i) == '"') return string();
			for (String word : new String[] { "true", "false", "null" })
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String raw = s.substring(start, i);
			if (raw.isEmpty()) throw new IllegalArgumentException("value expected in JSON at " + i);
			Double.parseDouble(raw);
			return new Num(raw);
		}

		String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"';) {
				if (c != '\\') {
					b.append(c);
					continue;
				}
				c = s.charAt(i++);
				switch (c) {
					case 'b' -> b.append('\b');
					case 'f' -> b.append('\f');
					case 'n' -> b.append('\n');
					case 'r' -> b.append('\r');
					case 't' -> b.append('\t');
					case 'u' -> {
						b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
						i += 4;
					}
					default -> b.append(c);
				}
			}
			return b.toString();
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(v, b);
			return b.toString();
		}

		static void write(Object v, StringBuilder b) {
			if (v instanceof Map<?, ?> m) {
				b.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : m.entrySet()) {
					b.append(sep);
					write(String.valueOf(e.getKey()), b);
					b.append(':');
					write(e.getValue(), b);
					sep = ",";
				}
				b.append('}');
			} else if (v instanceof Iterable<?> || v instanceof Object[]) {
				b.append('[');
				String sep = "";
				for (Object o : v instanceof Object[] a ? List.of(a) : (Iterable<?>) v) {
					b.append(sep);
					write(o, b);
					sep = ",";
				}
				b.append(']');
			} else if (v instanceof String str) {
				b.append('"');
				for (char c : str.toCharArray())
					if (c == '"' || c == '\\') b.append('\\').append(c);
					else if (c == '\n' || c == '\r' || c == '\t') b.append(c == '\n' ? "\\n" : c == '\r' ? "\\r" : "\\t");
					else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
				b.append('"');
			} else
				b.append(v);
		}
	}
}
