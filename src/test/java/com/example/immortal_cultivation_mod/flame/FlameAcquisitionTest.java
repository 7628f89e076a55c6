/*
 * Checks each way a spirit flame comes into being in a shared host level by building its source
 * and counting flames of the expected kind in a small box around it. The seeded rolls are not
 * assumed to pass. The tests step a lizard's UUID or a chunk's x coordinate until
 * FlameAcquisition.roll succeeds for the level's m_7328_ value, so each scenario must produce its
 * flame whatever that value is. The first test then runs the acquisition game tests, and the
 * second starts a weapon trial beside lava and times its first strike.
 */
package com.example.immortal_cultivation_mod.flame;

import static com.example.immortal_cultivation_mod.GameTestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * Spirit flames appear in the host's level: where a flame lizard dies, in a new chunk with a magma
 * vent, and by mature spiritwood struck by lightning, each when its seeded roll falls, and by the
 * heat a weapon trial's lightning strikes.
 */
class FlameAcquisitionTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    private static ServerLevel level() {
        return HOST.server.m_129783_();
    }

    /** The flames of the kind that burn around the position. */
    private static List<SpiritFlameEntity> flames(BlockPos at, FlameKind kind) {
        // The box is the block at the given position widened by 4.0, and only flames of exactly
        // this kind count, so a nearby flame of another kind is ignored.
        return level().m_6443_(SpiritFlameEntity.class, new AABB(at).m_82400_(4.0D), flame -> flame.kind() == kind);
    }

    /** The first chunk east of x whose roll for the source falls. */
    private static ChunkPos luckyChunk(String source, int fromChunkX, int denominator) {
        // There is no upper bound: x only rises, z stays 0, and the first chunk whose keyed roll
        // passes is returned. The test expects the game's own hook to make that same roll for that
        // chunk.
        for (int x = fromChunkX; ; x++) {
            ChunkPos chunk = new ChunkPos(x, 0);
            if (FlameAcquisition.roll(level().m_7328_(), FlameAcquisition.chunkKey(source, chunk), denominator)) {
                return chunk;
            }
        }
    }

    @Test
    void aLizardDeathANewMagmaVentChunkAndStruckSpiritwoodEachLeaveTheirFlame() {
        ServerLevel level = level();
        BlockPos corpse = new BlockPos(9300, 81, 0);
        CrimsonScaleFlameLizardEntity lizard = ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get().m_20615_(level);
        // Raises the low half of the UUID, with the high half fixed at 9300, until the death key
        // for that UUID passes its roll with denominator 20. The lizard is given that UUID before
        // it dies, so its death must leave a flame.
        long attempt = 0;
        while (!FlameAcquisition.roll(level.m_7328_(), "death:CRIMSON:" + new UUID(9300L, attempt), 20)) attempt++;
        lizard.m_20084_(new UUID(9300L, attempt));
        lizard.m_146884_(Vec3.m_82539_(corpse));
        level.m_7967_(lizard);
        // A Float.MAX_VALUE hit kills the lizard inside this call, and the count follows with no
        // tick between, so the flame must appear during the death itself.
        lizard.m_6469_(level.m_269111_().m_269341_(), Float.MAX_VALUE);
        assertEquals(1, flames(corpse, FlameKind.CRIMSON).size());

        // 9400 >> 4 is chunk 587 (9400 / 16 = 587.5, rounded down), so the search begins at the
        // chunk that holds x 9400.
        ChunkPos vent = luckyChunk("earth", 9400 >> 4, 64);
        BlockPos magma = new BlockPos(vent.m_45604_(), 20, vent.m_45605_());
        level.m_46597_(magma, Blocks.f_50450_.m_49966_());
        // The Load event is posted by hand with its new-chunk flag true, and the flame is only
        // counted after one tick.
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(level.m_46745_(magma), true));
        tick();
        assertEquals(1, flames(magma, FlameKind.EARTH).size());

        ChunkPos grove = luckyChunk("wood", 9600 >> 4, 12);
        // Six spiritwood logs rise from the root, and eight leaves ring the top log at height 5
        // with the centre left out. The bolt is placed at root+7, and the flame is looked for at
        // root+6, just above the top log.
        BlockPos root = new BlockPos(grove.m_45604_() + 8, 81, grove.m_45605_() + 8);
        for (int y = 0; y < 6; y++) level.m_46597_(root.m_6630_(y), ModBlocks.LINGMU_LOG.get().m_49966_());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) level.m_46597_(root.m_7918_(dx, 5, dz), ModBlocks.LINGMU_LEAVES.get().m_49966_());
            }
        }
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        bolt.m_20874_(true);
        bolt.m_146884_(Vec3.m_82539_(root.m_6630_(7)));
        level.m_7967_(bolt);
        tick();
        assertEquals(1, flames(root.m_6630_(6), FlameKind.WOOD).size());
        run(FlameAcquisitionGameTests::flameDeathsUseActualRealmRootsAndUndeadRank,
                FlameAcquisitionGameTests::naturalSourceClaimsPersistAndDoNotShareKinds,
                FlameAcquisitionGameTests::lizardDeathHookRespectsCancellationAndCannotDuplicate,
                FlameAcquisitionGameTests::lightningHooksRequireSpiritwoodOrRealTrialHeat,
                FlameAcquisitionGameTests::heavenlyAcquisitionRequiresLivingPowerfulSurvivorAndCannotReroll,
                FlameAcquisitionIntegrationGameTests::undergroundEarthSourceUsesNewChunkHookAndCanBeCaptured,
                FlameAcquisitionIntegrationGameTests::exposedMountainMagmaSourceUsesActualSurfaceBlock);
    }

    @Test
    void aWeaponTrialsLightningByLavaLeavesTheThunderFlame() {
        ServerPlayer player = HOST.player;
        player.m_6034_(9700.5D, 81.0D, 0.5D);
        player.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        player.m_21153_(1000.0F);
        BlockPos lava = new BlockPos(9701, 80, 0);
        level().m_46597_(lava, Blocks.f_49991_.m_49966_());
        ItemStack dao = new ItemStack(ModItems.DAO.get());
        // Holds one layer count per restriction type, indexed by ordinal. Only QI_STORAGE gets any
        // layers (72), and start must accept the dao armed this way.
        int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        layers[WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal()] = 72;
        WeaponRestrictionSystem.addRestrictions(dao, layers);
        player.m_21008_(InteractionHand.MAIN_HAND, dao);
        assertTrue(WeaponTribulation.start(player, dao));
        // Sixty-four ticks leave no thunder flame by the lava and the sixty-fifth brings one,
        // which pins the first strike to exactly the 65th tick after start.
        for (int tick = 0; tick < 64; tick++) tick();
        assertTrue(flames(lava, FlameKind.THUNDER).isEmpty(), "no strike yet");
        tick();
        assertEquals(1, flames(lava, FlameKind.THUNDER).size(), "the first strike fell by the lava");
        // Clean-up for the shared host: the trial is aborted through the dao's token, the thunder
        // flames are removed, and health is set back to m_21233_.
        WeaponTribulation.abort(HOST.server, WeaponTribulation.token(dao));
        flames(lava, FlameKind.THUNDER).forEach(SpiritFlameEntity::m_146870_);
        player.m_21153_(player.m_21233_());
    }

    /** One server tick with the level tick events around it, as the server posts them. */
    private static void tick() {
        HOST.server.m_5705_(() -> true);
    }

}
