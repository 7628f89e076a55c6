/*
 * Draws and drives a management panel for a ship core: a sidebar of view and action buttons, a
 * content area that switches between status, hull and autopilot views, an energy and flight
 * readout, and slot frames for the core and the player inventory. All ship state is read from
 * f_97732_ through flags such as isActive, isAnchored, isFalling and moving. refreshButtons turns
 * those flags into button labels, visibility and enablement; it runs once after m_7856_ builds the
 * widgets and again from m_181908_. The fields showHull and showNavigation pick the content view
 * and are cleared when the state no longer allows them. Button presses only change those view
 * fields or send LingzhouPayloads packets through PacketDistributor, and the drawn state is always
 * read back from f_97732_.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;
import com.example.immortal_cultivation_mod.network.LingzhouPayloads;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public final class LingzhouCoreScreen extends AbstractContainerScreen<LingzhouCoreMenu> {
    private static final String PREFIX = "screen.immortal_cultivation_mod.lingzhou.";
    private static final int SIDEBAR_X = 8;
    private static final int SIDEBAR_WIDTH = 96;
    /**
     * Works out to 8 + 96 + 6 = 110, leaving a 6 px gap after the sidebar; the constructor sets
     * f_97728_ to the same 110.
     */
    private static final int CONTENT_X = SIDEBAR_X + SIDEBAR_WIDTH + 6;
    /**
     * Sits 8 px short of the 500 px extent set in the constructor, mirroring SIDEBAR_X on the
     * left.
     */
    private static final int CONTENT_RIGHT = 492;
    private static final int INK = 0xFF32291F;
    private static final int MUTED_INK = 0xFF6B5941;
    private static final int PANEL_BORDER = 0xFF8B7859;
    private static final int PANEL_LIGHT = 0xEDE8DCC4;
    private static final int PANEL_HEADER = 0xBFD6C5A5;
    private static final int SIDEBAR = 0xF21D1A16;
    private static final int SIDEBAR_RAISED = 0xF2353027;
    /**
     * GOLD, CYAN and RED also serve as state accents: stateColor returns RED when falling, CYAN
     * when active and GOLD when anchored.
     */
    private static final int GOLD = 0xFFD6AA43;
    private static final int GREEN = 0xFF527B37;
    private static final int CYAN = 0xFF3E837B;
    private static final int RED = 0xFF9E3028;

    /**
     * All of these are assigned in m_7856_, and refreshButtons treats a set primary as proof that
     * the rest are set too.
     */
    private Button primary;
    private Button secondary;
    private Button minimize;
    private Button overview;
    private Button navigation;
    private Button permissions;
    private Button hull;
    private Button settings;
    private Button controlMode;
    private Button routeStart;
    private Button routeCancel;
    private EditBox routeX;
    private EditBox routeY;
    private EditBox routeZ;
    /**
     * The sidebar handlers never leave both of these true, and m_280003_ gives navigation priority
     * if they ever were.
     */
    private boolean showHull;
    private boolean showNavigation;
    /**
     * Reset to m_237119_() when navigation opens, after a successful parse and on cancel; set to
     * autopilot_invalid when parsing fails.
     */
    private Component routeError = Component.m_237119_();

    /**
     * Sets the extents and label positions the drawing code relies on. m_7286_ uses f_97726_ and
     * f_97727_ (500 by 330) as the panel's width and height. f_97730_ (214) matches the first
     * inventory slot column. f_97731_ (238) is the y for f_169604_ in m_280003_, and f_97729_ (17)
     * is the title's y.
     */
    public LingzhouCoreScreen(LingzhouCoreMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 500;
        this.f_97727_ = 330;
        this.f_97730_ = 214;
        this.f_97731_ = 238;
        this.f_97728_ = 110;
        this.f_97729_ = 17;
    }

    @Override
    protected void m_7856_() {
        // Every widget is placed at an offset from f_97735_/f_97736_. The method ends with
        // refreshButtons so that labels and visibility are correct before the first draw.
        super.m_7856_();
        // Sidebar buttons start at x 14 and are 84 px wide, leaving 6 px on each side of the 96 px
        // sidebar, and they step down 24 px. The selected supplier is polled on every draw, so the
        // highlight follows showHull and showNavigation without extra bookkeeping.
        overview = addReferenceButton(SIDEBAR_X + 6, 43, SIDEBAR_WIDTH - 12, 22, button -> {
            showHull = false;
            showNavigation = false;
        }, true, () -> !showHull && !showNavigation);
        overview.m_93666_(Component.m_237115_(PREFIX + "overview"));
        hull = addReferenceButton(SIDEBAR_X + 6, 67, SIDEBAR_WIDTH - 12, 22, button -> {
            showHull = true;
            showNavigation = false;
        }, true, () -> showHull);
        hull.m_93666_(Component.m_237115_(PREFIX + "hull_info"));
        navigation = addReferenceButton(SIDEBAR_X + 6, 91, SIDEBAR_WIDTH - 12, 22,
                button -> openNavigation(), true, () -> showNavigation);
        navigation.m_93666_(Component.m_237115_(PREFIX + "autopilot"));
        // Permissions starts at y 119 rather than 115, which opens a wider gap after the three
        // view buttons. Its supplier, like those of settings and controlMode, is constantly false,
        // so these only send codes 6, 5 and 7 and never draw as selected.
        permissions = addReferenceButton(SIDEBAR_X + 6, 119, SIDEBAR_WIDTH - 12, 22,
                button -> sendAction(6), true, () -> false);
        settings = addReferenceButton(SIDEBAR_X + 6, 143, SIDEBAR_WIDTH - 12, 22,
                button -> sendAction(5), true, () -> false);
        controlMode = addReferenceButton(SIDEBAR_X + 6, 167, SIDEBAR_WIDTH - 12, 22,
                button -> sendAction(7), true, () -> false);
        // The boxes are 74 px apart and 64 px wide, leaving 10 px between them; renderNavigation
        // places the X, Y and Z captions 32 px into each box.
        routeX = addCoordinateBox(CONTENT_X + 12, 93, "X");
        routeY = addCoordinateBox(CONTENT_X + 86, 93, "Y");
        routeZ = addCoordinateBox(CONTENT_X + 160, 93, "Z");
        routeStart = addReferenceButton(CONTENT_X + 12, 122, 102, 22, button -> submitAutopilot(),
                false, () -> false);
        routeStart.m_93666_(Component.m_237115_(PREFIX + "autopilot_start"));
        routeCancel = addReferenceButton(CONTENT_X + 124, 122, 102, 22, button -> cancelAutopilot(),
                false, () -> false);
        routeCancel.m_93666_(Component.m_237115_(PREFIX + "autopilot_cancel"));

        // Codes are chosen at press time from the current state. Primary sends 1 while active and
        // 0 otherwise; secondary sends 4 while unactivated and 2 otherwise, in step with the
        // labels that refreshButtons assigns.
        primary = addReferenceButton(CONTENT_X + 4, 209, 118, 22,
                button -> sendAction(f_97732_.isActive() ? 1 : 0), false, () -> false);
        secondary = addReferenceButton(CONTENT_X + 128, 209, 118, 22,
                button -> sendAction(f_97732_.isUnactivated() ? 4 : 2), false, () -> false);
        minimize = addReferenceButton(CONTENT_X + 252, 209, 124, 22,
                button -> sendAction(3), false, () -> false);
        // Close is not kept in a field, so refreshButtons never changes it; it is 20 px square and
        // sits 28 px in from the right edge.
        Button close = addReferenceButton(f_97726_ - 28, 11, 20, 20, button -> m_7379_(), false, () -> false);
        close.m_93666_(Component.m_237113_("X"));
        refreshButtons();
    }

    /**
     * Text is filtered through validCoordinateInput, so only integer-parsable or partial entries
     * can reach submitAutopilot; the axis letter goes into both the message component and
     * m_257771_.
     */
    private EditBox addCoordinateBox(int x, int y, String axis) {
        EditBox box = new EditBox(f_96547_, f_97735_ + x, f_97736_ + y, 64, 20,
                Component.m_237110_(PREFIX + "autopilot_coordinate", axis));
        box.m_94199_(11);
        box.m_94153_(LingzhouCoreScreen::validCoordinateInput);
        box.m_257771_(Component.m_237113_(axis));
        box.m_94202_(INK);
        box.m_94205_(MUTED_INK);
        return m_142416_(box);
    }

    /**
     * All buttons are created here, so their x and y are offsets from f_97735_/f_97736_. The
     * navigation flag selects ReferenceButton's icon layout with an indented label.
     */
    private Button addReferenceButton(int x, int y, int width, int height, Button.OnPress onPress,
            boolean navigation, BooleanSupplier selected) {
        return m_142416_(new ReferenceButton(f_97735_ + x, f_97736_ + y, width, height,
                Component.m_237119_(), onPress, navigation, selected));
    }

    /**
     * Only wraps the numeric code in a ServerboundCoreAction and sends it to the server; nothing
     * changes locally.
     */
    private static void sendAction(int action) {
        PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundCoreAction(action));
    }

    /**
     * Switches to the route view and, while an autopilot is active, copies its target into the
     * three fields. Otherwise the fields keep whatever text they last held.
     */
    private void openNavigation() {
        showHull = false;
        showNavigation = true;
        routeError = Component.m_237119_();
        if (f_97732_.autopilotActive()) {
            routeX.m_94144_(Integer.toString(f_97732_.autopilotTargetX()));
            routeY.m_94144_(Integer.toString(f_97732_.autopilotTargetY()));
            routeZ.m_94144_(Integer.toString(f_97732_.autopilotTargetZ()));
        }
    }

    /**
     * All three fields are parsed before anything is sent, so one bad field sends nothing and only
     * sets the error. Because the input filter lets an empty field or a lone minus through, those
     * are the inputs that land in the catch here. For example, X "-" with Y and Z filled gives
     * autopilot_invalid.
     */
    private void submitAutopilot() {
        try {
            int x = Integer.parseInt(routeX.m_94155_().trim());
            int y = Integer.parseInt(routeY.m_94155_().trim());
            int z = Integer.parseInt(routeZ.m_94155_().trim());
            routeError = Component.m_237119_();
            // The final false marks this as a new target, as opposed to the cancel request that
            // cancelAutopilot sends with true.
            PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundAutopilotTarget(x, y, z, false));
        } catch (NumberFormatException ignored) {
            routeError = Component.m_237115_(PREFIX + "autopilot_invalid");
        }
    }

    private void cancelAutopilot() {
        routeError = Component.m_237119_();
        // Cancel reuses the target packet with its final flag set to true and all coordinates set
        // to zero.
        PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundAutopilotTarget(0, 0, 0, true));
    }

    // Accepts partial input (empty or a lone minus sign) while typing.
    private static boolean validCoordinateInput(String value) {
        // Anything else must parse as an int. Letters, spaces, a second minus and values beyond
        // the int range such as "2147483648" are refused.
        if (value.isEmpty() || "-".equals(value)) {
            return true;
        }
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Recomputes each widget's label and its f_93624_ and f_93623_ flags from f_97732_, after
     * first dropping any view choice the current state no longer supports.
     */
    private void refreshButtons() {
        // Returns early while primary is unset, that is, before m_7856_ has built the widgets, so
        // a call from m_181908_ before that point does nothing.
        if (primary == null) {
            return;
        }
        // A falling ship loses the hull view and an inactive one the route view, matching the
        // checks used by m_7286_ and the route widget flags below.
        if (f_97732_.isFalling()) {
            showHull = false;
        }
        if (!f_97732_.isActive()) {
            showNavigation = false;
        }
        // Secondary is hidden while falling, so primary moves to secondary's x (CONTENT_X + 128)
        // instead of leaving a gap.
        primary.m_252865_(f_97735_ + (f_97732_.isFalling() ? CONTENT_X + 128 : CONTENT_X + 4));
        // Label priority is active, then anchored, then falling, then plain activate; only the
        // active case can be disabled, and only while moving.
        if (f_97732_.isActive()) {
            primary.m_93666_(Component.m_237115_(PREFIX + "anchor"));
            primary.f_93623_ = !f_97732_.moving();
        } else if (f_97732_.isAnchored()) {
            primary.m_93666_(Component.m_237115_(PREFIX + "unanchor"));
            primary.f_93623_ = true;
        } else if (f_97732_.isFalling()) {
            primary.m_93666_(Component.m_237115_(PREFIX + "emergency_reactivate"));
            primary.f_93623_ = true;
        } else {
            primary.m_93666_(Component.m_237115_(PREFIX + "activate"));
            primary.f_93623_ = true;
        }
        primary.f_93624_ = true;
        secondary.f_93624_ = !f_97732_.isFalling();
        secondary.f_93623_ = true;
        secondary.m_93666_(Component.m_237115_(PREFIX + (f_97732_.isUnactivated() ? "detect" : "deactivate")));
        minimize.m_93666_(Component.m_237115_(PREFIX + "minimize"));
        // Shown only while active or anchored, and disabled in the same active-and-moving case as
        // primary.
        minimize.f_93624_ = f_97732_.isActive() || f_97732_.isAnchored();
        minimize.f_93623_ = !f_97732_.isActive() || !f_97732_.moving();
        overview.f_93624_ = !f_97732_.isFalling();
        hull.f_93624_ = !f_97732_.isFalling();
        navigation.f_93624_ = f_97732_.isActive();
        permissions.m_93666_(Component.m_237115_(PREFIX + (f_97732_.publicAccess()
                ? "permission_public" : "permission_private")));
        permissions.f_93624_ = !f_97732_.isFalling();
        settings.m_93666_(Component.m_237115_(PREFIX + (f_97732_.rangeVisible() ? "hide_range" : "show_range")));
        // Range settings are offered only while the ship is unactivated or anchored.
        settings.f_93624_ = f_97732_.isUnactivated() || f_97732_.isAnchored();
        // The same controlModeKey result picks both the label and the tooltip, so the two always
        // name the same mode.
        String controlKey = LingzhouShipEntity.controlModeKey(f_97732_.controlMode());
        controlMode.m_93666_(Component.m_237110_(PREFIX + "control_button",
                Component.m_237115_(PREFIX + "control." + controlKey)));
        controlMode.m_257544_(Tooltip.m_257550_(Component.m_237115_(PREFIX + "control_tooltip." + controlKey)));
        controlMode.f_93624_ = !f_97732_.isFalling();
        controlMode.f_93623_ = true;
        // Route widgets need both the chosen view and an active ship; cancel also needs a running
        // autopilot.
        boolean routeVisible = showNavigation && f_97732_.isActive();
        routeX.f_93624_ = routeVisible;
        routeY.f_93624_ = routeVisible;
        routeZ.f_93624_ = routeVisible;
        routeX.m_94186_(routeVisible);
        routeY.m_94186_(routeVisible);
        routeZ.m_94186_(routeVisible);
        routeStart.f_93624_ = routeVisible;
        routeStart.f_93623_ = routeVisible;
        routeCancel.f_93624_ = routeVisible;
        routeCancel.f_93623_ = routeVisible && f_97732_.autopilotActive();
        if (!routeVisible) {
            routeX.m_93692_(false);
            routeY.m_93692_(false);
            routeZ.m_93692_(false);
        }
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        refreshButtons();
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Layers are drawn back to front, each later fill covering earlier ones. The order is:
        // landscape texture, translucent wash, double border, brackets, sidebar, header bar, paper
        // panels, accent strips, then slot frames last.
        CultivationGuiTextures.drawLandscape(graphics, f_97735_, f_97736_, f_97726_, f_97727_);
        graphics.m_280509_(f_97735_ + 4, f_97736_ + 4, f_97735_ + f_97726_ - 4, f_97736_ + f_97727_ - 4, 0x38FFF7E3);
        graphics.m_280637_(f_97735_, f_97736_, f_97726_, f_97727_, 0xFF3D3428);
        graphics.m_280637_(f_97735_ + 2, f_97736_ + 2, f_97726_ - 4, f_97727_ - 4, PANEL_BORDER);
        drawCornerBrackets(graphics);

        graphics.m_280509_(f_97735_ + SIDEBAR_X, f_97736_ + SIDEBAR_X, f_97735_ + SIDEBAR_X + SIDEBAR_WIDTH,
                f_97736_ + f_97727_ - SIDEBAR_X, SIDEBAR);
        graphics.m_280637_(f_97735_ + SIDEBAR_X, f_97736_ + SIDEBAR_X, SIDEBAR_WIDTH,
                f_97727_ - SIDEBAR_X * 2, 0xFF635640);
        graphics.m_280509_(f_97735_ + SIDEBAR_X + 4, f_97736_ + 10, f_97735_ + SIDEBAR_X + SIDEBAR_WIDTH - 4,
                f_97736_ + 36, SIDEBAR_RAISED);
        graphics.m_280637_(f_97735_ + SIDEBAR_X + 4, f_97736_ + 10, SIDEBAR_WIDTH - 8, 26, 0xFF4E4638);
        // The header gets a translucent shadow offset 2 px right and down before the opaque bar is
        // drawn, the same layering drawPaperPanel uses.
        graphics.m_280509_(f_97735_ + CONTENT_X + 2, f_97736_ + 10, f_97735_ + CONTENT_RIGHT + 2, f_97736_ + 38,
                0x553B3023);
        graphics.m_280509_(f_97735_ + CONTENT_X, f_97736_ + 8, f_97735_ + CONTENT_RIGHT, f_97736_ + 36, 0xEADDCBAC);
        graphics.m_280637_(f_97735_ + CONTENT_X, f_97736_ + 8, CONTENT_RIGHT - CONTENT_X, 28, PANEL_BORDER);

        drawHeaderOrnaments(graphics);
        drawPaperPanel(graphics, f_97735_ + CONTENT_X + 4, f_97736_ + 46, 230, 155);
        drawPaperPanel(graphics, f_97735_ + CONTENT_X + 240, f_97736_ + 46, 142, 155);
        drawPaperPanel(graphics, f_97735_ + 108, f_97736_ + 206, 384, 29);
        drawInventoryPanel(graphics, f_97735_ + 204, f_97736_ + 236, 182, 91);

        // Computed once and used for the 3 px strips on the left edge of both content panels and
        // for the core glyph.
        int accent = stateColor();
        graphics.m_280509_(f_97735_ + CONTENT_X + 5, f_97736_ + 47, f_97735_ + CONTENT_X + 8, f_97736_ + 200, accent);
        graphics.m_280509_(f_97735_ + CONTENT_X + 241, f_97736_ + 47, f_97735_ + CONTENT_X + 244, f_97736_ + 200,
                accent);
        drawTelemetryRows(graphics);
        drawCoreGlyph(graphics, f_97735_ + CONTENT_RIGHT - 14, f_97736_ + 55, accent);
        // Repeats the falling check that refreshButtons applies to showHull, so the schematic
        // never appears for a falling ship even before that flag is cleared.
        if (showHull && !f_97732_.isFalling()) {
            drawHullSchematic(graphics);
        }

        drawSidebarDecoration(graphics);
        drawEnergyBar(graphics);
        drawCoreSlots(graphics);
        drawInventorySlots(graphics);
    }

    /**
     * Draws the shadow first at +2,+2, then the body and border, then a 17 px header band closed
     * by a rule at y + 18. Width and height are the outer size.
     */
    private static void drawPaperPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x + 2, y + 2, x + width + 2, y + height + 2, 0x44382E22);
        graphics.m_280509_(x, y, x + width, y + height, PANEL_LIGHT);
        graphics.m_280637_(x, y, width, height, PANEL_BORDER);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 18, PANEL_HEADER);
        graphics.m_280656_(x + 1, x + width - 2, y + 18, 0xFFB7A482);
    }

    /**
     * Same layering as drawPaperPanel, without the header band.
     */
    private static void drawInventoryPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x + 2, y + 2, x + width + 2, y + height + 2, 0x44382E22);
        graphics.m_280509_(x, y, x + width, y + height, PANEL_LIGHT);
        graphics.m_280637_(x, y, width, height, PANEL_BORDER);
    }

    /**
     * Draws 14 px L-shaped brackets inset 5 px at each corner, each pair of arms starting from the
     * corner point.
     */
    private void drawCornerBrackets(GuiGraphics graphics) {
        int left = f_97735_ + 5;
        int right = f_97735_ + f_97726_ - 6;
        int top = f_97736_ + 5;
        int bottom = f_97736_ + f_97727_ - 6;
        int color = 0xFFAA9062;
        graphics.m_280656_(left, left + 14, top, color);
        graphics.m_280315_(left, top, top + 14, color);
        graphics.m_280656_(right - 14, right, top, color);
        graphics.m_280315_(right, top, top + 14, color);
        graphics.m_280656_(left, left + 14, bottom, color);
        graphics.m_280315_(left, bottom - 14, bottom, color);
        graphics.m_280656_(right - 14, right, bottom, color);
        graphics.m_280315_(right, bottom - 14, bottom, color);
    }

    private void drawHeaderOrnaments(GuiGraphics graphics) {
        // Evaluates to f_97735_ + 110 + 191 = f_97735_ + 301, the same x that m_280003_ uses for
        // the title. The rules stop 92 px either side of it to leave room for the text.
        int center = f_97735_ + CONTENT_X + (CONTENT_RIGHT - CONTENT_X) / 2;
        int y = f_97736_ + 22;
        graphics.m_280656_(f_97735_ + CONTENT_X + 18, center - 92, y, 0x99776442);
        graphics.m_280656_(center + 92, f_97735_ + CONTENT_RIGHT - 18, y, 0x99776442);
        drawDiamond(graphics, f_97735_ + CONTENT_X + 12, y, 4, GOLD);
        drawDiamond(graphics, f_97735_ + CONTENT_RIGHT - 12, y, 4, GOLD);
    }

    private void drawTelemetryRows(GuiGraphics graphics) {
        // Draws five 14 px rows from y 135 to 191, shading the even ones; they sit behind the
        // mode, throttle, speed, altitude and pilot lines drawn at y 139 to 195.
        int x = f_97735_ + CONTENT_X + 248;
        int right = f_97735_ + CONTENT_RIGHT - 8;
        for (int row = 0; row < 5; row++) {
            int y = f_97736_ + 135 + row * 14;
            if ((row & 1) == 0) {
                graphics.m_280509_(x, y - 2, right, y + 11, 0x18715E42);
            }
            graphics.m_280656_(x, right, y + 11, 0x337B684A);
        }
    }

    /**
     * Stacks diamonds of radius 8, 6 and 3 so each smaller one covers the middle of the larger,
     * then adds a 3 by 3 highlight at the centre.
     */
    private void drawCoreGlyph(GuiGraphics graphics, int centerX, int centerY, int color) {
        drawDiamond(graphics, centerX, centerY, 8, 0xFF594A34);
        drawDiamond(graphics, centerX, centerY, 6, GOLD);
        drawDiamond(graphics, centerX, centerY, 3, color);
        graphics.m_280509_(centerX - 1, centerY - 1, centerX + 2, centerY + 2, 0xFFF6EBC7);
    }

    // Filled diamond built from horizontal lines.
    private static void drawDiamond(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        // A radius r gives 2r + 1 lines whose half-width shrinks by one per step away from the
        // centre; for example, r = 2 gives half-widths 0, 1, 2, 1, 0.
        for (int offset = -radius; offset <= radius; offset++) {
            int half = radius - Math.abs(offset);
            graphics.m_280656_(centerX - half, centerX + half, centerY + offset, color);
        }
    }

    /**
     * Scales the hull against the largest of hullX, hullY and hullZ. Width gets 168 px and height
     * 25 px of that maximum, with floors of 42 and 10. A 20 by 8 by 12 hull gives max 20, width
     * 168 and height 10. With hullX 5 and hullZ 30, the width of 28 is raised to 42.
     */
    private void drawHullSchematic(GuiGraphics graphics) {
        int x = f_97735_ + CONTENT_X + 12;
        int y = f_97736_ + 151;
        int width = 214;
        int height = 38;
        graphics.m_280509_(x, y, x + width, y + height, 0x34251F19);
        graphics.m_280637_(x, y, width, height, 0x88735F43);

        // The outer max with 1 keeps the divisions valid when all three sizes are zero; the
        // drawing then falls back to the 42 by 10 floors.
        int max = Math.max(1, Math.max(f_97732_.hullX(), Math.max(f_97732_.hullY(), f_97732_.hullZ())));
        int hullWidth = Math.max(42, f_97732_.hullX() * 168 / max);
        int hullHeight = Math.max(10, f_97732_.hullY() * 25 / max);
        int centerX = x + width / 2;
        int baseY = y + height - 8;
        int left = centerX - hullWidth / 2;
        int right = centerX + hullWidth / 2;
        graphics.m_280656_(left + 6, right - 6, baseY, 0xFF4E6E51);
        graphics.m_280656_(left + 3, right - 3, baseY - 1, 0xFF66845D);
        graphics.m_280656_(left, right, baseY - 2, 0xFF8A704B);
        // Each layer narrows by 2 px per side, but never by more than a third of the width, so
        // tall hulls stop tapering; every fourth layer uses the lighter colour.
        for (int layer = 1; layer <= hullHeight; layer++) {
            int inset = Math.min(hullWidth / 3, layer * 2);
            int color = (layer % 4 == 0) ? 0xFF9A8157 : 0xFF705E43;
            graphics.m_280656_(left + inset, right - inset, baseY - 2 - layer, color);
        }
        // A mast rises 9 px above the top layer, capped by a state-coloured diamond centred 2 px
        // above the mast's top.
        graphics.m_280315_(centerX, baseY - hullHeight - 9, baseY - hullHeight, GOLD);
        drawDiamond(graphics, centerX, baseY - hullHeight - 11, 3, stateColor());
    }

    private void drawSidebarDecoration(GuiGraphics graphics) {
        // The emblem centres on x 56 (8 + 96 / 2), the same x as the sidebar title and state text.
        int center = f_97735_ + SIDEBAR_X + SIDEBAR_WIDTH / 2;
        int y = f_97736_ + 205;
        graphics.m_280637_(center - 13, y - 7, 27, 27, 0xFF66563E);
        drawDiamond(graphics, center, y + 6, 9, 0xFF4B402F);
        drawDiamond(graphics, center, y + 6, 6, GOLD);
        drawDiamond(graphics, center, y + 6, 3, stateColor());
        graphics.m_280656_(center - 23, center - 14, y + 6, 0xFF766143);
        graphics.m_280656_(center + 14, center + 23, y + 6, 0xFF766143);

        // The lamp is an 8 by 8 dark square with a 4 by 4 state-coloured centre.
        int lamp = stateColor();
        graphics.m_280509_(f_97735_ + 22, f_97736_ + 237, f_97735_ + 30, f_97736_ + 245, 0xFF0D0C0A);
        graphics.m_280509_(f_97735_ + 24, f_97736_ + 239, f_97735_ + 28, f_97736_ + 243, lamp);
    }

    /**
     * The fill spans up to width - 8 = 118 px. infiniteFuel fills it completely; otherwise the
     * ratio is capped at 1, so 500 of 1000 fills 59 px.
     */
    private void drawEnergyBar(GuiGraphics graphics) {
        int x = f_97735_ + CONTENT_X + 248;
        int y = f_97736_ + 120;
        int width = 126;
        CultivationGuiTextures.drawProgressFrame(graphics, x, y, width, 12);
        graphics.m_280509_(x + 4, y + 4, x + width - 4, y + 8, 0xFF24231F);
        // Since the division is floating point, a zero energyCapacity gives infinity, which the
        // cap turns into a full bar. With zero stored as well it gives NaN, which Math.round turns
        // into 0.
        int filled = f_97732_.infiniteFuel()
                ? width - 8
                : (int) Math.round((width - 8) * Math.min(1.0, (double) f_97732_.storedEnergy()
                / f_97732_.energyCapacity()));
        // Colour priority: falling first, then below one fifth of capacity (stored * 5 < capacity,
        // e.g. 199 of 1000), otherwise CYAN.
        int energyColor = f_97732_.isFalling() ? 0xFFD35C3E
                : f_97732_.storedEnergy() * 5 < f_97732_.energyCapacity() ? 0xFFD69E43 : CYAN;
        graphics.m_280509_(x + 4, y + 4, x + 4 + filled, y + 8, energyColor);
        if (filled > 1) {
            // The highlight is skipped for a fill of 0 or 1 px, where its start x + 5 would pass
            // its end x + 3 + filled.
            graphics.m_280656_(x + 5, x + 3 + filled, y + 4, 0x77FFFFFF);
        }
        // Four ticks at fifths of the full 126 px frame, at offsets 25, 50, 75 and 100.
        for (int marker = 1; marker < 5; marker++) {
            int markerX = x + marker * width / 5;
            graphics.m_280315_(markerX, y + 4, y + 8, 0x77372E23);
        }
    }

    /**
     * Checks falling before active, whereas stateKey checks active first; the two agree whenever
     * at most one of these flags is true.
     */
    private int stateColor() {
        if (f_97732_.isFalling()) {
            return RED;
        }
        if (f_97732_.isActive()) {
            return CYAN;
        }
        if (f_97732_.isAnchored()) {
            return GOLD;
        }
        return 0xFF777066;
    }

    /**
     * Lights the first requiredZhenpan of the four frames. A tier requiring 2 shows slots 0 and 1
     * light and slots 2 and 3 dim; any value of 4 or more lights all four. The separate frame at
     * +358 is drawn regardless of tier.
     */
    private void drawCoreSlots(GuiGraphics graphics) {
        for (int slot = 0; slot < 4; slot++) {
            int x = f_97735_ + CONTENT_X + 252 + slot * 18;
            int y = f_97736_ + 82;
            int color = slot < f_97732_.tier().requiredZhenpan() ? 0xFFE3D6BA : 0xFF777166;
            slotFrame(graphics, x, y, color);
        }
        slotFrame(graphics, f_97735_ + CONTENT_X + 358, f_97736_ + 82, 0xFFF0E0AE);
    }

    /**
     * Draws three rows of nine at 18 px spacing from y 252, then a fourth row at 310, which is 4
     * px below the 306 that an evenly spaced fourth row would use.
     */
    private void drawInventorySlots(GuiGraphics graphics) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                slotFrame(graphics, f_97735_ + 214 + column * 18, f_97736_ + 252 + row * 18,
                        0xFFE5D9C1);
            }
        }
        for (int column = 0; column < 9; column++) {
            slotFrame(graphics, f_97735_ + 214 + column * 18, f_97736_ + 252 + 58, 0xFFE5D9C1);
        }
    }

    /**
     * x and y mark the 16 px interior, and the 1 px border lies outside it, so frames 18 px apart
     * never overlap; a light top edge runs from x to x + 15.
     */
    private static void slotFrame(GuiGraphics graphics, int x, int y, int center) {
        graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, 0xFF83745D);
        graphics.m_280509_(x, y, x + 16, y + 16, center);
        graphics.m_280656_(x, x + 15, y, 0xFFB7A889);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Positions here omit the f_97735_/f_97736_ offsets added in m_7286_ but use the same
        // layout numbers; 301 is the header centre and 56 the sidebar centre.
        graphics.m_280653_(f_96547_, Component.m_237115_(PREFIX + "management_title"), 301,
                f_97729_, INK);
        graphics.m_280653_(f_96547_, Component.m_237115_(PREFIX + "sidebar_title"), 56, 19,
                0xFFE2C98E);
        // Exactly one left-panel view is drawn, with navigation taking priority over hull; the
        // right panel and sidebar text are drawn in every case.
        if (showNavigation) {
            renderNavigation(graphics);
        } else if (showHull) {
            renderHullInfo(graphics);
        } else {
            renderStatus(graphics);
        }
        renderCoreAndFlight(graphics);
        renderSidebarStatus(graphics);
        // 295 is the centre of the inventory panel (204 + 182 / 2).
        graphics.m_280653_(f_96547_, f_169604_, 295, f_97731_, INK);
    }

    /**
     * Each line goes through drawFitted with a 214 px limit, so long translations shrink rather
     * than run into the right panel.
     */
    private void renderStatus(GuiGraphics graphics) {
        graphics.m_280614_(f_96547_, Component.m_237115_(PREFIX + "basic_info"), CONTENT_X + 12, 52,
                INK, false);
        int text = f_97732_.isFalling() ? RED : INK;
        drawFitted(graphics, Component.m_237110_(PREFIX + "status_line",
                Component.m_237115_(PREFIX + "state." + stateKey())), CONTENT_X + 12, 70, 214, text);
        drawFitted(graphics, Component.m_237110_(PREFIX + "tier_line",
                Component.m_237115_(PREFIX + "tier." + f_97732_.tier().level())), CONTENT_X + 12, 85,
                214, 0xFF4E6E51);
        drawFitted(graphics, Component.m_237110_(PREFIX + "range_line", f_97732_.tier().dimension(),
                f_97732_.tier().dimension(), f_97732_.tier().dimension()), CONTENT_X + 12, 100, 214, MUTED_INK);
        // Before activation the count comes from detectedBlockCount and afterwards from
        // blockCount; renderHullInfo and renderSidebarStatus make the same choice.
        int count = f_97732_.isUnactivated() ? f_97732_.detectedBlockCount() : f_97732_.blockCount();
        drawFitted(graphics, Component.m_237110_(PREFIX + (f_97732_.isUnactivated() ? "detected_line"
                : "blocks_line"), count), CONTENT_X + 12, 115, 214, MUTED_INK);
        drawFitted(graphics, Component.m_237110_(PREFIX + "base_cost_line",
                decimal(f_97732_.baseConsumption())), CONTENT_X + 12, 130, 214, MUTED_INK);
        // An anchored ship shows 0.0 as its current cost regardless of currentConsumption.
        drawFitted(graphics, Component.m_237110_(PREFIX + "current_cost_line",
                decimal(f_97732_.isAnchored() ? 0.0 : f_97732_.currentConsumption())), CONTENT_X + 12, 145, 214,
                MUTED_INK);
        // The closing hint depends on state: falling shows a red warning and the vertical speed,
        // unactivated shows an activation hint, and anchored shows a notice; an active ship gets
        // none.
        if (f_97732_.isFalling()) {
            drawWrapped(graphics, Component.m_237115_(PREFIX + "fall_warning"), CONTENT_X + 12, 161,
                    212, RED);
            drawFitted(graphics, Component.m_237110_(PREFIX + "vertical_speed_line",
                    decimal(f_97732_.verticalSpeed())), CONTENT_X + 12, 186, 212, RED);
        } else if (f_97732_.isUnactivated()) {
            drawWrapped(graphics, Component.m_237115_(PREFIX + "activation_hint"), CONTENT_X + 12, 163,
                    212, MUTED_INK);
        } else if (f_97732_.isAnchored()) {
            graphics.m_280614_(f_96547_, Component.m_237115_(PREFIX + "redstone_restored"), CONTENT_X + 12,
                    163, GREEN, false);
        }
    }

    /**
     * Draws the hull view text; the schematic from m_7286_ fills the space below it from y 151.
     */
    private void renderHullInfo(GuiGraphics graphics) {
        graphics.m_280614_(f_96547_, Component.m_237115_(PREFIX + "hull_title"), CONTENT_X + 12, 52,
                INK, false);
        drawFitted(graphics, Component.m_237110_(PREFIX + "hull_dimensions", f_97732_.hullX(), f_97732_.hullY(),
                f_97732_.hullZ()), CONTENT_X + 12, 72, 214, INK);
        drawFitted(graphics, Component.m_237110_(PREFIX + "blocks_line",
                f_97732_.isUnactivated() ? f_97732_.detectedBlockCount() : f_97732_.blockCount()), CONTENT_X + 12,
                88, 214, INK);
        drawWrapped(graphics, Component.m_237115_(PREFIX + "weight_rule"), CONTENT_X + 12, 105, 212,
                MUTED_INK);
        drawWrapped(graphics, Component.m_237115_(PREFIX + "air_rule"), CONTENT_X + 12, 127, 212,
                MUTED_INK);
    }

    /**
     * The coordinate fields are widgets drawn elsewhere; this draws only their captions, the
     * status lines and routeError.
     */
    private void renderNavigation(GuiGraphics graphics) {
        graphics.m_280614_(f_96547_, Component.m_237115_(PREFIX + "autopilot_title"), CONTENT_X + 12, 52,
                INK, false);
        drawWrapped(graphics, Component.m_237115_(PREFIX + "autopilot_hint"), CONTENT_X + 12, 68, 212,
                MUTED_INK);
        graphics.m_280137_(f_96547_, "X", CONTENT_X + 44, 83, INK);
        graphics.m_280137_(f_96547_, "Y", CONTENT_X + 118, 83, INK);
        graphics.m_280137_(f_96547_, "Z", CONTENT_X + 192, 83, INK);
        if (f_97732_.autopilotActive()) {
            drawFitted(graphics, Component.m_237115_(PREFIX + "autopilot_active"), CONTENT_X + 12, 153,
                    212, GREEN);
            drawFitted(graphics, Component.m_237110_(PREFIX + "autopilot_target",
                    f_97732_.autopilotTargetX(), f_97732_.autopilotTargetY(), f_97732_.autopilotTargetZ()),
                    CONTENT_X + 12, 169, 212, INK);
            drawFitted(graphics, Component.m_237115_(PREFIX + "autopilot_override_hint"),
                    CONTENT_X + 12, 185, 212, MUTED_INK);
        } else {
            drawFitted(graphics, Component.m_237115_(PREFIX + "autopilot_idle"), CONTENT_X + 12, 158,
                    212, MUTED_INK);
        }
        // The error line is drawn in red only when its string has content.
        if (!routeError.getString().isEmpty()) {
            drawFitted(graphics, routeError, CONTENT_X + 12, 185, 212, RED);
        }
    }

    private void renderCoreAndFlight(GuiGraphics graphics) {
        graphics.m_280614_(f_96547_, Component.m_237115_(PREFIX + "core_flight"), CONTENT_X + 248, 52,
                INK, false);
        drawFitted(graphics, Component.m_237115_(PREFIX + "formation_optional"), CONTENT_X + 248, 68,
                82, MUTED_INK);
        drawFitted(graphics, Component.m_237115_(PREFIX + "fuel_slot"), CONTENT_X + 339, 68, 35,
                MUTED_INK);

        // With infiniteFuel, both the amount and the percentage become an infinity sign.
        String energy = f_97732_.infiniteFuel() ? "\u221e"
                : f_97732_.storedEnergy() + " / " + f_97732_.energyCapacity();
        drawFitted(graphics, Component.m_237110_(PREFIX + "energy_line", energy), CONTENT_X + 248, 108,
                126, 0xFF4E6E51);
        // The percentage is rounded and capped at 100, so 333 of 1000 shows 33% and a store above
        // capacity still shows 100%.
        String energyPercent = f_97732_.infiniteFuel() ? "\u221e"
                : Math.min(100, Math.round(f_97732_.storedEnergy() * 100.0F / f_97732_.energyCapacity())) + "%";
        graphics.m_280137_(f_96547_, energyPercent, CONTENT_X + 311, 122, 0xFFF7EFD8);
        // Shows installed against required zhenpan counts, e.g. "1 / 2".
        graphics.m_280137_(f_96547_, f_97732_.installedZhenpans() + " / " + f_97732_.tier().requiredZhenpan(),
                CONTENT_X + 287, 103, MUTED_INK);

        drawFitted(graphics, Component.m_237110_(PREFIX + "mode_line",
                Component.m_237115_(PREFIX + "mode." + modeKey())), CONTENT_X + 248, 139, 126, MUTED_INK);
        drawFitted(graphics, Component.m_237110_(PREFIX + "throttle_line",
                decimal(f_97732_.speedMultiplier())), CONTENT_X + 248, 153, 126, CYAN);
        drawFitted(graphics, Component.m_237110_(PREFIX + "speed_line", decimal(f_97732_.speed())),
                CONTENT_X + 248, 167, 126, MUTED_INK);
        drawFitted(graphics, Component.m_237110_(PREFIX + "altitude_line", f_97732_.altitude()),
                CONTENT_X + 248, 181, 126, MUTED_INK);
        // A blank pilotName falls back to the translated no_pilot text.
        String pilot = f_97732_.pilotName().isBlank()
                ? Component.m_237115_(PREFIX + "no_pilot").getString() : f_97732_.pilotName();
        drawFitted(graphics, Component.m_237110_(PREFIX + "pilot_line", pilot), CONTENT_X + 248, 195,
                126, MUTED_INK);
    }

    /**
     * Sidebar lines centre on x 56 like the sidebar title, and the state line switches to a
     * brighter red while falling.
     */
    private void renderSidebarStatus(GuiGraphics graphics) {
        graphics.m_280614_(f_96547_, Component.m_237115_(PREFIX + "sidebar_state"), SIDEBAR_X + 19, 242,
                0xFFD6C49C, false);
        graphics.m_280653_(f_96547_, Component.m_237115_(PREFIX + "state." + stateKey()), SIDEBAR_X + 48,
                260, f_97732_.isFalling() ? 0xFFFF7A6F : 0xFFE7DAB9);
        graphics.m_280653_(f_96547_, Component.m_237115_(PREFIX + "tier." + f_97732_.tier().level()),
                SIDEBAR_X + 48, 276, 0xFFBCA77C);
        graphics.m_280653_(f_96547_, Component.m_237110_(PREFIX + "sidebar_blocks",
                f_97732_.isUnactivated() ? f_97732_.detectedBlockCount() : f_97732_.blockCount()), SIDEBAR_X + 48, 295,
                0xFF9F9278);
    }

    // Draws at most three wrapped lines.
    private void drawWrapped(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        int line = 0;
        for (FormattedCharSequence sequence : f_96547_.m_92923_(text, maxWidth)) {
            // Lines step down 10 px, so three lines starting at y 161 reach about y 191.
            graphics.m_280649_(f_96547_, sequence, x, y + line * 10, color, false);
            if (++line >= 3) {
                break;
            }
        }
    }

    // Scales text down (to no less than 72%) so it fits within maxWidth.
    private void drawFitted(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        int textWidth = f_96547_.m_92852_(text);
        if (textWidth <= maxWidth) {
            graphics.m_280614_(f_96547_, text, x, y, color, false);
            return;
        }
        // Because of the 0.72 floor, very long text can still exceed maxWidth: 300 px into 214
        // would need 0.713, so it is drawn at 0.72 and ends up 216 px wide.
        float scale = Math.max(0.72F, (float) maxWidth / textWidth);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        // x and y are divided by scale so that the text lands where requested once scaled; x 122
        // at 0.72 becomes 169, landing at about 121.7. The scale sits between m_85836_ and
        // m_85849_, so it covers only this one draw.
        graphics.m_280614_(f_96547_, text, Math.round(x / scale), Math.round(y / scale), color, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Checks active, then anchored, then falling, and otherwise returns inactive; the result
     * completes the state.* keys used by both renderStatus and renderSidebarStatus.
     */
    private String stateKey() {
        if (f_97732_.isActive()) {
            return "active";
        }
        if (f_97732_.isAnchored()) {
            return "anchored";
        }
        if (f_97732_.isFalling()) {
            return "falling";
        }
        return "inactive";
    }

    /**
     * A running autopilot overrides movementMode; codes outside 1 to 6 show anchored or hover
     * depending on isAnchored.
     */
    private String modeKey() {
        if (f_97732_.autopilotActive()) {
            return "autopilot";
        }
        return switch (f_97732_.movementMode()) {
            case 1 -> "cruise";
            case 2 -> "ascend";
            case 3 -> "reverse";
            case 4 -> "high_speed";
            case 5 -> "falling";
            case 6 -> "precision";
            default -> f_97732_.isAnchored() ? "anchored" : "hover";
        };
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the player's locale; for example,
     * 3.14159 becomes "3.1".
     */
    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    // Enter or keypad Enter in a coordinate field submits the route.
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Acts only while the route view is open and one of the three fields reports m_93696_.
        // Returning true keeps the key from reaching super, and all other keys fall through.
        if (showNavigation && (keyCode == 257 || keyCode == 335)
                && (routeX.m_93696_() || routeY.m_93696_() || routeZ.m_93696_())) {
            submitAutopilot();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // m_280072_ runs after the whole super pass, so whatever it draws lies over the panel and
        // widgets.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    /**
     * The selected supplier is polled on every draw rather than stored as a flag, and navigation
     * switches to the icon layout.
     */
    private static final class ReferenceButton extends Button {
        private final boolean navigation;
        private final BooleanSupplier selected;

        private ReferenceButton(int x, int y, int width, int height, Component message,
                Button.OnPress onPress, boolean navigation, BooleanSupplier selected) {
            super(x, y, width, height, message, onPress, f_252438_);
            this.navigation = navigation;
            this.selected = selected;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Background priority is disabled (f_93623_ false) first, then selected, then
            // m_198029_(), then the default; the border ignores f_93623_.
            boolean chosen = selected.getAsBoolean();
            int background = !f_93623_ ? 0xE51B1915 : chosen ? 0xF24B3C22
                    : m_198029_() ? 0xF2443B2E : 0xED2B2720;
            int border = chosen ? GOLD : m_198029_() ? 0xFFC5A86D : 0xFF665944;
            // The 2 px offset shadow is drawn before the body, so the body hides all of it except
            // the right and bottom edges.
            graphics.m_280509_(m_252754_() + 2, m_252907_() + 2, m_252754_() + m_5711_() + 2,
                    m_252907_() + m_93694_() + 2, 0x55201812);
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(),
                    background);
            graphics.m_280637_(m_252754_(), m_252907_(), m_5711_(), m_93694_(), border);
            graphics.m_280637_(m_252754_() + 2, m_252907_() + 2, m_5711_() - 4, m_93694_() - 4,
                    chosen ? 0xFF80642D : 0xFF3F392F);
            graphics.m_280656_(m_252754_() + 4, m_252754_() + m_5711_() - 4, m_252907_() + 3,
                    chosen || m_198029_() ? 0x887E6B48 : 0x554D4435);

            // Navigation buttons get a diamond icon centred 11 px in, with the label area starting
            // 18 px in and 20 px narrower; other buttons pass the full button area for the label.
            if (navigation) {
                int iconX = m_252754_() + 11;
                int iconY = m_252907_() + m_93694_() / 2;
                drawDiamond(graphics, iconX, iconY, 4, chosen ? GOLD : 0xFF887455);
                drawDiamond(graphics, iconX, iconY, 2, chosen ? 0xFFF0D58A : 0xFF473E31);
                CultivationGuiTextures.drawButtonText(graphics, m_6035_(), m_252754_() + 18, m_252907_(),
                        m_5711_() - 20, m_93694_(), f_93623_);
            } else {
                CultivationGuiTextures.drawButtonText(graphics, m_6035_(), m_252754_(), m_252907_(),
                        m_5711_(), m_93694_(), f_93623_);
            }
        }
    }
}
