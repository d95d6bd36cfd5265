/*
 * Manages user-defined items and blocks held as a ContentDefs snapshot. It loads and saves that
 * snapshot as content.json in the config folder, registers blocks, items and one creative tab, and
 * rewrites a client resource pack and a server data pack on disk whenever definitions or textures
 * change. Two snapshots are kept: `startup`, fixed by init and read by every registry callback,
 * and `current`, replaced by save or setFromServer and read for packs, names, tooltips and sync.
 * Comparing the registration keys of the two snapshots tells which ids need a restart. syncPacket
 * and broadcast send `current` plus that restart list to players, and addPackFinder exposes the
 * generated folders as built-in packs.
 */
package dev.velvevo.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import dev.velvevo.network.Payloads;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Facade des In-Game Content-Systems: Registry-Lookups, Persistenz
 * (content.json), Textur-Speicher und die Erzeugung der Runtime-Datapacks
 * (Ressourcen + Daten) aus der Server-Definition.
 */
public final class CustomContent {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Namespace used for every registry id, model path, lang key, loot table path and tag entry
     * produced in this class.
     */
    public static final String NS = "velvevo";
    /** Ids, die nicht als Custom-Content registriert werden. */
    public static final java.util.Set<String> RESERVED = java.util.Set.of(
            "quest_book", "treasure_crate", "npc", "custom_content",
            "energy_port", "fluid_port", "chemical_port");

    /** Stand, der beim Start registriert wurde (Basis für Restart-Hinweise). */
    private static ContentDefs startup = ContentDefs.EMPTY;
    /**
     * Live definitions, volatile so other threads see the latest assigned snapshot; generatePacks
     * copies it into a local so one build works on a single snapshot even if save replaces it
     * meanwhile.
     */
    private static volatile ContentDefs current = ContentDefs.EMPTY;
    /** Wird bei jeder Änderung an Definitionen oder Texturen erhöht. */
    public static int version = 0;
    /** Registrierte Items in Registrierungs-Reihenfolge. */
    private static final Map<String, Item> REGISTERED = new LinkedHashMap<>();

    private CustomContent() {
    }

    public static ContentDefs current() {
        return current;
    }

    public static ContentDefs startup() {
        return startup;
    }

    /**
     * Answers from what was actually registered at startup, so ids added since then return false
     * until a restart; block ids count too because their block item is recorded.
     */
    public static boolean isRegistered(String id) {
        return REGISTERED.containsKey(id);
    }

    /** Gibt es Änderungen, die einen Neustart verlangen? */
    public static boolean needsRestart() {
        // What counts as a restart-relevant difference is decided in ContentDefs.sameRegistration;
        // this only compares the startup baseline with the live snapshot.
        return !ContentDefs.sameRegistration(startup, current);
    }

    /** Betrifft genau dieses Item/Block eine Registrierungs-Änderung? */
    public static boolean needsRestart(String id) {
        // Items are checked before blocks, so an id present as an item in current is answered from
        // item data alone, even if a block with that id also exists.
        ContentDefs.ItemDef i = current.item(id);
        if (i != null) {
            ContentDefs.ItemDef s = startup.item(id);
            // An id absent at startup always needs a restart since nothing is registered for it;
            // otherwise only a differing registrationKey counts, and edits that leave the key
            // equal return false.
            return s == null || !s.registrationKey().equals(i.registrationKey());
        }
        ContentDefs.BlockDef b = current.block(id);
        if (b != null) {
            ContentDefs.BlockDef s = startup.block(id);
            return s == null || !s.registrationKey().equals(b.registrationKey());
        }
        // Ids missing from current return false, so deleted content is not reported here;
        // syncPacket covers those through REGISTERED.
        return false;
    }

    public static ResourceLocation rl(String id) {
        // The id must already be a valid resource path; fromNamespaceAndPath throws on characters
        // it does not allow.
        return ResourceLocation.fromNamespaceAndPath(NS, id);
    }

    // --- Pfade -------------------------------------------------------------

    public static Path dir() {
        // Root for all content files: content.json, the textures folder and both generated pack
        // folders are resolved below it.
        return FMLPaths.CONFIGDIR.get().resolve("velvevo").resolve("content");
    }

    public static Path texturesDir() {
        return dir().resolve("textures");
    }

    public static Path resourcePackDir() {
        return dir().resolve("generated_resources");
    }

    public static Path dataPackDir() {
        return dir().resolve("generated_data");
    }

    // --- Persistenz --------------------------------------------------------

    public static ContentDefs load() {
        // A missing file means no content and is not logged as an error.
        Path f = file();
        if (!java.nio.file.Files.exists(f)) {
            return ContentDefs.EMPTY;
        }
        try {
            var json = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(f, StandardCharsets.UTF_8));
            // resultOrPartial logs the codec error but still returns a partial result when the
            // codec yields one, so a file with a bad entry may load what it can; EMPTY is used
            // only when no result exists at all.
            return ContentDefs.CODEC.parse(JsonOps.INSTANCE, json)
                    .resultOrPartial(error -> LOGGER.error("Velvevo content.json: {}", error))
                    .orElse(ContentDefs.EMPTY);
        } catch (Exception e) {
            // Unreadable or malformed JSON is logged and treated as empty instead of aborting
            // startup.
            LOGGER.error("Velvevo: content.json konnte nicht gelesen werden", e);
            return ContentDefs.EMPTY;
        }
    }

    public static void save(ContentDefs defs) {
        // current and version change before the write, so a failing write still leaves memory and
        // the generated packs updated while content.json lags until the next successful save.
        current = defs;
        version++;
        try {
            java.nio.file.Files.createDirectories(dir());
            // getOrThrow throws when encoding fails; the catch below turns that into a log entry
            // like any I/O error.
            var json = ContentDefs.CODEC.encodeStart(JsonOps.INSTANCE, defs).getOrThrow();
            java.nio.file.Files.writeString(file(),
                    new com.google.gson.GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.error("Velvevo: content.json konnte nicht gespeichert werden", e);
        }
        // Packs are rebuilt from the new current even when writing content.json failed.
        generatePacks();
    }

    private static Path file() {
        return dir().resolve("content.json");
    }

    /** Übernimmt einen vom Server empfangenen Stand (nur Client-Seite). */
    public static void setFromServer(ContentDefs defs) {
        // Only swaps current and bumps version: content.json is not written, packs are not
        // regenerated and startup stays untouched.
        current = defs;
        version++;
    }

    // --- Texturen ----------------------------------------------------------

    /** Speichert eine PNG-Datei (max. 256x256, 256 KiB). */
    public static boolean saveTexture(String name, byte[] png) {
        // The name must match ContentDefs.ID and the raw data must not exceed 256 * 1024 = 262144
        // bytes; both checks run before any image parsing.
        if (!ContentDefs.ID.matcher(name).matches() || png.length > 256 * 1024) {
            return false;
        }
        try (var in = javax.imageio.ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(png))) {
            // createImageInputStream can return null when no stream provider fits the input; that
            // is handled like an unknown format.
            var readers = in == null ? null : javax.imageio.ImageIO.getImageReaders(in);
            // No reader means the data is not a recognised image. This covers non-image bytes.
            if (readers == null || !readers.hasNext()) {
                return false;
            }
            var reader = readers.next();
            try {
                reader.setInput(in);
                // Only PNG is accepted, and the size is taken from the header before decoding.
                if (!"png".equalsIgnoreCase(reader.getFormatName())
                        || reader.getWidth(0) > 256 || reader.getHeight(0) > 256) {
                    return false;
                }
                // Fully decoding image 0 makes data whose header passes but whose pixels are
                // broken throw IOException, returning false before anything is written.
                reader.read(0);
            } finally {
                // dispose runs on every path out of the check, including the early return for a
                // wrong format or size.
                reader.dispose();
            }
        } catch (java.io.IOException e) {
            return false;
        }
        try {
            java.nio.file.Files.createDirectories(texturesDir());
            // An existing texture of the same name is overwritten; version and the rebuild follow
            // so the new file is copied into the resource pack.
            java.nio.file.Files.write(texturesDir().resolve(name + ".png"), png);
            version++;
            generatePacks();
            return true;
        } catch (java.io.IOException e) {
            LOGGER.error("Velvevo: Textur konnte nicht gespeichert werden", e);
            return false;
        }
    }

    public static boolean deleteTexture(String name) {
        if (!ContentDefs.ID.matcher(name).matches()) {
            return false;
        }
        try {
            // deleteIfExists gives false for an absent file, so deleting an unknown name returns
            // false and triggers no rebuild; definitions still referring to the name are not
            // checked or changed here.
            boolean ok = java.nio.file.Files.deleteIfExists(texturesDir().resolve(name + ".png"));
            if (ok) {
                version++;
                generatePacks();
            }
            return ok;
        } catch (java.io.IOException e) {
            LOGGER.error("Velvevo: Textur konnte nicht gelöscht werden", e);
            return false;
        }
    }

    /** Welche Item-/Block-Ids nutzen eine bestimmte Textur? */
    public static java.util.List<String> textureUsers(String name) {
        // Matching is by exact string in the velvevo:custom/<name> form, so a definition that
        // refers to the texture in another form is not listed.
        String tex = "velvevo:custom/" + name;
        java.util.List<String> out = new java.util.ArrayList<>();
        for (ContentDefs.ItemDef d : current.items()) {
            // Armor items are checked for both layer textures besides the icon, blocks for side,
            // top and bottom; an id used by both an item and a block appears twice.
            if (tex.equals(d.texture()) || tex.equals(d.armor().texture1())
                    || tex.equals(d.armor().texture2())) {
                out.add(d.id());
            }
        }
        for (ContentDefs.BlockDef d : current.blocks()) {
            if (tex.equals(d.texture()) || tex.equals(d.top()) || tex.equals(d.bottom())) {
                out.add(d.id());
            }
        }
        return out;
    }

    /** Namen aller gespeicherten Texturen (ohne .png). */
    public static java.util.List<String> customTextures() {
        // Returns an empty list when the folder is missing or cannot be listed.
        Path dir = texturesDir();
        if (!java.nio.file.Files.isDirectory(dir)) {
            return java.util.List.of();
        }
        try (var s = java.nio.file.Files.list(dir)) {
            // Example: ruby.png becomes ruby, while notes.txt and names failing ContentDefs.ID are
            // dropped; the result is sorted alphabetically.
            return s.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".png"))
                    .map(n -> n.substring(0, n.length() - 4))
                    .filter(n -> ContentDefs.ID.matcher(n).matches())
                    .sorted()
                    .toList();
        } catch (java.io.IOException e) {
            return java.util.List.of();
        }
    }

    // --- Registrierung & Bau -----------------------------------------------

    public static void init(IEventBus modBus) {
        // Both snapshots start as the same loaded object, so needsRestart stays false until the
        // first save or server update.
        startup = current = load();
        generatePacks();
        // Registration happens later through this listener and reads the startup snapshot set just
        // above.
        modBus.addListener(CustomContent::register);
    }

    /**
     * Every callback reads startup, never current, so the registries match the baseline that
     * needsRestart compares against; reserved ids are skipped in every case.
     */
    private static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            for (ContentDefs.BlockDef def : startup.blocks()) {
                if (!RESERVED.contains(def.id())) {
                    helper.register(rl(def.id()), createBlock(def));
                }
            }
        });
        event.register(Registries.ITEM, helper -> {
            for (ContentDefs.BlockDef def : startup.blocks()) {
                if (!RESERVED.contains(def.id())) {
                    // Looks up the block registered under the same id in the BLOCK callback, which
                    // relies on NeoForge firing the block registry event before the item one.
                    Block block = BuiltInRegistries.BLOCK.get(rl(def.id()));
                    var item = new CustomBlocks.CustomBlockItem(block, new Item.Properties(), def.id());
                    helper.register(rl(def.id()), item);
                    // Block items are recorded before plain items, so when any block is defined
                    // the first block becomes the tab icon.
                    REGISTERED.put(def.id(), item);
                }
            }
            for (ContentDefs.ItemDef def : startup.items()) {
                // Eine Registrierung (und damit Item/Block-Paar) je Id.
                if (!RESERVED.contains(def.id()) && startup.block(def.id()) == null) {
                    // An item def sharing its id with a block def is skipped by the condition
                    // above; the block's item takes that id.
                    Item item = createItem(def);
                    helper.register(rl(def.id()), item);
                    REGISTERED.put(def.id(), item);
                }
            }
        });
        event.register(Registries.CREATIVE_MODE_TAB, helper -> {
            // No tab is registered when startup holds no content, so a first definition needs a
            // restart before the tab exists.
            if (startup.items().isEmpty() && startup.blocks().isEmpty()) {
                return;
            }
            helper.register(rl("custom_content"), CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.velvevo.custom_content"))
                    .icon(() -> REGISTERED.isEmpty() ? new ItemStack(Items.CRAFTING_TABLE)
                            : new ItemStack(REGISTERED.values().iterator().next()))
                    .displayItems((params, output) -> REGISTERED.values().forEach(output::accept))
                    .build());
        });
    }

    private static Item createItem(ContentDefs.ItemDef def) {
        // Rarity and fire resistance apply to every item type.
        Item.Properties props = new Item.Properties().rarity(rarity(def.rarity()));
        if (def.fireproof()) {
            props.fireResistant();
        }
        // Tool and armor types return here, so maxStack and food are never read for them.
        if (ContentDefs.isTool(def.type())) {
            return CustomGear.createTool(def, props);
        }
        if (ContentDefs.isArmor(def.type())) {
            return CustomGear.createArmor(def, props);
        }
        props.stacksTo(def.maxStack());
        // A food value of 0 or less leaves the item inedible; saturation and alwaysEat are read
        // only when it is positive.
        if (def.food() > 0) {
            var food = new FoodProperties.Builder()
                    .nutrition(def.food())
                    .saturationModifier(def.saturation());
            if (def.alwaysEat()) {
                food.alwaysEdible();
            }
            props.food(food.build());
        }
        return new CustomItem(props, def.id());
    }

    private static Block createBlock(ContentDefs.BlockDef def) {
        ContentDefs.Physics phys = def.physics();
        // lightLevel ignores the state, giving one constant light level in every state of the
        // block.
        var props = BlockBehaviour.Properties.of()
                .strength(def.hardness(), def.resistance())
                .sound(sound(def.sound()))
                .lightLevel(s -> def.light())
                .friction(phys.friction())
                .speedFactor(phys.speed())
                .jumpFactor(phys.jump());
        // Skipped for tool "none", matching writeData, which writes no mineable tag for it;
        // without such a tag no tool would count as correct.
        if (def.requiresTool() && !"none".equals(def.tool())) {
            // Ohne passendes Werkzeug droppt der Block nichts.
            props.requiresCorrectToolForDrops();
        }
        if (phys.redstone() > 0) {
            // Redstone-Blöcke nicht als Leiter behandeln.
            props.isRedstoneConductor((s, l, p) -> false);
        }
        // Plants are always see-through whatever transparent says; the calls below turn off
        // occlusion, mob spawning on the block, redstone conduction, suffocation and view
        // blocking.
        boolean seeThrough = def.transparent() || "plant".equals(def.shape());
        if (seeThrough) {
            props.noOcclusion()
                    .isValidSpawn((s, l, p, t) -> false)
                    .isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false);
        }
        // Unknown shapes fall to the full-cube default, and gravity is honoured only there, so a
        // slab or pillar with gravity set does not fall.
        return switch (def.shape()) {
            case "slab" -> new CustomBlocks.Slab(props, def.id());
            case "stairs" -> new CustomBlocks.Stairs(props, def.id());
            case "pillar" -> new CustomBlocks.Pillar(props, def.id());
            // Plants additionally lose collision so entities walk through them.
            case "plant" -> new CustomBlocks.Plant(props.noCollission(), def.id());
            default -> def.gravity()
                    ? new CustomBlocks.Falling(props, def.id(), def.transparent())
                    : new CustomBlocks.Simple(props, def.id(), def.transparent());
        };
    }

    private static Rarity rarity(String name) {
        return switch (name) {
            case "uncommon" -> Rarity.UNCOMMON;
            case "rare" -> Rarity.RARE;
            case "epic" -> Rarity.EPIC;
            // Unknown or misspelled names fall back to COMMON.
            default -> Rarity.COMMON;
        };
    }

    public static SoundType sound(String name) {
        return switch (name) {
            case "wood" -> SoundType.WOOD;
            case "metal" -> SoundType.METAL;
            case "glass" -> SoundType.GLASS;
            case "wool" -> SoundType.WOOL;
            case "grass" -> SoundType.GRASS;
            case "sand" -> SoundType.SAND;
            case "gravel" -> SoundType.GRAVEL;
            case "deepslate" -> SoundType.DEEPSLATE;
            case "amethyst" -> SoundType.AMETHYST;
            case "copper" -> SoundType.COPPER;
            case "netherite" -> SoundType.NETHERITE_BLOCK;
            case "bone" -> SoundType.BONE_BLOCK;
            case "honey" -> SoundType.HONEY_BLOCK;
            case "slime" -> SoundType.SLIME_BLOCK;
            // Any unlisted name, including an empty one, gives the stone sound.
            default -> SoundType.STONE;
        };
    }

    /** Anzeigename eines (ggf. umbenannten) Custom-Blocks. */
    static net.minecraft.network.chat.MutableComponent blockName(String id,
                                                                 net.minecraft.network.chat.MutableComponent fallback) {
        // Reads current, so a rename shows without a restart; a missing def or blank name keeps
        // the fallback.
        ContentDefs.BlockDef def = current.block(id);
        return def != null && !def.name().isBlank() ? Component.literal(def.name()) : fallback;
    }

    /**
     * Tooltip-Zeile eines Custom-Items: „&a..." wird als Formatcode ausgewertet
     * (& 0-9 a-f k-o r); Zeilen ohne & erscheinen grau wie vanilla Item-Lore.
     */
    public static Component tooltipLine(String line) {
        // Example: &aSharp becomes §aSharp in green; &z stays literal because z is outside the
        // class, and that line is not grayed either since it still contains &.
        if (line.contains("&")) {
            return Component.literal(line.replaceAll("&([0-9a-fk-or])", "§$1"));
        }
        return Component.literal(line).withStyle(ChatFormatting.GRAY);
    }

    // --- Runtime-Datapacks -------------------------------------------------

    public static synchronized void generatePacks() {
        // synchronized so two rebuilds never interleave deleting and writing the same folders.
        ContentDefs defs = current;
        try {
            // Resources go first; if they throw, the data pack is not rebuilt in this call and the
            // error is only logged.
            writeResources(defs);
            writeData(defs);
        } catch (Exception e) {
            LOGGER.error("Velvevo: Content-Packs konnten nicht erzeugt werden", e);
        }
    }

    private static void writeResources(ContentDefs defs) throws java.io.IOException {
        Path root = resourcePackDir();
        // Only assets is wiped, so files left over from removed definitions disappear while
        // pack.mcmeta is simply rewritten.
        deleteTree(root.resolve("assets"));
        java.nio.file.Files.createDirectories(root);
        write(root.resolve("pack.mcmeta"), meta(34, "Velvevo – custom items & blocks"));
        Path assets = root.resolve("assets").resolve(NS);
        // TreeMap keeps lang keys sorted so en_us.json is written in a stable order.
        Map<String, String> lang = new TreeMap<>();

        for (ContentDefs.ItemDef d : defs.items()) {
            JsonObject model = new JsonObject();
            // Tools use the handheld parent, other items the flat generated one; the icon texture
            // is written as given, without checking that a file exists.
            model.addProperty("parent", ContentDefs.isTool(d.type())
                    ? "minecraft:item/handheld" : "minecraft:item/generated");
            JsonObject tex = new JsonObject();
            tex.addProperty("layer0", d.texture());
            model.add("textures", tex);
            write(assets.resolve("models/item/" + d.id() + ".json"), model);
            lang.put("item." + NS + "." + d.id(), d.name());
            if (ContentDefs.isArmor(d.type()) && "custom".equals(d.armor().look())) {
                // Vanilla-Slotlogik: Helm/Brust/Schuhe = layer_1, Hose = layer_2.
                String l1 = customName(d.armor().texture1());
                String l2 = customName(d.armor().texture2());
                // When only one armor texture is given, it is used for both layers, so neither
                // layer is missing.
                if (l2 == null) {
                    l2 = l1;
                }
                if (l1 == null) {
                    l1 = l2;
                }
                // Both null means neither layer names an existing texture file, and then no armor
                // layer file is written.
                if (l1 != null) {
                    copyTexture(l1, assets.resolve("textures/models/armor/" + d.id() + "_layer_1.png"));
                }
                if (l2 != null) {
                    copyTexture(l2, assets.resolve("textures/models/armor/" + d.id() + "_layer_2.png"));
                }
            }
        }

        for (ContentDefs.BlockDef d : defs.blocks()) {
            // Model id used by blockstates and the item model; the _top, _double, _inner and
            // _outer suffixes name sibling models written below.
            String blockModel = NS + ":block/" + d.id();
            switch (d.shape()) {
                case "slab" -> {
                    // A slab gets three models: bottom half, top half, and a full cube for the
                    // double state built by cubeModel.
                    write(assets.resolve("models/block/" + d.id() + ".json"),
                            model("minecraft:block/slab",
                                    "bottom", d.bottomTexture(), "top", d.topTexture(), "side", d.texture()));
                    write(assets.resolve("models/block/" + d.id() + "_top.json"),
                            model("minecraft:block/slab_top",
                                    "bottom", d.bottomTexture(), "top", d.topTexture(), "side", d.texture()));
                    write(assets.resolve("models/block/" + d.id() + "_double.json"), cubeModel(d));
                    JsonObject variants = new JsonObject();
                    variants.add("type=bottom", variant(blockModel, 0, 0));
                    variants.add("type=top", variant(blockModel + "_top", 0, 0));
                    variants.add("type=double", variant(blockModel + "_double", 0, 0));
                    write(assets.resolve("blockstates/" + d.id() + ".json"), blockstate(variants));
                }
                case "stairs" -> {
                    String[] parents = {"minecraft:block/stairs", "minecraft:block/inner_stairs",
                            "minecraft:block/outer_stairs"};
                    String[] suffix = {"", "_inner", "_outer"};
                    // Index i pairs parents[i] with suffix[i], giving the straight, inner and
                    // outer stair models.
                    for (int i = 0; i < 3; i++) {
                        write(assets.resolve("models/block/" + d.id() + suffix[i] + ".json"),
                                model(parents[i],
                                        "bottom", d.bottomTexture(), "top", d.topTexture(), "side", d.texture()));
                    }
                    write(assets.resolve("blockstates/" + d.id() + ".json"), blockstate(stairVariants(blockModel)));
                }
                case "pillar" -> {
                    // Pillars use the top texture for both ends; the bottom texture is not used.
                    JsonObject m = model("minecraft:block/cube_column",
                            "end", d.topTexture(), "side", d.texture());
                    write(assets.resolve("models/block/" + d.id() + ".json"), m);
                    JsonObject variants = new JsonObject();
                    // Upright along y; x = 90 tips the column onto z, and x = 90 with y = 90 turns
                    // it onto x.
                    variants.add("axis=y", variant(blockModel, 0, 0));
                    variants.add("axis=z", variant(blockModel, 90, 0));
                    variants.add("axis=x", variant(blockModel, 90, 90));
                    write(assets.resolve("blockstates/" + d.id() + ".json"), blockstate(variants));
                }
                case "plant" -> {
                    JsonObject m = model("minecraft:block/cross", "cross", d.texture());
                    // The cutout render type keeps transparent pixels of the cross texture
                    // see-through.
                    m.addProperty("render_type", "minecraft:cutout");
                    write(assets.resolve("models/block/" + d.id() + ".json"), m);
                    JsonObject variants = new JsonObject();
                    // The empty key is the single variant for blocks without state properties.
                    variants.add("", variant(blockModel, 0, 0));
                    write(assets.resolve("blockstates/" + d.id() + ".json"), blockstate(variants));
                }
                default -> {
                    write(assets.resolve("models/block/" + d.id() + ".json"), cubeModel(d));
                    JsonObject variants = new JsonObject();
                    variants.add("", variant(blockModel, 0, 0));
                    write(assets.resolve("blockstates/" + d.id() + ".json"), blockstate(variants));
                }
            }
            // Item-Modell: Blöcke erben ihr Block-Model, Pflanzen
            // bekommen ein flaches item/generated.
            JsonObject item = new JsonObject();
            if ("plant".equals(d.shape())) {
                item.addProperty("parent", "minecraft:item/generated");
                JsonObject tex = new JsonObject();
                tex.addProperty("layer0", d.texture());
                item.add("textures", tex);
            } else {
                // Non-plant block items inherit the block model; for slabs and stairs that is the
                // bottom-half and straight model.
                item.addProperty("parent", blockModel);
            }
            write(assets.resolve("models/item/" + d.id() + ".json"), item);
            lang.put("block." + NS + "." + d.id(), d.name());
        }

        // Same key as the tab title used in register, so the tab gets a readable name.
        lang.put("itemGroup." + NS + ".custom_content", "Custom Content");
        JsonObject langJson = new JsonObject();
        lang.forEach(langJson::addProperty);
        write(assets.resolve("lang/en_us.json"), langJson);

        // Texturen unter dem /custom/-Prefix im Block-Atlas bereitstellen.
        write(root.resolve("assets/minecraft/atlases/blocks.json"),
                JsonParser.parseString("{\"sources\":[{\"type\":\"directory\",\"source\":\"custom\",\"prefix\":\"custom/\"}]}"));
        // Every stored texture is copied, used or not, into textures/custom, where the atlas
        // directory source lists it as custom/<name>, matching velvevo:custom/<name> references.
        for (String t : customTextures()) {
            copyTexture(t, assets.resolve("textures/custom/" + t + ".png"));
        }
    }

    /** Validiert einen Textur-Verweis ({@code velvevo:custom/<name>}, Klartext
     *  oder null) und liefert den Klartextnamen, falls die Datei existiert. */
    @Nullable
    private static String customName(String texture) {
        // Blank and null both mean no texture chosen.
        if (texture == null || texture.isBlank()) {
            return null;
        }
        // Accepts either the velvevo:custom/ reference or a plain name. Anything that then fails
        // ContentDefs.ID yields null.
        String n = texture.startsWith("velvevo:custom/")
                ? texture.substring("velvevo:custom/".length()) : texture;
        // Also null when no file exists, which lets writeResources fall back to the other armor
        // layer.
        return ContentDefs.ID.matcher(n).matches() && java.nio.file.Files.exists(texturesDir().resolve(n + ".png"))
                ? n : null;
    }

    private static void copyTexture(String name, Path target) throws java.io.IOException {
        java.nio.file.Files.createDirectories(target.getParent());
        // REPLACE_EXISTING lets repeated copies of the same texture, such as armor layers,
        // overwrite instead of failing.
        java.nio.file.Files.copy(texturesDir().resolve(name + ".png"), target,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static JsonObject cubeModel(ContentDefs.BlockDef d) {
        // When top and bottom are both blank, cube_all with one texture is used; if either is set,
        // cube_bottom_top takes topTexture and bottomTexture.
        JsonObject m = d.top().isBlank() && d.bottom().isBlank()
                ? model("minecraft:block/cube_all", "all", d.texture())
                : model("minecraft:block/cube_bottom_top",
                        "side", d.texture(), "top", d.topTexture(), "bottom", d.bottomTexture());
        // Transparent cubes need cutout rendering, matching the noOcclusion set in createBlock.
        if (d.transparent()) {
            m.addProperty("render_type", "minecraft:cutout");
        }
        return m;
    }

    /**
     * Varargs are key, value pairs: ("cross", tex) gives {"cross": tex}; an unpaired trailing key
     * is skipped by the i + 1 bound.
     */
    private static JsonObject model(String parent, String... textures) {
        JsonObject m = new JsonObject();
        m.addProperty("parent", parent);
        JsonObject tex = new JsonObject();
        for (int i = 0; i + 1 < textures.length; i += 2) {
            tex.addProperty(textures[i], textures[i + 1]);
        }
        m.add("textures", tex);
        return m;
    }

    /**
     * Zero rotations are left out, and uvlock is set only on rotated variants so textures keep
     * their world orientation.
     */
    private static JsonObject variant(String model, int x, int y) {
        JsonObject v = new JsonObject();
        v.addProperty("model", model);
        if (x != 0) {
            v.addProperty("x", x);
        }
        if (y != 0) {
            v.addProperty("y", y);
        }
        if (x != 0 || y != 0) {
            v.addProperty("uvlock", true);
        }
        return v;
    }

    private static JsonObject blockstate(JsonObject variants) {
        JsonObject s = new JsonObject();
        s.add("variants", variants);
        return s;
    }

    /** Alle 40 Treppen-Zustände, korrekt gedreht (x = Kippung, y = facing). */
    private static JsonObject stairVariants(String model) {
        JsonObject v = new JsonObject();
        // Ordered so f * 90 is the y rotation: east 0, south 90, west 180, north 270.
        String[] facings = {"east", "south", "west", "north"};
        String[] shapes = {"straight", "inner_left", "inner_right", "outer_left", "outer_right"};
        for (int f = 0; f < 4; f++) {
            int base = f * 90;
            for (String half : new String[]{"bottom", "top"}) {
                boolean top = half.equals("top");
                for (String shape : shapes) {
                    String m = shape.startsWith("inner") ? model + "_inner"
                            : shape.startsWith("outer") ? model + "_outer" : model;
                    // Formen-Drehung wie im Vanilla-Blockstate.
                    boolean left = shape.endsWith("left");
                    boolean right = shape.endsWith("right");
                    int y = base;
                    // Bottom left shapes turn 90 back, top right shapes 90 further; e.g. south
                    // (90), bottom, inner_left gives 0, and east (0), bottom, outer_left gives
                    // -90, which floorMod turns into 270.
                    if (!top && left) {
                        y -= 90;
                    }
                    if (top && right) {
                        y += 90;
                    }
                    y = Math.floorMod(y, 360);
                    // 4 facings × 2 halves × 5 shapes = 40 keys; top halves are flipped upside
                    // down with x = 180.
                    v.add("facing=" + facings[f] + ",half=" + half + ",shape=" + shape,
                            variant(m, top ? 180 : 0, y));
                }
            }
        }
        return v;
    }

    private static void writeData(ContentDefs defs) throws java.io.IOException {
        Path root = dataPackDir();
        // Only the data folder is wiped; pack.mcmeta is rewritten next.
        deleteTree(root.resolve("data"));
        java.nio.file.Files.createDirectories(root);
        write(root.resolve("pack.mcmeta"), meta(48, "Velvevo – custom blocks (drops, tools) and achievements"));
        Path data = root.resolve("data");

        // Maps a tag file path to its entries; several blocks can share one file, and TreeMap
        // keeps the write order stable.
        Map<String, List<String>> tags = new TreeMap<>();
        for (ContentDefs.BlockDef d : defs.blocks()) {
            // Loot-Table je Custom-Block.
            write(data.resolve(NS + "/loot_table/blocks/" + d.id() + ".json"), lootTable(d));
            // Block-Tags für Werkzeug und Abbaustufe.
            if (!"none".equals(d.tool())) {
                // The tool name goes straight into the path, so tool pickaxe writes
                // minecraft/tags/block/mineable/pickaxe.json.
                tags.computeIfAbsent("minecraft/tags/block/mineable/" + d.tool(), k -> new ArrayList<>()).add(NS + ":" + d.id());
                // Only stone, iron, diamond and netherite add a tier tag, any other tier adds
                // none; netherite uses the neoforge namespace.
                String tierTag = switch (d.tier()) {
                    case "stone" -> "minecraft/tags/block/needs_stone_tool";
                    case "iron" -> "minecraft/tags/block/needs_iron_tool";
                    case "diamond" -> "minecraft/tags/block/needs_diamond_tool";
                    case "netherite" -> "neoforge/tags/block/needs_netherite_tool";
                    default -> null;
                };
                if (tierTag != null) {
                    tags.computeIfAbsent(tierTag, k -> new ArrayList<>()).add(NS + ":" + d.id());
                }
            }
            if (d.physics().beaconBase()) {
                tags.computeIfAbsent("minecraft/tags/block/beacon_base_blocks", k -> new ArrayList<>()).add(NS + ":" + d.id());
            }
            if ("slab".equals(d.shape())) {
                tags.computeIfAbsent("minecraft/tags/block/slabs", k -> new ArrayList<>()).add(NS + ":" + d.id());
            }
            if ("stairs".equals(d.shape())) {
                tags.computeIfAbsent("minecraft/tags/block/stairs", k -> new ArrayList<>()).add(NS + ":" + d.id());
            }
        }
        for (ContentDefs.AchievementDef a : defs.achievements()) {
            // The advancement JSON comes from Achievements.advancement, which is given all defs
            // along with the entry.
            write(data.resolve(NS + "/advancement/achievements/" + a.id() + ".json"),
                    Achievements.advancement(defs, a));
        }
        for (var e : tags.entrySet()) {
            JsonObject tag = new JsonObject();
            // replace false merges the entries with those from other packs; required false lets
            // the tag still load when an id is not registered, such as a block added since
            // startup.
            tag.addProperty("replace", false);
            JsonArray values = new JsonArray();
            for (String id : e.getValue()) {
                JsonObject v = new JsonObject();
                v.addProperty("id", id);
                v.addProperty("required", false);
                values.add(v);
            }
            tag.add("values", values);
            write(data.resolve(e.getKey() + ".json"), tag);
        }
    }

    private static JsonObject lootTable(ContentDefs.BlockDef d) {
        String self = NS + ":" + d.id();
        ContentDefs.Drops drops = d.drops();
        // custom is true only when drops.item names something other than the block itself; blank
        // or self means the block drops itself.
        boolean custom = !drops.item().isBlank() && !drops.item().equals(self);

        JsonArray entries = new JsonArray();
        if (!custom) {
            // Slabs droppen im double-Zustand zwei Stück.
            JsonObject e = itemEntry(self);
            if ("slab".equals(d.shape())) {
                e.add("functions", JsonParser.parseString(
                        "[{\"function\":\"minecraft:set_count\",\"count\":2,\"conditions\":"
                                + "[{\"condition\":\"minecraft:block_state_property\",\"block\":\"" + self
                                + "\",\"properties\":{\"type\":\"double\"}}]},"
                                + "{\"function\":\"minecraft:explosion_decay\"}]"));
            }
            entries.add(e);
        } else {
            JsonObject drop = itemEntry(drops.item());
            JsonArray fn = new JsonArray();
            // Bounds are ordered first: min 3 and max 1 give uniform 1..3; exactly 1 and 1 adds no
            // set_count, leaving the default of one.
            int min = Math.min(drops.min(), drops.max());
            int max = Math.max(drops.min(), drops.max());
            if (min != 1 || max != 1) {
                fn.add(JsonParser.parseString("{\"function\":\"minecraft:set_count\",\"count\":{\"type\":\"minecraft:uniform\",\"min\":"
                        + min + ",\"max\":" + max + "}}"));
            }
            if (drops.fortune()) {
                // Fortune uses the ore_drops formula, the bonus formula vanilla ores use.
                fn.add(JsonParser.parseString("{\"function\":\"minecraft:apply_bonus\",\"enchantment\":\"minecraft:fortune\",\"formula\":\"minecraft:ore_drops\"}"));
            }
            fn.add(JsonParser.parseString("{\"function\":\"minecraft:explosion_decay\"}"));
            drop.add("functions", fn);
            if (drops.silkTouch()) {
                // Behutsamkeit: der eigene Block statt des Drops.
                JsonObject silk = itemEntry(self);
                silk.add("conditions", JsonParser.parseString(
                        "[{\"condition\":\"minecraft:match_tool\",\"predicate\":{\"predicates\":"
                                + "{\"minecraft:enchantments\":[{\"enchantments\":\"minecraft:silk_touch\",\"levels\":{\"min\":1}}]}}}]"));
                // alternatives picks the first child whose conditions pass: the silk-touch self
                // drop, otherwise the configured drop.
                JsonObject alt = new JsonObject();
                alt.addProperty("type", "minecraft:alternatives");
                JsonArray children = new JsonArray();
                children.add(silk);
                children.add(drop);
                alt.add("children", children);
                entries.add(alt);
            } else if (max > 0) {
                // Ohne Behutsamkeit nur droppen, wenn überhaupt etwas fallen kann.
                entries.add(drop);
            }
        }
        JsonObject pool = new JsonObject();
        pool.addProperty("rolls", 1);
        pool.add("entries", entries);
        // Only the self-drop pool gets survives_explosion; the custom branch uses explosion_decay
        // in its functions instead.
        if (!custom) {
            // Wie vanilla: Drop nur, wenn der Block die Explosion übersteht.
            pool.add("conditions", JsonParser.parseString("[{\"condition\":\"minecraft:survives_explosion\"}]"));
        }
        JsonArray pools = new JsonArray();
        // A custom drop with max 0 and no silk touch leaves entries empty, so the table has no
        // pools and the block drops nothing.
        if (!entries.isEmpty()) {
            pools.add(pool);
        }
        JsonObject table = new JsonObject();
        table.addProperty("type", "minecraft:block");
        table.add("pools", pools);
        return table;
    }

    private static JsonObject itemEntry(String item) {
        JsonObject e = new JsonObject();
        e.addProperty("type", "minecraft:item");
        e.addProperty("name", item);
        return e;
    }

    /**
     * Builds the pack.mcmeta body; callers pass the format number the game compares against its
     * own.
     */
    private static JsonObject meta(int format, String description) {
        JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", format);
        pack.addProperty("description", description);
        JsonObject root = new JsonObject();
        root.add("pack", pack);
        return root;
    }

    /**
     * Creates missing parent folders; output is pretty-printed with HTML escaping off, so
     * characters such as & and ' are written as they are.
     */
    private static void write(Path file, JsonElement json) throws java.io.IOException {
        java.nio.file.Files.createDirectories(file.getParent());
        java.nio.file.Files.writeString(file,
                new com.google.gson.GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json),
                StandardCharsets.UTF_8);
    }

    private static void deleteTree(Path dir) throws java.io.IOException {
        if (!java.nio.file.Files.exists(dir)) {
            return;
        }
        try (var s = java.nio.file.Files.walk(dir)) {
            // Reverse path order visits children before their parent, so each folder is already
            // empty when deleted: a/b/c.json, then a/b, then a.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) {
                java.nio.file.Files.deleteIfExists(p);
            }
        }
    }

    // --- Client-Sync ---------------------------------------------------------

    public static Payloads.ContentSync syncPacket(boolean reload) {
        // A failed encode sends "{}" instead of throwing.
        String json = ContentDefs.CODEC.encodeStart(JsonOps.INSTANCE, current)
                .result().map(JsonElement::toString).orElse("{}");
        // Collects every current item or block whose registration differs from startup, plus every
        // registered id that current no longer has.
        List<String> restart = new ArrayList<>();
        current.items().forEach(d -> {
            if (needsRestart(d.id())) {
                restart.add(d.id());
            }
        });
        current.blocks().forEach(d -> {
            if (needsRestart(d.id())) {
                restart.add(d.id());
            }
        });
        for (String id : REGISTERED.keySet()) {
            if (!current.exists(id)) {
                restart.add(id);
            }
        }
        // Texture names come from disk, so clients learn of stored textures whether or not any
        // definition uses them.
        return new Payloads.ContentSync(json, restart, customTextures(), reload);
    }

    public static void broadcast(MinecraftServer server, @Nullable ServerPlayer editor) {
        // editor may be null, in which case every player gets reload false.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Nur der Editor bekommt reload = true.
            PacketDistributor.sendToPlayer(p, syncPacket(p == editor));
        }
    }

    public static void addPackFinder(AddPackFindersEvent event) {
        // One handler serves both pack types; the type picks the folder and the pack id.
        boolean client = event.getPackType() == PackType.CLIENT_RESOURCES;
        Path dir = client ? resourcePackDir() : dataPackDir();
        // Packs are generated here only when the chosen folder has no pack.mcmeta yet.
        if (!java.nio.file.Files.exists(dir.resolve("pack.mcmeta"))) {
            generatePacks();
        }
        String packId = client ? "velvevo_content_resources" : "velvevo_content_data";
        // The Pack is built inside the source, when the repository asks for it, reading
        // pack.mcmeta from dir at that time.
        event.addRepositorySource(consumer -> {
            var info = new PackLocationInfo(packId,
                    Component.literal("Velvevo custom content"), PackSource.BUILT_IN, java.util.Optional.empty());
            Pack pack = Pack.readMetaAndCreate(info,
                    new PathPackResources.PathResourcesSupplier(dir),
                    event.getPackType(), new PackSelectionConfig(true, Pack.Position.TOP, false));
            // readMetaAndCreate returns null when the metadata cannot be read; then nothing is
            // added.
            if (pack != null) {
                consumer.accept(pack);
            }
        });
    }
}
