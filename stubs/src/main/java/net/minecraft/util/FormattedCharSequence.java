// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSequence: a line of styled text runs, ready to draw.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    /**
     * Vanilla sequences push characters to a sink instead.
     */
    List<Run> runs();

    record Run(String text, Style style) {
    }

    static FormattedCharSequence of(Component component) {
        List<Run> runs = new ArrayList<>();
        component.visit(Style.EMPTY, (text, style) -> runs.add(new Run(text, style)));
        return () -> runs;
    }

    static FormattedCharSequence of(String text, Style style) {
        List<Run> runs = List.of(new Run(text, style));
        return () -> runs;
    }

    default String text() {
        StringBuilder b = new StringBuilder();
        for (Run run : runs()) b.append(run.text());
        return b.toString();
    }
}
