/*
 * Talks to a relay over HTTP: each public call starts from form(), which puts op, name and secret
 * first, adds its own fields and hands them to post(). post() sends them URL-encoded to base +
 * "/api", requires status 200 and a first line of "ok", and returns the remaining lines, which
 * each caller splits on '|' and matches by first field. Calls block for up to 3 s to connect and 4
 * s per read, and failures reach the caller as IOException except in bye().
 */
package dev.zalvozo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Blocking HTTP client for the relay server. Requests are form posts to /api; answers are
 * line based, starting with "ok".
 */
public final class RelayClient {
	public static final class Poll {
		/**
		 * Keyed by lower-cased name, so a repeated name keeps the last server reported.
		 */
		public final Map<String, String> online = new LinkedHashMap<>();
		public final List<Invite> invites = new ArrayList<>();
	}

	public static final class Invite {
		public final String id, from, server;

		Invite(String id, String from, String server) {
			this.id = id;
			this.from = from;
			this.server = server;
		}
	}

	public static final class Events {
		/**
		 * Stays -1 when the answer has no seq line.
		 */
		public long seq = -1;
		public final List<Ev> list = new ArrayList<>();
	}

	public static final class Ev {
		public final long seq, ageMs;
		public final String name, id;

		Ev(long seq, String name, String id, long ageMs) {
			this.seq = seq;
			this.name = name;
			this.id = id;
			this.ageMs = ageMs;
		}
	}

	private final String base, name, secret;

	public RelayClient(String url, String name, String secret) {
		// Null becomes empty, which makes every post() throw "no relay set".
		String b = url == null ? "" : url.trim();
		if (!b.isEmpty() && !b.contains("://")) b = "http://" + b;
		while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
		base = b;
		this.name = name;
		this.secret = secret == null ? "" : secret;
	}

	/** Answer lines are online|name|server and invite|id|from|server. */
	public Poll poll(Collection<String> friends, String server) throws IOException {
		Map<String, String> f = form("poll");
		f.put("friends", String.join(",", friends));
		f.put("server", server == null ? "" : server);
		Poll r = new Poll();
		for (String line : post(f)) {
			// The -1 limit keeps empty trailing fields, so "online|x|" gives three parts with an
			// empty server.
			String[] p = line.split("\\|", -1);
			// An online line with only a name maps to an empty server; lines with other first
			// fields are ignored.
			if (p[0].equals("online") && p.length >= 2)
				r.online.put(p[1].toLowerCase(), p.length > 2 ? p[2] : "");
			else if (p[0].equals("invite") && p.length >= 4)
				r.invites.add(new Invite(p[1], p[2], p[3]));
		}
		return r;
	}

	public boolean invite(String to, String server) throws IOException {
		Map<String, String> f = form("invite");
		f.put("to", to);
		f.put("server", server);
		// Answer lines are not read; true comes back whenever post() returns, since failures
		// throw.
		post(f);
		return true;
	}

	/** Returns the lower-cased names the relay reports as running the mod. */
	public Set<String> who(Collection<String> names) throws IOException {
		Map<String, String> f = form("who");
		f.put("names", String.join(",", names));
		Set<String> mods = new LinkedHashSet<>();
		for (String line : post(f)) {
			String[] p = line.split("\\|", -1);
			// Lines other than mod|name are ignored.
			if (p[0].equals("mod") && p.length >= 2) mods.add(p[1].toLowerCase());
		}
		return mods;
	}

	/** Sends an emote id for the given server. */
	public void emote(String id, String server) throws IOException {
		Map<String, String> f = form("emote");
		f.put("id", id);
		f.put("server", server);
		post(f);
	}

	/** Fetches emote events after the given sequence number. */
	public Events events(long since, String server) throws IOException {
		Map<String, String> f = form("events");
		f.put("since", String.valueOf(since));
		f.put("server", server);
		Events e = new Events();
		for (String line : post(f)) {
			String[] p = line.split("\\|", -1);
			// A malformed number drops only that line.
			try {
				if (p[0].equals("seq") && p.length >= 2) e.seq = Long.parseLong(p[1]);
				else if (p[0].equals("emote") && p.length >= 5)
					e.list.add(new Ev(Long.parseLong(p[1]), p[2], p[3], Long.parseLong(p[4])));
			} catch (NumberFormatException ignored) {
			}
		}
		return e;
	}

	public void bye() {
		try {
			// An IOException here is swallowed, so the call never fails with one.
			post(form("bye"));
		} catch (IOException ignored) {
		}
	}

	private Map<String, String> form(String op) {
		Map<String, String> f = new LinkedHashMap<>();
		// LinkedHashMap keeps op, name and secret at the front of the encoded body.
		f.put("op", op);
		f.put("name", name);
		f.put("secret", secret);
		return f;
	}

	private List<String> post(Map<String, String> form) throws IOException {
		if (base.isEmpty()) throw new IOException("no relay set");
		StringBuilder q = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (q.length() > 0) q.append('&');
			q.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		byte[] wire = q.toString().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/api").openConnection();
		try {
			c.setConnectTimeout(3000);
			c.setReadTimeout(4000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length is the encoded byte count, so the body streams without being buffered
			// first.
			c.setFixedLengthStreamingMode(wire.length);
			try (OutputStream o = c.getOutputStream()) {
				o.write(wire);
			}
			// E.g. a 404 becomes IOException "HTTP 404".
			if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
			List<String> out = new ArrayList<>();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
				for (String l; (l = r.readLine()) != null; ) out.add(l);
			}
			// An "error|reason" first line throws with just the reason; any other non-ok first
			// line throws with the whole line.
			if (out.isEmpty() || !out.get(0).equals("ok"))
				throw new IOException(out.isEmpty() ? "empty answer" : out.get(0).startsWith("error|")
						? out.get(0).substring(6) : out.get(0));
			// A view of the lines after "ok", empty when nothing followed.
			return out.subList(1, out.size());
		} finally {
			// Runs on success and failure alike.
			c.disconnect();
		}
	}
}
