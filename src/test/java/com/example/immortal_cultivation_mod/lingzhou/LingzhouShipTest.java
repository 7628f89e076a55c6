/*
 * Exercises the flying ship end to end on the hosted server and a built client. Ships come from
 * two paths: the ship item used on a block or in the air, or a 5 by 5 hull with core, helm,
 * zhenpan and spirit stone, activated from the core's menu. Most tests then place the shared
 * player with standAndLook and send the same serverbound payloads a client would. Core menu
 * toggles, piloting, autopilot, saving, on-board blocks, shared chests, arrows, explosions, menu
 * data, wall joins, the client's use key, screen and renderers are checked. Each test builds at
 * its own x, so one test's ships and drops stay out of another's search box.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.client.LingzhouClientEvents;
import com.example.immortal_cultivation_mod.client.renderer.LingzhouCoreBlockRenderer;
import com.example.immortal_cultivation_mod.client.renderer.LingzhouShipRenderer;
import com.example.immortal_cultivation_mod.screen.LingzhouCoreScreen;
import com.example.immortal_cultivation_mod.screen.ModScreens;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.mixin.AbstractArrowAccessor;
import com.example.immortal_cultivation_mod.mixin.ProjectileInvoker;
import com.example.immortal_cultivation_mod.network.LingzhouPayloads;
import com.example.immortal_cultivation_mod.screen.LingzhouCoreMenu;
import com.mojang.authlib.GameProfile;


import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class LingzhouShipTest {
    /**
     * One host for the class, whose joined player and overworld every test shares.
     */
    private static final StandInLauncher HOST = StandInLauncher.start();
    /** The host's item for its planks. */
    private static final Item PLANKS = new BlockItem(Blocks.f_50741_, new Item.Properties());
    /** A wall of the host's, registered as the host does. */
    private static final Block WALL = new WallBlock(BlockBehaviour.Properties.m_284310_());

    static {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("cobblestone_wall"), WALL);
    }

    private static ServerLevel level() {
        // Every test works in the server's overworld.
        return HOST.server.m_129783_();
    }

    @Test
    void anEmptyShipItemDeploysThePremadeShipAndIsUsedUp() {
        ServerPlayer player = HOST.player;
        ItemStack stack = new ItemStack(ModItems.LINGZHOU.get());
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // The hit is on the top face of the block at y 99, with its point just above.
        BlockHitResult hit = new BlockHitResult(new Vec3(1000.5, 100, 10.5), Direction.UP, new BlockPos(1000, 99, 10), false);
        InteractionResult result = stack.m_41720_().m_6225_(new UseOnContext(level(), player, InteractionHand.MAIN_HAND, stack, hit));
        // The result must be CONSUME. A ship with more than 100 blocks must be found in a 20-wide
        // box around the hit, and the one-item stack must end empty.
        assertEquals(InteractionResult.CONSUME, result);
        LingzhouShipEntity ship = level().m_45976_(LingzhouShipEntity.class, new AABB(990, 90, 0, 1010, 130, 20)).get(0);
        assertNotNull(ship);
        assertTrue(ship.blocks().size() > 100);
        assertTrue(stack.m_41619_());
    }

    @Test
    void aShipUsedInTheAirIsDeployedSevenBlocksAhead() {
        ServerPlayer player = HOST.player;
        player.m_6034_(1100.5D, 150.0D, 0.5D);
        // Yaw and pitch 0 face level toward +z, so the ship lands at z 0.5 + 7 = 7.5, with y 151
        // as the message gives.
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        ItemStack stack = new ItemStack(ModItems.LINGZHOU.get());
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.f_8941_.m_6261_(player, level(), stack, InteractionHand.MAIN_HAND);
        LingzhouShipEntity ship = level().m_45976_(LingzhouShipEntity.class, new AABB(1090, 140, -10, 1110, 170, 30)).get(0);
        assertEquals(new Vec3(1100.5D, 151.0D, 7.5D), ship.m_20182_(), "7 blocks ahead of the eyes at 151.62");
        // The ship is removed so later searches near here find no leftover.
        ship.m_146870_();
    }

    /** A 5 by 5 deck with the core in its middle and the helm two blocks south. */
    private static BlockPos buildHull(int x, boolean helm) {
        // Uses the LINGZHOU_CORE_LOW block as the core.
        return buildHull(x, helm, ModBlocks.LINGZHOU_CORE_LOW.get());
    }

    /**
     * Lays 25 planks at y 99 under a core at (x, 100, 0), adds the helm at z + 2 when asked, and
     * puts a zhenpan in core slot 0 and one spirit stone in slot 4. A hull without the helm or
     * without the zhenpan does not activate, as the test below shows.
     */
    private static BlockPos buildHull(int x, boolean helm, Block coreBlock) {
        BlockPos core = new BlockPos(x, 100, 0);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                level().m_46597_(core.m_7918_(dx, -1, dz), Blocks.f_50741_.m_49966_());
            }
        }
        level().m_46597_(core, coreBlock.m_49966_());
        if (helm) level().m_46597_(core.m_7918_(0, 0, 2), ModBlocks.LINGZHOU_HELM.get().m_49966_());
        LingzhouCoreBlockEntity entity = (LingzhouCoreBlockEntity) level().m_7702_(core);
        entity.m_6836_(0, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.ZHENPAN.get()));
        entity.m_6836_(4, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get()));
        return core;
    }

    /** The joined player uses the core block, then presses a button of its menu. */
    private static void pressCoreButton(BlockPos core, int action) {
        ServerPlayer player = HOST.player;
        // Uses the core with an empty hand at its centre and asserts that its menu opened, so the
        // action payload is sent while the core menu is open.
        player.f_8941_.m_7179_(player, level(), ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(core), Direction.UP, core, false));
        assertTrue(player.f_36096_ instanceof LingzhouCoreMenu);
        PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundCoreAction(action));
    }

    private static List<LingzhouShipEntity> shipsAround(BlockPos pos) {
        // Ships within 8 blocks of the position along each axis.
        return level().m_45976_(LingzhouShipEntity.class, new AABB(pos).m_82400_(8));
    }

    @Test
    void activatingABuiltHullAtItsCoreTurnsItIntoAShip() {
        BlockPos core = buildHull(3000, true);
        pressCoreButton(core, LingzhouCoreMenu.ACTION_ACTIVATE);
        List<LingzhouShipEntity> ships = shipsAround(core);
        assertEquals(1, ships.size());
        // 27 blocks: 25 deck planks, the core and the helm. The core's spot and the plank under it
        // are air afterwards, taken into the ship.
        assertEquals(27, ships.get(0).blocks().size());
        assertTrue(level().m_8055_(core).m_60795_());
        assertTrue(level().m_8055_(core.m_7495_()).m_60795_());
    }

    @Test
    void aHullWithoutAHelmOrItsZhenpanStaysInTheWorld() {
        BlockPos noHelm = buildHull(3100, false);
        pressCoreButton(noHelm, LingzhouCoreMenu.ACTION_ACTIVATE);
        assertTrue(shipsAround(noHelm).isEmpty());
        // No ship forms, and the core block stays in the world.
        assertTrue(level().m_8055_(noHelm).m_60734_() instanceof LingzhouCoreBlock);

        BlockPos noZhenpan = buildHull(3200, true);
        ((LingzhouCoreBlockEntity) level().m_7702_(noZhenpan)).m_6836_(0, ItemStack.f_41583_);
        pressCoreButton(noZhenpan, LingzhouCoreMenu.ACTION_ACTIVATE);
        assertTrue(shipsAround(noZhenpan).isEmpty());
        assertTrue(level().m_8055_(noZhenpan).m_60734_() instanceof LingzhouCoreBlock);
    }

    private static LingzhouShipEntity activatedShip(int x) {
        BlockPos core = buildHull(x, true);
        pressCoreButton(core, LingzhouCoreMenu.ACTION_ACTIVATE);
        return shipsAround(core).get(0);
    }

    /** The centre of a ship cell, for a ship that has not turned. */
    private static Vec3 cell(LingzhouShipEntity ship, int x, int y, int z) {
        // The cell offset is added straight onto the ship's position, which holds only while the
        // ship's axes match the world's. y gets half a block more.
        return ship.m_20182_().m_82520_(x, y + 0.5D, z);
    }

    /** The joined player stands at a point and looks at another. */
    private static ServerPlayer standAndLook(Vec3 feet, Vec3 target) {
        ServerPlayer player = HOST.player;
        player.m_8127_();
        player.m_6034_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
        Vec3 d = target.m_82546_(player.m_146892_());
        // Yaw is atan2(−dx, dz) and pitch is atan2(dy, horizontal distance), both from the eye
        // position, so a target straight along +z gives yaw 0 and one straight along −x gives yaw
        // 90. Pitch is negative when the target is above the eyes.
        player.m_146922_((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)));
        player.m_146926_((float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_))));
        return player;
    }

    private static void use(LingzhouShipEntity ship) {
        // A ship interaction for the ship's id. The server resolves what it hits from the player's
        // position and view, which the tests set with standAndLook.
        PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundShipInteraction(ship.m_19879_(), false, 0));
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) HOST.server.m_5705_(() -> true);
    }

    @Test
    void theCoreMenuTogglesRangeAccessAndModeDeactivatesAndMinimizes() {
        BlockPos core = buildHull(3300, true);
        LingzhouCoreBlockEntity entity = (LingzhouCoreBlockEntity) level().m_7702_(core);
        pressCoreButton(core, LingzhouCoreMenu.ACTION_TOGGLE_RANGE);
        pressCoreButton(core, LingzhouCoreMenu.ACTION_TOGGLE_PERMISSION);
        pressCoreButton(core, LingzhouCoreMenu.ACTION_CYCLE_CONTROL_MODE);
        // One press each sets range display off, access public and control mode 2.
        assertFalse(entity.rangeVisible());
        assertTrue(entity.publicAccess());
        assertEquals(2, entity.controlMode());

        pressCoreButton(core, LingzhouCoreMenu.ACTION_ACTIVATE);
        LingzhouShipEntity ship = shipsAround(core).get(0);
        // Standing on the deck beside the core and looking at it, a use opens the core menu from
        // aboard.
        standAndLook(cell(ship, 1, 0, -1).m_82520_(0, -0.5, 0), cell(ship, 0, 0, 0));
        use(ship);
        assertTrue(HOST.player.f_36096_ instanceof LingzhouCoreMenu);
        // With that menu open aboard, deactivate turns the core off and minimize removes the ship,
        // putting an item that holds its 27 blocks into the inventory.
        PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundCoreAction(LingzhouCoreMenu.ACTION_DEACTIVATE));
        assertFalse(ship.coreActive());
        PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundCoreAction(LingzhouCoreMenu.ACTION_MINIMIZE));
        assertTrue(ship.m_213877_());
        ItemStack item = HOST.player.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_150930_(ModItems.LINGZHOU.get())).findFirst().orElseThrow();
        assertEquals(27, LingzhouShipData.blockCount(LingzhouShipData.structureFromItem(item)));
    }

    @Test
    void aPilotAtTheHelmStearsTheShipOnItsEnergyAndLeavesIt() {
        LingzhouShipEntity ship = activatedShip(3400);
        // Standing by the helm cell at z 2 and using it seats the player as pilot.
        standAndLook(cell(ship, 1, 0, 1).m_82520_(0, -0.5, 0), cell(ship, 0, 0, 2));
        use(ship);
        ServerPlayer pilot = HOST.player;
        assertSame(ship, pilot.m_20202_());
        double energy = ship.storedEnergy();
        double startZ = ship.m_20189_();
        // A speed adjustment of 3 leaves the ship at speed layer 5.
        PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundAdjustShipSpeed(ship.m_19879_(), 3));
        assertEquals(5, ship.speedLayer());
        for (int i = 0; i < 20; i++) {
            // Twenty ticks of input with only the first flag set move the ship over a block along
            // z and spend stored energy. A later input with only the last flag set dismounts the
            // pilot.
            PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundPilotInput(ship.m_19879_(), true, false, false, false, false, false, false));
            tick(1);
        }
        assertTrue(Math.abs(ship.m_20189_() - startZ) > 1.0D, "the ship moved forward");
        assertTrue(ship.storedEnergy() < energy, "flight spends energy");
        PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundPilotInput(ship.m_19879_(), false, false, false, false, false, false, true));
        assertNull(pilot.m_20202_());
    }

    @Test
    void theAutopilotFliesTheShipToItsTarget() {
        LingzhouShipEntity ship = activatedShip(3500);
        standAndLook(cell(ship, 1, 0, -1).m_82520_(0, -0.5, 0), cell(ship, 0, 0, 0));
        use(ship);
        // The target is 12 blocks along +x from the ship's block position, at the same y.
        BlockPos target = BlockPos.m_274446_(ship.m_20182_()).m_7918_(12, 0, 0);
        PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundAutopilotTarget(target.m_123341_(), target.m_123342_(), target.m_123343_(), false));
        assertTrue(ship.autopilotActive());
        // The player is moved some 3500 blocks away, so the autopilot flies with no player aboard
        // or near.
        HOST.player.m_6034_(0.5, 100, 0.5);
        // In 400 ticks the autopilot must switch itself off within 1.5 blocks of the target
        // block's centre.
        tick(400);
        assertFalse(ship.autopilotActive());
        assertTrue(ship.m_20182_().m_82554_(Vec3.m_82512_(target)) < 1.5D, "arrived at " + ship.m_20182_());
    }

    @Test
    void aSavedShipLoadsWithItsBlocksEnergyAndOwner() {
        LingzhouShipEntity ship = activatedShip(3600);
        // Saved into a fresh tag and loaded into a new entity of the ship type. Block count,
        // energy to within 1e-6, owner name and the right to manage must all match.
        CompoundTag saved = ship.m_20240_(new CompoundTag());
        LingzhouShipEntity loaded = ModEntities.LINGZHOU_SHIP.get().m_20615_(level());
        loaded.m_20258_(saved);
        assertEquals(ship.blocks().size(), loaded.blocks().size());
        assertEquals(ship.storedEnergy(), loaded.storedEnergy(), 1.0E-6);
        assertEquals(HOST.player.m_36316_().getName(), loaded.ownerName());
        assertTrue(loaded.canManage(HOST.player));
    }

    @Test
    void onBoardBlocksArePlacedDoorsToggledChestsOpenedAndMinedForTheirDrops() {
        BlockPos core = buildHull(3700, true);
        // A door's lower and upper halves at x + 2 and a chest with 3 diamonds at x − 2 are placed
        // before activation, so they become part of the ship.
        level().m_46597_(core.m_7918_(2, 0, 0), Blocks.f_50154_.m_49966_());
        level().m_46597_(core.m_7918_(2, 1, 0), Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        level().m_46597_(core.m_7918_(-2, 0, 0), Blocks.f_50087_.m_49966_());
        ((Container) level().m_7702_(core.m_7918_(-2, 0, 0))).m_6836_(0, new ItemStack(Items.f_42415_, 3));
        pressCoreButton(core, LingzhouCoreMenu.ACTION_ACTIVATE);
        LingzhouShipEntity ship = shipsAround(core).get(0);
        ServerPlayer player = HOST.player;

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(PLANKS, 4));
        // The aim is 0.4 above the centre of deck cell (1, −1, −2), near its top face, so the
        // plank lands in cell (1, 0, −2) and the stack goes from 4 to 3.
        standAndLook(cell(ship, -1, 0, -2).m_82520_(0, -0.5, 0), cell(ship, 1, -1, -2).m_82520_(0, 0.4, 0));
        use(ship);
        assertNotNull(ship.blockAt(new BlockPos(1, 0, -2)), "placed on the deck");
        assertEquals(3, player.m_21205_().m_41613_());

        standAndLook(cell(ship, 1, 0, -1).m_82520_(0, -0.5, 0), cell(ship, 2, 0, 0));
        use(ship);
        // Using one half of the door opens both halves.
        assertTrue(ship.blockAt(new BlockPos(2, 0, 0)).state().m_61143_(DoorBlock.f_52727_));
        assertTrue(ship.blockAt(new BlockPos(2, 1, 0)).state().m_61143_(DoorBlock.f_52727_));

        standAndLook(cell(ship, -1, 0, -1).m_82520_(0, -0.5, 0), cell(ship, -2, 0, 0));
        use(ship);
        // The chest on board opens a storage menu whose slot 0 shows the 3 diamonds.
        assertTrue(player.f_36096_ instanceof LingzhouStorageMenu);
        assertEquals(3, player.f_36096_.m_38853_(0).m_7993_().m_41613_());
        player.m_6915_();

        BlockPos mined = new BlockPos(-1, -1, 1);
        standAndLook(cell(ship, -2, 0, 1).m_82520_(0, -0.5, 0), cell(ship, -1, -1, 1).m_82520_(0, 0.4, 0));
        // The mining payload carries the packed cell position and is sent each tick until the deck
        // cell is gone, for at most 70 ticks. Afterwards a planks item must lie within 3 blocks.
        for (int i = 0; i < 70 && ship.blockAt(mined) != null; i++) {
            PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundShipMining(ship.m_19879_(), mined.m_121878_(), true));
            tick(1);
        }
        assertNull(ship.blockAt(mined));
        assertFalse(level().m_45976_(ItemEntity.class, new AABB(BlockPos.m_274446_(cell(ship, -1, -1, 1))).m_82400_(3))
                .stream().filter(item -> item.m_32055_().m_150930_(PLANKS)).toList().isEmpty(), "the mined block dropped");
    }

    @Test
    void twoPlayersAtAShipChestShareItsItemsAndABlastSpillsThem() {
        BlockPos core = buildHull(4300, true);
        level().m_46597_(core.m_7918_(-2, 0, 0), Blocks.f_50087_.m_49966_());
        ((Container) level().m_7702_(core.m_7918_(-2, 0, 0))).m_6836_(0, new ItemStack(Items.f_42415_, 3));
        pressCoreButton(core, LingzhouCoreMenu.ACTION_ACTIVATE);
        LingzhouShipEntity ship = shipsAround(core).get(0);
        // The first player opens the chest through a use, and the second, at the same spot and
        // view, opens it through interactVirtual directly.
        ServerPlayer first = standAndLook(cell(ship, -1, 0, -1).m_82520_(0, -0.5, 0), cell(ship, -2, 0, 0));
        use(ship);
        AbstractContainerMenu firstMenu = first.f_36096_;
        ServerPlayer second = new ServerPlayer(HOST.server, level(), new GameProfile(UUID.randomUUID(), "second"));
        second.m_6034_(first.m_20185_(), first.m_20186_(), first.m_20189_());
        second.m_146922_(first.m_146908_());
        second.m_146926_(first.m_146909_());
        ship.interactVirtual(second, InteractionHand.MAIN_HAND);

        // The first player empties slot 0 and closes, and the second's slot 0 must then be empty,
        // so both menus show the same chest contents.
        firstMenu.m_38853_(0).m_5852_(ItemStack.f_41583_);
        first.m_6915_();
        assertTrue(second.f_36096_.m_38853_(0).m_7993_().m_41619_(), "the diamonds the first took are gone for the second");
        // The second player puts 2 emeralds in and closes, so the blast finds them stored.
        second.f_36096_.m_38853_(0).m_5852_(new ItemStack(Items.f_42616_, 2));
        second.m_6915_();

        Vec3 blast = cell(ship, -2, 0, 0);
        // A radius 2 detonation with a block-destroying mode and no entities, at the chest cell.
        // The chest cell goes, and exactly one stack of 2 emeralds must drop, not two.
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level(), new Explosion(level(), null,
                blast.f_82479_, blast.f_82480_, blast.f_82481_, 2.0F, false, Explosion.BlockInteraction.DESTROY), List.of()));
        assertNull(ship.blockAt(new BlockPos(-2, 0, 0)));
        assertEquals(List.of(2), level().m_45976_(ItemEntity.class, new AABB(BlockPos.m_274446_(blast)).m_82400_(3)).stream()
                .filter(item -> item.m_32055_().m_150930_(Items.f_42616_)).map(item -> item.m_32055_().m_41613_()).toList(),
                "the stored emeralds spill once");
    }

    /** An arrow as the game's mixins make it: its hit callable from outside, its in-ground flag settable. */
    private static final class MixedArrow extends Arrow implements ProjectileInvoker, AbstractArrowAccessor {
        private boolean hit;
        private boolean inGround;

        MixedArrow() {
            super(EntityType.f_20548_, level());
        }

        @Override
        public void immortalCultivation$hitVirtualBlock(HitResult result) {
            hit = true;
        }

        @Override
        public boolean immortalCultivation$canHitEntity(Entity entity) {
            // Passes through to the arrow's own check of which entities it can hit.
            return m_5603_(entity);
        }

        @Override
        public void immortalCultivation$setInGround(boolean value) {
            inGround = value;
        }
    }

    @Test
    void arrowsStickToTheHullAndFollowItAndExplosionsBreakIt() {
        LingzhouShipEntity ship = activatedShip(3800);
        MixedArrow arrow = new MixedArrow();
        // Five cells in front of the core, moving 6 a tick along +z, the arrow reaches the hull
        // within one step. One pre-tick event must leave it hit, in ground and attached.
        arrow.m_146884_(cell(ship, 0, 0, -5));
        arrow.m_20256_(new Vec3(0, 0, 6));
        level().m_7967_(arrow);
        MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Pre(arrow));
        assertTrue(arrow.hit && arrow.inGround && LingzhouProjectileSupport.isAttached(arrow));
        double arrowX = arrow.m_20185_();
        // The ship moves 3 along x, and after another pre-tick the attached arrow must have moved
        // by the same 3.
        ship.m_146884_(ship.m_20182_().m_82520_(3, 0, 0));
        MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Pre(arrow));
        assertEquals(arrowX + 3, arrow.m_20185_(), 1.0E-6);

        int blocks = ship.blocks().size();
        // A blast at a corner deck cell must take away at least one ship block.
        Vec3 blast = cell(ship, -2, -1, -2);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level(), new Explosion(level(), null,
                blast.f_82479_, blast.f_82480_, blast.f_82481_, 2.0F, false, Explosion.BlockInteraction.DESTROY), List.of()));
        assertTrue(ship.blocks().size() < blocks);
    }

    @Test
    void theCoreMenuShowsTheRateTheShipSpendsAndValuesPastAShortWhole() {
        LingzhouShipEntity ship = activatedShip(3900);
        // A second hull with a LINGZHOU_CORE_SECT core at x 4000. Detect is pressed there, and the
        // menu's base consumption is compared with that of the ship built at 3900.
        BlockPos core = buildHull(4000, true, ModBlocks.LINGZHOU_CORE_SECT.get());
        pressCoreButton(core, LingzhouCoreMenu.ACTION_DETECT);
        LingzhouCoreMenu server = (LingzhouCoreMenu) HOST.player.f_36096_;
        // A client menu with the same container id, fed from the server menu's data slots by a
        // listener.
        LingzhouCoreMenu client = new LingzhouCoreMenu(server.f_38840_, new Inventory(HOST.player));
        // The game's data packet carries each value as a short.
        server.m_150416_((menu, id, value) -> client.m_7511_(id, (short) value));
        // 250000 cannot fit one short, whose maximum is 32767, so the menu has to carry such
        // values across more than one data slot for the client to read them back whole.
        assertEquals(250_000, client.energyCapacity());
        assertEquals(ship.baseConsumptionPerSecond(), client.baseConsumption(), 1.0E-9);
        // Reads −1 for the pilot id while nobody is at the helm.
        assertEquals(-1, client.pilotEntityId());
    }

    @Test
    void aWallOnTheShipJoinsTheDoorBesideIt() {
        BlockPos core = buildHull(4100, true);
        level().m_46597_(core.m_7918_(2, 0, 0), Blocks.f_50154_.m_49966_());
        level().m_46597_(core.m_7918_(2, 1, 0), Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        // A wall at (2, 0, −1) beside the door's lower half. On the ship, the side checked reads
        // LOW, so the wall joined the door when the ship was formed.
        level().m_46597_(core.m_7918_(2, 0, -1), WALL.m_49966_());
        pressCoreButton(core, LingzhouCoreMenu.ACTION_ACTIVATE);
        LingzhouShipEntity ship = shipsAround(core).get(0);
        assertEquals(WallSide.LOW, ship.blockAt(new BlockPos(2, 0, -1)).state().m_61143_(BlockStateProperties.f_156001_));
    }

    /**
     * A client sees the ship and the player as the server has them, with this stack in the off
     * hand, and presses the use key; the check runs while that client is still there.
     */
    private static void pressUseOnTheClient(LingzhouShipEntity ship, ServerPlayer player, ItemStack offHand, Runnable check) {
        // A client level and a ship copy with the server ship's id, structure and position, so
        // client-side lookups find the same ship. The local player copies the server player's
        // position, view and the given off-hand stack.
        ClientLevel clientLevel = new ClientLevel(Level.f_46428_);
        LingzhouShipEntity seen = ModEntities.LINGZHOU_SHIP.get().m_20615_(clientLevel);
        seen.m_20234_(ship.m_19879_());
        seen.setStructure(ship.structureCopy());
        seen.m_146884_(ship.m_20182_());
        clientLevel.m_7967_(seen);
        LocalPlayer local = new LocalPlayer(clientLevel, player.m_36316_());
        local.m_146884_(player.m_20182_());
        local.m_146922_(player.m_146908_());
        local.m_146926_(player.m_146909_());
        local.m_21008_(InteractionHand.OFF_HAND, offHand);
        Minecraft client = Minecraft.m_91087_();
        client.f_91074_ = local;
        client.f_91073_ = clientLevel;
        // The client's player, level and connection are set for the press. The finally block
        // clears all three even when the check fails, so no later test meets this client.
        client.setConnection(new ClientPacketListener());
        try {
            // Posts the interaction key event for the main hand, as the client does for the use
            // key.
            MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, null, InteractionHand.MAIN_HAND));
            check.run();
        } finally {
            client.f_91074_ = null;
            client.f_91073_ = null;
            client.setConnection(null);
        }
    }

    @Test
    void aRefusedHelmTellsTheWaitingClientItIsNotPiloting() {
        LingzhouShipEntity ship = activatedShip(4200);
        // The core is deactivated first, so the helm refuses, and the client must not think it is
        // piloting.
        ship.deactivateCore(HOST.player);
        ServerPlayer player = standAndLook(cell(ship, 1, 0, 1).m_82520_(0, -0.5, 0), cell(ship, 0, 0, 2));
        pressUseOnTheClient(ship, player, ItemStack.f_41583_, () -> assertFalse(LingzhouClientEvents.isUsingHelm()));
    }

    @Test
    void aUseWithOnlyTheOffHandFilledPlacesItsBlockOnTheShip() {
        LingzhouShipEntity ship = activatedShip(4400);
        ServerPlayer player = standAndLook(cell(ship, -1, 0, -2).m_82520_(0, -0.5, 0), cell(ship, 1, -1, -2).m_82520_(0, 0.4, 0));
        // The main hand is empty, and the server and client off hands each hold 4 planks. The
        // client's use places one from the off hand, leaving 3 on the server.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(PLANKS, 4));
        pressUseOnTheClient(ship, player, new ItemStack(PLANKS, 4), () -> { });
        assertNotNull(ship.blockAt(new BlockPos(1, 0, -2)), "placed on the deck from the off hand");
        assertEquals(3, player.m_21206_().m_41613_());
    }

    @Test
    void theClientShowsTheCoreMenuAndDrawsTheShipAndItsCore() {
        // The screen factory, the entity renderer map and the block entity renderer map, each
        // built from empty contexts, must give the ship's screen and renderer classes.
        assertTrue(MenuScreens.create(ModScreens.LINGZHOU_CORE.get(), 1, HOST.player.m_150109_(),
                Component.m_237113_("core")) instanceof LingzhouCoreScreen);
        assertTrue(EntityRenderers.m_174049_(new EntityRendererProvider.Context())
                .get(ModEntities.LINGZHOU_SHIP.get()) instanceof LingzhouShipRenderer);
        assertTrue(BlockEntityRenderers.m_173598_(new BlockEntityRendererProvider.Context())
                .get(ModBlockEntities.LINGZHOU_CORE.get()) instanceof LingzhouCoreBlockRenderer);
    }
}
