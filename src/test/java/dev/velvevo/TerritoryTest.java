package dev.velvevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velvevo.network.Payloads;
import dev.velvevo.territory.Claims;
import dev.velvevo.territory.Territory;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Territory. Dev stands in chunk 0,0; on the map (zoom 12) the chunk column x sits at
 * pixel 129 + 8.7x and the row z at pixel 149 + 8.7z.
 */
class TerritoryTest extends HostTest {

    @BeforeAll
    static void up() {
        start();
        exec("login Alice", "login Bob");
    }

    private static ServerLevel level() {
        return host.server.overworld();
    }

    private static Claims claims() {
        return Claims.get(host.server);
    }

    private static ServerPlayer p(String name) {
        return host.playerNamed(name);
    }

    private static Claims.Claim claim(int cx, int cz) {
        return claims().claim("minecraft:overworld", ChunkPos.asLong(cx, cz));
    }

    /** M opens the map; a click claims, a shift-click force-loads, the limit stops a claim. */
    @Test
    void claimMap() {
        String out = exec("key territory", "mouse 129 149", "mouse 129 149 0 shift", "screen");
        assertTrue(out.contains("Chunk 0, 0  ") && out.contains("(force-loaded)"), out);
        assertTrue(level().getForcedChunks().contains(ChunkPos.asLong(0, 0)));
        int held = claims().count(host.player.getUUID(), false);
        exec("/velvevo territory limits " + held + " 2");
        out = exec("mouse 138 149", "esc", "/velvevo territory limits 25 2");
        assertTrue(out.contains("[actionbar] You can only claim " + held + " chunks."), out);
        assertNull(claim(1, 0));
    }

    /** The options screen renames the territory, sets a rule, and the Activity tab shows the log;
     *  switching to another managed territory there shows that territory's log. */
    @Test
    void territoryOptions() {
        exec("key territory", "mouse 330 246", "screen", "click 0", "type Castle", "mouse 255 80",
                "mouse 235 40");
        Claims.Profile dev = claims().profile(host.player.getUUID());
        assertEquals("Castle", dev.territoryName);
        // Rules tab: the row "Redstone", level "Everyone".
        exec("mouse 385 177");
        assertEquals(Claims.EVERYONE, dev.perms[Claims.Action.REDSTONE.ordinal()]);
        String log = exec("mouse 400 40", "tick", "screen");
        assertTrue(log.contains("Dev changed a setting"), log);
        // Alice makes Dev a manager of her territory (her client's payloads), then Dev switches to it.
        ServerPlayer alice = p("Alice");
        Territory.edit(alice, new Payloads.TerritoryEdit(Payloads.TerritoryEdit.ADD_ALLY, 0, 0, "Dev", ""));
        exec("/territory accept " + alice.getUUID());
        Territory.edit(alice, new Payloads.TerritoryEdit(Payloads.TerritoryEdit.ALLY_RIGHTS, Claims.R_SETTINGS, 0, "Dev", ""));
        try {
            exec("esc", "mouse 330 246", "mouse 400 40", "tick");
            String menu = exec("mouse 100 247", "screen");
            String[] xy = menu.lines().filter(l -> l.endsWith(" Alice")).reduce((a, b) -> b).orElseThrow().trim()
                    .split(" ")[0].split(",");
            log = exec("mouse " + xy[0] + " " + (Integer.parseInt(xy[1]) + 2), "tick", "screen", "esc", "esc");
            assertTrue(log.contains("Alice invited Dev"), log);
            assertFalse(log.contains("Dev changed a setting"), log);
        } finally {
            Territory.edit(alice, new Payloads.TerritoryEdit(Payloads.TerritoryEdit.REMOVE_ALLY, 0, 0, "Dev", ""));
        }
    }

    /** An invite from the Allies tab, accepted with the command its card offers. */
    @Test
    void acceptInvite() {
        exec("key territory", "mouse 330 246", "mouse 320 40", "screen", "click 0", "type Alice");
        String out = exec("mouse 335 213", "esc", "esc");
        assertTrue(out.contains("<Alice>") && out.contains("[Accept]   [Decline]"), out);
        out = exec("as Alice /territory accept " + host.player.getUUID());
        assertTrue(out.contains("<Alice> You are now an ally of"), out);
        assertTrue(claims().profile(host.player.getUUID()).isAlly(p("Alice").getUUID()));
        assertTrue(exec("as Alice /territory accept " + host.player.getUUID()).contains("<Alice> You have no open invite."));
    }

    /** A stranger's break, place, use, attack and a blast are refused in Dev's claim; editors pass. */
    @Test
    void protection() {
        exec("key territory", "mouse 120 140", "esc", "place -8 -60 -8 stone", "place -6 -60 -6 furnace",
                "as Bob tp -8 -59 -3");
        String out = exec("as Bob break -8 -60 -8", "as Bob place -10 -60 -10 stone", "as Bob useblock -6 -60 -6",
                "as Bob kill cow");
        assertEquals(4, out.split("<Bob> This belongs to", -1).length - 1, out);
        assertTrue(out.contains("[kill] minecraft:cow survived"), out);
        assertFalse(level().getBlockState(new BlockPos(-8, -60, -8)).isAir());
        assertTrue(level().getBlockState(new BlockPos(-10, -60, -10)).isAir());
        level().explode(null, -8.5, -60.5, -12.5, 2.5f, Level.ExplosionInteraction.TNT);
        level().explode(null, 72.5, -60.5, 72.5, 2.5f, Level.ExplosionInteraction.TNT);
        assertFalse(level().getBlockState(new BlockPos(-9, -61, -13)).isAir());
        assertTrue(level().getBlockState(new BlockPos(72, -61, 72)).isAir());
        // Bob's own claim: Dev is refused, until he is an editor.
        Territory.act(p("Bob"), Payloads.TerritoryAction.CLAIM, new long[]{ChunkPos.asLong(-3, -3)});
        assertTrue(exec("break -40 -61 -40").contains("This belongs to Bob."));
        exec("/velvevo editmode on", "break -40 -61 -40", "/velvevo editmode off");
        assertTrue(level().getBlockState(new BlockPos(-40, -61, -40)).isAir());
    }

    /** Fire lit beside planks in Dev's claim burns nothing of it, until the options screen switches
     *  fire protection off. */
    @Test
    void fireProtection() {
        Territory.act(host.player, Payloads.TerritoryAction.CLAIM, new long[]{ChunkPos.asLong(5, 5)});
        exec("place 84 -60 84 oak_planks", "give flint_and_steel", "useblock 84 -60 84");
        assertTrue(exec("tick 400", "block 84 -60 84").contains("minecraft:oak_planks"));
        exec("key territory", "mouse 330 246", "mouse 235 40", "mouse 200 215", "esc", "esc");
        String out = exec("tick 400", "block 84 -60 84");
        assertFalse(out.contains("minecraft:oak_planks"), out);
    }

    /** A stranger's bucket, allowed by the fluids rule, still opens no container in Dev's claim. */
    @Test
    void bucketOpensNoContainer() {
        Territory.act(host.player, Payloads.TerritoryAction.CLAIM, new long[]{ChunkPos.asLong(6, 6)});
        claims().profile(host.player.getUUID()).perms[Claims.Action.FLUIDS.ordinal()] = Claims.EVERYONE;
        exec("place 100 -60 100 furnace", "as Bob give bucket");
        String out = exec("as Bob useblock 100 -60 100");
        assertTrue(out.contains("<Bob> This belongs to"), out);
    }

    /** Stepping into a claim shows the notice; force-loads follow their owners over a restart, and
     *  claims persist in the world. */
    @Test
    void noticesAndUpkeep() {
        exec("key territory", "mouse 120 149", "esc", "as Bob tp 40 -60 40", "tick 20", "as Bob tp -8 -60 8");
        assertTrue(exec("tick 20").contains("[actionbar] <Bob> Entering"));
        assertTrue(exec("as Bob tp 40 -60 40", "tick 20").contains("[actionbar] <Bob> Wilderness"));
        ServerPlayer bob = p("Bob");
        long bobs = ChunkPos.asLong(2, 2);
        Territory.act(bob, Payloads.TerritoryAction.CLAIM, new long[]{bobs});
        Territory.act(bob, Payloads.TerritoryAction.FORCE, new long[]{bobs});
        assertTrue(level().getForcedChunks().contains(bobs));
        exec("stop", "start");
        assertNotNull(claim(-1, 0));
        assertFalse(level().getForcedChunks().contains(bobs));
        exec("login Alice", "login Bob");
        assertTrue(level().getForcedChunks().contains(bobs));
    }

    /** The /velvevo territory commands and the admin screen's draft, published by save. */
    @Test
    void serverConfig() {
        Territory.act(p("Bob"), Payloads.TerritoryAction.CLAIM, new long[]{ChunkPos.asLong(0, -3)});
        String out = exec("/velvevo territory off", "/velvevo territory offline on", "/velvevo territory bonus Bob 5 1",
                "/velvevo territory unclaimall Bob", "/velvevo territory");
        assertTrue(out.contains("Territory: OFF, Claims: 25, Force-loads: 2, Keep loaded when offline: ON"), out);
        assertEquals(0, claims().count(p("Bob").getUUID(), false));
        assertEquals(5, claims().profile(p("Bob").getUUID()).bonusClaims);
        assertTrue(read("config/velvevo/settings.json").contains("\"enabled\": false"));
        exec("/velvevo territory on", "/velvevo territory offline off");
        // Admin screen: claims + 2, Apply (a draft), then the editor's save.
        exec("/velvevo editmode on", "/velvevo recipes", "mouse 289 16", "tick", "mouse 224 76", "mouse 224 76",
                "mouse 410 247", "tick");
        assertEquals(25, ServerSettings.territory.claims);
        exec("/velvevo save", "esc", "/velvevo editmode off");
        assertEquals(27, ServerSettings.territory.claims);
        assertTrue(read("config/velvevo/settings.json").contains("\"claims\": 27"));
        exec("/velvevo territory limits 25 2");
    }

    /** The map never shows more than the server's range, the default radius included. */
    @Test
    void mapRangeCapsDefaultView() {
        int range = ServerSettings.territory.mapRange;
        ServerSettings.territory.mapRange = 8;
        try {
            assertEquals(8, Territory.view(host.player, "", 0).getInt("R"));
            assertEquals(8, Territory.view(host.player, "", 15).getInt("R"));
        } finally {
            ServerSettings.territory.mapRange = range;
        }
    }
}
