// Stand-in for Minecraft's title screen.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title Screen"));
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 100, y = field_22790 / 4 + 48;
        // Joins a world at once; the game opens world selection instead.
        method_37063(class_4185.method_46430(class_2561.method_43470("Singleplayer"),
                        b -> class_310.method_1551().joinWorld(null))
                .method_46434(x, y, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Quit Game"),
                        b -> class_310.method_1551().scheduleStop())
                .method_46434(x, y + 24, 200, 20).method_46431());
    }
}
