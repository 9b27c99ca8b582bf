/*
 * Stand-in for a portal's sharing REST API (<url>/portal/sharing/rest): portal self and version,
 * tokens, item and group search, items with their data, comments, related items and thumbnails,
 * users with their folders and content, groups with their members. The data lives in
 * stubs/data/portal (portal.json, users.json, groups.json, items.json, data/<itemId>.<ext>); each
 * answer is computed from it and from the request. A request with a token issued by
 * generateToken sees what its user may see; one without sees the public view.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unchecked")
public final class PortalHandler implements HttpHandler {
	static final File DIR = new File(StubServer.DATA, "portal");
	static final String REST = "/portal/sharing/rest";
	/** Keys of the data that are the stub's own bookkeeping, never sent as they are. */
	static final List<String> OWN = List.of("password", "folders", "groups", "comments", "relationships",
			"folder", "admins", "users");

	private static final ObjectMapper JSON = new ObjectMapper();
	/** Issued tokens and their user names. */
	static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();

	private Map<String, Object> portal;
	private List<Map<String, Object>> users, groups, items;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			load();
			Map<String, String> p = StubServer.params(ex);
			String path = ex.getRequestURI().getPath();
			if (!path.startsWith(REST)) {
				send(ex, error(404, "Not found."));
				return;
			}
			String[] s = path.substring(REST.length()).replaceAll("^/+|/+$", "").split("/", -1);
			if (s.length == 1 && s[0].isEmpty()) {
				send(ex, Map.of("currentVersion", portal.get("currentVersion")));
				return;
			}
			if (s[0].equals("generateToken")) {
				send(ex, token(p));
				return;
			}
			Map<String, Object> me = null;
			String token = p.get("token");
			if (token != null && !token.isEmpty()) {
				me = find(users, "username", TOKENS.get(token));
				if (me == null) {
					send(ex, error(498, "Invalid token."));
					return;
				}
			}
			answer(ex, s, p, me);
		} catch (RuntimeException e) {
			send(ex, error(400, "Unable to process the request: " + e));
		}
	}

	private void answer(HttpExchange ex, String[] s, Map<String, String> p, Map<String, Object> me)
			throws IOException {
		String what = s[0] + (s.length > 1 ? "/" + s[1] : "");
		if (what.equals("portals/self")) {
			if (s.length == 2)
				send(ex, portal.get("self"));
			else if (s.length > 3 && s[2].equals("resources") && tail(s, 3).equals(((Map<String, Object>) portal.get("self")).get("thumbnail")))
				png(ex, tail(s, 3));
			else
				send(ex, error(404, "Resource does not exist."));
		} else if (s[0].equals("info") && tail(s, 1).equals(((Map<String, Object>) portal.get("self")).get("portalThumbnail"))) {
			png(ex, tail(s, 1));
		} else if (what.equals("search")) {
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> item : items)
				if (sees(me, item) && matches(p.get("q"), item))
					found.add(item);
			send(ex, page(found, p, "results"));
		} else if (what.equals("community/groups") && s.length == 2) {
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> g : groups)
				if (seesGroup(me, g) && matches(p.get("q"), g))
					found.add(g);
			send(ex, page(found, p, "results"));
		} else if (s[0].equals("community") && s[1].equals("groups")) {
			Map<String, Object> g = find(groups, "id", s[2]);
			if (g == null || !seesGroup(me, g))
				send(ex, error(400, "Group does not exist or is inaccessible."));
			else if (s.length == 3)
				send(ex, open(g));
			else if (s[3].equals("users"))
				send(ex, Map.of("owner", g.get("owner"), "admins", g.get("admins"), "users", g.get("users")));
			else
				thumbnail(ex, g, s, 3);
		} else if (s[0].equals("community") && s[1].equals("users")) {
			Map<String, Object> u = find(users, "username", s[2]);
			boolean self = u != null && u == me;
			if (u == null || !self && !("public".equals(u.get("access"))
					|| "org".equals(u.get("access")) && me != null && me.get("orgId").equals(u.get("orgId"))))
				send(ex, error(400, "User does not exist or is inaccessible."));
			else if (s.length > 3)
				thumbnail(ex, u, s, 3);
			else
				send(ex, user(u, self));
		} else if (s[0].equals("content") && s[1].equals("items")) {
			Map<String, Object> item = find(items, "id", s[2]);
			if (item == null || !sees(me, item))
				send(ex, error(400, "Item does not exist or is inaccessible."));
			else if (s.length == 3)
				send(ex, open(item));
			else if (s[3].equals("data"))
				data(ex, item);
			else if (s[3].equals("comments"))
				send(ex, Map.of("comments", list(item, "comments")));
			else if (s[3].equals("relatedItems"))
				send(ex, related(item, p, me));
			else
				thumbnail(ex, item, s, 3);
		} else if (s[0].equals("content") && s[1].equals("users")) {
			send(ex, content(s, me));
		} else {
			send(ex, error(404, "Not found."));
		}
	}

	private synchronized void load() throws IOException {
		if (items != null)
			return;
		portal = read("portal.json");
		users = read("users.json");
		groups = read("groups.json");
		items = read("items.json");
	}

	/** Reads a data file; "${stub}" in it stands for the stub server's URL. */
	private static <T> T read(String name) throws IOException {
		String text = Files.readString(new File(DIR, name).toPath()).replace("${stub}", StubServer.URL);
		return (T) JSON.readValue(text, Object.class);
	}

	private Map<String, Object> token(Map<String, String> p) {
		Map<String, Object> u = find(users, "username", p.get("username"));
		if (u == null || !u.get("password").equals(p.get("password")))
			return error(400, "Unable to generate token.");
		String token = UUID.randomUUID().toString();
		TOKENS.put(token, (String) u.get("username"));
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("token", token);
		// The lifetime is fixed at one hour, any expiration parameter is ignored, and the stub
		// never checks the expiry afterwards: a token stays in TOKENS for as long as the server
		// runs, unlike the real sharing API, where a token stops working once it expires.
		r.put("expires", System.currentTimeMillis() + 3600000L);
		r.put("ssl", false);
		return r;
	}

	/** Whether a user (null: anonymous) may see an item. */
	private boolean sees(Map<String, Object> me, Map<String, Object> item) {
		if ("public".equals(item.get("access")))
			return true;
		if (me == null)
			return false;
		if (me.get("username").equals(item.get("owner")))
			return true;
		Map<String, Object> owner = find(users, "username", item.get("owner"));
		if ("org".equals(item.get("access")) && owner != null && me.get("orgId").equals(owner.get("orgId")))
			return true;
		for (Object id : list(item, "groups"))
			if (member(me, find(groups, "id", id)))
				return true;
		return false;
	}

	private boolean seesGroup(Map<String, Object> me, Map<String, Object> g) {
		if ("public".equals(g.get("access")))
			return true;
		if ("org".equals(g.get("access")) && me != null) {
			Map<String, Object> owner = find(users, "username", g.get("owner"));
			if (owner != null && me.get("orgId").equals(owner.get("orgId")))
				return true;
		}
		return member(me, g);
	}

	private static boolean member(Map<String, Object> me, Map<String, Object> g) {
		if (me == null || g == null)
			return false;
		Object name = me.get("username");
		return name.equals(g.get("owner")) || list(g, "admins").contains(name) || list(g, "users").contains(name);
	}

	/** The user's own view has the email and the groups; others see the public profile. */
	private Map<String, Object> user(Map<String, Object> u, boolean self) {
		Map<String, Object> r = open(u);
		if (self) {
			List<Object> mine = new ArrayList<Object>();
			for (Map<String, Object> g : groups)
				if (member(u, g))
					mine.add(open(g));
			r.put("groups", mine);
		} else {
			r.remove("email");
		}
		return r;
	}

	/** A user's own content: the root folder's items and the folders, or one folder's items. */
	private Map<String, Object> content(String[] s, Map<String, Object> me) {
		if (s.length < 3 || me == null || !me.get("username").equals(s[2]))
			return error(403, "You do not have permissions to access this resource or perform this operation.");
		Object folderId = s.length > 3 ? s[3] : null;
		Map<String, Object> folder = null;
		List<Object> folders = new ArrayList<Object>();
		for (Map<String, Object> f : (List<Map<String, Object>>) (Object) list(me, "folders")) {
			Map<String, Object> o = new LinkedHashMap<String, Object>(f);
			o.put("username", me.get("username"));
			if (f.get("id").equals(folderId))
				folder = o;
			folders.add(o);
		}
		if (folderId != null && folder == null)
			return error(400, "Folder does not exist.");
		List<Object> mine = new ArrayList<Object>();
		for (Map<String, Object> item : items)
			if (me.get("username").equals(item.get("owner")) && Objects.equals(folderId, item.get("folder")))
				mine.add(open(item));
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("username", me.get("username"));
		r.put("total", mine.size());
		r.put("currentFolder", folder);
		r.put("items", mine);
		r.put("folders", folder == null ? folders : List.of());
		return r;
	}

	/** Items related by type: forward from this item, or reverse to it. */
	private Map<String, Object> related(Map<String, Object> item, Map<String, String> p, Map<String, Object> me) {
		String type = p.get("relationshipType");
		if (type == null || type.isEmpty())
			return error(400, "relationshipType is required.");
		boolean reverse = "reverse".equals(p.get("direction"));
		List<Object> found = new ArrayList<Object>();
		for (Map<String, Object> other : items)
			for (Map<String, Object> r : (List<Map<String, Object>>) (Object) list(reverse ? other : item, "relationships"))
				if (type.equals(r.get("type")) && (reverse ? r.get("to").equals(item.get("id")) : r.get("to").equals(other.get("id")))
						&& sees(me, other))
					found.add(open(other));
		return Map.of("total", found.size(), "relatedItems", found);
	}

	private static void data(HttpExchange ex, Map<String, Object> item) throws IOException {
		File[] files = new File(DIR, "data").listFiles((d, n) -> n.startsWith(item.get("id") + "."));
		if (files == null || files.length == 0) {
			StubServer.send(ex, 200, "text/plain", new byte[0]);
			return;
		}
		String type = files[0].getName().endsWith(".json") ? "application/json" : "text/plain";
		StubServer.send(ex, type, Files.readString(files[0].toPath()).replace("${stub}", StubServer.URL));
	}

	/** Answers <entity>/info/<thumbnail> when the name is the entity's own thumbnail. */
	private static void thumbnail(HttpExchange ex, Map<String, Object> owner, String[] s, int i) throws IOException {
		if (s.length > i + 1 && s[i].equals("info") && tail(s, i + 1).equals(owner.get("thumbnail")))
			png(ex, tail(s, i + 1));
		else
			send(ex, error(404, "Resource does not exist."));
	}

	/** A small PNG, its size and colour drawn from the file name. */
	private static void png(HttpExchange ex, String name) throws IOException {
		// The picture is generated, not stored: a checkerboard in a colour taken from the name's
		// hash, 8 to 15 pixels square (8 plus the hash's low three bits). The real portal instead
		// serves the image that was uploaded as the thumbnail.
		int h = name.hashCode();
		int size = 8 + (h & 7);
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Color c = new Color(h & 0xffffff);
		for (int x = 0; x < size; x++)
			for (int y = 0; y < size; y++)
				img.setRGB(x, y, (x + y) % 2 == 0 ? c.getRGB() : c.darker().getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		StubServer.send(ex, 200, "image/png", out.toByteArray());
	}

	/** Sorts by sortField/sortOrder and cuts the page start (1-based) .. start+num-1. */
	private Map<String, Object> page(List<Map<String, Object>> found, Map<String, String> p, String key) {
		String field = p.get("sortField");
		if (field != null && !field.isEmpty()) {
			Comparator<Map<String, Object>> by = Comparator.comparing(m -> sortKey(m.get(field.trim())),
					PortalHandler::compare);
			if ("desc".equalsIgnoreCase(p.get("sortOrder")))
				by = by.reversed();
			Collections.sort(found, by);
		}
		int start = Math.max(1, Integer.parseInt(p.getOrDefault("start", "1")));
		int num = Math.min(100, Math.max(0, Integer.parseInt(p.getOrDefault("num", "10"))));
		List<Object> results = new ArrayList<Object>();
		for (int i = start - 1; i < Math.min(found.size(), start - 1 + num); i++)
			results.add(open(found.get(i)));
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("query", p.get("q"));
		r.put("total", found.size());
		r.put("start", start);
		r.put("num", num);
		r.put("nextStart", start - 1 + num < found.size() ? start + num : -1);
		r.put(key, results);
		return r;
	}

	private static Object sortKey(Object v) {
		return v instanceof String ? ((String) v).toLowerCase(Locale.ROOT) : v;
	}

	private static int compare(Object a, Object b) {
		if (a == null || b == null)
			return a == b ? 0 : a == null ? -1 : 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return a.toString().compareTo(b.toString());
	}

	/**
	 * Evaluates a search query on an item or group: clauses are field:value, field:"phrase",
	 * field: [low TO high], "phrase" or a word; "+" or none requires a clause, "-" or NOT excludes
	 * it, AND joins, OR makes the clauses beside it alternatives.
	 */
	static boolean matches(String q, Map<String, Object> m) {
		if (q == null || q.isBlank())
			return true;
		List<List<String[]>> groups = new ArrayList<List<String[]>>();
		boolean or = false, not = false;
		int i = 0, n = q.length();
		while (i < n) {
			while (i < n && Character.isWhitespace(q.charAt(i)))
				i++;
			if (i >= n)
				break;
			char sign = q.charAt(i) == '-' || q.charAt(i) == '+' ? q.charAt(i++) : ' ';
			String field = null;
			int j = i;
			while (j < n && !Character.isWhitespace(q.charAt(j)) && q.charAt(j) != ':' && q.charAt(j) != '"')
				j++;
			if (j < n && q.charAt(j) == ':') {
				field = q.substring(i, j).toLowerCase(Locale.ROOT);
				i = j + 1;
				while (i < n && Character.isWhitespace(q.charAt(i)))
					i++;
			}
			String value;
			if (i < n && (q.charAt(i) == '"' || q.charAt(i) == '[')) {
				int end = q.indexOf(q.charAt(i) == '"' ? '"' : ']', i + 1);
				end = end < 0 ? n : end;
				value = q.substring(i, Math.min(end + 1, n));
				i = end + 1;
			} else {
				j = i;
				while (j < n && !Character.isWhitespace(q.charAt(j)))
					j++;
				value = q.substring(i, j);
				i = j;
			}
			if (field == null && sign == ' ' && (value.equals("AND") || value.equals("OR") || value.equals("NOT"))) {
				or |= value.equals("OR");
				not |= value.equals("NOT");
				continue;
			}
			String[] clause = { not ? "-" : String.valueOf(sign), field, value };
			if (or && !groups.isEmpty())
				groups.get(groups.size() - 1).add(clause);
			else
				groups.add(new ArrayList<String[]>(List.<String[]>of(clause)));
			or = not = false;
		}
		for (List<String[]> group : groups) {
			boolean any = false;
			for (String[] c : group)
				any |= clause(c[1], c[2], m);
			if (any == group.get(0)[0].equals("-"))
				return false;
		}
		return true;
	}

	private static boolean clause(String field, String value, Map<String, Object> m) {
		if (value.startsWith("[")) {
			String[] r = value.replaceAll("[\\[\\]]", "").trim().split("\\s+TO\\s+");
			Object v = m.get("uploaded".equals(field) ? "created" : field);
			if (!(v instanceof Number) || r.length != 2)
				return false;
			BigInteger x = BigInteger.valueOf(((Number) v).longValue());
			return x.compareTo(new BigInteger(r[0])) >= 0 && x.compareTo(new BigInteger(r[1])) <= 0;
		}
		String text = value.replace("\"", "").toLowerCase(Locale.ROOT);
		if (field == null) {
			for (String f : List.of("title", "snippet", "description", "name", "type", "tags"))
				if (String.valueOf(m.get(f)).toLowerCase(Locale.ROOT).contains(text))
					return true;
			return false;
		}
		if (field.equals("group"))
			return list(m, "groups").contains(value.replace("\"", ""));
		if (field.equals("tags"))
			return String.valueOf(m.get("tags")).toLowerCase(Locale.ROOT).matches(".*[\\[ ]" + Pattern.quote(text) + "[,\\]].*");
		Object v = m.get(field.equals("orgid") ? "orgId" : field);
		if (v == null)
			return false;
		String s = v.toString().toLowerCase(Locale.ROOT);
		return field.equals("title") || field.equals("description") || field.equals("snippet") ? s.contains(text)
				: s.equals(text);
	}

	/** An entry as the portal sends it: without the stub's own keys, with its counts. */
	private static Map<String, Object> open(Map<String, Object> m) {
		Map<String, Object> r = new LinkedHashMap<String, Object>(m);
		if (m.containsKey("numViews"))
			r.put("numComments", list(m, "comments").size());
		r.keySet().removeAll(OWN);
		return r;
	}

	private static List<Object> list(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v instanceof List ? (List<Object>) v : List.of();
	}

	private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
		for (Map<String, Object> m : list)
			if (m.get(key).equals(value))
				return m;
		return null;
	}

	private static String tail(String[] s, int from) {
		return String.join("/", Arrays.copyOfRange(s, from, s.length));
	}

	static Map<String, Object> error(int code, String message) {
		return Map.of("error", Map.of("code", code, "message", message, "details", List.of()));
	}

	private static void send(HttpExchange ex, Object json) throws IOException {
		StubServer.send(ex, 200, "application/json", JSON.writeValueAsBytes(json));
	}
}
