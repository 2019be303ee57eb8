package dev.zalvozo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks a typed name against the public profile service, so a friend is added with the name as
 * the service spells it. The service base is the system property zalvozo.profileApi, or Mojang's.
 */
public final class PlayerSearch {
    public enum Kind { FOUND, NOT_FOUND, ERROR }

    /** FOUND carries the service's spelling; NOT_FOUND and ERROR keep the typed name. */
    public static final class Result {
        public final Kind kind;
        public final String name, message;

        public Result(Kind kind, String name, String message) {
            this.kind = kind;
            this.name = name;
            this.message = message;
        }
    }

    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9_]{3,16}");
    /** The profile's "name" field. No JSON library is bundled, so a regex reads it. */
    private static final Pattern NAME_FIELD = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");

    private PlayerSearch() {}

    public static boolean validName(String name) {
        return name != null && VALID.matcher(name).matches();
    }

    /** Blocking: call it off the render thread. */
    public static Result lookup(String name) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base() + "/users/profiles/minecraft/"
                    + URLEncoder.encode(name, "UTF-8")).openConnection();
            try {
                c.setConnectTimeout(3000);
                c.setReadTimeout(4000);
                int code = c.getResponseCode();
                // The service answers 204 or 404 for a name nobody has.
                if (code == 204 || code == 404) return new Result(Kind.NOT_FOUND, name, "No player named " + name);
                if (code != 200) return failed(name, "HTTP " + code);
                String body;
                try (InputStream in = c.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Matcher m = NAME_FIELD.matcher(body);
                if (!m.find()) return failed(name, "bad answer");
                return new Result(Kind.FOUND, m.group(1), "Found " + m.group(1));
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return failed(name, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private static Result failed(String name, String reason) {
        return new Result(Kind.ERROR, name, "Lookup failed: " + reason);
    }

    private static String base() {
        String b = System.getProperty("zalvozo.profileApi", "https://api.mojang.com").trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }
}
