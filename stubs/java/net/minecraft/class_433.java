// Stand-in for Minecraft's pause menu.
package net.minecraft;

public class class_433 extends class_437 {
    /**
     * showMenu is ignored; in the game, false builds no buttons.
     */
    public class_433(boolean showMenu) {
        super(class_2561.method_43470("Game Menu"));
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 102;
        method_37063(class_4185.method_46430(class_2561.method_43470("Back to Game"), b -> method_25419())
                .method_46434(x, field_22790 / 4 + 8, 204, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Disconnect"),
                        b -> class_310.method_1551().disconnect(new class_442(), false))
                .method_46434(x, field_22790 / 4 + 32, 204, 20).method_46431());
    }
}
