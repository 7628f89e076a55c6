/*
 * Sweeps screen sizes and GUI scales through MenuViewport.fit and SystemWindowState and checks the
 * results. Menus must fit the screen, never grow past scale 1.0, and keep controls on screen.
 * Screen-to-menu transforms must round-trip, so a click lands on the control that was drawn. Each
 * check passes a condition and message to m_246336_, and each test ends with m_177412_ once every
 * case has passed.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** 验证各种分辨率和 GUI 缩放下菜单与系统窗口的适配结果。 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class MenuViewportGameTests {
    @GameTest(m_177046_ = "fate_test")
    public static void cultivationControlsFitAndHitAtEveryGuiScale(GameTestHelper helper) {
        // Four resolutions times six scales gives 24 viewports, each checked against three design
        // sizes.
        int[][] resolutions = {{854, 480}, {1280, 720}, {1920, 1080}, {3440, 1440}};
        for (int[] resolution : resolutions) for (int guiScale = 1; guiScale <= 6; guiScale++) {
            // Rounds up, so 854 at scale 4 gives 213.5, which becomes 214.
            int screenWidth = (int) Math.ceil(resolution[0] / (double) guiScale);
            int screenHeight = (int) Math.ceil(resolution[1] / (double) guiScale);
            for (int[] design : new int[][]{{488, 360}, {506, 360}, {450, 405}}) {
                MenuViewport normal = MenuViewport.fit(screenWidth, screenHeight, design[0], design[1], 1.0);
                helper.m_246336_(normal.logicalWidth() >= design[0] && normal.logicalHeight() >= design[1], "Full menu, including tabs and bottom controls, has layout space");
                helper.m_246336_(normal.toScreen(normal.logicalWidth()) <= screenWidth + 0.001 && normal.toScreen(normal.logicalHeight()) <= screenHeight + 0.001,
                        "Menu fits viewport");
                helper.m_246336_(normal.scale() <= 1.0 && normal.scale() > 0.0, "Never enlarge past chosen GUI scale");
                // For example, 1920x1080 at scale 2 gives 960x540, which holds every design, so
                // the scale must stay exactly 1.0.
                if (screenWidth >= design[0] && screenHeight >= design[1]) helper.m_246336_(normal.scale() == 1.0, "Large viewports retain original size");
                // Button rectangles are offsets from a 430x344 area centered in logical space; the
                // first starts 21 units left of it.
                double left = (normal.logicalWidth() - 430) / 2.0;
                double top = (normal.logicalHeight() - 344) / 2.0;
                for (double[] button : new double[][]{{left - 21, top + 81, 25, 52}, {left + 171, top + 72, 18, 18},
                        {left + 309, top + 310, 89, 20}}) {
                    // Button checks apply only to the 488-wide design; the other designs skip
                    // them.
                    if (design[0] != 488) continue;
                    helper.m_246336_(normal.toScreen(button[0]) >= 0 && normal.toScreen(button[1]) >= 0
                            && normal.toScreen(button[0] + button[2]) <= screenWidth && normal.toScreen(button[1] + button[3]) <= screenHeight,
                            "Visible controls stay on screen");
                    // Maps the button center to the screen and back, which must land inside the
                    // same rectangle.
                    double hitX = normal.toMenu(normal.toScreen(button[0] + button[2] / 2));
                    double hitY = normal.toMenu(normal.toScreen(button[1] + button[3] / 2));
                    helper.m_246336_(hitX >= button[0] && hitX < button[0] + button[2] && hitY >= button[1] && hitY < button[1] + button[3],
                            "Rendered button center hits same control");
                }
                helper.m_246336_(Math.abs(normal.toMenu(normal.toScreen(17.25)) - 17.25) < 0.0001,
                        "Drag distances use same inverse transform as clicks");
            }
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void systemWindowFitsAfterGuiScaleChanges(GameTestHelper helper) {
        // One window object is reused across five viewports. The list returns to 320x240 after
        // 1920x1080, so a shrink after the largest size is also checked.
        for (int[] design : new int[][]{{480, 302}, {500, 326}, {620, 390}}) {
            SystemWindowState window = new SystemWindowState(design[0], design[1]);
            int[][] viewports = {{960, 540}, {320, 240}, {480, 270}, {1920, 1080}, {320, 240}};
            for (int[] viewport : viewports) {
                // Fits the design into the viewport less 12 units on each axis.
                MenuViewport viewportFit = MenuViewport.fit(viewport[0] - 12, viewport[1] - 12,
                        design[0], design[1], 0.82);
                // Desktop size in window units is the viewport divided by the fitted scale,
                // rounded down.
                int desktopWidth = (int) Math.floor(viewport[0] / viewportFit.scale());
                int desktopHeight = (int) Math.floor(viewport[1] / viewportFit.scale());
                window.initializeCentered(desktopWidth, desktopHeight);
                // The first pass checks the centered window; the second runs after toggleMaximize.
                for (int maximized = 0; maximized < 2; maximized++) {
                    helper.m_246336_(window.x() >= 0 && window.y() >= 0
                            && (window.x() + window.width()) * viewportFit.scale() <= viewport[0] + 0.001
                            && (window.y() + window.renderedHeight()) * viewportFit.scale() <= viewport[1] + 0.001,
                            "Normal and maximized windows fit after resize");
                    SystemWindowState.ContentLayout content = window.contentLayout(design[0], design[1]);
                    // A point 63 units left of and 27 units above the design's bottom-right corner
                    // goes through the content transform and the viewport scale. It must come back
                    // within 0.001.
                    double pointX = window.x() + design[0] - 63;
                    double pointY = window.y() + design[1] - 27;
                    double screenX = (content.translationX() + pointX * content.scale()) * viewportFit.scale();
                    double screenY = (content.translationY() + pointY * content.scale()) * viewportFit.scale();
                    helper.m_246336_(Math.abs(content.virtualX(screenX / viewportFit.scale()) - pointX) < 0.001
                            && Math.abs(content.virtualY(screenY / viewportFit.scale()) - pointY) < 0.001,
                            "System footer control hit testing matches both nested transforms");
                    // The toggle after the second pass is undone when the next viewport calls
                    // initializeCentered.
                    window.toggleMaximize(desktopWidth, desktopHeight);
                }
            }
        }
        helper.m_177412_();
    }
}
