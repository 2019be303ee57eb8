package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The stand-in game with the mod, run as a player runs it: its own process with the loader agent,
 * stdin lines for what a server or another player does, xdotool for keys, clicks and typing.
 */
final class Game implements AutoCloseable {
    private static final long WAIT_MS = 15_000;
    private static final Pattern BUTTON = Pattern.compile("button \"(.*)\" -?\\d+ -?\\d+ \\d+ \\d+");

    final Path dir;
    private final Process process;
    private final PrintWriter in;
    private final List<String> out = new ArrayList<>();
    /** Where await and look go on reading: each has its own place, so a look skips no event. */
    private final int[] read = new int[1], lookRead = new int[1];
    private final String window;

    private Game(Path dir, String user, String... jvmArgs) throws IOException {
        this.dir = dir;
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("host.jar"), "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(jvmArgs));
        cmd.addAll(List.of("net.minecraft.client.main.Main", "--username", user, "--gameDir", dir.resolve("run").toString()));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    synchronized (out) {
                        out.add(line);
                        out.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        next("^game started", new int[1]);
        window = xdotool("search", "--sync", "--onlyvisible", "--pid", String.valueOf(process.pid())).trim().split("\\s+")[0];
        look();
    }

    static Game start(Path dir, String user, String... jvmArgs) throws IOException {
        return new Game(dir, user, jvmArgs);
    }

    /** A settings file in the game's config folder, before the game starts. */
    static void config(Path dir, String properties) throws IOException {
        Files.createDirectories(dir.resolve("run/config"));
        Files.writeString(dir.resolve("run/config/zalvozo.properties"), properties);
    }

    /** A stdin line, carried out by the time this returns: the game answers a look after it. */
    void send(String line) {
        in.println(line);
        look();
    }

    /** The next output line (from where the last wait stopped) that holds the pattern. */
    String await(String regex) {
        return next(regex, read);
    }

    private String next(String regex, int[] cursor) {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + WAIT_MS;
        synchronized (out) {
            while (true) {
                while (cursor[0] < out.size()) {
                    String line = out.get(cursor[0]++);
                    if (p.matcher(line).find()) return line;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !process.isAlive() && cursor[0] >= out.size()) fail("no line like '" + regex + "' in:\n" + String.join("\n", out));
                try {
                    out.wait(Math.max(1, left));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Whether any line so far holds the pattern. */
    boolean said(String regex) {
        Pattern p = Pattern.compile(regex);
        synchronized (out) {
            return out.stream().anyMatch(l -> p.matcher(l).find());
        }
    }

    /** How many lines so far hold the pattern. */
    long count(String regex) {
        Pattern p = Pattern.compile(regex);
        synchronized (out) {
            return out.stream().filter(l -> p.matcher(l).find()).count();
        }
    }

    /** The last frame: screen, buttons and every text drawn. */
    List<String> look() {
        in.println("look");
        List<String> frame = new ArrayList<>(List.of(next("^look screen", lookRead)));
        for (String line; !(line = next("", lookRead)).equals("look end"); ) frame.add(line);
        return frame;
    }

    /** Looks until a frame line holds the pattern. */
    String see(String regex) {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + WAIT_MS;
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        do {
            for (String line : look()) {
                if (p.matcher(line).find()) return line;
                seen.add(line);
            }
            pause(200);
        } while (System.currentTimeMillis() < end);
        return fail("no '" + regex + "' in the frames, which showed:\n" + String.join("\n", seen));
    }

    /** The labels of the open screen's buttons. */
    List<String> buttons() {
        List<String> labels = new ArrayList<>();
        for (String line : look()) {
            java.util.regex.Matcher m = BUTTON.matcher(line);
            if (m.matches()) labels.add(m.group(1));
        }
        return labels;
    }

    /** The label of the first button that starts with the prefix, or null. */
    String button(String prefix) {
        return buttons().stream().filter(l -> l.startsWith(prefix)).findFirst().orElse(null);
    }

    /** Clicks a button by its label. */
    void click(String label) {
        send("click " + label);
    }

    /** A key held for a few ticks, as a player presses it. */
    void key(String keysym) {
        focus();
        xdotool("keydown", keysym);
        pause(150);
        xdotool("keyup", keysym);
        pause(150);
    }

    void type(String text) {
        focus();
        xdotool("type", "--delay", "40", text);
        pause(300);
    }

    /** Mouse button (1 left, 3 right, 4/5 wheel) at a window position. */
    void mouse(int x, int y, int button) {
        focus();
        xdotool("mousemove", "--window", window, String.valueOf(x), String.valueOf(y), "click", String.valueOf(button));
        pause(300);
    }

    void hold(int button, long ms) {
        focus();
        xdotool("mousemove", "--window", window, "400", "300", "mousedown", String.valueOf(button));
        pause(ms);
        xdotool("mouseup", String.valueOf(button));
        pause(200);
    }

    /** Holds the left button from one point to another, as a drag. */
    void drag(int x1, int y1, int x2, int y2) {
        focus();
        xdotool("mousemove", "--window", window, String.valueOf(x1), String.valueOf(y1), "mousedown", "1");
        pause(200);
        xdotool("mousemove", "--window", window, String.valueOf(x2), String.valueOf(y2));
        pause(200);
        xdotool("mouseup", "1");
        pause(200);
    }

    /** A screenshot of the window (ImageMagick's import). */
    java.awt.image.BufferedImage screenshot() {
        try {
            Process p = new ProcessBuilder("import", "-window", window, "png:-").start();
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(p.getInputStream());
            p.waitFor(10, TimeUnit.SECONDS);
            return image;
        } catch (IOException | InterruptedException e) {
            throw new AssertionError("import", e);
        }
    }

    private void focus() {
        xdotool("windowraise", window, "windowfocus", window);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String xdotool(String... args) {
        try {
            List<String> cmd = new ArrayList<>(List.of("xdotool"));
            cmd.addAll(List.of(args));
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor(10, TimeUnit.SECONDS);
            return text;
        } catch (IOException | InterruptedException e) {
            throw new AssertionError("xdotool " + String.join(" ", args), e);
        }
    }

    /** Quits as a player does and waits for the game to end. */
    @Override
    public void close() throws InterruptedException {
        if (process.isAlive()) in.println("quit");
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
    }
}
