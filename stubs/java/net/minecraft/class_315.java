// Stand-in for Minecraft's game options, kept in options.txt of the game directory.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only the attack and use bindings and ten options exist here, read from and written to
 * options.txt, while Minecraft's GameOptions holds many more of both.
 */
public class class_315 {
    public boolean field_1842;
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.MOUSE, 0, class_304.class_11900.field_62556);
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.MOUSE, 1, class_304.class_11900.field_62556);
    /** Every key binding the game's input sets. */
    public final List<class_304> keys = new CopyOnWriteArrayList<>(List.of(field_1886, field_1904));

    private final class_7172<Integer> renderDistance = new class_7172<>("options.renderDistance", 12, 2, 32);
    private final class_7172<Integer> simulationDistance = new class_7172<>("options.simulationDistance", 12, 5, 32);
    private final class_7172<Particles> particles = new class_7172<>("options.particles", Particles.ALL, 0, 0);
    private final class_7172<Clouds> clouds = new class_7172<>("options.renderClouds", Clouds.FANCY, 0, 0);
    private final class_7172<Graphics> graphics = new class_7172<>("options.graphics", Graphics.FANCY, 0, 0);
    private final class_7172<Double> entityDistance = new class_7172<>("options.entityDistanceScaling", 1.0, 0.5, 5.0);
    private final class_7172<Integer> biomeBlend = new class_7172<>("options.biomeBlendRadius", 2, 0, 7);
    private final class_7172<Boolean> entityShadows = new class_7172<>("options.entityShadows", true, 0, 0);
    private final class_7172<Boolean> ao = new class_7172<>("options.ao", true, 0, 0);
    private final class_7172<Double> chatScale = new class_7172<>("options.chat.scale", 1.0, 0.0, 1.0);

    private final Path file;

    class_315(Path gameDir) {
        this.file = gameDir.resolve("options.txt");
        try {
            if (Files.isRegularFile(file)) {
                for (String line : Files.readAllLines(file)) {
                    int colon = line.indexOf(':');
                    for (class_7172<?> option : all()) {
                        if (colon > 0 && option.key().equals(line.substring(0, colon))) option.load(line.substring(colon + 1));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("options.txt could not be read: " + e);
        }
    }

    List<class_7172<?>> all() {
        return List.of(renderDistance, simulationDistance, particles, clouds, graphics, entityDistance, biomeBlend,
                entityShadows, ao, chatScale);
    }

    void save() {
        StringBuilder out = new StringBuilder();
        // Lines are keyed by translation key, as in options.renderDistance:12, while Minecraft's
        // options.txt uses names such as renderDistance and also writes key bindings.
        for (class_7172<?> option : all()) out.append(option.key()).append(':').append(option.method_41753()).append('\n');
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out);
        } catch (IOException e) {
            System.out.println("options.txt could not be written: " + e);
        }
    }

    public enum Particles { ALL, DECREASED, MINIMAL }

    public enum Clouds { OFF, FAST, FANCY }

    public enum Graphics { FAST, FANCY, FABULOUS }
}
