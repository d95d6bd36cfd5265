/*
 * Lets the user choose a time condition type from three buttons and, for any type but "none", a
 * day count, then hands the result to a callback. The constructor seeds the type and the day text
 * from the current condition. Clicking a type button sets the type and rebuilds the widgets, so
 * init adds or drops the day field to match. Each frame draws a live countdown from build(), and
 * Save returns to the parent screen before passing build() to onDone.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.quest.TimeCondition;
import dev.velvevo.quest.TimeContext;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Modal to build a {@link TimeCondition}: no condition, at a world day, or after N days of play. */
public class TimeConditionDialog extends PanelScreen {
    /**
     * Order matters: index 0 is labelled with noneKey, while the others use a translation key
     * built from their type name.
     */
    private static final String[] TYPES = {"none", "world_day", "play_day"};

    private final Consumer<TimeCondition> onDone;

    private final String noneKey;
    private String type;
    /**
     * Held as the raw text typed; it is parsed only in build().
     */
    private String day;

    public TimeConditionDialog(Screen parent, Component title, TimeCondition current, String noneKey, Consumer<TimeCondition> onDone) {
        super(title, parent, 320, 170);
        this.onDone = onDone;
        this.noneKey = noneKey;
        this.type = current.type();
        this.day = String.valueOf(current.day());
    }

    @Override
    protected void init() {
        super.init();
        if (!"none".equals(type)) {
            // At most 7 characters, so any digits-only value fits in an int when parsed.
            Fields.Text f = new Fields.Text(font, px + 12 + 60, py + 82, 80, 18, day, 7);
            // Only digits or empty text get through; empty text fails to parse and build() falls
            // back to 1.
            f.setFilter(s -> s.isEmpty() || s.matches("\\d+"));
            f.setResponder(s -> day = s);
            addRenderableWidget(f);
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;

        // Three buttons share the width minus two 3-pixel gaps; with pw 320, w is 296 and each
        // button is (296 - 6) / 3 = 96 wide.
        int bw = (w - 6) / 3;
        for (int i = 0; i < TYPES.length; i++) {
            String t = TYPES[i];
            boolean active = t.equals(type);
            Component label = Component.translatable(i == 0 ? noneKey : "velvevo.time.type." + t);
            button(g, x + i * (bw + 3), py + 30, bw, 18, label, mx, my, active ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL,
                () -> {
                    type = t;
                    // Rebuilding reruns init, which adds or removes the day field for the new
                    // type; the field reloads its text from day, so typed digits survive
                    // switching.
                    rebuildWidgets();
                });
        }

            label(g, Component.translatable("velvevo.time.desc." + type), x, py + 58);
        TimeContext ctx = ClientQuestData.timeContext();
        if (!"none".equals(type)) {
            label(g, Component.translatable("velvevo.time.day_field"), x, py + 87);
            // The "current day" hint reads the counter that matches the chosen type.
            long current = "world_day".equals(type) ? ctx.worldDay() : ctx.playDay();
            label(g, Component.translatable("velvevo.time.current_day", current), x + 150, py + 87);
            TimeCondition preview = build();
            Component cd = ClientText.countdown(preview, ctx);
            // An empty countdown text means the condition is already reached, which is drawn as a
            // green "reached" label instead.
            g.drawString(font, cd.getString().isEmpty() ? Component.translatable("velvevo.time.reached") : cd, x, py + 110, cd.getString().isEmpty() ? Ui.GREEN : Ui.GOLD, false);
        }

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my, Ui.Style.SUCCESS, () -> {
            minecraft.setScreen(parent);
            onDone.accept(build());
        });
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    private TimeCondition build() {
        int d;
        try {
            // Clamps to at least 1, so "0" becomes 1; unparsable text such as "" also gives 1.
            d = Math.max(1, Integer.parseInt(day));
        } catch (NumberFormatException e) {
            d = 1;
        }
        return new TimeCondition(type, d);
    }
}
