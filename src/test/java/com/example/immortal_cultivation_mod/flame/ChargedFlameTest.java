package com.example.immortal_cultivation_mod.flame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * The shapes of a charged flame and of its impact: the first commit's game tests check the charge's
 * growth, contraction and bounded geometry; the impact's timing and bounds are checked here, as
 * its game tests need the shot entity.
 */
class ChargedFlameTest {
    private static final StandInLauncher HOST = StandInLauncher.start();

    @SafeVarargs
    private static void run(Consumer<GameTestHelper>... tests) {
        for (Consumer<GameTestHelper> test : tests) {
            GameTestHelper helper = new GameTestHelper(new ServerLevel(HOST.server, Level.f_46428_));
            test.accept(helper);
            assertTrue(helper.hasSucceeded());
        }
    }

    @Test
    void theChargeGrowsContractsAndStaysBoundedForEveryFlame() {
        run(ChargedFlameGameTests::chargeGrowsThenCompressesAndExposesItsCore,
                ChargedFlameGameTests::everyChargedFlameHasDistinctFiniteBoundedGeometry);
    }

    @Test
    void theImpactBurstsToTheCraterInsideItAndGoesOutAtThirtySeconds() {
        assertEquals(0.63F, FlameImpactShape.expansionRadius(1.0F, 0.9F, 30.0F), 0.0001F);
        assertEquals(30.0F, FlameImpactShape.expansionRadius(5.0F, 0.9F, 30.0F));
        assertEquals(0.0F, FlameImpactShape.expansionRadius(30.0F, 0.9F, 30.0F));
        float[] visible = new float[2];
        double[] farthest = new double[1];
        for (float age : new float[] {5.0F, 599.0F, 600.0F}) {
            FlameImpactShape.emit(FlameKind.DRAGON, age, 60.0F, 7L, 2, new ChargedFlameShape.Sink() {
                private void seen(Vec3 p, float size, float alpha) {
                    farthest[0] = Math.max(farthest[0], p.m_82553_() + size);
                    visible[age < 600.0F ? 0 : 1] += alpha > 0.0F ? 1 : 0;
                }
                @Override public void line(Vec3 a, Vec3 b, float width, int color, float alpha) {
                    seen(a, width, alpha); seen(b, width, alpha); }
                @Override public void core(Vec3 p, float radius, int color, float alpha) { seen(p, radius, alpha); }
                @Override public void leaf(Vec3 p, Vec3 direction, float size, int color, float alpha) {
                    seen(p, size, alpha); }
            });
        }
        assertTrue(farthest[0] <= 60.001D && visible[0] > 0 && visible[1] == 0);
    }
}
