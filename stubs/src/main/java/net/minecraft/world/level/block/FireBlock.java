// Stand-in for Minecraft's net.minecraft.world.level.block.FireBlock: fire that, on its scheduled ticks, burns flammable neighbours and spreads into air beside them.
package net.minecraft.world.level.block;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FireBlock extends BaseFireBlock {
    /** Per block, 0-100: how readily fire spreads into the air beside it, and how readily it burns away. */
    private final Object2IntMap<Block> igniteOdds = new Object2IntOpenHashMap<>();
    private final Object2IntMap<Block> burnOdds = new Object2IntOpenHashMap<>();

    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public void setFlammable(Block block, int ignite, int burn) {
        igniteOdds.put(block, ignite);
        burnOdds.put(block, burn);
    }

    private static int getFireTickDelay(RandomSource random) {
        return 30 + random.nextInt(10);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        level.scheduleTick(pos, this, getFireTickDelay(level.random));
    }

    /** Goes out with nothing flammable beside it; else burns its neighbours and lights the air spots around. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        boolean fuel = false;
        for (Direction d : Direction.values()) fuel |= burnOdds.getInt(level.getBlockState(pos.relative(d)).getBlock()) > 0;
        if (!fuel) {
            level.removeBlock(pos, false);
            return;
        }
        level.scheduleTick(pos, this, getFireTickDelay(random));
        for (Direction d : Direction.values()) checkBurnOut(level, pos.relative(d), 100, random, 0, d.getOpposite());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos p = pos.offset(dx, dy, dz);
                    if (random.nextInt(100) < getIgniteOdds(level, p)) level.setBlock(p, defaultBlockState(), UPDATE_ALL);
                }
            }
        }
    }

    /** The block at pos burns away (now and then leaving fire in its place) by its burn odds out of chance. */
    private void checkBurnOut(Level level, BlockPos pos, int chance, RandomSource random, int age, Direction face) {
        if (random.nextInt(chance) >= burnOdds.getInt(level.getBlockState(pos).getBlock())) return;
        if (random.nextInt(age + 10) < 5) level.setBlock(pos, defaultBlockState(), UPDATE_ALL);
        else level.removeBlock(pos, false);
    }

    /** For an air spot: the highest ignite odds of the blocks beside it; 0 elsewhere. */
    private int getIgniteOdds(LevelReader level, BlockPos pos) {
        if (!level.isEmptyBlock(pos)) return 0;
        int odds = 0;
        for (Direction d : Direction.values()) odds = Math.max(odds, igniteOdds.getInt(level.getBlockState(pos.relative(d)).getBlock()));
        return odds;
    }
}
