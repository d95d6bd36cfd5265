/*
 * Shows a grid of content-type cards and opens the matching editor when one is clicked.
 * renderContent draws a subtitle and a right-aligned legend of the three groups. It then draws the
 * ten entries of OPTIONS in order, five per row, and hands each card to card(). card() draws the
 * card and registers a click target that calls open() with the card's preset. The cancel button
 * leaves through onClose.
 */
package dev.velvevo.client.content;

import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 内容创建台的入口：把内容分成三组 — 物品、方块、成长 — 铺成卡片，
 * 点卡片即以对应预设打开编辑器。
 */
public class CreateContentScreen extends PanelScreen {

    /**
     * preset is both the key passed to the editor and the suffix of the card's title and
     * description translation keys. group indexes GROUP_COLORS and the legend labels, so it must
     * stay within 0 to 2.
     */
    private record Option(String preset, ItemStack icon, int group) {}

    /**
     * Order here is display order: entry i lands in column i % 5 and row i / 5, so the ten entries
     * fill exactly two rows.
     */
    private static final List<Option> OPTIONS = List.of(
            new Option("item",        new ItemStack(Items.AMETHYST_SHARD), 0),
            new Option("food",        new ItemStack(Items.COOKED_BEEF), 0),
            new Option("weapon",      new ItemStack(Items.DIAMOND_SWORD), 0),
            new Option("tool",        new ItemStack(Items.DIAMOND_PICKAXE), 0),
            new Option("armor",       new ItemStack(Items.DIAMOND_CHESTPLATE), 0),
            new Option("throwable",   new ItemStack(Items.SNOWBALL), 0),
            new Option("block",       new ItemStack(Items.BRICKS), 1),
            new Option("ore",         new ItemStack(Items.DIAMOND_ORE), 1),
            new Option("plant",       new ItemStack(Items.POPPY), 1),
            new Option("achievement", new ItemStack(Items.KNOWLEDGE_BOOK), 2));

    /** 三组的色标：制作蓝、建造绿、成长橙。 */
    private static final int[] GROUP_COLORS = {0xFF4FD2FF, 0xFF8BD65A, 0xFFFFC857};

    public CreateContentScreen(Screen parent) {
        super(Component.translatable("velvevo.content.create.title"), parent, 540, 300);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x0 = px + 12;
        int w = pw - 24;
        int y = py + 28;

        g.drawString(font, Component.translatable("velvevo.content.create.subtitle"),
                x0, y, Ui.TEXT_DIM, false);
        y += 14;

        // 图例：三组的名称 + 一个配色的小方块，右对齐摆在副标题下方
        int lx = x0 + w;
        String[] heads = {"velvevo.content.create.group.items",
                "velvevo.content.create.group.blocks", "velvevo.content.create.group.progress"};
        // Walks the groups from last to first because the legend is laid out leftwards from the
        // right edge. Each label is placed by subtracting its width, then 9 pixels back for the
        // 5-pixel swatch and another 10 before the next label.
        for (int k = 2; k >= 0; k--) {
            Component c = Component.translatable(heads[k]);
            lx -= font.width(c);
            g.drawString(font, c, lx, y, Ui.TEXT_MUTED, false);
            lx -= 9;
            Ui.fill(g, lx, y + 2, 5, 5, GROUP_COLORS[k]);
            lx -= 10;
        }
        y += 16;

        // 卡片网格：5 列 × 2 行，三组按顺序排成连续的一串
        int gap = 8;
        int cols = 5;
        // Width left after four 8-pixel gaps, split five ways; e.g. a 516-pixel content width
        // gives (516 - 32) / 5 = 96, with the remainder dropped.
        int cw = (w - gap * (cols - 1)) / cols;
        // Height from the grid top down to 34 pixels above the panel bottom, minus one row gap,
        // halved for the two rows.
        int ch = (py + ph - 34 - y - gap) / 2;
        for (int i = 0; i < OPTIONS.size(); i++) {
            Option o = OPTIONS.get(i);
            card(g, o, x0 + (i % cols) * (cw + gap), y + (i / cols) * (ch + gap),
                    cw, ch, GROUP_COLORS[o.group()], mx, my, i);
        }

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.cancel"),
                mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    private void card(GuiGraphics g, Option o, int x, int y, int w, int h, int accent,
                      int mx, int my, int index) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        // t is the hover animation value. It scales the glow, brightens the top edge from alpha
        // 120 at rest to 255 at full, and grows the icon from 26 to 30.
        float t = Ui.anim("create_card_" + index, hover); // 悬停的进入/退出都柔和
        if (t > 0.01F) Ui.glow(g, x, y, w, h, accent, 0.5F * t);
        Ui.fill(g, x, y, w, h, hover ? Ui.ROW_HOVER : Ui.ROW);
        // 组色顶边：悬停时整排拉亮
        Ui.fill(g, x, y, w, 2, Ui.withAlpha(accent, (int) (120 + 135 * t)));

        Ui.item(g, o.icon(), x + w / 2f, y + 24, 26 + 4 * t);
        Component title = Component.translatable("velvevo.content.create." + o.preset());
        g.drawCenteredString(font, title, x + w / 2, y + 44, hover ? Ui.TEXT : Ui.TEXT_DIM);
        // 描述按卡片宽度折行，最多显示四行
        var lines = font.split(Component.translatable(
                "velvevo.content.create." + o.preset() + ".desc"), w - 8);
        // Only the first four wrapped lines are drawn, and each is centred by hand because it is
        // drawn with drawString.
        for (int k = 0; k < Math.min(4, lines.size()); k++) {
            var line = lines.get(k);
            g.drawString(font, line, x + w / 2 - font.width(line) / 2, y + 57 + k * 9,
                    Ui.TEXT_MUTED, false);
        }
        // The whole card is the click target, so a click anywhere on it opens the editor for this
        // preset.
        hit(x, y, w, h, () -> open(o.preset()));
    }

    /**
     * Achievements have their own editor; every other preset goes to the shared content editor.
     * Both editors receive this screen's parent, not this screen.
     */
    private void open(String preset) {
        if ("achievement".equals(preset)) {
            minecraft.setScreen(AchievementEditorScreen.create(parent));
        } else {
            minecraft.setScreen(ContentEditorScreen.preset(parent, preset));
        }
    }
}
