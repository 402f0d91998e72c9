/*
 * Runs a fixed 176 by 205 game canvas on its own thread. The constructor starts run(), which waits
 * for the first showNotify. It then repeatedly throttles the frame rate, calls the subclass's
 * updateGame, runs the optional handler, draws with drawFrame into the off-screen buffer and
 * flushes it. Key callbacks write into one 64-slot byte array under lockObj while the game reads
 * the other, and advanceKeyState swaps the two. Show and hide notifications become a pending event
 * that the loop turns into pause and delayed-resume calls of onStateChange, while event 3 shuts
 * the MIDlet down. Static helpers cover a byte cursor over shared buffers, integer formatting, a
 * CRC trailer, record-store saving and alpha-filled rectangles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画布基类 - 提供帧循环、输入处理、渲染等核心功能
 */
public abstract class GameCanvasBase extends GameCanvas implements Runnable {

    /**
     * 半透明矩形填充的辅助对象（首次使用时创建）
     */
    private static ColorRow colorBuffer;

    /** 游戏主循环线程 */
    private static Thread loopThread;

    /** 游戏运行状态: 0=启动; 3=运行中; 4=已退出 */
    private static volatile byte state;

    /** 画布是否已显示 */
    private static volatile boolean shown;

    /** 上一帧的时间戳（毫秒） */
    private long lastFrameTime;

    /** 游戏 MIDlet 实例 */
    private MIDlet midlet;

    /** 循环帧任务处理器（每帧在逻辑更新后调用） */
    SoundPlayer handler;

    /** CRC 查找表 */
    private static int[] crcTable;

    /** 输入数据缓冲区 */
    public static byte[] inputData;

    /** 输出数据缓冲区 */
    public static byte[] outputBuffer;

    /** 输入读取位置 */
    public static int readPos;

    /** 输出写入位置 */
    public static int writePos;

    /** 是否已请求停止游戏 */
    private boolean stopRequested;

    /** 是否有待处理的停止请求 */
    boolean pendingStop;

    /** 文本绘制所用的字体状态 */
    private RenderFont textState;

    /** 按键状态同步锁 */
    private Object lockObj;

    /** MIDP 按键码到逻辑键码的映射表 */
    private static final int[] keyCodeMap;

    /** 当前帧按键状态数组（0x40位=按住，0x3F位=按下次数，0x80位=已释放） */
    private byte[] stateA = new byte[64];

    /** 按键事件缓冲数组（由按键回调写入） */
    private byte[] stateB = new byte[64];

    /** 帧时间下限（毫秒） */
    private int minDelay;

    /** 帧时间上限（毫秒） */
    private int maxDelay;

    /** 是否重置时间（状态切换后） */
    private boolean resetTiming;

    /** 游戏时钟累积误差（毫秒） */
    private int timeError;

    /** 初始最小延迟（毫秒） */
    private int initialMinDelay;

    /** 初始最大延迟（毫秒） */
    private int initialMaxDelay;

    /** 画布显示宽度（逻辑像素） */
    private int viewWidth;

    /** 画布显示高度（逻辑像素） */
    private int viewHeight;

    /** 视口水平偏移（用于居中） */
    private int offsetX;

    /** 视口垂直偏移（用于居中） */
    private int offsetY;

    /** 是否已初始化 */
    private boolean initialized;

    /** 待处理的状态事件（显示、隐藏等） */
    private volatile int pendingEvent;

    /** 是否需要清屏 */
    private volatile boolean needsClear;

    /** 是否需要重绘 */
    private volatile boolean needsRepaint;

    /** 最后一次事件触发时间 */
    private volatile long eventTime;

    /** 当前游戏逻辑状态: 1=暂停; 2=恢复 */
    private int currentState;

    /**
     * 构造函数 - 初始化游戏画布
     *
     * @param midlet MIDlet 宿主实例
     */
    public GameCanvasBase(MIDlet midlet) {
        // Passing false keeps keyPressed and keyReleased delivered, which setKeyState depends on.
        super(false);
        lockObj = new Object();
        minDelay = 10;
        maxDelay = 100;
        initialMinDelay = minDelay;
        initialMaxDelay = maxDelay;
        // -1 means no show or hide event is waiting. Starting in state 2 (resumed) means the first
        // pending event triggers a pause.
        pendingEvent = -1;
        currentState = 2;
        setFullScreenMode(true);
        System.currentTimeMillis();
        this.midlet = midlet;
        state = 0;
        shown = false;
        // The loop thread starts here, before delay clamping and layout finish, but run() does
        // nothing until showNotify sets shown.
        loopThread = new Thread(this);
        loopThread.start();

        // Orders the two delays and clamps them so minDelay is at least 0 and maxDelay at least 1;
        // the defaults stay 10 and 100.
        this.minDelay = Math.min(initialMinDelay, this.initialMaxDelay);
        this.minDelay = Math.max(this.minDelay, 0);
        this.maxDelay = Math.max(initialMinDelay, this.initialMaxDelay);
        this.maxDelay = Math.max(this.maxDelay, 1);
        initLayout();
        // Clearing the flag makes run() call initLayout again once the canvas is first shown.
        initialized = false;
    }

    /**
     * 绘制游戏帧（由子类实现）
     */
    public abstract void drawFrame(Graphics graphics);

    /**
     * 更新游戏逻辑（由子类实现）
     */
    public abstract void updateGame();

    // ======= 线程休眠方法 =======
    private static void sleepMillis(int ms) {
        // Non-positive durations return at once, and sleeps of 50 ms or more yield first. An
        // interrupt just ends the sleep early.
        if (ms <= 0) {
            return;
        }

        if (ms >= 50) {
            Thread.yield();
        }

        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // ignored
        }
    }

    /**
     * 写入一个字节到输出缓冲区
     *
     * @param value 要写入的字节值
     */
    public static void writeByte(byte value) {
        // writePos is the shared cursor that every write advances by one; outputBuffer must
        // already be large enough.
        outputBuffer[writePos++] = value;
    }

    /**
     * 从输入缓冲区读取一个布尔值
     *
     * @return 读取的布尔值
     */
    public static boolean readBoolean() {
        // Any nonzero byte reads as true, so a byte stored as 2 or -1 also decodes to true.
        byte value = readByte();

        return value != 0;
    }

    /**
     * 从输入缓冲区读取一个字节
     *
     * @return 读取的字节值
     */
    public static byte readByte() {
        // Reads at the shared readPos cursor and advances it; inputData and readPos are set before
        // a sequence of reads.
        return inputData[readPos++];
    }

    /**
     * 将整数追加到字符串缓冲区
     *
     * @param sb    字符串缓冲区
     * @param value 要追加的整数
     */
    public static void appendInt(StringBuffer sb, int value) {
        // Digits are inserted at the position where the number starts, so they can be produced
        // lowest first and still end up in order. A minus sign goes in before that position is
        // moved past it.
        int initialLength = sb.length();
        int digitCount = 0;

        if (value < 0) {
            value = -value;
            sb.insert(initialLength, '-');
            ++initialLength;
        }

        // Values from 65536 up use StringBuffer.insert directly, because the multiply-and-shift
        // division below is exact only for smaller values.
        if (value >= 65536) {
            sb.insert(initialLength, value);
            return;
        }

        do {
            // 乘以52429再右移19位，等价于除以10
            int i = value * 52429 >>> 19;
            // The remainder is value minus 10*i, with 10*i built as 8i+2i, plus 48 for the ASCII
            // digit. Example 123: i=12 gives digit 3, then i=1 gives 2, then i=0 gives 1, each
            // inserted in front, giving 123.
            sb.insert(initialLength, (char) (value - ((i << 3) + (i << 1)) + 48));
            --digitCount;
            value = i;
        } while (value != 0);

        while (digitCount > 0) {
            --digitCount;
            sb.insert(initialLength, '0');
        }
    }

    /**
     * 读取记录存储中的所有数据（记录存储名为"0"）
     *
     * @return 读取的字节数组，失败时返回null
     */
    public static byte[] readRecordStore() {
        // Record store "0" is read as one byte stream. Sizes of records 1 to getNumRecords are
        // summed, then each record is copied in order at the running offset, so IDs 1..n must all
        // exist.
        int recordId = 0;
        RecordStore recordStore = null;
        byte[] result;
        try {
            // Opening with false throws when the store is absent, and the catch turns that into a
            // null result.
            if ((recordStore = RecordStore.openRecordStore(String.valueOf(recordId),
                    false)) != null) {
                int numRecords = recordStore.getNumRecords();
                int totalSize = 0;
                for (int k = 1; k <= numRecords; ++k) {
                    totalSize += recordStore.getRecordSize(k);
                }
                result = new byte[totalSize];
                int offset = 0;
                for (int i = 1; i <= numRecords; ++i) {
                    offset += recordStore.getRecord(i, result, offset);
                }
            } else {
                result = null;
            }
        } catch (Throwable e) {
            result = null;
        }
        // Closing runs on every path where the store was opened, including after a failed read.
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Throwable e) {
                // ignored
            }
        }
        return result;
    }

    /**
     * 写入数据到记录存储（记录存储名为"0"）
     *
     * @param data 要写入的字节数组
     * @return 写入成功返回true，失败返回false
     */
    public static boolean writeRecordStore(byte[] data) {
        int recordId = 0;
        String name = String.valueOf(recordId);
        RecordStore recordStore = null;
        boolean result = true;

        try {
            String[] recordStoreList;
            // Any existing store "0" is deleted first, so new data fully replaces old data instead
            // of being appended.
            if ((recordStoreList = RecordStore.listRecordStores()) != null) {
                for (int i = 0; i < recordStoreList.length; ++i) {
                    if (name.equals(recordStoreList[i])) {
                        RecordStore.deleteRecordStore(name);
                        break;
                    }
                }
            }

            // Null data only removes the store and still returns true. Otherwise data is cut into
            // 4096-byte records. For 10000 bytes that is (10000+4095)/4096 = 3 records of 4096,
            // 4096 and 1808 bytes.
            if (data != null) {
                recordStore = RecordStore.openRecordStore(name, true);
                int numRecords = (data.length + 4096 - 1) / 4096;
                int offset = 0;
                for (int k = 1; k <= numRecords; ++k) {
                    int length = data.length - offset;
                    if (length > 4096) {
                        length = 4096;
                    }
                    recordStore.addRecord(data, offset, length);
                    offset += length;
                }
            }
        } catch (Throwable t) {
            // Any failure, including the delete, reports false; records added before the failure
            // stay in the store.
            result = false;
        }

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Throwable t) {
                // ignored
            }
        }

        return result;
    }

    /**
     * Only the first call sets both flags. Since stopRequested is never cleared here, pendingStop
     * is raised at most once.
     */
    final synchronized void requestStop() {
        if (!stopRequested) {
            pendingStop = stopRequested = true;
        }
    }

    /**
     * 绘制纯色矩形
     *
     * @param x      左上角X坐标
     * @param y      左上角Y坐标
     * @param width  宽度
     * @param height 高度
     */
    public static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * 绘制半透明矩形
     *
     * @param x       左上角X坐标
     * @param y       左上角Y坐标
     * @param width   宽度
     * @param height  高度
     * @param alpha   透明度
     */
    public static void fillRectAlpha(Graphics graphics, int x, int y, int width, int height, int alpha) {
        // The rectangle is first cut to the graphics clip so the pixel row holds only visible
        // columns. If nothing remains in either direction, nothing is drawn.
        if (colorBuffer == null) {
            colorBuffer = new ColorRow();
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipRight = clipX + graphics.getClipWidth();
        int clipBottom = clipY + graphics.getClipHeight();
        int finalWidth = width;
        int finalHeight = height;
        int finalX = x;
        int finalY = y;
        if (finalX < clipX) {
            finalWidth -= clipX - finalX;
            finalX = clipX;
        }

        if ((finalX + finalWidth) > clipRight) {
            finalWidth = clipRight - finalX;
        }

        if (finalWidth > 0) {
            if (finalY < clipY) {
                finalHeight -= clipY - finalY;
                finalY = clipY;
            }
            if ((finalY + finalHeight) > clipBottom) {
                finalHeight = clipBottom - finalY;
            }
            if (finalHeight > 0) {
                // Alpha goes in the top byte with the current RGB color below it; only alpha
                // 0..255 keeps its value, as higher bits are shifted out.
                int color = (alpha << 24) | (graphics.getColor() & 0xFFFFFF);
                // The shared row buffer only grows and is at least 176 ints wide.
                int minPixelCount = Math.max(finalWidth, 176);
                if (ColorRow.pixels == null || ColorRow.pixels.length < minPixelCount) {
                    ColorRow.pixels = new int[minPixelCount];
                }

                for (int i = 0; i < finalWidth; ++i) {
                    ColorRow.pixels[i] = color;
                }

                // A scan length of 0 makes drawRGB reuse the same row for each of the finalHeight
                // lines, so one filled row covers the rectangle; true turns on alpha processing.
                graphics.drawRGB(ColorRow.pixels, 0, 0, finalX, finalY, finalWidth, finalHeight, true);
            }
        }
    }

    /**
     * 绘制文本
     *
     * @param text   要绘制的文本
     * @param x      X坐标
     * @param y      Y坐标
     * @param anchor 锚点位置
     */
    public final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        // The text is copied into a shared static char buffer that grows to the longest string
        // drawn so far.
        if (textState == null) {
            textState = new RenderFont();
        }

        String textString = text;
        int dx = x;
        int dy = y;
        int textAnchor = anchor;

        int textLength = textString.length();
        if (RenderFont.chars == null || RenderFont.chars.length < textLength) {
            RenderFont.chars = new char[textLength];
        }

        textString.getChars(0, textLength, RenderFont.chars, 0);
        char[] chars = RenderFont.chars;
        // Anchors are converted to a top-left position before drawing. BASELINE lifts y by the
        // font's baseline position and BOTTOM lifts it by the full font height.
        if ((textAnchor & Graphics.BASELINE) != 0) {
            dy -= textState.font == null ? 0 : textState.font.getBaselinePosition();
        } else if ((textAnchor & Graphics.BOTTOM) != 0) {
            dy -= textState.font == null ? 0 : textState.font.getHeight();
        }

        // Shifting the width by (anchor & HCENTER) halves it for HCENTER and keeps it whole for
        // RIGHT. For text 40 pixels wide, x moves left by 20 or 40.
        if ((textAnchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
            dx -= textLength == 0 || textState.font == null ? 0 : textState.font.charsWidth(chars, 0, textLength) >> (textAnchor & Graphics.HCENTER);
        }

        // Nothing is drawn for empty text or when no font is set. The font is only reassigned when
        // it differs from the one graphics already has.
        if (textLength != 0 && textState.font != null) {
            if (graphics.getFont() != textState.font) {
                graphics.setFont(textState.font);
            }

            graphics.drawChars(chars, 0, textLength, dx, dy, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * 计算数据的CRC校验码并写入数组末尾4字节
     *
     * @param data 要计算校验码的数据数组
     */
    public static void appendCrc32(byte[] data) {
        // The last 4 bytes are the checksum slot and are not included in the sum, so data needs at
        // least 4 bytes.
        int end = data.length - 4; // 留出最后4字节给CRC校验码
        // The running value starts from this fixed seed instead of all ones, so a checker must use
        // the same seed to match.
        int crc = -1269336406;
        // The 256-entry table is built on first use and then shared by all calls.
        if (crcTable == null) {
            crcTable = new int[256];
            // the standard CRC-32 table (polynomial 0xEDB88320)
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int bit = 0; bit < 8; bit++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                }
                crcTable[i] = c;
            }
        }
        for (int i = 0; i < end; ++i) {
            // Each step indexes the table with the low byte of crc XOR the data byte and combines
            // it with crc shifted right by 8.
            crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
        }
        // The inverted result is stored big-endian, most significant byte first.
        crc = ~crc;
        data[end] = (byte) (crc >> 24);
        data[end + 1] = (byte) (crc >> 16);
        data[end + 2] = (byte) (crc >> 8);
        data[end + 3] = (byte) crc;
    }

    /**
     * 更新按键状态（交换stateA和stateB，更新按键计数）
     */
    public final void advanceKeyState() {
        // Called once per frame. The array the key callbacks filled becomes stateA for the game,
        // and the old stateA is reused as the new write buffer.
        synchronized (lockObj) {
            byte[] temp = stateA;
            stateA = stateB;
            stateB = temp;
            for (int i = 0; i < 64; ++i) {
                // The new write buffer keeps only the held bit. A key still down stays held with
                // its press count back at zero, and a released key starts clean.
                stateB[i] = (byte) (stateA[i] & 64);
                // Any key pressed at least once is marked held in stateA even if it was released
                // again, so a quick tap shows both 0x40 and 0x80.
                if ((stateA[i] & 63) == 0 ? false : true) {
                    stateA[i] |= 64;
                }
            }
        }
    }

    /**
     * 重置所有按键状态
     */
    public final void resetKeyStates() {
        // Slot 0 is skipped, matching the key lookups that never use it.
        synchronized (lockObj) {
            for (int i = 1; i < 64; ++i) {
                // A key held at reset gets only the 0x80 release flag, so after the next
                // advanceKeyState the game sees it as released with no presses.
                if ((stateA[i] & 64) != 0) {
                    stateB[i] = Byte.MIN_VALUE;
                } else {
                    stateB[i] = 0;
                }
                stateA[i] = 0;
            }
        }
    }

    /**
     * 检查按键在本帧是否有按下计数
     *
     * @param key 逻辑按键索引
     * @return 有按下计数返回true，否则false
     */
    public final boolean isKeyHeld(byte key) {
        // True when the key was pressed at least once in the frame (count bits), whether or not it
        // is still down.
        return hasKeyFlag(key, (byte) 63);
    }

    /**
     * 检查按键在本帧是否带有释放标志（0x80位）
     *
     * @param key 逻辑按键索引
     * @return 带有释放标志返回true，否则false
     */
    public final boolean isKeyPressed(byte key) {
        // Byte.MIN_VALUE is 0x80, the bit setKeyState sets on a release.
        return hasKeyFlag(key, Byte.MIN_VALUE);
    }

    private boolean hasKeyFlag(byte key, byte flag) {
        int keyIndex = -1;
        // Key 0 and anything outside 1..63 map to no slot and read as no flags.
        if (key != 0 && key < 64 && key >= 0) {
            keyIndex = key;
            if (key < 0) {
                keyIndex = 63 - key;
            }
        }

        byte stateFlags = 0;
        if (keyIndex >= 0) {
            stateFlags = stateA[keyIndex];
        }

        return (stateFlags & flag) != 0;
    }

    /**
     * 按键按下事件
     */

    protected void keyPressed(int keyCode) {
        // State is recorded before the superclass handler runs.
        setKeyState(keyCode, true);
        super.keyPressed(keyCode);
    }

    /**
     * 按键释放事件
     */

    protected void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
        super.keyReleased(keyCode);
    }

    /**
     * 按键重复事件 - 按键持续按住时触发
     */

    protected void keyRepeated(int keyCode) {
        // Repeats change no state, so holding a key counts as one press until it is released.
        super.keyRepeated(keyCode);
    }

    private void setKeyState(int keyCode, boolean isPressed) {
        // Key code 0 is ignored because every unmapped slot of keyCodeMap holds 0.
        if (keyCode != 0) {
            synchronized (lockObj) {
                for (int i = 1; i < 64; ++i) {
                    // All slots are scanned, so a code mapped to several slots updates each one. A
                    // press on a slot already held is dropped, which keeps duplicate press events
                    // from raising the count.
                    if (keyCodeMap[i] == keyCode && (!isPressed || (stateB[i] & 64) == 0)) {
                        int idx = i;
                        byte count = (byte) (stateB[idx] & 63);
                        if (isPressed) {
                            // The count saturates at 63 so it stays within the 0x3F bits.
                            if (count < 63) {
                                ++count;
                            }

                            stateB[idx] = (byte) (count | 64);
                        } else if ((stateB[idx] & 64) != 0) {
                            stateB[idx] = (byte) (count | Byte.MIN_VALUE);
                        }
                    }
                }
            }
        }
    }

    /**
     * MIDP Canvas回调（不使用，绘制在主循环中完成）
     */

    public final void paint(Graphics graphics) {
        // Frames are drawn and flushed by run(), so no drawing happens here.
        super.paint(graphics);
    }

    /**
     * 初始化画布布局（计算逻辑分辨率和偏移）
     */
    private void initLayout() {
        // Marks layout done and forces a full clear on the next frame. The view is fixed at 176 by
        // 205 with no centering offset.
        initialized = true;
        needsRepaint = true;
        viewWidth = 176;
        viewHeight = 205;
        offsetX = 0;
        offsetY = 0;
        // Adding 1 to a negative offset before the shift makes halving round toward zero; with the
        // zero offsets set above, both stay 0.
        if (offsetX < 0) {
            ++offsetX;
        }

        if (offsetY < 0) {
            ++offsetY;
        }

        offsetX >>= 1;
        offsetY >>= 1;
    }

    /**
     * 屏幕尺寸改变时触发
     *
     * @param width  新宽度
     * @param height 新高度
     */

    protected void sizeChanged(int width, int height) {
        // Only a repaint is requested; the layout itself is not recomputed.
        needsRepaint = true;
    }

    /**
     * 处理状态变更（显示/隐藏/初始化/退出）
     *
     * @param newState 新状态
     */
    public void onStateChange(int newState) {
        // Event 3 ends the game once. State 4 stops the loop and blocks later events, and clearing
        // loopThread makes run() leave its event loop. Resources and the handler are released
        // before the MIDlet is destroyed.
        if (newState == 3) {
            if (state == 4) {
                return;
            } else {
                state = 4;
                loopThread = null;
                ResourceArchive.clear();
                if (handler != null) {
                    handler.release();
                }

                midlet.notifyDestroyed();
            }
        }

        // Start, pause and resume all force a full repaint, restart frame timing and drop key
        // state, so keys held across the change are seen as released. Other codes such as 5 do
        // nothing here.
        if (newState == 0 || newState == 1 || newState == 2) {
            needsRepaint = true;
            resetTiming = true;
            resetKeyStates();
        }

    }

    /**
     * 画布隐藏通知
     */

    public final void hideNotify() {
        // Hide is not acted on here; it is queued as event 1 for the loop thread.
        handleEvent(1);
    }

    /**
     * 画布显示通知
     */

    public final void showNotify() {
        handleEvent(2);
        // shown is set after the event. The very first show is therefore dropped by handleEvent,
        // because state is not yet 3, and only releases the waiting run().
        shown = true;
    }

    /**
     * 处理事件（显示/隐藏/状态变更）
     *
     * @param event 事件类型
     */
    public final void handleEvent(int event) {
        // Nothing is processed after the game has exited.
        if (state == 4) {
            return;
        }

        if (event == 3) {
            onStateChange(event);
            return;
        }

        // Show and hide are dropped until run() sets state 3. After that only the latest event and
        // its time are kept, written under the loop thread's monitor, which run() also locks.
        if (event == 1 || event == 2) {
            if (state != 3) {
                return;
            }

            if (loopThread == null) {
                pendingEvent = event;
                eventTime = System.currentTimeMillis();
                return;
            }

            Thread thread = loopThread;
            synchronized (thread) {
                pendingEvent = event;
                eventTime = System.currentTimeMillis();
            }

            return;
        }

        // Any other code goes straight to onStateChange on the calling thread.
        onStateChange(event);
        return;
    }

    /**
     * 打开平台URL（如调用浏览器）
     *
     * @param url 要打开的URL
     * @return 成功返回true，失败返回false
     */
    public final boolean openPlatformUrl(String url) {
        return requestUrl(url);
    }

    private boolean requestUrl(String url) {
        boolean result = true;
        if (handler != null) {
            // The handler is stopped before the platform request is made.
            handler.stop();
        }

        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served, so the game shuts down through event 3. An exception yields false.
            if (midlet.platformRequest(url)) {
                handleEvent(3);
            }
        } catch (Throwable t) {
            result = false;
        }

        return result;
    }

    /**
     * 游戏主循环线程
     */

    public final void run() {
        // Nothing runs until showNotify has fired at least once, polled every 50 ms.
        while (!shown) {
            sleepMillis(50);
        }

        if (!initialized) {
            initLayout();
        }

        // Setting state 3 enables show and hide handling. onStateChange(0) then resets timing,
        // keys and repaint for the first frame.
        state = 3;
        onStateChange(0);

        while (state != 4) {
            // Any pending event pauses the game first, only once, with the handler stopped.
            while (pendingEvent != -1) {
                if (currentState != 1) {
                    if (handler != null) {
                        handler.stop();
                    }

                    onStateChange(1);
                    currentState = 1;
                }

                Thread thread = loopThread;
                if (thread == null) {
                    break;
                }

                synchronized (thread) {
                    // A hide is consumed at once; the game stays paused until a show arrives.
                    if (pendingEvent == 1) {
                        pendingEvent = -1;
                    }
                }

                // A show first waits until the canvas is actually visible, then until 750 ms have
                // passed since the latest show or hide, checking every 250 ms. A newer event
                // resets eventTime and restarts the wait.
                while (pendingEvent == 2 && !isShown()) {
                    sleepMillis(50);
                }

                while (pendingEvent == 2 && isShown()) {
                    if ((int) (System.currentTimeMillis() - eventTime) < 750) {
                        sleepMillis(250);
                    } else {
                        // The event is checked again under the lock because the UI thread may have
                        // replaced it, and continue re-tests the loop condition. Resuming calls
                        // onStateChange(2) and then 5.
                        synchronized (thread) {
                            if (pendingEvent != 2) {
                                continue;
                            }

                            pendingEvent = -1;
                        }

                        if (handler != null) {
                            handler.stop();
                        }

                        onStateChange(2);
                        currentState = 2;
                        onStateChange(5);
                    }
                }
            }

            if (isShown()) {
                GameCanvasBase canvas = this;
                long currentTime = System.currentTimeMillis();
                // After a state change or a hidden period, the time gap is not counted and the
                // error starts at 0.
                if (canvas.resetTiming) {
                    canvas.resetTiming = false;
                    canvas.timeError = 0;
                } else {
                    int elapsed;
                    // targetTime is elapsed raised to at least minDelay, so deltaTime is how much
                    // the frame ran short: elapsed 4 with minDelay 10 gives 6, and elapsed 30
                    // gives 0. Each step is clamped to ±250 and the total to ±500.
                    int targetTime = elapsed = (int) (currentTime - canvas.lastFrameTime);
                    // 如果当前时间与上一帧时间的差小于最小延迟，则使用最小延迟
                    if (elapsed < canvas.minDelay) {
                        targetTime = canvas.minDelay;
                    }
                    // 如果当前时间与上一帧时间的差小于0，则使用0
                    if (elapsed < 0) {
                        elapsed = 0;
                    }
                    // 计算时间误差
                    int deltaTime;
                    if ((deltaTime = targetTime - elapsed) > 250) {
                        deltaTime = 250;
                    } else if (deltaTime < -250) {
                        deltaTime = -250;
                    }
                    // 累加时间误差
                    canvas.timeError += deltaTime;
                    // 限制时间误差
                    if (canvas.timeError > 500) {
                        canvas.timeError = 500;
                    } else if (canvas.timeError < -500) {
                        canvas.timeError = -500;
                    }

                    // Once more than 40 ms of shortfall has built up, the loop sleeps one eighth
                    // of the adjusted error. It then subtracts the real time since the last frame,
                    // measured after the sleep.
                    if (canvas.timeError > 40) {
                        canvas.timeError -= -elapsed;
                        sleepMillis(canvas.timeError / 8);
                        int slept = Math.max((int) ((currentTime = System.currentTimeMillis()) - canvas.lastFrameTime), 0);
                        canvas.timeError -= slept;
                    }
                }

                // The stamp is taken after any sleep, so the next gap is measured from here.
                canvas.lastFrameTime = currentTime;
                updateGame();
                // updateGame or the handler may end the game; returning at once avoids drawing
                // after shutdown.
                if (state == 4) {
                    return;
                }

                if (handler != null && isShown()) {
                    handler.run();
                }

                if (state == 4) {
                    return;
                }

                if (isShown()) {
                    // needsClear latches the repaint request for this frame. If no Graphics is
                    // available, the request is put back for the next frame.
                    needsClear = needsRepaint;
                    needsRepaint = false;
                    Graphics graphics = getGraphics();
                    canvas = this;
                    if (graphics == null) {
                        canvas.needsRepaint = true;
                    } else {
                        // Bars and translation are only needed when the view is smaller than the
                        // 176 by 205 canvas.
                        boolean isScaled = !(176 == canvas.viewWidth && 205 == canvas.viewHeight);
                        if (isScaled) {
                            if (canvas.needsClear) {
                                // Bar size is half the unused space rounded up. For a view 195
                                // high, (205-195+1)>>>1 = 5, painted black at the bottom, plus a
                                // top bar when offsetY is positive. Columns are handled the same
                                // way.
                                int barSize = (205 - canvas.viewHeight + 1) >>> 1;
                                graphics.setColor(-16777216);
                                if (barSize > 0) {
                                    if (canvas.offsetY > 0) {
                                        graphics.fillRect(0, 0, 176, canvas.offsetY);
                                    }

                                    graphics.fillRect(0, 205 - barSize, 176, barSize);
                                }

                                if ((barSize = (176 - canvas.viewWidth + 1) >>> 1) > 0) {
                                    if (canvas.offsetX > 0) {
                                        graphics.fillRect(0, canvas.offsetY, canvas.offsetX, canvas.viewHeight);
                                    }

                                    graphics.fillRect(176 - barSize, canvas.offsetY, barSize, canvas.viewHeight);
                                }
                            }

                            // After translating and clipping to the view, drawFrame always sees
                            // coordinates from 0,0 to viewWidth,viewHeight.
                            graphics.translate(canvas.offsetX, canvas.offsetY);
                        }

                        graphics.setClip(0, 0, canvas.viewWidth, canvas.viewHeight);
                        drawFrame(graphics);
                    }

                    // Copies the off-screen buffer to the display, even when no Graphics was
                    // available this frame.
                    flushGraphics();
                }
            } else {
                // While hidden, the loop idles at 100 ms and marks timing for reset so the idle
                // time is not treated as a slow frame.
                sleepMillis(100);
                resetTiming = true;
            }

            Thread.yield();
        }
    }

    static {
        // The slot index is the logical key used by the key queries; entries left at 0 are
        // unmapped. Negative values are device key codes.
        keyCodeMap = new int[64];
        GameCanvasBase.keyCodeMap[1] = -1;
        GameCanvasBase.keyCodeMap[2] = -3;
        GameCanvasBase.keyCodeMap[3] = KEY_POUND;
        GameCanvasBase.keyCodeMap[5] = -4;
        GameCanvasBase.keyCodeMap[6] = -2;
        GameCanvasBase.keyCodeMap[8] = -5;
        GameCanvasBase.keyCodeMap[9] = -10;
        GameCanvasBase.keyCodeMap[10] = KEY_STAR;

        // Slots 16 to 25 hold the digit keys 0 to 9.
        for (int i = 0; i < 10; ++i) {
            GameCanvasBase.keyCodeMap[i + 16] = KEY_NUM0 + i;
        }

        GameCanvasBase.keyCodeMap[27] = -6;
        GameCanvasBase.keyCodeMap[29] = -7;
    }
}
