// Stand-in for Create's com.simibubi.create.content.kinetics.KineticNetwork: kinetic blocks touching each other, turning at the fastest source's speed; stress vs capacity.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class KineticNetwork {
    /** Member → its stress impact per RPM. */
    private final Map<KineticBlockEntity, Float> impacts = new LinkedHashMap<>();

    private KineticNetwork() {
    }

    /** Records the member's stress impact (per RPM) and updates the over-stressed flags. */
    public void updateStressFor(KineticBlockEntity be, float impact) {
        impacts.put(be, impact);
        updateOverStressed();
    }

    /** Stress demanded: impact × |speed| summed over the members. */
    public float calculateStress() {
        float total = 0;
        for (Map.Entry<KineticBlockEntity, Float> e : impacts.entrySet()) {
            total += e.getValue() * Math.abs(e.getKey().getTheoreticalSpeed());
        }
        return total;
    }

    /** Stress capacity: capacity per RPM × |generated speed| summed over the sources. */
    public float calculateCapacity() {
        float total = 0;
        for (KineticBlockEntity be : impacts.keySet()) {
            total += be.calculateAddedStressCapacity() * Math.abs(be.getGeneratedSpeed());
        }
        return total;
    }

    private void updateOverStressed() {
        boolean over = calculateStress() > calculateCapacity();
        for (KineticBlockEntity be : impacts.keySet()) be.setOverStressed(over);
    }

    /** Gives a block a network of its own, turning at its own generated speed. */
    public static void standalone(KineticBlockEntity be) {
        KineticNetwork network = new KineticNetwork();
        be.setNetwork(network, be.getGeneratedSpeed());
        network.impacts.put(be, be.calculateStressApplied());
        network.updateOverStressed();
    }

    /** Finds every kinetic block (an IRotate block with a kinetic block entity) connected (face to face) to {@code start} and joins them into one network. */
    public static void rebuild(Level level, BlockPos start) {
        List<KineticBlockEntity> members = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> todo = new ArrayDeque<>();
        todo.add(start);
        seen.add(start);
        while (!todo.isEmpty()) {
            BlockPos pos = todo.poll();
            // Only blocks that turn (IRotate) carry rotation on, as in Create.
            if (!(level.getBlockState(pos).getBlock() instanceof IRotate)
                    || !(level.getBlockEntity(pos) instanceof KineticBlockEntity be) || be.isRemoved()) continue;
            members.add(be);
            for (Direction d : Direction.values()) {
                BlockPos next = pos.relative(d);
                if (seen.add(next)) todo.add(next);
            }
        }
        if (!members.isEmpty()) join(members);
    }

    /** Rebuilds the networks of the blocks next to {@code pos}. */
    public static void rebuildAround(Level level, BlockPos pos) {
        for (Direction d : Direction.values()) rebuild(level, pos.relative(d));
    }

    /**
     * The fastest source sets the speed of all members. Without a source nothing turns and the
     * members have no network.
     */
    private static void join(List<KineticBlockEntity> members) {
        float speed = 0;
        for (KineticBlockEntity be : members) {
            if (Math.abs(be.getGeneratedSpeed()) > Math.abs(speed)) speed = be.getGeneratedSpeed();
        }
        if (speed == 0) {
            for (KineticBlockEntity be : members) be.setNetwork(null, 0);
            return;
        }
        KineticNetwork network = new KineticNetwork();
        for (KineticBlockEntity be : members) be.setNetwork(network, speed);
        for (KineticBlockEntity be : members) network.impacts.put(be, be.calculateStressApplied());
        network.updateOverStressed();
    }
}
