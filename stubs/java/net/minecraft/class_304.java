// Stand-in for Minecraft's key binding: held state and a count of presses not yet handled.
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private final class_3675.class_307 type;
    private final int code;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.type = type;
        this.code = code;
    }

    /** Takes one press, if there is one. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1434() {
        return pressed;
    }

    /** The game's input: a press counts only where the game takes it (no screen open); a release always does. */
    void onInput(class_3675.class_307 inputType, int inputCode, boolean press) {
        if (inputType != type || inputCode != code) return;
        if (press) timesPressed++;
        pressed = press;
    }

    @Override
    public String toString() {
        return translationKey;
    }

    public static final class class_11900 {
        public static final class_11900 field_62556 = new class_11900();

        private class_11900() {}
    }
}
