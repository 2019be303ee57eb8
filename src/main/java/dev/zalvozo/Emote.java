package dev.zalvozo;

/** One emote: id, display name, length, looping flag and the function that poses the model. */
public final class Emote {

    public final String id;
    public final String name;
    public final float length;
    public final boolean loop;
    public final PoseFn fn;

    public Emote(String id, String name, float length, boolean loop, PoseFn fn) {
        this.id = id;
        this.name = name;
        this.length = length;
        this.loop = loop;
        this.fn = fn;
    }

    public interface PoseFn {
        void pose(float t, Pose p);
    }
}
