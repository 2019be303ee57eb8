// Stand-in for Minecraft's clickable widget: a labelled rectangle.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068, class_6379 {
    private final int x, y, width, height;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() { return x; }

    public int method_46427() { return y; }

    public int method_25368() { return width; }

    public int method_25364() { return height; }

    public class_2561 method_25369() { return message; }

    public void method_25355(class_2561 message) { this.message = message; }

    /**
     * Only the bounds are tested here; the game's widget also requires it to be active and
     * visible.
     */
    boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public abstract void onPress();

    void render(class_332 context, class_327 renderer, int mouseX, int mouseY) {
        context.method_25294(x, y, x + width, y + height, isMouseOver(mouseX, mouseY) ? 0xFF8090C0 : 0xFF505A78);
        context.method_27534(renderer, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    public String toString() {
        return "\"" + class_2561.plain(message) + "\" " + x + " " + y + " " + width + " " + height;
    }
}
