/*
 * Runs a client-side boot animation for an outer system before the player may continue. The
 * constructor builds a localized list of log lines. The tick override advances a line cursor and a
 * character cursor through that list, and render draws the finished lines plus the partly typed
 * one. Ticking, drawing, input and closing all share lineIndex, characterIndex, pauseTicks and
 * complete. Only ticking sets complete, and complete gates every way out of the screen.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.OuterSystemPayloads;
import com.example.immortal_cultivation_mod.system.OuterSystemType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Plays a scripted boot log one character at a time; the screen cannot be closed until every line
 * has been typed, and until then all clicks and keys are swallowed. Closed, the life simulation's
 * log gives way to its window, opened with the life's state.
 */
public class SystemBootScreen extends Screen {
    /**
     * Preferred window size in pixels. Render and the click handler both shrink it to leave 12
     * pixels on each side of smaller screens.
     */
    private static final int WINDOW_W = 460;
    private static final int WINDOW_H = 290;
    /**
     * Height of the title bar area; the inset log panel and the text rows start below it.
     */
    private static final int TITLE_HEIGHT = 35;
    /**
     * Number of characters revealed per typing tick.
     */
    private static final int CHARACTER_TICKS = 1;
    /**
     * Ticks to wait after finishing a line before typing the next. Empty lines finish in a single
     * tick and then wait too, so they act as short gaps in the log.
     */
    private static final int LINE_PAUSE_TICKS = 6;

    /**
     * Kept so that closing can decide whether to ask the server to open the life simulation.
     */
    private final String systemType;
    private final List<String> lines;
    /**
     * Index of the line being typed. It reaches lines.size() once every line is done, and the
     * finished lines are those before it.
     */
    private int lineIndex;
    /**
     * Number of characters of the current line already shown.
     */
    private int characterIndex;
    private int pauseTicks;
    private boolean complete;
    /**
     * Set by the first setup run and never cleared.
     */
    private boolean started;

    /**
     * The lines are built once, here, so the language and the system name are fixed for as long as
     * this screen exists.
     */
    public SystemBootScreen(String systemType) {
        super(Component.m_237113_("Outer Sequence"));
        this.systemType = systemType;
        this.lines = bootLines(systemType);
    }

    @Override
    protected void m_7856_() {
        // Only the first run of this override starts the log from the first line; later runs,
        // such as after a resize, keep the progress.
        if (started) {
            return;
        }
        started = true;
        lineIndex = 0;
        characterIndex = 0;
        pauseTicks = 0;
        complete = false;
    }

    // Types the boot log one character per tick, pausing briefly after each line.
    @Override
    public void m_86600_() {
        if (complete) {
            return;
        }
        // A pause uses up the whole tick, so no character is typed while it counts down.
        if (pauseTicks > 0) {
            pauseTicks--;
            return;
        }
        // With an empty list, the first tick just marks the log complete.
        if (lineIndex >= lines.size()) {
            complete = true;
            return;
        }

        String line = lines.get(lineIndex);
        // Example: for a 5-character line with characterIndex 4, this clamps to 5. That finishes
        // the line, resets the cursor to 0 and starts a 6-tick pause.
        characterIndex = Math.min(line.length(), characterIndex + CHARACTER_TICKS);
        if (characterIndex >= line.length()) {
            lineIndex++;
            characterIndex = 0;
            pauseTicks = LINE_PAUSE_TICKS;
            // Completion is set right after the last line, and the check at the top then returns
            // early, so the final pause is never counted down.
            if (lineIndex >= lines.size()) {
                complete = true;
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen behind the window.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xee020711);
        // The window rectangle is computed the same way in the click handler. Both must stay in
        // step, or the close button hit test will not match what is drawn.
        int windowW = Math.min(WINDOW_W, this.f_96543_ - 24);
        int windowH = Math.min(WINDOW_H, this.f_96544_ - 24);
        int x = (this.f_96543_ - windowW) / 2;
        int y = (this.f_96544_ - windowH) / 2;
        SystemGuiTextures.drawWindow(graphics, x, y, windowW, windowH);
        SystemGuiTextures.drawInsetPanel(graphics, x + 7, y + TITLE_HEIGHT,
                windowW - 14, windowH - TITLE_HEIGHT - 8, 0xff010713);
        graphics.m_280509_(x + 9, y + TITLE_HEIGHT + 2, x + windowW - 9,
                y + windowH - 10, 0xff010713);
        graphics.m_280056_(this.f_96547_, "OUTER_SEQUENCE.EXE", x + 13, y + 13, 0xffffffff, true);

        // Only the most recent finished lines that fit are shown, leaving room for the line being typed.
        int textX = x + 18;
        int textTop = y + TITLE_HEIGHT + 14;
        int textBottom = y + windowH - 28;
        // Example: with a full 290-pixel window, textTop is y+49 and textBottom is y+262, so
        // 213/11 gives 19 rows of 11 pixels. Math.max keeps at least one row on tiny screens.
        int maxVisible = Math.max(1, (textBottom - textTop) / 11);
        int finishedLines = Math.min(lineIndex, lines.size());
        int first = Math.max(0, finishedLines - maxVisible + 1);
        int drawY = textTop;
        for (int index = first; index < finishedLines; index++) {
            graphics.m_280056_(this.f_96547_, lines.get(index), textX, drawY,
                    colorFor(lines.get(index)), false);
            drawY += 11;
        }

        // The typing line gets a trailing underscore as a cursor, and it is skipped if the rows
        // ran past the bottom. Once the log is complete, the continue prompt is drawn near the
        // bottom edge instead.
        if (!complete && lineIndex < lines.size() && drawY <= textBottom) {
            String line = lines.get(lineIndex);
            String visible = line.substring(0, Math.min(characterIndex, line.length()));
            graphics.m_280056_(this.f_96547_, visible + "_", textX, drawY,
                    colorFor(line), false);
        } else if (complete) {
            graphics.m_280614_(this.f_96547_, Component.m_237115_(
                    "screen.immortal_cultivation_mod.system.continue"),
                    textX, y + windowH - 23, 0xff78d6ff, false);
        }
    }

    /**
     * Every click returns true, so nothing else receives it. Only a left click on the close
     * control after completion actually closes the screen.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int windowW = Math.min(WINDOW_W, this.f_96543_ - 24);
        int windowH = Math.min(WINDOW_H, this.f_96544_ - 24);
        int x = (this.f_96543_ - windowW) / 2;
        int y = (this.f_96544_ - windowH) / 2;
        if (complete && button == 0
                && SystemGuiTextures.isOverClose(mouseX, mouseY, x, y, windowW)) {
            this.m_7379_();
            return true;
        }
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes 256, 257 and 32 are Escape, Enter and Space. All keys return true, so
        // before completion every keypress is swallowed.
        if (complete && (keyCode == 256 || keyCode == 257 || keyCode == 32)) {
            this.m_7379_();
            return true;
        }
        return true;
    }

    @Override
    public void m_7379_() {
        super.m_7379_();
        // Only the life simulation type sends the open action, and it is sent after the base
        // close.
        if (OuterSystemType.byId(systemType) == OuterSystemType.LIFE_SIMULATION) {
            PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundLifeSimulationAction("open"));
        }
    }

    /**
     * Returns complete, so this is false while the log is still being typed.
     */
    @Override
    public boolean m_6913_() {
        return complete;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Picks a color by substring and checks warnings first, so a line containing both WARN and OK
     * is yellow. Example: "[OK] Host accepted." is green, while "[LINK] Accessing outer
     * sequence..." matches neither and stays blue.
     */
    private static int colorFor(String line) {
        if (line.contains("WARN") || line.contains("警告")) {
            return 0xffffcf54;
        }
        if (line.contains("SUCCESS") || line.contains("绑定完成")
                || line.contains("OK") || line.contains("通过")) {
            return 0xff64ff91;
        }
        return 0xff72cfff;
    }

    /**
     * Chooses the Chinese lines when the client's selected language code starts with "zh", and the
     * English lines otherwise. In both cases the translated system name is appended to the last
     * line, and the empty strings become blank rows.
     */
    private static List<String> bootLines(String typeId) {
        boolean chinese = Minecraft.m_91087_().m_91102_()
                .m_264236_().startsWith("zh");
        String typeName = Component.m_237115_(OuterSystemType.byId(typeId)
                .translationKey()).getString();
        List<String> result = new ArrayList<>();
        if (chinese) {
            result.addAll(List.of(
                    "【未知协议】检测到可承载个体。",
                    "【未知协议】开始建立天外连接……",
                    "",
                    "【检定中】扫描神魂波动……",
                    "【检定中】扫描命格结构……",
                    "【检定中】扫描肉身承载……",
                    "【检定中】扫描灵气回路……",
                    "",
                    "【通过】宿主满足最低适配要求。",
                    "【通过】允许接入外序列。",
                    "",
                    "【连接中】正在开启天外检索……",
                    "【连接中】正在读取无主系统库……",
                    "【连接中】正在提取可适配模块……",
                    "",
                    "【警告】当前位面法则出现轻微排斥。",
                    "【警告】检测到异常因果扰动。",
                    "【警告】检测到未知高维注视。",
                    "",
                    "【抽取中】开始随机抽取系统……",
                    "【抽取中】正在演算命格分支……",
                    "【抽取中】正在移除冲突系统……",
                    "【抽取中】正在稳定最终结果……",
                    "",
                    "【锁定中】结果即将确定……",
                    "【锁定中】宿主唯一识别完成……",
                    "【锁定中】系统权限写入中……",
                    "",
                    "【绑定完成】系统接入成功。",
                    "【绑定完成】你已获得：" + typeName
            ));
        } else {
            result.addAll(List.of(
                    "[BOOT] Unknown protocol detected...",
                    "[BOOT] Establishing outer-link...",
                    "",
                    "[SCAN] Host soul signature detected.",
                    "[SCAN] Verifying body compatibility...",
                    "[SCAN] Verifying fate deviation...",
                    "[SCAN] Verifying spiritual vessel...",
                    "",
                    "[OK] Minimum conditions satisfied.",
                    "[OK] Host accepted.",
                    "",
                    "[LINK] Accessing outer sequence...",
                    "[LINK] Reading unbound system archive...",
                    "[LINK] Extracting candidate modules...",
                    "",
                    "[WARN] Local reality instability detected.",
                    "[WARN] Non-native authority entering current world.",
                    "",
                    "[ROLL] Beginning system randomization...",
                    "[ROLL] Locking host identity...",
                    "[ROLL] Calculating destiny branch...",
                    "[ROLL] Filtering incompatible modules...",
                    "[ROLL] Stabilizing sequence...",
                    "",
                    "[......]",
                    "[......]",
                    "[......]",
                    "",
                    "[RESULT] Candidate selected.",
                    "[RESULT] Preparing final bind...",
                    "[BIND] Writing system authority into host...",
                    "[BIND] Sealing connection...",
                    "[BIND] Preventing manual removal...",
                    "[BIND] Finalizing...",
                    "",
                    "[SUCCESS] System bound successfully.",
                    "[SUCCESS] Granted system: " + typeName
            ));
        }
        return result;
    }
}
