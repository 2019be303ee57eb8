// Stand-in for Minecraft's book edit screen: one page of text with a cursor editor.
package net.minecraft;

public class class_473 extends class_437 {
    private final PageEditor editor = new PageEditor();
    private String page = "";

    public class_473() {
        super(class_2561.method_43470("Edit Book"));
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> method_25419())
                .method_46434(field_22789 / 2 + 2, field_22790 - 30, 98, 20).method_46431());
    }

    /** The current page. */
    private String page() {
        return page;
    }

    void method_71539(String text) {
        page = text;
        System.out.println("book page \"" + page + "\"");
    }

    @Override
    void charTyped(int codepoint) {
        editor.insert(new String(Character.toChars(codepoint)));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(field_22789 / 2 - 96, 16, field_22789 / 2 + 96, field_22790 - 40, 0xFFF3E9D2);
        context.method_27535(field_22793, class_2561.method_43470(page()), field_22789 / 2 - 90, 24, 0xFF000000);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /** Inserts at the cursor, replacing the selection. */
    final class PageEditor {
        private int start, end;

        /**
         * No length limit is checked here, unlike the game's editor, which refuses text that would
         * overflow the page.
         */
        void insert(String text) {
            int from = Math.min(start, end), to = Math.max(start, end);
            method_71539(page.substring(0, from) + text + page.substring(to));
            start = end = from + text.length();
        }

        void setSelection(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
