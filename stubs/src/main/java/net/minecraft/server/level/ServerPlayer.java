// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server: messages (printed), game mode, permissions, advancements, stats, respawn point, dimension travel.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final ClientInformation clientInformation;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    @Nullable private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private int lastInventoryChange = -1;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        this(server, level, profile, ClientInformation.createDefault());
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.clientInformation = info;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public ClientInformation clientInformation() { return clientInformation; }

    // --- messages ------------------------------------------------------------------------

    /** Prints one line, prefixed with the player's name unless this is the first player. */
    public void printLine(String prefix, Component message) {
        var players = server.getPlayerList().getPlayers();
        boolean first = players.isEmpty() || players.get(0) == this;
        StringBuilder text = new StringBuilder(message.getString().replaceAll("\u00a7.", ""));
        clickCommands(message, text);
        // Writes the line to standard output instead of sending a chat packet to the client as
        // Minecraft does; formatting codes (section sign plus one character) are stripped first.
        System.out.println(first ? prefix + text : prefix + "<" + getGameProfile().getName() + "> " + text);
    }

    /** Clickable chat parts can't be clicked at a console: their commands are printed after the text, in braces. */
    private static void clickCommands(Component c, StringBuilder out) {
        var click = c.getStyle().getClickEvent();
        if (click != null && click.getAction() == net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND)
            out.append(" {").append(click.getValue()).append('}');
        for (Component s : c.getSiblings()) clickCommands(s, out);
    }

    /** Prints "[chat] text". */
    @Override
    public void sendSystemMessage(Component message) { printLine("[chat] ", message); }

    public void sendSystemMessage(Component message, boolean overlay) {
        printLine(overlay ? "[actionbar] " : "[chat] ", message);
    }

    /** Prints "[actionbar] text" or "[chat] text". */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    /**
     * Empty in this stub; NeoForge's version sends the player's updated display name to the
     * clients' tab lists.
     */
    public void refreshTabListName() {
    }

    /** A sound only this player hears; nothing is played here. */
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume,
                                float pitch) {
    }

    // --- modes & permissions -------------------------------------------------------------

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    @Override
    protected int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    @Override
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, position(), getPermissionLevel(), getGameProfile().getName());
    }

    // --- progress ------------------------------------------------------------------------

    public PlayerAdvancements getAdvancements() { return server.getPlayerList().getPlayerAdvancements(this); }

    public ServerStatsCounter getStats() { return server.getPlayerList().getPlayerStats(this); }

    public void awardStat(Stat<?> stat, int amount) { getStats().increment(this, stat, amount); }

    public void awardStat(Stat<?> stat) { awardStat(stat, 1); }

    public void awardStat(ResourceLocation customStat) { awardStat(Stats.CUSTOM.get(customStat), 1); }

    /** The distance stat of a move (in cm), by the way the player moved. */
    public void checkMovementStatistics(double dx, double dy, double dz) {
        // Only flying, crouching and walking are told apart, by horizontal distance alone;
        // Minecraft also counts swimming, climbing, sprinting, riding and other ways of moving as
        // their own stats.
        int cm = Math.round((float) Math.sqrt(dx * dx + dz * dz) * 100f);
        if (cm <= 0) return;
        ResourceLocation stat = getAbilities().flying ? Stats.FLY_ONE_CM
                : isShiftKeyDown() ? Stats.CROUCH_ONE_CM : Stats.WALK_ONE_CM;
        awardStat(Stats.CUSTOM.get(stat), cm);
    }

    /** Credits a kill: stats and the player_killed_entity criteria. */
    public void awardKillScore(Entity killed, DamageSource source) {
        awardStat(killed instanceof Player ? Stats.PLAYER_KILLS : Stats.MOB_KILLS);
        awardStat(Stats.ENTITY_KILLED.get(killed.getType()), 1);
        CriteriaTriggers.killedEntity(this, killed);
    }

    // --- respawn -------------------------------------------------------------------------

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }

    @Nullable
    public BlockPos getRespawnPosition() { return respawnPosition; }

    public float getRespawnAngle() { return respawnAngle; }

    public boolean isRespawnForced() { return respawnForced; }

    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced,
                                   boolean sendMessage) {
        // sendMessage is ignored here; in Minecraft, true sends the player a "respawn point set"
        // message when the point changes.
        this.respawnDimension = pos == null ? Level.OVERWORLD : dimension;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
        this.respawnForced = forced;
    }

    /** Back to full health at the respawn point (or world spawn); the inventory drops unless keepInventory. */
    public void respawn() {
        if (!server.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY) && !isSpectator()) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) {
                ItemStack s = getInventory().removeItemNoUpdate(i);
                if (!s.isEmpty()) drop(s, true, false);
            }
            experienceLevel = 0;
            experienceProgress = 0;
            totalExperience = 0;
        }
        dead = false;
        deathTime = 0;
        removeAllEffects();
        setHealth(getMaxHealth());
        clearFire();
        resetFallDistance();
        setDeltaMovement(0, 0, 0);
        ServerLevel target = server.getLevel(respawnDimension);
        BlockPos pos = respawnPosition;
        if (target == null || pos == null) {
            target = server.overworld();
            pos = target.getSharedSpawnPos();
        }
        moveToLevel(target, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, respawnAngle, 0.0f);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!dead) return;
        server.getPlayerList().broadcastSystemMessage(Component.literal(getGameProfile().getName() + " died"), false);
        awardStat(Stats.DEATHS);
        // The same object respawns at once; in Minecraft the player stays dead until the client
        // asks to respawn, and PlayerList then builds a new ServerPlayer.
        respawn();
    }

    // --- travel --------------------------------------------------------------------------

    /** Teleports, changing level if needed (posts EntityTravelToDimensionEvent first; cancelled = stays). */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) return false;
            ResourceKey<Level> from = level().dimension();
            moveToLevel(level, x, y, z, yRot, xRot);
            CriteriaTriggers.changedDimension(this, from, level.dimension());
            return true;
        }
        moveTo(x, y, z, yRot, xRot);
        return true;
    }

    /** Moves into the level; only a player that was in its old level's entity list (not a fake one) joins the new list. */
    private void moveToLevel(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            boolean listed = level().getEntity(getId()) == this;
            level().removeEntity(this);
            setLevel(level);
            if (listed) level.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    // --- ticking -------------------------------------------------------------------------

    /** One player tick: the living-entity tick plus play time, inventory and location criteria. */
    @Override
    public void tick() {
        super.tick();
        awardStat(Stats.PLAY_TIME);
        awardStat(Stats.TOTAL_WORLD_TIME);
        if (getInventory().getTimesChanged() != lastInventoryChange) {
            lastInventoryChange = getInventory().getTimesChanged();
            CriteriaTriggers.inventoryChanged(this);
        }
        if (tickCount % 20 == 0) CriteriaTriggers.location(this);
        CriteriaTriggers.tick(this);
    }

    @Override
    protected void completeUsingItem() {
        ItemStack used = getUseItem().copy();
        super.completeUsingItem();
        CriteriaTriggers.consumeItem(this, used);
        awardStat(Stats.ITEM_USED.get(used.getItem()));
    }

    // --- save ----------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Dimension", level().dimension().location().toString());
        // The game mode is saved by name and the spawn point as one packed long, where Minecraft
        // saves the mode's numeric id and separate SpawnX, SpawnY and SpawnZ, so the two formats
        // don't match.
        tag.putString("playerGameType", gameMode.getGameModeForPlayer().getName());
        if (respawnPosition != null) {
            tag.putLong("SpawnPos", respawnPosition.asLong());
            tag.putString("SpawnDimension", respawnDimension.location().toString());
            tag.putFloat("SpawnAngle", respawnAngle);
            tag.putBoolean("SpawnForced", respawnForced);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        gameMode.changeGameModeForPlayer(GameType.byName(tag.getString("playerGameType"), GameType.SURVIVAL));
        if (tag.contains("SpawnPos")) {
            respawnPosition = BlockPos.of(tag.getLong("SpawnPos"));
            ResourceLocation dim = ResourceLocation.tryParse(tag.getString("SpawnDimension"));
            respawnDimension = dim == null ? Level.OVERWORLD
                    : ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, dim);
            respawnAngle = tag.getFloat("SpawnAngle");
            respawnForced = tag.getBoolean("SpawnForced");
        }
    }
}
