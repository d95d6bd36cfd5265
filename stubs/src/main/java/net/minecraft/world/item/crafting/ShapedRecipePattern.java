// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipePattern: a shaped grid (pattern rows + key) and its matching.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.NonNullList;

public final class ShapedRecipePattern {
    /** "key": {"A": ingredient, ...}, "pattern": ["AA", " A"]; a space is an empty cell. */
    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = RecordCodecBuilder.<Data>mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC_NONEMPTY).fieldOf("key").forGetter(Data::key),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(Data::pattern)
    ).apply(i, Data::new)).flatXmap(ShapedRecipePattern::unpack, p -> p.data == null
            ? DataResult.error(() -> "Cannot encode unpacked recipe")
            : DataResult.success(p.data));

    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final Data data;

    private ShapedRecipePattern(int width, int height, NonNullList<Ingredient> ingredients, Data data) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.data = data;
    }

    private record Data(Map<String, Ingredient> key, List<String> pattern) {}

    public static ShapedRecipePattern of(Map<Character, Ingredient> key, List<String> pattern) {
        Map<String, Ingredient> k = new LinkedHashMap<>();
        key.forEach((c, ing) -> k.put(String.valueOf(c), ing));
        return unpack(new Data(k, pattern)).getOrThrow();
    }

    private static DataResult<ShapedRecipePattern> unpack(Data data) {
        List<String> rows = data.pattern();
        if (rows.isEmpty()) return DataResult.error(() -> "Invalid pattern: empty pattern not allowed");
        if (rows.size() > 3) return DataResult.error(() -> "Invalid pattern: too many rows, 3 is maximum");
        int w = rows.getFirst().length();
        for (String r : rows) {
            if (r.length() > 3) return DataResult.error(() -> "Invalid pattern: too many columns, 3 is maximum");
            if (r.length() != w) return DataResult.error(() -> "Invalid pattern: each row must be the same width");
        }
        // This stub accepts key symbols that the pattern never uses, while Minecraft rejects them
        // with a parse error.
        for (String k : data.key().keySet()) {
            if (k.length() != 1) return DataResult.error(() -> "Invalid key entry: '" + k + "' is an invalid symbol (must be 1 character only).");
            if (k.equals(" ")) return DataResult.error(() -> "Invalid key entry: ' ' is a reserved symbol.");
        }
        // Trim empty outer rows and columns.
        int top = 0, bottom = rows.size() - 1, left = w, right = -1;
        while (top <= bottom && rows.get(top).isBlank()) top++;
        while (bottom >= top && rows.get(bottom).isBlank()) bottom--;
        for (int y = top; y <= bottom; y++) {
            String r = rows.get(y);
            for (int x = 0; x < w; x++) {
                if (r.charAt(x) != ' ') {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        if (right < 0) return DataResult.error(() -> "Invalid pattern: empty pattern not allowed");
        int width = right - left + 1, height = bottom - top + 1;
        NonNullList<Ingredient> ings = NonNullList.withSize(width * height, Ingredient.EMPTY);
        for (int y = 0; y < height; y++) {
            String r = rows.get(y + top);
            for (int x = 0; x < width; x++) {
                char c = r.charAt(x + left);
                if (c == ' ') continue;
                Ingredient ing = data.key().get(String.valueOf(c));
                if (ing == null) return DataResult.error(() -> "Pattern references symbol '" + c + "' but it's not defined in the key");
                ings.set(x + y * width, ing);
            }
        }
        List<String> trimmed = new ArrayList<>();
        for (int y = top; y <= bottom; y++) trimmed.add(rows.get(y).substring(left, right + 1));
        return DataResult.success(new ShapedRecipePattern(width, height, ings, new Data(data.key(), trimmed)));
    }

    /** Matches a trimmed input, as is or mirrored left-right. */
    public boolean matches(CraftingInput input) {
        if (input.ingredientCount() == 0 || input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient ing = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                if (!ing.test(input.getItem(x, y))) return false;
            }
        }
        return true;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Row-major, width x height; empty cells are {@link Ingredient#EMPTY}. */
    public NonNullList<Ingredient> ingredients() {
        return ingredients;
    }
}
