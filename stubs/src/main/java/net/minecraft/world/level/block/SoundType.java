// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: a block's sound group (volume, pitch, sounds).
package net.minecraft.world.level.block;

/**
 * Holds only a name, volume and pitch; unlike Minecraft's SoundType it carries no break, step,
 * place, hit or fall sound events, and the name serves only toString.
 */
public class SoundType {
    public static final SoundType EMPTY = new SoundType("empty", 1.0F, 1.0F);
    public static final SoundType WOOD = new SoundType("wood", 1.0F, 1.0F);
    public static final SoundType GRAVEL = new SoundType("gravel", 1.0F, 1.0F);
    public static final SoundType GRASS = new SoundType("grass", 1.0F, 1.0F);
    public static final SoundType STONE = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType METAL = new SoundType("metal", 1.0F, 1.5F);
    public static final SoundType GLASS = new SoundType("glass", 1.0F, 1.0F);
    public static final SoundType WOOL = new SoundType("wool", 1.0F, 1.0F);
    public static final SoundType SAND = new SoundType("sand", 1.0F, 1.0F);
    public static final SoundType SLIME_BLOCK = new SoundType("slime_block", 1.0F, 1.0F);
    public static final SoundType HONEY_BLOCK = new SoundType("honey_block", 1.0F, 1.0F);
    public static final SoundType BONE_BLOCK = new SoundType("bone_block", 1.0F, 1.0F);
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block", 1.0F, 1.0F);
    public static final SoundType AMETHYST = new SoundType("amethyst", 1.0F, 1.0F);
    public static final SoundType COPPER = new SoundType("copper", 1.0F, 1.0F);
    public static final SoundType DEEPSLATE = new SoundType("deepslate", 1.0F, 1.0F);

    private final String name;
    public final float volume;
    public final float pitch;

    public SoundType(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    @Override
    public String toString() {
        return "SoundType[" + name + "]";
    }
}
