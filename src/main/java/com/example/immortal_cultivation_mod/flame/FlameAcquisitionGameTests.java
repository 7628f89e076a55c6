/*
 * Game tests for the flame acquisition rules. They check which dead entities yield which flame
 * kind and odds, and that natural, Thunder and Heavenly sources can each be claimed only once,
 * with claims surviving a save and load of FlameAcquisitionData. They also check that the death
 * and lightning hooks honour cancellation and never spawn a second SpiritFlameEntity for the same
 * source. Each test either builds its fixture in the "fate_test" structure or calls
 * FlameAcquisition's static hooks directly. It then asserts on claimed keys and on flames found by
 * their "icmFlameSource" tag, and discards everything it spawned in a finally block. The
 * level-wide FlameAcquisitionData is shared state, so every key is derived from test positions or
 * UUIDs rather than fixed strings.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.entity.JindanCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With template prefixing turned off, "fate_test" names the structure directly instead of being
 * prefixed with the class name.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FlameAcquisitionGameTests {
    /**
     * Uses four entities that are created but never added to the level, so deathKind and
     * deathChance are tested as pure functions of each entity's type and persistent data.
     */
    @GameTest(m_177046_ = "fate_test")
    public static void flameDeathsUseActualRealmRootsAndUndeadRank(GameTestHelper h) {
        JindanCultivatorEntity npc = ModEntities.JINDAN_CULTIVATOR.get().m_20615_(h.m_177100_());
        Zombie zombie = EntityType.f_20501_.m_20615_(h.m_177100_());
        CrimsonScaleFlameLizardEntity lizard =
                ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get().m_20615_(h.m_177100_());
        CrimsonSkyFlameFloodDragonEntity dragon =
                ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get().m_20615_(h.m_177100_());
        try {
            // The profile must be created first so that the following getCompound returns the
            // stored tag; edits to it then change what deathKind reads rather than a detached
            // empty compound.
            NpcProfile.ensure(npc, npc.npcArchetype());
            CompoundTag profile = npc.getPersistentData().m_128469_("ImmortalCultivationNpc");
            // A Golden Core realm plus a fire root, as the assertion message describes it, is the
            // one combination expected to give SOLAR.
            profile.m_128359_("Realm", "金丹前期");
            ListTag roots = new ListTag();
            roots.add(StringTag.m_129297_("火"));
            profile.m_128365_("SpiritRoots", roots);
            h.m_246336_(FlameAcquisition.deathKind(npc) == FlameKind.SOLAR,
                    "A real Golden Core fire cultivator is a Solar Flame source");
            // Only the realm is lowered here; the fire root is kept, so a null result shows that
            // realm gates the outcome.
            profile.m_128359_("Realm", "筑基后期");
            h.m_246336_(FlameAcquisition.deathKind(npc) == null,
                    "A lower-realm fire cultivator is not a Solar Flame source");
            // Restores the qualifying realm and swaps the root to water, so this case isolates the
            // spirit root as the deciding factor.
            profile.m_128359_("Realm", "金丹前期");
            roots = new ListTag();
            roots.add(StringTag.m_129297_("水"));
            profile.m_128365_("SpiritRoots", roots);
            h.m_246336_(FlameAcquisition.deathKind(npc) == null,
                    "Realm alone cannot make a water cultivator drop Solar Flame");
            h.m_246336_(FlameAcquisition.deathKind(zombie) == null,
                    "An ordinary zombie is not a Nether source");
            // A plain zombie has no source kind; writing this grudge value into its persistent
            // data alone must turn it into a NETHER source with a deathChance of 10.
            zombie.getPersistentData().m_128356_("icmGrudge", 12_500L);
            h.m_246336_(FlameAcquisition.deathKind(zombie) == FlameKind.NETHER
                            && FlameAcquisition.deathChance(zombie, FlameKind.NETHER) == 10,
                    "Actual flying-undead grudge rank gets the better Nether chance");
            h.m_246336_(FlameAcquisition.deathKind(lizard) == FlameKind.CRIMSON,
                    "The actual Crimson Scale Flame Lizard is a Crimson source");
            // The dragon is checked for both kind and chance, with deathChance expected to be
            // exactly 64.
            h.m_246336_(FlameAcquisition.deathKind(dragon) == FlameKind.DRAGON
                            && FlameAcquisition.deathChance(dragon, FlameKind.DRAGON) == 64,
                    "The actual Crimson Sky Flame Flood Dragon has a rare one-in-64 Dragon Flame opportunity");
        } finally {
            // Discarding in finally still runs when an assertion throws, so a failed check leaves
            // no entities behind.
            npc.m_146870_();
            zombie.m_146870_();
            lizard.m_146870_();
            dragon.m_146870_();
        }
        // Reached only if every assertion passed, because each failing assertion throws out of the
        // method.
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void naturalSourceClaimsPersistAndDoNotShareKinds(GameTestHelper h) {
        // A fresh instance not tied to any level, so these claims cannot leak into the saved data
        // that other tests read.
        FlameAcquisitionData data = new FlameAcquisitionData();
        String wood = FlameAcquisition.chunkKey("wood", new ChunkPos(12, -7));
        String thunder = "thunder:" + new BlockPos(192, 64, -112).m_121878_();
        // The && chain runs left to right: the first claim of wood returns true, the second
        // returns false, and the thunder claim is still true because its key is independent.
        h.m_246336_(data.claim(wood) && !data.claim(wood) && data.claim(thunder),
                "Natural chunk sources and individual Thunder sites have independent one-time claims");
        // Round-trips the claims by saving into an empty tag and loading a new instance from it.
        FlameAcquisitionData loaded = FlameAcquisitionData.load(data.m_7176_(new CompoundTag()));
        // The contains checks come before claim so that claim(wood) is tested only after both keys
        // are known to have been restored.
        h.m_246336_(loaded.contains(wood) && loaded.contains(thunder) && !loaded.claim(wood),
                "Restarting and revisiting cannot reroll a claimed natural source");
        // A structure id without a namespace resolves to the minecraft namespace, so the ruined
        // portal counts as eligible and the plains village does not.
        h.m_246336_(FlameAcquisition.isTomb(new ResourceLocation("immortal_cultivation_mod", "tomb2"))
                        && FlameAcquisition.isSolarRuin(new ResourceLocation("ruined_portal_mountain"))
                        && !FlameAcquisition.isSolarRuin(new ResourceLocation("village_plains")),
                "Only real tombs and metal/fire ruin structures are eligible");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void lizardDeathHookRespectsCancellationAndCannotDuplicate(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        CrimsonScaleFlameLizardEntity lizard =
                ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get().m_20615_(level);
        String source = null;
        // Tries up to 2000 UUIDs, with the high bits taken from the packed absolute origin, until
        // the deterministic roll for this world seed, this key and the argument 20 succeeds.
        for (long i = 0; i < 2_000L; i++) {
            UUID id = new UUID(h.m_177449_(BlockPos.f_121853_).m_121878_(), i);
            String candidate = "death:CRIMSON:" + id;
            if (FlameAcquisition.roll(level.m_7328_(), candidate, 20)) {
                // Giving the lizard the winning UUID makes its death key equal to candidate, so
                // its real death is guaranteed to hit the successful roll.
                lizard.m_20084_(id);
                source = candidate;
                break;
            }
        }
        h.m_246336_(source != null, "Fixture finds a deterministic successful rare death roll");
        // AI is turned off so that the lizard stays where it is placed and the 10-block search box
        // around it stays valid.
        lizard.m_21557_(true);
        lizard.m_146884_(Vec3.m_82512_(h.m_177449_(new BlockPos(3, 3, 3))));
        level.m_7967_(lizard);
        // Copied into an effectively final local so that the lambda filters below can capture it.
        String key = source;
        AABB area = new AABB(lizard.m_20182_(), lizard.m_20182_()).m_82400_(10.0);
        try {
            // Calls the hook directly with an already cancelled event; the death-checked marker
            // must stay unset, so no opportunity is spent.
            LivingDeathEvent cancelled = new LivingDeathEvent(lizard, level.m_269111_().m_269264_());
            cancelled.setCanceled(true);
            FlameAcquisition.onDeath(cancelled);
            h.m_246336_(!lizard.getPersistentData().m_128471_("icmFlameDeathChecked"),
                    "A prevented death does not spend or generate a flame opportunity");
            // Posting through the event bus, rather than calling onDeath, shows that the hook is
            // actually registered as a subscriber.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(lizard, level.m_269111_().m_269264_()));
            h.m_246336_(level.m_6443_(SpiritFlameEntity.class, area,
                            flame -> key.equals(flame.getPersistentData().m_128461_("icmFlameSource"))).size() == 1,
                    "Actual death subscriber spawns one persistent, capturable flame");
            // A second direct call for the same death must leave the count of flames with this
            // source key at one.
            FlameAcquisition.onDeath(new LivingDeathEvent(lizard, level.m_269111_().m_269264_()));
            h.m_246336_(level.m_6443_(SpiritFlameEntity.class, area,
                            flame -> key.equals(flame.getPersistentData().m_128461_("icmFlameSource"))).size() == 1,
                    "Duplicate death callbacks cannot duplicate flames");
        } finally {
            // Removes only flames carrying this test's source key, so flames from other tests
            // nearby are left alone.
            for (SpiritFlameEntity flame : level.m_6443_(SpiritFlameEntity.class, area,
                    flame -> key.equals(flame.getPersistentData().m_128461_("icmFlameSource")))) flame.m_146870_();
            lizard.m_146870_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test", m_177043_ = "isolated_flame_lightning")
    public static void lightningHooksRequireSpiritwoodOrRealTrialHeat(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos base = h.m_177449_(new BlockPos(5, 2, 5));
        AABB area = new AABB(Vec3.m_82512_(base), Vec3.m_82512_(base)).m_82400_(16.0);
        // The Wood key depends on the chunk of base, while the Thunder key depends on the exact
        // block three east of base; the two kinds are keyed at different granularities.
        String woodKey = FlameAcquisition.chunkKey("wood", new ChunkPos(base));
        String thunderKey = "thunder:" + base.m_7918_(3, 0, 0).m_121878_();
        // The level's own data, so the claims made in this test persist in the world; the
        // assertions rely on keys unique to this placement.
        FlameAcquisitionData data = FlameAcquisitionData.get(level);
        try {
            // Fills base through base+5 with logs; the next assertion shows that a trunk alone
            // does not count as mature.
            for (int y = 0; y < 6; y++) level.m_46597_(base.m_6630_(y), ModBlocks.LINGMU_LOG.get().m_49966_());
            h.m_246336_(!FlameAcquisition.matureSpiritwood(level, base),
                    "A bare placed log pillar is not ancient spiritwood");
            // Puts eight non-persistent leaves around the top log at height 5, leaving the centre
            // as the trunk, which forms the living crown that matureSpiritwood expects.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                if (x != 0 || z != 0) level.m_46597_(base.m_7918_(x, 5, z),
                        ModBlocks.LINGMU_LEAVES.get().m_49966_().m_61124_(LeavesBlock.f_54419_, false));
            }
            h.m_246336_(FlameAcquisition.matureSpiritwood(level, base),
                    "A mature six-block spiritwood trunk with its living crown is eligible");

            // Placement uses accessible adjacent air, not the trunk.
            BlockPos open = FlameAcquisition.findOpenAirNear(level, base.m_6630_(5));
            // Both the returned block and the one above it must be air, which gives a two-high
            // opening next to the crown.
            h.m_246336_(open != null && level.m_8055_(open).m_60795_()
                            && level.m_8055_(open.m_7494_()).m_60795_(),
                    "Wood placement leaves the solid trunk and leaf crown in open, accessible air");
            // Spawns 0.2 above the bottom centre of the open block to check that an essence placed
            // there is pickable and not inside a solid block.
            SpiritFlameEntity placedWood = SpiritFlameEntity.spawn(
                    level, Vec3.m_82539_(open).m_82520_(0.0, 0.2, 0.0), FlameKind.WOOD);
            h.m_246336_(placedWood != null && placedWood.m_6087_()
                            && level.m_8055_(placedWood.m_20183_()).m_60795_(),
                    "The actual Wood essence at that placement is pickable and unobstructed");
            // Discarded right away so that it cannot be counted in the later assertions.
            placedWood.m_146870_();

            // A visual-only bolt placed just above the crown is handed straight to the join hook
            // without being added to the level.
            LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
            bolt.m_20874_(true);
            bolt.m_146884_(Vec3.m_82512_(base.m_6630_(6)));
            FlameAcquisition.onLightningJoined(new EntityJoinLevelEvent(bolt, level, false));
            // The end-of-tick server pass runs before checking, so the Wood claim is expected to
            // be settled only after this tick processing.
            FlameAcquisition.onLevelTick(new TickEvent.LevelTickEvent(
                    LogicalSide.SERVER, TickEvent.Phase.END, level, () -> true));
            h.m_246336_(data.contains(woodKey) && !data.contains(thunderKey),
                    "Ordinary lightning processes one Wood opportunity and never generates Thunder");

            // The first weapon strike hits the Thunder site with no lava present, and that claim
            // must not be created.
            FlameAcquisition.onWeaponLightning(level, Vec3.m_82512_(base.m_7918_(3, 0, 0)));
            h.m_246336_(!data.contains(thunderKey),
                    "A trial strike on dry ground cannot generate Thunder Flame");
            BlockPos lava = base.m_7918_(3, 0, 0);
            // Puts lava at the very block the Thunder key was derived from, so the next strike
            // lands on it.
            level.m_46597_(lava, Blocks.f_49991_.m_49966_());
            FlameAcquisition.onWeaponLightning(level, Vec3.m_82512_(lava));
            h.m_246336_(data.contains(thunderKey),
                    "A genuine weapon strike intersecting lava creates and claims the Thunder site");
            // The count is kept so that the repeated strike can be compared against the same
            // baseline.
            int before = level.m_6443_(SpiritFlameEntity.class, area,
                    flame -> thunderKey.equals(flame.getPersistentData().m_128461_("icmFlameSource"))).size();
            h.m_246336_(before == 1,
                    "An eligible weapon lightning strike always creates the actual Thunder essence");
            FlameAcquisition.onWeaponLightning(level, Vec3.m_82512_(lava));
            h.m_246336_(level.m_6443_(SpiritFlameEntity.class, area,
                            flame -> thunderKey.equals(flame.getPersistentData().m_128461_("icmFlameSource"))).size() == before,
                    "Repeated trial hits cannot farm another Thunder Flame from the same chunk");
            // Restores the block to air so that no lava is left in the structure.
            level.m_46597_(lava, Blocks.f_50016_.m_49966_());
            bolt.m_146870_();
        } finally {
            // Cleans up flames for either key; the claims stay in the level data, which is why the
            // keys are tied to this placement.
            for (SpiritFlameEntity flame : level.m_6443_(SpiritFlameEntity.class, area,
                    flame -> woodKey.equals(flame.getPersistentData().m_128461_("icmFlameSource"))
                            || thunderKey.equals(flame.getPersistentData().m_128461_("icmFlameSource")))) {
                flame.m_146870_();
            }
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void heavenlyAcquisitionRequiresLivingPowerfulSurvivorAndCannotReroll(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos strike = h.m_177449_(new BlockPos(3, 2, 3));
        // Clears a 5x5x5 volume above the strike point so that a spawned essence has open space.
        for (BlockPos pos : BlockPos.m_121940_(strike.m_7918_(-2, 0, -2), strike.m_7918_(2, 4, 2))) {
            level.m_46597_(pos, Blocks.f_50016_.m_49966_());
        }
        FlameAcquisitionData data = FlameAcquisitionData.get(level);
        AABB area = new AABB(strike).m_82400_(8.0);
        // try-with-resources closes the fake player and its channel even when an assertion fails.
        try (Survivor owner = new Survivor(h)) {
            UUID eligible = null;
            UUID unsuccessful = null;
            // Searches up to 100000 trial UUIDs until it has one successful and one failed roll
            // for 512. Keys already claimed in the level data are skipped, because they would not
            // behave like fresh trials.
            for (long i = 0; i < 100_000L && (eligible == null || unsuccessful == null); i++) {
                UUID trial = new UUID(strike.m_121878_(), i);
                String key = "heavenly:" + trial;
                if (data.contains(key)) continue;
                if (FlameAcquisition.roll(level.m_7328_(), key, 512)) eligible = trial;
                else unsuccessful = trial;
            }
            h.m_246336_(eligible != null && unsuccessful != null,
                    "Fixture finds both real one-in-512 Heavenly source outcomes");
            String successKey = "heavenly:" + eligible;

            // Three rejected calls follow: rank 2 with power 500, rank 3 with power 299, and rank
            // 3 with NaN power; none may claim the success key.
            FlameAcquisition.onPowerfulTribulationSurvived(
                    owner.player, Vec3.m_82512_(strike), eligible, 2, 500.0);
            FlameAcquisition.onPowerfulTribulationSurvived(
                    owner.player, Vec3.m_82512_(strike), eligible, 3, 299.0);
            FlameAcquisition.onPowerfulTribulationSurvived(
                    owner.player, Vec3.m_82512_(strike), eligible, 3, Double.NaN);
            h.m_246336_(!data.contains(successKey),
                    "Low rank, insufficient power and invalid power do not create or spend a Heavenly opportunity");

            // Setting health to zero makes the owner dead for the next call; health is then
            // restored to the maximum so the later calls see a living owner.
            owner.player.m_21153_(0.0f);
            FlameAcquisition.onPowerfulTribulationSurvived(
                    owner.player, Vec3.m_82512_(strike), eligible, 3, 500.0);
            h.m_246336_(!data.contains(successKey),
                    "A dead owner cannot receive Heavenly fire from a completed weapon trial");
            owner.player.m_21153_(owner.player.m_21233_());

            // With rank 3, power 500 and a living owner, the successful trial must both claim its
            // key and spawn exactly one HEAVENLY flame.
            FlameAcquisition.onPowerfulTribulationSurvived(
                    owner.player, Vec3.m_82512_(strike), eligible, 3, 500.0);
            List<SpiritFlameEntity> flames = level.m_6443_(SpiritFlameEntity.class, area,
                    flame -> successKey.equals(flame.getPersistentData().m_128461_("icmFlameSource")));
            h.m_246336_(data.contains(successKey) && flames.size() == 1
                            && GameApi.getFirst(flames).kind() == FlameKind.HEAVENLY,
                    "An eligible living survivor's successful rare roll creates one capturable Heavenly essence");
            // Repeating the successful call must leave the flame count at one.
            FlameAcquisition.onPowerfulTribulationSurvived(
                    owner.player, Vec3.m_82512_(strike), eligible, 3, 500.0);
            h.m_246336_(level.m_6443_(SpiritFlameEntity.class, area,
                            flame -> successKey.equals(flame.getPersistentData().m_128461_("icmFlameSource"))).size() == 1,
                    "Repeated callbacks cannot duplicate a successful trial's Heavenly essence");

            // The failing trial is called twice; its key is claimed on the first call, so the
            // outcome is fixed, and no flame exists after either call.
            String failureKey = "heavenly:" + unsuccessful;
            FlameAcquisition.onPowerfulTribulationSurvived(
                    owner.player, Vec3.m_82512_(strike), unsuccessful, 3, 500.0);
            FlameAcquisition.onPowerfulTribulationSurvived(
                    owner.player, Vec3.m_82512_(strike), unsuccessful, 3, 500.0);
            h.m_246336_(data.contains(failureKey) && level.m_6443_(SpiritFlameEntity.class, area,
                            flame -> failureKey.equals(flame.getPersistentData().m_128461_("icmFlameSource"))).isEmpty(),
                    "A failed rare roll is consumed once and cannot reroll after revisiting the trial");
        } finally {
            // Removes every HEAVENLY flame in the area rather than filtering by key, which also
            // covers any flame created for the failure key.
            for (SpiritFlameEntity flame : level.m_6443_(SpiritFlameEntity.class, area,
                    flame -> flame.kind() == FlameKind.HEAVENLY)) flame.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * A server player backed by an in-memory channel, so that hooks which use the player's
     * connection can run without a client.
     */
    private static final class Survivor implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;

        Survivor(GameTestHelper h) {
            player = new ServerPlayer(h.m_177100_().m_7654_(), h.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "heavenly-survivor"));
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            // Building the listener attaches it to the player as its connection; overriding send
            // with an empty body drops every outgoing packet.
            new ServerGamePacketListenerImpl(player.f_8924_, connection, player) {
                @Override public void m_9829_(Packet<?> packet) {}
            };
            // Placed two blocks from the strike point along z, well inside the 8-block search box
            // used by the test.
            player.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(3, 2, 1))));
        }

        /**
         * The player is discarded before the channel closes, and both steps run when the try block
         * exits.
         */
        @Override
        public void close() {
            player.m_146870_();
            channel.close();
        }
    }
}
