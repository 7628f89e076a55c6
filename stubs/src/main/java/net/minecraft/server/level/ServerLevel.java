// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final List<ScheduledTask> scheduled = new ArrayList<>();
    private final StructureTemplateManager structures = new StructureTemplateManager();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }


    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** addNewPlayer */
    public void m_8834_(ServerPlayer player) {
        m_7967_(player);
    }

    /** sendParticles: to the clients watching, which draw them; the stand-in draws nothing */
    public int sendParticles(net.minecraft.core.particles.ParticleOptions particle, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        return m_8767_(particle, x, y, z, count, dx, dy, dz, speed);
    }

    public int m_8767_(net.minecraft.core.particles.ParticleOptions particle, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    /** getSeed: the stand-in's worlds all have seed 0 */
    @Override
    public long m_7328_() {
        return 0L;
    }

    /** getStructureManager */
    public StructureTemplateManager m_215082_() {
        return structures;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    private final java.util.Set<Long> forcedChunks = new java.util.HashSet<>();

    /** setChunkForced: whether that changed the forced chunks */
    public boolean m_8602_(int x, int z, boolean forced) {
        long key = net.minecraft.world.level.ChunkPos.m_45589_(x, z);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /** areEntitiesLoaded: every chunk's entities are, as every chunk is loaded */
    public boolean m_143319_(long chunk) {
        return true;
    }

    /** isNaturalSpawningAllowed: every chunk is loaded and ticks */
    public boolean m_201916_(net.minecraft.world.level.ChunkPos chunk) {
        return true;
    }

    /** getScoreboard: the server's */
    @Override
    public net.minecraft.server.ServerScoreboard m_6188_() {
        return server.m_129896_();
    }

    /** getEntity: a removed entity is no longer found */
    public Entity m_8791_(UUID id) {
        return entities.stream().filter(entity -> !entity.m_213877_() && entity.m_20148_().equals(id)).findFirst().orElse(null);
    }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() {
        return List.copyOf(entities);
    }

    /** players */
    public List<ServerPlayer> m_6907_() {
        return entities.stream().filter(ServerPlayer.class::isInstance)
                .map(ServerPlayer.class::cast).toList();
    }

    /** tick: the tasks due, then the entities */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        long now = m_46467_();
        List<Runnable> due = new ArrayList<>();
        scheduled.removeIf(task -> task.due() <= now && due.add(task.run()));
        due.forEach(Runnable::run);
        tickEntities();
    }

    /** Runs a task with the tick that many ticks on, as the game test runner does. */
    public void scheduleTask(long delay, Runnable task) {
        scheduled.add(new ScheduledTask(m_46467_() + delay, task));
    }

    private record ScheduledTask(long due, Runnable run) {
    }
}
