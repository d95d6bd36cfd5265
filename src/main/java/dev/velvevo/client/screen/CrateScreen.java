/*
 * Plays a crate opening: the player starts a spin, a horizontal reel of item cards eases onto the
 * payload's winning index, and the prize is then revealed with sounds, a rarity tint, rays and
 * sparks before the player collects it. State moves one way, from waiting to spinning (or skipped)
 * to revealed. `start`, `skipped` and `revealed` carry this state, and `render` performs the
 * reveal once progress reaches 1. `init` must run before `render` because it sets the panel and
 * reel layout that every draw helper and `overButton` read. The constructor builds a deduplicated,
 * rarest-first copy of the pool for the preview strip.
 */
package dev.velvevo.client.screen;

import dev.velvevo.network.Payloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Lootbox opener: the reel spins and decelerates onto the winning index from the
 * payload, which is then revealed in its rarity color.
 */
public class CrateScreen extends Screen {

  /**
   * Cards are 62 px square with a 6 px gap, so card centers sit STEP = 68 px apart along the reel.
   */
  private static final int CARD = 62;
  private static final int GAP = 6;
  private static final int STEP = CARD + GAP;
  /**
   * Length of a full spin in milliseconds; `progress()` divides elapsed time by it.
   */
  private static final long SPIN_MS = 6200L;

  /**
   * Supplies the reel stacks, chances and winIndex; chances are indexed in parallel with the reel
   * stacks.
   */
  private final Payloads.OpenCrate data;
  /**
   * Holds -1 until `begin()` records the spin's start time in epoch milliseconds.
   */
  private long start = -1L;
  /**
   * Fixed for the screen's lifetime, so every frame lands on the same spot.
   */
  private final float jitter;
  /** Deduplicated pool (parallel lists) for the contents display. */
  private final List<ItemStack> contents = new ArrayList<>();
  /**
   * Percent chance for each entry of `contents`, at the same index.
   */
  private final List<Float> contentChances = new ArrayList<>();
  /**
   * Once set, `progress()` reports 1, so the next frame performs the reveal.
   */
  private boolean skipped;

  /**
   * `revealed` flips once in `reveal()`; `revealAt` is the time that all post-reveal fades and the
   * shake measure from.
   */
  private boolean revealed;
  private long revealAt;
  /**
   * `lastTickAt` drives the marker flash; `lastTickIndex` starts at -1 so the first card
   * registered under the marker makes no sound.
   */
  private long lastTickAt;
  private int lastTickIndex = -1;
  /**
   * Each spark holds x, y, x velocity, y velocity, remaining life, and a flag (1 for a plain white
   * spark).
   */
  private final List<float[]> sparks = new ArrayList<>();

  /**
   * Panel and reel rectangles, recomputed in `init` whenever the screen is sized.
   */
  private int x0;
  private int y0;
  private int w;
  private int h;
  private int reelX;
  private int reelY;
  private int reelW;
  private int reelH;

  public CrateScreen(Payloads.OpenCrate data) {
    super(Component.literal(data.name()));
    this.data = data;
    // Random landing offset within the winning card.
    this.jitter = (RandomSource.create().nextFloat() - 0.5f) * (CARD - 14);
    // Dedupe by item + count, keeping insertion order of the pool.
    for (int i = 0; i < data.reel().size(); i++) {
      ItemStack s = data.reel().get(i);
      boolean dup = false;
      for (ItemStack c : contents) {
        // Equality needs the same item, the same components and the same count, so one item in two
        // stack sizes shows up twice.
        if (ItemStack.isSameItemSameComponents(c, s) && c.getCount() == s.getCount()) {
          dup = true;
        }
      }
      if (!dup) {
        contents.add(s);
        contentChances.add(data.chances().get(i));
      }
    }
    // Sort so the rarest prizes come first in the display.
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < contents.size(); i++) {
      order.add(i);
    }
    order.sort((left, right) -> Float.compare(contentChances.get(left), contentChances.get(right)));
    List<ItemStack> sortedContents = new ArrayList<>();
    List<Float> sortedChances = new ArrayList<>();
    for (int i : order) {
      sortedContents.add(contents.get(i));
      sortedChances.add(contentChances.get(i));
    }
    // The lists are final, so the sorted copies are written back in place.
    contents.clear();
    contents.addAll(sortedContents);
    contentChances.clear();
    contentChances.addAll(sortedChances);
  }

  @Override
  protected void init() {
    // The panel is capped at 470×246 and keeps at least 12 px of side margin and 8 px vertically.
    // For example, a 400 px wide screen gives w = 376 and x0 = 12. The reel is inset 12 px, starts
    // 32 px below the panel top and is always 84 px tall.
    w = Math.min(width - 24, 470);
    h = Math.min(height - 16, 246);
    x0 = (width - w) / 2;
    y0 = (height - h) / 2;
    reelX = x0 + 12;
    reelY = y0 + 32;
    reelW = w - 24;
    reelH = 84;
  }

  @Override
  public boolean isPauseScreen() {
    // Returning false keeps a singleplayer game running while the crate is open.
    return false;
  }

  /** Rarity color for a chance percentage. */
  static int rarityColor(float percent) {
    // Percent is on a 0–100 scale. The same bands (below 2, 8, 20 and 40) are used by `rarityKey`
    // and `tier`, so the color, label and effects always agree. For example, 5 gives the mythic
    // band.
    if (percent < 2) return Ui.GOLD;
    if (percent < 8) return Ui.RED;
    if (percent < 20) return Ui.PURPLE;
    if (percent < 40) return Ui.ACCENT;
    return Ui.blend(Ui.TEXT_DIM, Ui.ACCENT, 0.15f);
  }

  static String rarityKey(float percent) {
    if (percent < 2) return "velvevo.crate.rarity.legendary";
    if (percent < 8) return "velvevo.crate.rarity.mythic";
    if (percent < 20) return "velvevo.crate.rarity.epic";
    if (percent < 40) return "velvevo.crate.rarity.rare";
    return "velvevo.crate.rarity.common";
  }

  private static int tier(float percent) {
    // Tier 4 is the rarest band and tier 0 the most common. Tier 3 and up triggers the shake and
    // the challenge sound, tier 2 and up adds the chime, and the tier scales the spark count.
    return percent < 2 ? 4 : percent < 8 ? 3 : percent < 20 ? 2 : percent < 40 ? 1 : 0;
  }

  private boolean started() {
    // Also true when the player skipped before ever starting, so the skip path counts as started.
    return start >= 0 || skipped;
  }

  /** Starts the spin; later calls are ignored. */
  private void begin() {
    // The guard keeps a second call from restarting the timer mid-spin.
    if (start < 0) {
      start = System.currentTimeMillis();
    }
  }

  private float progress() {
    if (skipped) {
      return 1f;
    }
    if (start < 0) {
      return 0f; // armed and waiting for the player
    }
    // For example, 3100 ms after the start this gives 0.5. The clamp holds the value at 1 after
    // 6200 ms.
    return Mth.clamp((System.currentTimeMillis() - start) / (float) SPIN_MS, 0f, 1f);
  }

  private static float ease(float t) {
    // Quintic ease-out.
    float inv = 1f - t;
    // At t = 0.5, inv^5 = 0.03125 and the result is about 0.969, so nearly all of the distance is
    // covered in the first half and the rest is a slow crawl.
    return 1f - inv * inv * inv * inv * inv;
  }

  /** The reel travels until the winner is under the marker (plus per-run jitter). */
  private float offset() {
    // At full progress, card winIndex sits `jitter` px to the side of the marker. For example,
    // winIndex 40 with jitter 10 gives a target of 2730 px, and at t = 0.5 the offset is about
    // 2645.
    float target = data.winIndex() * (float) STEP + jitter;
    return target * ease(progress());
  }

  /** 1 while the reel still spins fast, 0 once it has settled. */
  private float speed() {
    if (!started()) {
      return 0f;
    }
    float t = progress();
    float inv = 1f - t;
    // Equals 1.2·(1−t)^4 clamped, so it is 1 at the start, 0.075 at t = 0.5 and 0 at the end. It
    // falls below the 0.15 streak threshold at about t = 0.41.
    return Mth.clamp(inv * inv * inv * inv * 1.2f, 0f, 1f);
  }

  /**
   * Left empty so the default screen background is not drawn; `render` draws its own starfield and
   * dark wash instead.
   */
  @Override
  public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
  }

  @Override
  public void render(GuiGraphics g, int mx, int my, float pt) {
    float p = progress();
    // The reveal happens here, not on a timer, so it fires on the first frame after time runs out
    // or after a skip; `revealed` stops it from firing twice.
    if (p >= 1f && !revealed) {
      reveal();
    }
    long now = System.currentTimeMillis();
    // The reveal animation runs from 0 to 1 over the 450 ms after the reveal, and is 0 before it.
    float rt = revealed ? Mth.clamp((now - revealAt) / 450f, 0f, 1f) : 0f;
    int winColor = rarityColor(data.chances().get(data.winIndex()));

    Starfield.render(g, 0, 0, width, height, 0, 0, 1f);
    g.fill(0, 0, width, height, 0x88000000);

    // Whole-screen rarity tint after the reveal.
    if (revealed) {
      // The tint's alpha goes from 40 at the reveal down to 20.
      int a = (int) (40 * (1f - rt * 0.5f));
      g.fillGradient(0, 0, width, height, Ui.withAlpha(winColor, 0), Ui.withAlpha(winColor, a));
    }

    // The shake translation applies only inside this push. Sparks are drawn after the pop, so they
    // do not shake.
    g.pose().pushPose();
    // Shake the chassis briefly on a big reveal.
    if (revealed && tier(data.chances().get(data.winIndex())) >= 3 && now - revealAt < 350) {
      // The amplitude starts at 3 px and falls linearly to 0 by 350 ms.
      float s = (1f - (now - revealAt) / 350f) * 3f;
      g.pose().translate(Math.sin(now * 0.09) * s, Math.cos(now * 0.11) * s, 0);
    }

    Ui.glow(g, x0, y0, w, h, Ui.ACCENT, 0.35f);
    Ui.card(g, x0, y0, w, h);
    renderHeader(g);
    renderReel(g, now, winColor, rt);
    if (revealed) {
      renderResult(g, mx, my, now, winColor, rt);
    } else {
      renderRolling(g, mx, my, now);
    }
    g.pose().popPose();
    if (revealed) {
      renderSparks(g);
    }
  }

  private void renderHeader(GuiGraphics g) {
    Icon.LOOTBOX.draw(g, x0 + 10, y0 + 9, 1, Ui.GOLD);
    Ui.header(g, font, Component.translatable("velvevo.crate.opening", data.name()), x0 + 22, y0 + 9, Ui.ACCENT);
    // rarity legend, right-aligned, tiny color swatches
    int lx = x0 + w - 10;
    float[] samples = {1f, 5f, 15f, 30f, 60f};
    // Each sample falls in a different band. The first one (1%, gold) is drawn rightmost because
    // `lx` steps left before each swatch.
    for (float s : samples) {
      lx -= 8;
      Ui.fill(g, lx, y0 + 10, 6, 6, Ui.OUTLINE);
      Ui.fill(g, lx + 1, y0 + 11, 4, 4, rarityColor(s));
    }
    Ui.fill(g, x0 + 6, y0 + 23, w - 12, 1, Ui.FRAME_LO);
    Ui.fill(g, x0 + 6, y0 + 24, w - 12, 1, Ui.FRAME_HI);
  }

  private void renderReel(GuiGraphics g, long now, int winColor, float rt) {
    Ui.inset(g, reelX, reelY, reelW, reelH, Ui.DEEPER);
    // faint track grid
    for (int gx = reelX + 8; gx < reelX + reelW; gx += 16) {
      Ui.fill(g, gx, reelY + 1, 1, reelH - 2, Ui.withAlpha(Ui.ACCENT, 12));
    }
    float center = reelX + reelW / 2f;
    float off = offset();

    // Tick sound each time a card passes the marker, pitched up with progress.
    int centerIndex = Math.round(off / STEP);
    if (centerIndex != lastTickIndex && !revealed) {
      if (lastTickIndex >= 0) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
          SoundEvents.NOTE_BLOCK_HAT.value(), 1.4f + 0.5f * progress(), 0.35f));
        lastTickAt = now;
      }
      lastTickIndex = centerIndex;
    }

    // Scissor only while drawing the rays and cards.
    g.enableScissor(reelX + 1, reelY + 1, reelX + reelW - 1, reelY + reelH - 1);
    if (revealed) {
      rays(g, center, reelY + reelH / 2f, winColor, rt, now);
    }
    float sp = speed();
    for (int i = 0; i < data.reel().size(); i++) {
      // Card i's center is at `center + i·68 − off`. At the end this is `center − jitter` for the
      // winner. Cards more than one card width beyond either reel edge are not drawn.
      float cx = center + i * STEP - off;
      if (cx < reelX - CARD || cx > reelX + reelW + CARD) {
        continue;
      }
      boolean winner = revealed && i == data.winIndex();
      // Runs from 0 at the marker to 1 at half the reel width or farther.
      float dist = Math.min(1f, Math.abs(cx - center) / (reelW / 2f));
      // Cards near the center grow slightly; the winner zooms 12% after the reveal.
      float scale = winner
        ? 1f + 0.12f * easeBack(rt)
        : 1f + 0.06f * (1f - dist) * (1f - sp);
      // After the reveal, losing cards darken toward 0.65. Before the reveal, the darkening grows
      // with distance up to 0.35.
      float dim = revealed && !winner ? 0.65f * rt : dist * 0.35f;
      drawCard(g, cx, reelY + reelH / 2f, scale, data.reel().get(i), data.chances().get(i), winner, dim, sp, now);
    }
    g.disableScissor();

    // Fade edges so cards emerge from and dive into darkness.
    edgeFade(g, reelX + 1, reelY + 1, 56, reelH - 2, false);
    edgeFade(g, reelX + reelW - 57, reelY + 1, 56, reelH - 2, true);

    // Marker: a thin line with triangles above and below. Flashes once per tick.
    g.pose().pushPose();
    // Depth 400 puts the marker above the cards' overlays (up to 270) and the edge fades (260).
    g.pose().translate(0, 0, 400);
    int mx = (int) center;
    int markColor = revealed ? winColor : Ui.ACCENT;
    // The flash is 1 right after a tick and fades to 0 within 120 ms.
    float flash = revealed ? 0f : Math.max(0f, 1f - (now - lastTickAt) / 120f);
    Ui.glow(g, mx - 1, reelY, 2, reelH, markColor, 0.6f + flash);
    Ui.fill(g, mx - 1, reelY - 2, 2, reelH + 4, Ui.brighten(markColor, 0.2f * flash));
    Ui.triangle(g, mx - 6, reelY - 5, mx + 6, reelY - 5, mx, reelY + 3, markColor);
    Ui.triangle(g, mx - 6, reelY + reelH + 5, mx, reelY + reelH - 3, mx + 6, reelY + reelH + 5, markColor);
    g.pose().popPose();
  }

  private static float easeBack(float t) {
    float c1 = 1.70158f;
    float c3 = c1 + 1f;
    // This is a back ease-out. f(0) = 0 and f(1) = 1, but it overshoots above 1 in between, so the
    // winner's zoom briefly passes 12% before settling.
    return 1f + c3 * (float) Math.pow(t - 1, 3) + c1 * (float) Math.pow(t - 1, 2);
  }

  private void drawCard(GuiGraphics g, float cx, float cy, float scale, ItemStack stack, float chance,
                        boolean winner, float dim, float speed, long now) {
    int color = rarityColor(chance);
    g.pose().pushPose();
    // The card is drawn around the origin, so scaling grows it about its center. Depth 50 lifts
    // the winner above its neighbors.
    g.pose().translate(cx, cy, winner ? 50 : 0);
    g.pose().scale(scale, scale, 1f);
    int x = -CARD / 2;
    int y = -CARD / 2;
    if (winner) {
      float pulse = (float) (0.5 + 0.5 * Math.sin(now / 180.0));
      Ui.glow(g, x, y, CARD, CARD, color, 1.5f + pulse);
    }
    // body
    Ui.fill(g, x - 1, y - 1, CARD + 2, CARD + 2, winner ? color : Ui.OUTLINE);
    g.fillGradient(x, y, x + CARD, y + CARD, Ui.FRAME, Ui.blend(Ui.FRAME, color, 0.32f));
    Ui.fill(g, x, y, CARD, 1, Ui.withAlpha(0xFFFFFF, 48));
    Ui.fill(g, x, y + CARD - 4, CARD, 4, color); // color strip
    // Corner notch
    Ui.triangle(g, x + CARD - 12, y, x + CARD, y, x + CARD, y + 12, Ui.withAlpha(color, 0xC0));
    // Item on a soft rarity-tinted spotlight.
    Ui.round(g, -16, -19, 32, 32, 16, Ui.withAlpha(color, 0x28));
    Ui.item(g, stack, 0, -3, 32);
    if (stack.getCount() > 1) {
      g.pose().pushPose();
      g.pose().translate(0, 0, 200);
      String c = "\u00d7" + stack.getCount();
      g.drawString(font, c, x + CARD - 4 - font.width(c), y + CARD - 15, Ui.TEXT, true);
      g.pose().popPose();
    }
    // motion streaks at high spin speed
    if (speed > 0.15f) {
      g.pose().pushPose();
      g.pose().translate(0, 0, 210);
      int a = (int) (110 * speed);
      for (int i = 0; i < 4; i++) {
        int ly = y + 10 + i * 13;
        Ui.fill(g, x - 8, ly, CARD + 16, 1, Ui.withAlpha(Ui.TEXT, a / 3));
      }
      Ui.fill(g, x, y, CARD, CARD, Ui.withAlpha(Ui.DEEPER, (int) (a * 0.6f)));
      g.pose().popPose();
    }
    // The dim overlay sits at depth 220, above the count label and streaks, so it darkens the
    // whole card.
    if (dim > 0.01f) {
      g.pose().pushPose();
      g.pose().translate(0, 0, 220);
      Ui.fill(g, x - 1, y - 1, CARD + 2, CARD + 2, Ui.withAlpha(Ui.DEEPER, (int) (220 * dim)));
      g.pose().popPose();
    }
    g.pose().popPose();
  }

  /** Slowly rotating light rays behind the winner. */
  private void rays(GuiGraphics g, float cx, float cy, int color, float rt, long now) {
    // Draws 14 thin triangles, each 0.16 rad wide and 60% of the reel width long. They turn about
    // 0.6 rad per second, and every other ray is drawn at half alpha.
    int n = 14;
    float len = reelW * 0.6f;
    double rot = now * 0.0006;
    int a = (int) (60 * rt);
    for (int i = 0; i < n; i++) {
      double ang = rot + i * Math.PI * 2 / n;
      double sp = 0.08;
      Ui.triangle(g, cx, cy,
        cx + (float) Math.cos(ang - sp) * len, cy + (float) Math.sin(ang - sp) * len,
        cx + (float) Math.cos(ang + sp) * len, cy + (float) Math.sin(ang + sp) * len,
        Ui.withAlpha(color, i % 2 == 0 ? a : a / 2));
    }
  }

  private void edgeFade(GuiGraphics g, int x, int y, int w, int h, boolean right) {
    g.pose().pushPose();
    g.pose().translate(0, 0, 260);
    for (int i = 0; i < w; i += 2) {
      // Alpha is 224·f², so it falls off quickly: halfway across a 56 px fade, f = 0.5 gives alpha
      // 56.
      float f = right ? (float) i / w : 1f - (float) i / w;
      g.fill(x + i, y, x + i + 2, y + h, Ui.withAlpha(Ui.DEEPER, (int) (224 * f * f)));
    }
    g.pose().popPose();
  }

  private int buttonY() {
    // The button row sits 26 px above the panel's bottom edge and is shared by `keyButton` and
    // `overButton`.
    return y0 + h - 26;
  }

  private void renderRolling(GuiGraphics g, int mx, int my, long now) {
    int y = reelY + reelH + 10;
    if (started()) {
      Component base = Component.translatable("velvevo.crate.rolling_plain");
      // Cycles through 0–3 dots, one step every 300 ms.
      String dots = ".".repeat((int) ((now / 300) % 4));
      // The text is centered on the label without the dots, so it does not shift as dots are
      // added.
      g.drawString(font, base.copy().append(dots), x0 + w / 2 - font.width(base) / 2 - 4, y, Ui.TEXT_DIM, false);
      Ui.progressBar(g, x0 + w / 2 - 60, y + 12, 120, 2, progress(), Ui.ACCENT);
    } else {
      // Pulsing prompt while waiting for the player to open.
      float pulse = (float) (0.5 + 0.5 * Math.sin(now / 400.0));
      g.drawCenteredString(font, Component.translatable("velvevo.crate.ready"), x0 + w / 2, y + 2,
        Ui.blend(Ui.TEXT_DIM, Ui.TEXT, pulse));
    }
    // Pool preview below the reel.
    renderContents(g, mx, my, y + 22);
    if (started()) {
      // The button widths used here (120 to skip, 140 to open) must match `overButton`, or clicks
      // will miss the drawn button.
      keyButton(g, mx, my, 120, Icon.ARROW_RIGHT, Component.translatable("velvevo.crate.skip"),
        Ui.Style.NEUTRAL, Ui.TEXT_DIM, false, now);
    } else {
      keyButton(g, mx, my, 140, Icon.LOOTBOX, Component.translatable("velvevo.crate.open"),
        Ui.Style.WARNING, Ui.GOLD, true, now);
    }
  }

  /**
   * Pool preview: rarest first, as many fixed-size tiles as fit, chance tinted by
   * {@link #rarityColor}, and a "+N" count for the rest.
   */
  private void renderContents(GuiGraphics g, int mx, int my, int y) {
    int px = x0 + 12;
    int pw = w - 24;
    int ph = 50;
    Ui.inset(g, px, y, pw, ph, Ui.withAlpha(Ui.DEEPER, 0xC0));

    Component head = Component.translatable("velvevo.crate.contents");
    int hw = font.width(head);
    int hx = x0 + w / 2 - hw / 2;
    Ui.fill(g, px + 8, y + 7, hx - px - 14, 1, Ui.withAlpha(Ui.ACCENT, 48));
    Ui.fill(g, hx + hw + 6, y + 7, px + pw - 8 - (hx + hw + 6), 1, Ui.withAlpha(Ui.ACCENT, 48));
    g.drawString(font, head, hx, y + 3, Ui.TEXT_MUTED, false);

    int tw = 30;
    int gap = 4;
    // Each tile takes 34 px. For example, pw = 446 gives (446 − 16 + 4) / 34 = 12 tiles. Because
    // the list is rarest first, the most common prizes are the ones hidden behind "+N".
    int fit = Math.max(1, (pw - 16 + gap) / (tw + gap));
    int n = Math.min(contents.size(), fit);
    // The row is n·34 − 4 px wide and centered on the panel.
    int tx = x0 + w / 2 - (n * (tw + gap) - gap) / 2;
    int ty = y + 14;
    for (int i = 0; i < n; i++) {
      ItemStack s = contents.get(i);
      float ch = contentChances.get(i);
      int col = rarityColor(ch);
      boolean hover = mx >= tx && mx < tx + tw && my >= ty && my < ty + 32;
      Ui.fill(g, tx, ty, tw, 32, hover ? col : Ui.OUTLINE);
      g.fillGradient(tx + 1, ty + 1, tx + tw - 1, ty + 31,
        Ui.blend(Ui.SLOT, col, 0.08f), Ui.blend(Ui.SLOT, col, 0.30f));
      Ui.fill(g, tx + 1, ty + 30, tw - 2, 1, col);
      g.renderItem(s, tx + (tw - 16) / 2, ty + 2);
      if (s.getCount() > 1) {
        g.renderItemDecorations(font, s, tx + (tw - 16) / 2, ty + 2);
      }
      // Chances of 10% and up drop decimals (37.4 shows as "37%"), while smaller ones keep one
      // decimal, as in "2.5%".
      String pct = ch >= 10 ? String.format(Locale.ROOT, "%.0f%%", ch) : String.format(Locale.ROOT, "%.1f%%", ch);
      g.pose().pushPose();
      g.pose().translate(tx + tw / 2f, ty + 21, 200);
      g.pose().scale(0.75f, 0.75f, 1f);
      g.drawString(font, pct, -font.width(pct) / 2, 0, Ui.brighten(col, 0.25f), false);
      g.pose().popPose();
      if (hover) {
        g.renderComponentTooltip(font, java.util.List.of(
          Component.literal(s.getCount() + "\u00d7 ").append(s.getHoverName()),
          Component.translatable(rarityKey(ch)).withStyle(st -> st.withColor(col))
            .append(Component.literal(String.format(Locale.ROOT, "  %.1f%%", ch))
              .withStyle(st -> st.withColor(Ui.TEXT_DIM)))), mx, my);
      }
      tx += tw + gap;
    }
    if (contents.size() > n) {
      String more = "+" + (contents.size() - n);
      g.drawString(font, more, px + pw - 6 - font.width(more), y + 3, Ui.TEXT_MUTED, false);
    }
  }

  /** Button with a key-hint badge pinned to its right edge. */
  private void keyButton(GuiGraphics g, int mx, int my, int bw, Icon icon, Component label,
                         Ui.Style style, int iconColor, boolean glow, long now) {
    int bx = x0 + w / 2 - bw / 2;
    int by = buttonY();
    if (glow) {
      float pulse = (float) (0.5 + 0.5 * Math.sin(now / 260.0));
      Ui.glow(g, bx, by, bw, 18, iconColor, 0.3f + 0.5f * pulse);
    }
    Component key = Component.translatable("velvevo.crate.key_space");
    // The badge is 75% of the key text's width plus 8 px, and the main button gets what remains
    // minus a 2 px gap.
    int kw = (int) (font.width(key) * 0.75f) + 8;
    Ui.iconButton(g, font, bx, by, bw - kw - 2, 18, icon, label, mx, my, style, iconColor);
    // The hover test covers the full width including the badge, matching the click area in
    // `overButton`.
    boolean hover = mx >= bx && mx < bx + bw && my >= by && my < by + 18;
    int kx = bx + bw - kw;
    Ui.fill(g, kx, by, kw, 18, Ui.OUTLINE);
    Ui.fill(g, kx + 1, by + 1, kw - 2, 16, hover ? Ui.BUTTON_HOVER : Ui.BUTTON);
    Ui.fill(g, kx + 1, by + 15, kw - 2, 2, Ui.FRAME_LO);
    g.pose().pushPose();
    g.pose().translate(kx + kw / 2f, by + 6, 0);
    g.pose().scale(0.75f, 0.75f, 1f);
    g.drawString(font, key, -font.width(key) / 2, 0, Ui.TEXT_DIM, false);
    g.pose().popPose();
  }

  private void renderResult(GuiGraphics g, int mx, int my, long now, int color, float rt) {
    ItemStack won = data.reel().get(data.winIndex());
    float chance = data.chances().get(data.winIndex());
    int y = reelY + reelH + 10;
    // rarity banner
    Component rarity = Component.translatable(rarityKey(chance)).withStyle(st -> st.withBold(true));
    int rw = font.width(rarity) + 16;
    int rx = x0 + w / 2 - rw / 2;
    // The tag fades in with the reveal.
    int a = (int) (255 * rt);
    Ui.fill(g, rx, y, rw, 12, Ui.withAlpha(color, (int) (80 * rt)));
    Ui.fill(g, rx, y, 2, 12, Ui.withAlpha(color, a));
    Ui.fill(g, rx + rw - 2, y, 2, 12, Ui.withAlpha(color, a));
    // Below alpha 8 the text is skipped.
    if (a > 8) {
      g.drawString(font, rarity, rx + 8, y + 2, Ui.withAlpha(color, a), false);
    }
    // the prize name, large, in its rarity color
    Component name = Component.literal(won.getCount() + "\u00d7 ").append(won.getHoverName());
    g.pose().pushPose();
    g.pose().translate(x0 + w / 2f, y + 24, 0);
    // The name starts at 1.7× and settles to 1.35×, dipping slightly below that while `easeBack`
    // overshoots.
    float s = 1.35f + 0.35f * (1f - easeBack(rt));
    g.pose().scale(s, s, 1f);
    g.drawString(font, name, -font.width(name) / 2, -4, Ui.brighten(color, 0.35f), true);
    g.pose().popPose();
    g.drawCenteredString(font,
      Component.translatable("velvevo.crate.chance", String.format(Locale.ROOT, "%.1f%%", chance)),
      x0 + w / 2, y + 40, Ui.TEXT_DIM);
    keyButton(g, mx, my, 140, Icon.STAR, Component.translatable("velvevo.crate.collect"),
      Ui.Style.WARNING, Ui.GOLD, true, now);
  }

  private void reveal() {
    revealed = true;
    revealAt = System.currentTimeMillis();
    float chance = data.chances().get(data.winIndex());
    int t = tier(chance);
    // Confirmation sound scales with how good the pull was.
    minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
      t >= 3 ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP, 1f, 0.8f));
    // Tier 2 and up adds a chime on top of the main sound.
    if (t >= 2) {
      minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1f));
    }
    // Burst spawns from the center of the marker.
    RandomSource r = RandomSource.create();
    float cx = reelX + reelW / 2f;
    float cy = reelY + reelH / 2f;
    // Makes 25 sparks for common pulls, up to 113 for tier 4.
    int count = 25 + t * 22;
    for (int i = 0; i < count; i++) {
      double a = r.nextDouble() * Math.PI * 2;
      // Speed ranges from 0.6 to 2.8 + 0.4·tier. The −1 on y velocity biases the burst upward,
      // since screen y grows downward.
      double v = 0.6 + r.nextDouble() * (2.2 + t * 0.4);
      sparks.add(new float[]{cx, cy, (float) (Math.cos(a) * v), (float) (Math.sin(a) * v) - 1f,
        1f, r.nextFloat() < 0.3f ? 1f : 0f});
    }
  }

  private void renderSparks(GuiGraphics g) {
    int color = rarityColor(data.chances().get(data.winIndex()));
    g.pose().pushPose();
    g.pose().translate(0, 0, 300);
    for (float[] s : sparks) {
      if (s[4] <= 0) {
        continue;
      }
      // Physics advances once per render call, so the motion rate follows the frame rate. Life
      // drops 0.011 per frame, so a spark lasts about 91 frames.
      s[0] += s[2];
      s[1] += s[3];
      s[2] *= 0.985f;
      s[3] += 0.06f; // gravity
      s[4] -= 0.011f;
      int a = (int) (255 * Math.max(0f, s[4]));
      int c = s[5] > 0 ? 0xFFFFFF : color;
      g.fill((int) s[0], (int) s[1], (int) s[0] + 2, (int) s[1] + 2, Ui.withAlpha(c, a));
      // Only colored sparks get the faint 4 px halo.
      if (s[5] <= 0) {
        g.fill((int) s[0] - 1, (int) s[1] - 1, (int) s[0] + 3, (int) s[1] + 3, Ui.withAlpha(c, a / 6));
      }
    }
    g.pose().popPose();
  }

  private boolean overButton(double mx, double my) {
    // Mirrors the button that is currently drawn: 140 after the reveal, 120 while spinning, 140
    // before starting.
    int bw = revealed ? 140 : started() ? 120 : 140;
    return mx >= x0 + w / 2.0 - bw / 2.0 && mx < x0 + w / 2.0 + bw / 2.0
      && my >= buttonY() && my < buttonY() + 18;
  }

  @Override
  public boolean mouseClicked(double mx, double my, int button) {
    // A left click on the single button does what that state allows: collect and close, start the
    // spin, or skip to the end.
    if (button == 0 && overButton(mx, my)) {
      minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
      if (revealed) {
        onClose();
      } else if (!started()) {
        begin();
      } else {
        skipped = true;
      }
      return true;
    }
    return super.mouseClicked(mx, my, button);
  }

  @Override
  public boolean keyPressed(int key, int scan, int mods) {
    // Branch order matters. Escape is not caught here, so escape before starting falls to the next
    // branch and skips straight to the reveal without a spin.
    if (!revealed && !started() && (key == 32 || key == 257)) {
      begin();
      return true;
    }
    if (!revealed && (key == 256 || key == 32)) {
      skipped = true; // esc/space → straight to the reveal
      return true;
    }
    // Escape after the reveal is not handled here and falls through to Screen's default key
    // handling.
    if (revealed && (key == 32 || key == 257)) {
      onClose();
      return true;
    }
    return super.keyPressed(key, scan, mods);
  }
}
