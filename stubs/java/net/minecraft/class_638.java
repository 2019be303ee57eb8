// Stand-in for Minecraft's client world: its entities and players.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_638 {
    private final List<class_1297> entities = new CopyOnWriteArrayList<>();

    public Iterable<class_1297> method_18112() {
        return entities;
    }

    /**
     * In this stub, each call builds a new list of the players among the entities; the real
     * ClientWorld returns its own kept player list.
     */
    public List<class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1297 e : entities) if (e instanceof class_1657 p) players.add(p);
        return players;
    }

    void add(class_1297 entity) {
        entities.add(entity);
    }

    class_1297 find(String id) {
        for (class_1297 e : entities) if (e.id.equalsIgnoreCase(id)) return e;
        return null;
    }

    /** A primed TNT's fuse counts down; it is removed at 0. */
    void tick() {
        for (class_1297 e : entities) {
            if (e instanceof class_1541 tnt && tnt.burn()) {
                entities.remove(tnt);
                System.out.println("exploded " + tnt.id);
            }
        }
    }
}
