/*
 * Builds a plain-text diagnostics report and can write it to a file in the Fabric config
 * directory. text first prints status counters and reports read from the emote, TNT timer and
 * replay classes, then loads each name in CLASSES reflectively and lists its superclass, declared
 * methods and declared fields. save wraps text, writing UTF-8 bytes and turning any I/O or runtime
 * failure into a short status string instead of an exception.
 */
package dev.zalvozo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.fabricmc.loader.api.FabricLoader;

/** Diagnostics dump: hook state plus a reflective listing of the methods and
 *  fields of a set of game classes. */
public final class EmoteDiag {

    /**
     * Looked up by name at run time, so a name absent from the running game gives a "not found"
     * line instead of a failure.
     */
    private static final String[] CLASSES = {
            "net.minecraft.class_572",
            "net.minecraft.class_591",
            "net.minecraft.class_630",
            "net.minecraft.class_638",
            "net.minecraft.class_1657",
            "net.minecraft.class_1297",
            "net.minecraft.class_1299",
            "net.minecraft.class_1541",
            "net.minecraft.class_10055",
            "net.minecraft.class_10034",
            "net.minecraft.class_10017",
    };

    private EmoteDiag() {}

    public static String text() {
        StringBuilder sb = new StringBuilder();
        sb.append("FPS Plus diagnostics\n");
        sb.append("hook: ").append(EmoteTransform.report).append('\n');
        sb.append("hook calls: ").append(EmoteHook.calls)
                .append(", frames drawn: ").append(EmoteHook.applied)
                .append(", problem: ").append(EmoteHook.problem.isEmpty() ? "none" : EmoteHook.problem)
                .append('\n');
        sb.append("emote sharing: ").append(EmoteNet.status).append('\n');
        sb.append("tnt timer: ").append(TntTimer.status).append("\n");
        sb.append("replay: ").append(ReplayCapture.status)
                .append(" | swap hook ").append(ReplayTransform.report)
                .append(" | calls ").append(ReplayCapture.hookCalls).append("\n\n");
        for (String name : CLASSES) {
            sb.append("== ").append(name);
            // Any Throwable while loading or listing is caught, so one bad entry adds "not found"
            // and the loop goes on with the rest.
            try {
                Class<?> c = Class.forName(name);
                sb.append(" extends ").append(c.getSuperclass() == null ? "-" : c.getSuperclass().getName()).append('\n');
                Method[] methods = c.getDeclaredMethods();
                // getDeclaredMethods has no fixed order, so sorting on the name followed by the
                // parameter count keeps dumps comparable; overloads of m with 0 and 2 parameters
                // sort as m0 before m2.
                Arrays.sort(methods, (x, y) -> (x.getName() + x.getParameterCount())
                        .compareTo(y.getName() + y.getParameterCount()));
                for (Method m : methods) {
                    sb.append("  ").append(Modifier.toString(m.getModifiers())).append(' ')
                            .append(m.getReturnType().getSimpleName()).append(' ').append(m.getName()).append('(');
                    Class<?>[] p = m.getParameterTypes();
                    // Parameters use full class names while the return type uses the simple name.
                    for (int i = 0; i < p.length; i++) sb.append(i > 0 ? ", " : "").append(p[i].getName());
                    sb.append(")\n");
                }
                // Fields are listed in reflection order, unsorted.
                for (Field f : c.getDeclaredFields()) {
                    sb.append("  field ").append(f.getType().getName()).append(' ').append(f.getName()).append('\n');
                }
            } catch (Throwable t) {
                sb.append(" -> not found\n");
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Writes the dump to the config directory and returns a status message. */
    public static String save() {
        try {
            Path dir = FabricLoader.getInstance().getConfigDir();
            Files.createDirectories(dir);
            // Each save replaces the previous dump, since Files.write with no options creates or
            // truncates the file.
            Path file = dir.resolve("zalvozo-diagnostics.txt");
            Files.write(file, text().getBytes(StandardCharsets.UTF_8));
            // The message shows the path relative to the config directory, not the absolute
            // location.
            return "Saved config/" + file.getFileName();
        } catch (IOException | RuntimeException e) {
            return "Could not save the file";
        }
    }
}
