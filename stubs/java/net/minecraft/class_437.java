// Stand-in for Minecraft's screen: a title, a size and the widgets its init adds.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public abstract class class_437 {
    protected final class_2561 title;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_339> widgets = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** Sizes the screen, lets it add its widgets, then tells Fabric's listeners. */
    final void init(class_310 client, int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = client.field_1772;
        method_37067();
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    protected void method_25426() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 widget : new ArrayList<>(widgets)) widget.render(context, field_22793, mouseX, mouseY);
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    /** Whether Esc closes the screen. */
    public boolean method_25422() {
        return true;
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        if (child instanceof class_339 widget) widgets.add(widget);
        return child;
    }

    protected void method_37067() {
        widgets.clear();
    }

    public List<class_339> widgets() {
        return widgets;
    }

    /** A click presses the topmost widget under the cursor. */
    boolean click(double mouseX, double mouseY) {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            class_339 widget = widgets.get(i);
            if (widget.isMouseOver(mouseX, mouseY)) {
                widget.onPress();
                return true;
            }
        }
        return false;
    }

    /** A typed character; the stand-in screens that take text override it. */
    void charTyped(int codepoint) {
    }

    @Override
    public String toString() {
        return class_2561.plain(title) + " (" + getClass().getName() + ")";
    }
}
