// Stand-in for Minecraft's connect screen: joining a server is immediate here.
package net.minecraft;

public class class_412 extends class_437 {
    private class_412() {
        super(class_2561.method_43470("Connecting"));
    }

    public static void connect(class_437 parent, class_310 client, class_639 address, class_642 info, boolean quickPlay) {
        client.joinWorld(info);
    }
}
