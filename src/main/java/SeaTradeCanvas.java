/*
 * Runs a port-trading and naval-battle game on a 128x128 area centred on a Nokia full-screen
 * canvas. A thread started from showNotify loops in run(). Each pass advances the menu and dialog
 * machine in state, and in state 40 hands over to updateGame, which advances the in-game scene
 * machine. The pass then repaints, spins until paint clears repaintPending, and sleeps out
 * frameDelay. Key callbacks only record lastKey, heldDirection and pendingDirection, and the next
 * handleInput or updateGame pass consumes them. Nearly all data is static and shared, and scratch
 * fields such as loopIndex and tmp are reused by many methods.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * 主游戏画布类 - 负责整个游戏的主循环、渲染、输入处理和游戏逻辑管理
 *
 * 功能概述：
 *   - 管理游戏主循环、场景切换和渲染
 *   - 处理用户输入（软键和方向键）
 *   - 实现商业、冶铁业、造船业的逻辑
 *   - 处理航海事件和战斗
 *   - 管理船只和舰队
 *   - 处理存档和配置
 *
 * 状态机设计：
 *   - 使用 state 变量控制菜单和对话框流程
 *   - 使用 scene 变量控制游戏场景（港口、航行、战斗等）
 */
public class SeaTradeCanvas extends FullCanvas implements Runnable, CommandListener {
    // 游戏区域尺寸
    public static final int WIDTH = 128;
    /**
     * The game area is always 128x128. The constructor centres it through originX and originY, and
     * nearly all drawing offsets are relative to its top-left corner.
     */
    public static final int HEIGHT = 128;

    /**
     * Created once by initSound in state 0 and re-initialised with new tune data on every
     * playSound call. playSound and the exit item both stop it first, so only one tune plays at a
     * time.
     */
    private static Sound sound;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Holds the tune last chosen by playSound. It is passed to Sound.init with format 1, so any
     * new sound id must supply data in that same format.
     */
    private static byte[] soundData;
    /**
     * Small plain system font. The constructor copies it into gameFont, and paint sets gameFont on
     * the Graphics before and after drawing, so every state draws text at this size; rowHeight 12
     * is laid out for it.
     */
    private static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font gameFont;

    // 绘制锚点
    private static final int ANCHOR_TOP_LEFT = 20;
    /**
     * These values equal the MIDP anchors TOP|LEFT, TOP|HCENTER, TOP|RIGHT and HCENTER|VCENTER. A
     * bare 20, 17, 24 or 3 passed to drawImage or drawString below therefore means the same
     * anchor.
     */
    private static final int ANCHOR_TOP_CENTER = 17;
    private static final int ANCHOR_TOP_RIGHT = 24;
    private static final int ANCHOR_CENTER = 3;

    // 颜色常量
    private static final int COLOR_TITLE = 14082840;  // 对话框标题文字颜色
    /**
     * COLOR_TITLE colours dialog titles in drawDialogFrame. COLOR_TEXT colours menu rows, building
     * screens and message-box text.
     */
    private static final int COLOR_TEXT = 13016683;   // 主要文字颜色
    private static final int COLOR_BLACK = 0;

    // 游戏区域在屏幕上的左上角
    private static int originX;
    /**
     * Set once in the constructor. Most draw calls add originX and originY, so the fixed pixel
     * offsets elsewhere assume the 128x128 layout.
     */
    private static int originY;
    /**
     * Created during the state 0 initialisation. randomInt depends on it, so no random-using path
     * may run before that pass.
     */
    private static Random random;
    /**
     * Used to destroy the application from the exit item and to read the HTTP reply in fetchUrl.
     */
    private static SMIDlet midlet;
    /**
     * The sound item is index 2 here and index 3 in gameMenuItems; its on/off text is appended
     * when drawn. handleInput selects by these indexes, so the order matters.
     */
    private static final String[] mainMenuItems = {
            "开始游戏",  // Start Game
            "载入进度",  // Load Progress
            "音效:",     // Sound:
            "游戏帮助",  // Game Help
            "客服信息",  // Customer Service
            "上传成绩",  // Upload Score
            "退出游戏"   // Exit Game
    };

    // 游戏中菜单项
    private static final String[] gameMenuItems = {
            "返回游戏",  // Return to Game
            "保存进度",  // Save Progress
            "载入进度",  // Load Progress
            "音效:",     // Sound:
            "游戏帮助",  // Game Help
            "客服信息",  // Customer Service
            "结束游戏"   // End Game
    };

    // 难度等级
    private static final String[] difficultyNames = {
            "容易",  // Easy
            "中等",  // Medium
            "困难"   // Hard
    };

    // 航海目的海域
    private static final String[] seaAreaNames = {
            "北海",    // North Sea
            "地中海",  // Mediterranean
            "大西洋",  // Atlantic
            "北非",    // North Africa
            "南非",    // South Africa
            "北美洲",  // North America
            "印度",    // India
            "南美洲",  // South America
            "东方",    // East
            "大洋洲"   // Oceania
    };

    /**
     * Fifty entries, five per sea area in seaAreaNames order. Entry tier * 5 + n is the n-th event
     * of that area, and eventEffects uses the same index.
     */
    private static final String[] eventTexts = {
            "碰到海盗了，遭到攻击了，倒霉！损失100G。",  // Pirates! Lost 100G.
            "在海上救到一个商人，他感谢你，给您600G。",  // Rescued a merchant, got 600G.
            "从海里找到一个宝箱，得到500G。",  // Found a treasure chest, got 500G.
            "海上生活真是丰富多彩。",  // Sea life is colorful.
            "通过海峡，来到大西洋。",  // Passed the strait, entered the Atlantic.
            "碰到鲨鱼的攻击，船被咬烂了！损失200G。",  // Shark attack! Lost 200G.
            "地中海中怎么到处都是海盗呀，受到攻击，损失300G。",  // Too many pirates in Mediterranean, lost 300G.
            "从海里找到一个宝箱，得到500G。",  // Found a treasure chest, got 500G.
            "从雅典带回美术品贩卖，赚到1500G。",  // Sold artworks from Athens, got 1500G.
            "看到海里的海中怪兽，真是大啊？",  // Saw a giant sea monster.
            "碰到了珊瑚群，船只受到了损坏，损失300G。",  // Hit coral reef, lost 300G.
            "发现了一个岛屿，受到当地人攻击，损失500G。",  // Island attacked by natives, lost 500G.
            "遇到旅者，他指引了一条新海道，发现了1500G。",  // Met traveler, found new route, found 1500G.
            "碰到海盗，您击败了他们，得到500G。",  // Defeated pirates, got 500G.
            "运气太好了，我们看到了美人鱼。",  // Lucky! Saw mermaids.
            "海上升起了大雾，损失了400G。",  // Fog, lost 400G.
            "击沉了一艘贩卖黑奴的船只，您拯救了黑奴，并得到了2000G。",  // Saved slaves, got 2000G.
            "带回了砂糖的物种，受到商会奖赏3000G。",  // Brought sugar, got 3000G.
            "找到了传说中的胡夫金字塔。",  // Found the pyramid of Khufu.
            "发现世界最大的沙漠撒哈拉。",  // Discovered Sahara desert.
            "您来到了圣乔治被当地人骗走了500G。",  // Arrived in St. George, cheated of 500G.
            "在开普敦廉价收购了一批黄金，回来卖给商会赚了2000G。",  // Bought gold cheaply in Cape Town, sold for 2000G.
            "受到当地群众的欢迎。",  // Welcomed by locals.
            "我们从来没有见过这么美丽的日出。",  // Most beautiful sunrise ever seen.
            "胜利女神在您的前方招手。",  // Victory goddess waving.
            "在圣地亚哥投资失败，损失1000G。",  // Santiago investment failed, lost 1000G.
            "被当地印第安人打劫，损失2500G。",  // Robbed by Indians, lost 2500G.
            "帮助部落首长从强盗手中救回女儿，得到5000G报酬。",  // Saved chief's daughter, got 5000G.
            "带回当地特产交给伦敦的商会，得到5000G奖赏。",  // Brought local products to London, got 5000G.
            "发现了巴拿马。",  // Discovered Panama.
            "受到葡萄牙商会的威胁，交给了他们1000G。",  // Threatened by Portuguese, paid 1000G.
            "从卡利卡特带回了红宝石贩卖，赚了8000G。",  // Sold rubies from Calicut, got 8000G.
            "伦敦已经不流行养猎豹，这下惨了。做生意损失2000G。",  // Cheetah market collapsed in London, lost 2000G.
            "发现了加尔各答。",  // Discovered Calcutta.
            "发现了泰姬陵。",  // Discovered Taj Mahal.
            "受到西班牙舰队的袭击，损失2000G。",  // Attacked by Spanish fleet, lost 2000G.
            "在里约热内卢贩卖武器，赚到了9000G。",  // Sold weapons in Rio, got 9000G.
            "土著人吃了您的手下，拿出抚恤金1000G。",  // Paid 1000G compensation for crew.
            "为了救助贫苦人们，您施舍给他们1000G。",  // Donated 1000G to the poor.
            "发现了库马纳。",  // Discovered Cumana.
            "发现一群小矮人，原来您到了日本，他们抢劫了您3000G。",  // Reached Japan, robbed of 3000G.
            "马可波罗书中的中国，终于来到了。中国国主称赞了您的勇气，奖赏您10000G。",  // Reached China, got 10000G.
            "帮助中国皇帝消灭了倭寇，得到5000G奖赏。",  // Helped the Chinese emperor against pirates, got 5000G.
            "来到了大家向往的东方国度。",  // Reached the Eastern country.
            "天哪！这就是东方的奇迹万里长城吗？",  // Wow! This is the Great Wall?
            "带回当地特产交给商会，得到3000G奖赏。",  // Brought local products, got 3000G.
            "土著人又吃了您的手下，损失4000G。",  // Lost 4000G to natives.
            "发现了复活节小岛，真是太神秘了。",  // Discovered Easter Island, so mysterious.
            "全世界的海域都去过了，接下来去哪呀！",  // Been everywhere, where to next?
            "真是太好了，土著人给您赔礼，送了6000G。"  // Natives apologised with 6000G.
    };

    // 事件结果 {声望增加, 资金变化, 探险地图上遮盖区域的 x, y, 宽, 高}
    private static final int[][] eventEffects = {
            {3, -100, 57, 16, 13, 18},
            {10, 600, 57, 0, 13, 16},
            {3, 500, 70, 0, 11, 34},
            {3, 0, 44, 0, 13, 16},
            {3, 0, 44, 16, 13, 18},
            {3, -200, 48, 34, 7, 12},
            {3, -300, 55, 34, 6, 12},
            {3, 500, 61, 34, 7, 12},
            {3, 1500, 68, 34, 6, 12},
            {10, 0, 74, 34, 7, 12},
            {3, -300, 41, 34, 7, 12},
            {3, -500, 32, 34, 9, 12},
            {10, 1500, 32, 46, 11, 5},
            {10, 500, 32, 51, 11, 5},
            {3, 0, 32, 56, 11, 5},
            {3, -400, 43, 46, 10, 18},
            {10, 2000, 53, 55, 14, 9},
            {10, 3000, 67, 55, 14, 9},
            {10, 0, 67, 46, 14, 9},
            {10, 0, 53, 46, 14, 9},
            {3, -500, 53, 64, 14, 15},
            {10, 2000, 53, 79, 14, 14},
            {10, 0, 67, 64, 14, 15},
            {10, 0, 53, 93, 36, 15},
            {30, 0, 67, 79, 14, 14},
            {3, -1000, 15, 34, 17, 12},
            {3, -2500, 15, 46, 17, 15},
            {30, 5000, 0, 34, 15, 27},
            {10, 5000, 22, 0, 22, 34},
            {50, 0, 0, 0, 22, 34},
            {3, -1000, 81, 79, 16, 14},
            {10, 8000, 81, 64, 16, 15},
            {3, -2000, 81, 57, 16, 7},
            {10, 0, 81, 44, 9, 13},
            {30, 0, 90, 44, 7, 13},
            {3, -2000, 43, 64, 10, 44},
            {30, 9000, 22, 61, 21, 18},
            {3, -1000, 0, 79, 43, 14},
            {10, -1000, 0, 93, 43, 15},
            {10, 0, 0, 61, 22, 18},
            {3, -3000, 105, 25, 23, 19},
            {30, 10000, 97, 44, 31, 20},
            {30, 5000, 105, 0, 23, 25},
            {10, 0, 81, 0, 24, 25},
            {50, 0, 81, 25, 24, 19},
            {50, 3000, 113, 64, 15, 15},
            {30, -4000, 113, 79, 15, 14},
            {10, 0, 97, 64, 16, 15},
            {30, 0, 97, 79, 16, 14},
            {10, 6000, 89, 93, 39, 15}
    };

    // 酒吧可雇用的水手 {职业, 能力, 台词}
    private static final String[][] sailors = {
            {"水手长", "舰队攻击+15", "我将为您训练水手"},
            {"提督", "舰队攻击+30", "舰队没有长官是不行的"},
            {"铁匠", "造船业每月+1", "天天打铁,天天吃饭"},
            {"工匠", "造船业每月+3", "我知道造船的秘密"},
            {"冒险家", "航海费用-100", "怎么通过海峡,我最清楚"},
            {"绘图师", "航海费用-300", "理想是周游世界"},
            {"商人", "月收入+100G", "给我一个机会,还您一个宝藏"},
            {"海盗", "月收入+500G", "让您看看“黑胡子”的利害"}
    };

    // 船只类型数据
    private static final String[][] shipTypes = {
            {"轻木帆船", "小型的帆船，最基本的出海船只"},       // Small sailing boat
            {"多桅三角船", "出海轻快帆船，哥伦布乘坐过"},      // Fast coastal ship
            {"武装帆船", "加火炮的轻快帆船，攻击力强"},        // Light combat ship
            {"武装快船", "有数十门火炮的海港巡逻船"},          // Heavily armed patrol ship
            {"铁甲重炮舰", "日本铁甲舰，速度慢，防御强"},      // Ironclad warship
            {"中国大帆船", "中国元宝船。船体结实防御力好"},    // Chinese treasure ship
            {"威尼斯炮舰", "威尼斯人发明的大型重火力炮舰"},    // Venetian gunship
            {"阿拉伯战舰", "阿拉伯大型战舰，战斗力强"},        // Arabian warship
            {"西班牙战舰", "2层甲板200门火炮的海上城堡"},      // Spanish fortress ship
            {"北海战列舰", "挪威海盗船，速度攻击公认第一"}     // North Sea battleship
    };

    // 船只数据 {攻击力, 耐久度, 价格}
    private static final int[][] shipStats = {
            {15, 100, 300},
            {30, 250, 500},
            {35, 300, 1000},
            {40, 400, 2000},
            {55, 550, 3000},
            {70, 700, 4000},
            {90, 900, 5500},
            {110, 1100, 7000},
            {160, 2000, 10000},
            {250, 3500, 15000}
    };

    // 敌国舰队数据 {船型, 总耐久度, 总战斗力}（从弱到强）
    // Enemy fleet data (from weak to strong)
    private static final int[][] enemyFleets = {
            {4, 10000, 900},  // 法国 (France)
            {6, 11500, 1000}, // 英国 (Britain)
            {8, 14000, 1200}, // 荷兰 (Holland)
            {9, 17500, 1250}, // 西班牙 (Spain)
            {9, 20000, 1500}  // 葡萄牙 (Portugal)
    };

    // 港口画面中各建筑名称的位置
    private static final int[][] buildingLabelPositions = {
            {65, 33},  // 总督
            {87, 62},  // 船厂
            {1, 70},   // 酒吧
            {70, 8},   // 码头
            {1, 10}    // 国会
    };

    // 水手雇用效果 {数值, 类型, 费用}
    // 类型: 0=舰队攻击, 1=造船业每月, 2=航海费用, 3=月收入
    private static final int[][] hireEffects = {
            {15, 0, 1000},
            {30, 0, 3000},
            {1, 1, 1000},
            {3, 1, 3000},
            {-100, 2, 1000},
            {-300, 2, 3000},
            {100, 3, 1000},
            {500, 3, 3000}
    };

    // 炮弹飞行弧线的高度偏移
    private static final byte[] shellArcOffsets = {0, -3, -6, -8, -10, -12, -13, -14, -15, -14, -13, -12, -10, -8, -6, -3, 0};

    // 命中数表（按船只数量和瞄准偏差）
    private static final byte[][] hitTable = {
            {0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0},        // 1艘船 (1 ship)
            {0, 0, 1, 1, 2, 2, 2, 1, 1, 0, 0},         // 2艘船 (2 ships)
            {0, 0, 1, 2, 3, 3, 3, 2, 1, 0, 0},         // 3艘船 (3 ships)
            {0, 1, 2, 3, 3, 4, 3, 3, 2, 1, 0},         // 4艘船 (4 ships)
            {0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0}          // 5艘船 (5 ships)
    };

    // 敌人名称
    // Enemy names
    private static final String[] enemyNations = {
            "法国",    // France
            "英国",    // Britain
            "荷兰",    // Holland
            "西班牙",  // Spain
            "葡萄牙"   // Portugal
    };
    // 文本行数组
    public static Vector messageLines;
    /**
     * Its meaning depends on the state. In the auto-scrolling text of states 4 and 16 it is a
     * pixel offset that grows each frame. In message boxes it is the first visible line. In the
     * tavern (3 rows) and ship purchase list (5 rows) it is the top row of the visible window.
     * Code that switches between these uses resets it.
     */
    private static int scrollOffset;
    /**
     * Set to 12 in the constructor. Text lines advance by rowHeight + 1, and visibleRows is
     * derived from it in state 0: (128 - 32) / 13 = 7 rows.
     */
    private static int rowHeight;
    /**
     * Cursor row shared by every menu and scene. It also carries meaning across scenes: on ship
     * detail pages it is the fleet slot or ship type shown. During a nation battle it stays the
     * chosen nation, whose flag is drawn and whose bit is set in defeatedMask on victory, so
     * battle code must leave it untouched.
     */
    private static int selectedIndex;
    /**
     * Number of rows the cursor can reach. Moving past either end wraps: for example, up from row
     * 0 with itemCount 4 lands on row 3.
     */
    private static int itemCount;

    // 状态机变量
    public static int state;
    /**
     * Detects the first frame spent in a state. Several states compare previousState with state to
     * run their entry code once, then set the two equal. Assigning it elsewhere can repeat or skip
     * that entry code.
     */
    public static int previousState;
    /**
     * In-game sub-state, read only while state is 40. 0 is the port; 10-27 are the buildings and
     * their pages; 35-37 the voyage; 40-45 the end of a month; 50-55 a battle; 60 the victory
     * text.
     */
    private static int scene;

    // 输入状态
    private static byte heldDirection;
    /**
     * heldDirection stays set from keyPressed until keyReleased and drives auto-repeat.
     * pendingDirection is set once per fresh press and cleared by the first consumer, so a quick
     * tap still moves exactly one step. Values are -2 up, -1 left, 1 right and 2 down.
     */
    private static byte pendingDirection;

    // 绘制状态
    private static boolean redrawNeeded;
    private static boolean paused;
    /**
     * hideNotify sets paused, and run() then returns after setting threadDone. showNotify starts a
     * new loop thread only when threadDone is set, so a new loop starts only after the previous
     * one has exited.
     */
    private static boolean threadDone;
    /**
     * The loop raises this before calling repaint, and paint clears it at its end, or at once
     * while paused. The loop spins on it, and volatile makes the UI thread's write visible to the
     * loop thread.
     */
    private static volatile boolean repaintPending;

    // 音频状态
    private static boolean musicOn;
    private static boolean soundOn;
    /**
     * Only musicOn gates playback in playSound. soundOn and vibrationOn are only stored in, and
     * restored from, bits 1 and 2 of the settings record.
     */
    private static boolean vibrationOn;

    // 游戏状态
    private static boolean gameStarted;
    /**
     * Raised when a title screen or dialog waits for a key. keyPressed clears it on any key except
     * up and down in states 9 and 17, which scroll instead. The dialog states then leave on their
     * next frame.
     */
    private static boolean dialogPending;

    // 时间循环
    private static int frameDelay;
    /**
     * Counts frames a direction has been held. Menus and dialogs toggle it between 0 and 1 to
     * repeat every other frame. updateGame increments it and starts repeating on the second frame.
     * The parliament and fee screens switch from 100 G to 300 G steps once it passes 3.
     */
    private static int repeatCount;
    /**
     * Last soft or select key seen by keyPressed, stored as a byte. -22 means back, and -21 opens
     * the menu in the port; -10, -21 and KEY_NUM5 act as select elsewhere. handleInput and
     * updateGame clear it after every pass, so each press acts once.
     */
    private static byte lastKey;
    /**
     * Percentage shown by the loading bar in state 100. The bar width is progress * 76 / 100, so
     * 50 gives 38 pixels.
     */
    private static byte progress;

    // 帧率控制
    public static long frameIntervalMs;
    /**
     * frameStartTime is taken at the top of each loop pass, and frameTime measures how long that
     * pass took. The sleep only pads the frame up to frameDelay, so a pass slower than frameDelay
     * is followed at once by the next.
     */
    private static long frameStartTime;
    private static long frameTime;

    // 借用变量（为了节省内存而复用）
    // 注意：这些变量会在不同上下文中使用 - 永远不要假设它们的值在多个操作之间持久
    private static int loopIndex;
    /**
     * These scratch fields are shared by unrelated methods. countShips and the fleet totals loop
     * on loopIndex, so calling them inside another loop on loopIndex would overwrite the outer
     * counter.
     */
    private static int innerIndex;
    private static int tmp;
    private static int tmpX;
    private static int tmpY;
    private static int drawX;
    private static int drawY;
    private static int endX;
    private static int endY;

    // 切换动画与剪切区域
    private static int viewportX;
    private static int viewportY;
    private static int viewportW;
    private static int viewportH;
    /**
     * The viewport rectangle limits every setClipRect call. During a wipe it is one 32x32 tile of
     * a 4x4 grid and transitionFrames counts down from 16. At 0 the viewport covers the whole game
     * area again.
     */
    private static int transitionFrames;

    /**
     * Reused for whichever full background the current screen needs: logo, title, port, water,
     * map, voyage or ending. Code sets it to null before loading a replacement so the old bitmap
     * can be reclaimed first.
     */
    public static Image backgroundImage;
    private static Image titleBorderImage;
    private static Image sideBorderImage;
    private static Image menuBorderImage;
    private static Image resImage;
    /**
     * Strip with one cell per ship type. Type t is drawn by shifting the image left by (t - 1) *
     * 30 under a 30x30 clip. The voyage reloads this field with a different strip of 56-pixel
     * cells, so every scene reloads the file it needs before drawing.
     */
    private static Image shipImage;
    private static Image headImage;
    private static Image titleImage;
    private static Image shipBorderImage;
    private static Image seagullImage;
    private static Image manImage;
    /**
     * Digit strip used by drawNumber, with 8-pixel cells in order from 0.
     */
    private static Image numberImage;
    private static Image horizonImage;
    private static Image coinImage;
    private static Image flagImage;
    /**
     * Button strip sampled in 15-pixel cells by shifting the image left. The offset picks the
     * icon: 90 is the cursor drawn beside the selected row, while 30, 60 and 75 are used for the
     * soft-key hints and list arrows.
     */
    private static Image buttonImage;
    private static Image fontImage;
    private static Image bombImage;
    private static Image boomImage;

    private static final int TRANSFER_STEP = 100;
    private static final int MIN_VOYAGE_COST = 100;
    /**
     * Investment and fee adjustments move 100 G per step, or 300 G once the key has repeated more
     * than 3 times. A voyage needs a fee of at least 100 G.
     */
    private static final int FAST_TRANSFER_STEP = 300;

    /**
     * Starts as the default text set in state 0. It is replaced by the settings record, the name
     * box (at most 4 characters) or a loaded save. Saves store it at 2 bytes per character in a
     * 20-byte field.
     */
    private static String captainName;
    /**
     * Sent with the score upload. commandAction accepts it only at exactly 11 characters and
     * stores it in the settings record.
     */
    private static String phoneNumber;
    /**
     * Encodes the date as yearOffset * 100 + month, displayed as year yearOffset + 1215. resetGame
     * starts it at 3, shown as 1215, month 3. Ending month 12 makes 13, which the rollover turns
     * into 101, the next year's month 1.
     */
    private static int gameDate;
    /**
     * Step size for the current investment or fee adjustment. It is capped at the money available,
     * rounded down to 100.
     */
    private static int transferAmount;
    /**
     * Player funds in G. applyIncome caps them at 9999999 and raises negatives to 0, and a voyage
     * event loss is also floored at 0.
     */
    private static int money;
    /**
     * Reputation sets the rank through getRankTitle and adds one score point per point. Voyage
     * events are its only source of increase.
     */
    private static int reputation;
    private static int voyageCostBonus;
    private static int incomeBonus;
    private static int fleetAttackBonus;
    /**
     * These fields hold the summed hire bonuses. voyageCostBonus is 0 or negative and is refunded
     * at departure. incomeBonus adds to monthly money, fleetAttackBonus to getFleetPower, and
     * shipbuildingBonus to the monthly shipbuilding growth.
     */
    private static int shipbuildingBonus;

    // 经济和资源
    private static int financeValue;
    private static int shipbuildingValue;
    /**
     * Industry levels, each kept within 0..999 by applyIncome and applyLosses. Finance sets
     * monthly income at 10 G per level. Shipbuilding and armament decide how many ship types
     * countShipTypesOnSale unlocks.
     */
    private static int armamentValue;
    /**
     * Bit n is set once nation n of enemyNations is beaten. All five bits together (31) end the
     * game.
     */
    private static int defeatedMask;
    /**
     * Months left in the pirate raid cycle. It starts at 21, and at a year change it is refilled
     * to 24 once spent. When it reaches 12 a raid month is drawn, and the raid strikes when it
     * equals enemyAttackFlag.
     */
    private static int raidCountdown;
    /**
     * Bit n set means row n of sailors has been hired.
     */
    private static int hiredMask;
    /**
     * Fee set on the voyage screen, from 0 to 5000 in steps of 100. It leaves money as it is
     * raised, is refunded when backing out, and picks the sea area through getTier.
     */
    private static int voyageCost;

    // 港口画面动画状态
    private static int gullX;
    private static int gullY;
    private static int gullDirection;
    private static int gullStartY;
    private static int gullEndY;
    private static int gullDuration;
    private static int gullElapsed;
    private static int gull2X;
    private static int gull2Y;
    private static int gull2Direction;
    private static int gull2StartY;
    private static int gull2EndY;
    private static int gull2Duration;
    private static int gull2Elapsed;
    /**
     * 0 means no raid is scheduled. 1..6 is the countdown value at which the raid strikes. -1
     * marks a raid battle in progress, which makes the battle screen show a portrait instead of a
     * nation flag.
     */
    private static int enemyAttackFlag;

    // 船只和舰队阵列
    private static int[] shipTypeIndex;
    /**
     * Per-slot current durability of the five fleet slots. shipTypeIndex holds type + 1, so 0
     * marks an empty slot whose health is ignored.
     */
    private static int[] shipHealth;
    private static int financeMoney;
    private static int shipbuildingMoney;
    /**
     * Money put into each industry this month; applyIncome converts these sums and zeroes them.
     * The saved copies snapshot them, together with money, on entering parliament, so the back key
     * can undo the whole visit.
     */
    private static int armamentMoney;
    private static int savedFinanceMoney;
    private static int savedShipbuildingMoney;
    private static int savedArmamentMoney;
    private static int savedMoney;
    /**
     * raidFleetPower and raidFleetDurability are the total power and durability of the next pirate
     * raid fleet.
     */
    private static int raidFleetPower;
    private static int raidFleetDurability;
    /**
     * 0 while the player fires and 1 while the enemy fires. It flips after each volley, so at
     * scene 55 it names the side that fired last.
     */
    private static int battleMode;
    private static int[] enemyShipTypeIndex;
    private static int[] enemyShipPower;
    /**
     * Enemy fleet in the same five-slot layout as the player's. Power is stored per ship because
     * nation fleets and raids split a fleet total into five equal ships.
     */
    private static int[] enemyShipHealth;
    /**
     * While aiming, entry i is the defender slot that attacker slot i fires at, or -1. After a
     * volley resolves it is overwritten per defender slot, -1 if hit and 0 otherwise, and scene 53
     * reads that to place the explosions.
     */
    private static int[] targetMap;
    // 每个海域一项: 低4位为已经历过的事件数, 0x10 表示该海域全部事件都已经历过
    private static byte[] eventCounts;
    private static int moneyChange;
    private static int financeChange;
    private static int shipbuildingChange;
    /**
     * Deltas of the last applyIncome or applyLosses call after clamping. They are kept so the
     * report text shows what really changed.
     */
    private static int armamentChange;
    /**
     * Set when a voyage event pushes reputation into a new rank. Scene 37 shows the award once the
     * player is back in port, then clears it.
     */
    private static boolean rewardPending;
    /**
     * windDirection is 0..6 and firePower 0..10 from the gauge. hitCount counts the hits
     * of the last volley.
     */
    private static byte windDirection;
    private static byte firePower;
    private static byte hitCount;
    /**
     * General frame counter whose meaning follows the scene. It is the animation clock in the
     * port, the x position during the voyage and fleet entry, the 0..19 gauge phase in scene 51,
     * and the enemy's chosen aim during enemy volleys.
     */
    private static int frameCounter;
    /**
     * Step of the shell flight (0..16) in scene 52 and of the explosion (0..3) in scene 53. Both
     * scenes reset it to 0 when they finish.
     */
    private static int battleStep;

    // 更多游戏状态
    private static int score;
    /**
     * 0..2. It sets starting money and levels in resetGame and adds 1000 score points per level.
     */
    private static int difficulty;
    /**
     * Building highlighted in the port, 0..4 in the order of buildingLabelPositions. It wraps in
     * both directions.
     */
    private static int selectedMenuIndex;

    // UI状态管理
    private static String dialogText;
    /**
     * Frames left before a timed dialog closes itself: timeout / 100, because the dialog states
     * run 100 ms frames. For example, 3000 ms gives 30 frames. -1 never reaches 0, so the dialog
     * waits for a key.
     */
    private static int dialogTimer;
    /**
     * Text rows a message box shows at once, 7 with rowHeight 12.
     */
    private static int visibleRows;
    /**
     * State entered when the current dialog, message or pause screen finishes.
     */
    private static int returnState;

    // 输入对话框
    private static TextBox textBox;
    private static Command okCommand;
    /**
     * Starts at -1. When state 9 closes it goes to state 24 while this is negative; otherwise it
     * resets this to -1 and goes to state 2.
     */
    private static byte selectedAction;
    private static Command backCommand;

    /**
     * Connection and stream of the score upload. They are fields so fetchUrl's error path can
     * close them.
     */
    HttpConnection c;
    InputStream in;
    OutputStream out;

    /**
     * 从资源路径加载图片
     * @param resourcePath 资源路径（例如 "/first.png"）
     * @return 加载的 Image 对象，如果失败则返回 null
     */
    public static Image loadImage(String resourcePath) {
        // Every resource path gets the /res prefix. A missing or unreadable file yields null
        // rather than an exception, so the caller only sees the failure when it uses the image.
        try {
            return Image.createImage("/res" + resourcePath);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 初始化声音播放器
     */
    private void initSound() {
        // Creates the one Sound object. Its content is replaced by playSound's init call before
        // anything plays.
        sound = new Sound(0, 1L);
    }

    /**
     * 播放自定义音效
     * @param soundId 音效ID
     */
    private static void playSound(int soundId) {
        // Stops the current tune before checking musicOn. Even a muted call, or id 0, therefore
        // silences playback, and the sound toggles call playSound(0) for that.
        sound.stop();
        if (!musicOn) {
            return;
        }

        // Id 1 plays when a shell flight starts and id 2 when a voyage departs. Any other id
        // leaves soundData unchanged and plays nothing.
        switch (soundId) {
            case 1:
                soundData = new byte[]{2, 74, 58, 64, 4, 0, 21, 26, 90, -124, -24, -125, 16, 73, 106, 19, -94, 12, 64, 0};
                break;
            case 2:
                soundData = new byte[]{2, 74, 58, 64, 4, 0, 53, 26, -125, 16, 73, 24, 21, -127, -122, 21, -127, -122, 17, -127, 88, 24, -126, -120, -79, 38, 32, -94, 44, 73, 88, 24, -126, -120, -64, -85, 8, -64, -62, 0, 0};
                break;
        }

        // Errors from init or play are swallowed, so a device that rejects the data simply stays
        // silent.
        if (soundId > 0) {
            try {
                sound.init(soundData, 1);
                sound.play(soundId == 0 ? 0 : 1);
            } catch (Exception ignore){
            }
        }
    }

    /**
     * 构造函数 - 初始化游戏画布
     * @param midletInstance 主 MIDlet 实例
     */
    public SeaTradeCanvas(SMIDlet midletInstance) {
        // Starts in state 0 with previousState -1, so the first loop pass only records state 0 and
        // the second does the real initialisation. paused and threadDone start true so showNotify
        // can launch the loop.
        state = 0;
        previousState = -1;
        scene = 0;
        paused = true;
        threadDone = true;

        midlet = midletInstance;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // The shift applies to the difference: (screenWidth - 128) >> 1. A 176x208 screen gives
        // originX 24 and originY 40.
        originX = screenWidth - WIDTH >> 1;
        originY = screenHeight - HEIGHT >> 1;
        gameFont = defaultFont;
        rowHeight = 12;
        frameIntervalMs = 1000L;
        repaintPending = false;
        dialogPending = false;
        gameStarted = false;
        // Only the splash image is loaded here, because paint in state 0 draws it before any other
        // resource exists.
        backgroundImage = loadImage("/first.png");
        // Making the canvas current leads to showNotify once it is shown, and showNotify starts
        // the loop thread.
        SMIDlet.display.setCurrent(this);
    }

    /**
     * 显示对话框
     * @param title 对话框标题
     * @param message 对话框内容
     * @param timeout 超时时间（毫秒，-1表示无超时）
     * @param nextState 对话框关闭后的下一个状态
     */
    private static void showDialog(String title, String message, int timeout, int nextState) {
        // A null message switches straight to nextState without showing anything.
        if (message == null || message == "") {
            state = nextState;
        } else {
            dialogText = title;
            // Wraps the message into messageLines at the default width. State 17 draws it through
            // drawMessageBox with scrollOffset as the first visible line and dialogText as the
            // frame title.
            SMIDlet.wrapTextDefault(message);
            if (timeout >= 0) {
                // Example: the upload's "connecting" dialog passes 1 ms, which truncates to 0
                // frames. It is shown for one frame, then closes and moves on to state 61.
                dialogTimer = timeout / 100;
            } else {
                dialogTimer = -1;
            }
            state = 17;
            scrollOffset = 0;
            returnState = nextState;
        }
    }

    /**
     * 显示滚动文本
     */
    private static void showStatus(String message, int nextState) {
        // Wraps the text at 112 pixels and enters state 16, the auto-scrolling page. That page
        // returns to nextState when the text has scrolled off or back is pressed.
        SMIDlet.wrapText(message, 112);
        state = 16;
        scrollOffset = 0;
        returnState = nextState;
    }

    /**
     * 显示定时消息
     */
    private static void showTimedMessage(String message, int timeout, int nextState) {
        if (message == null || message == "") {
            state = nextState;
        } else {
            // The message is drawn as one unwrapped line beside a portrait, so it must be short
            // enough to fit the speech border.
            dialogText = message;
            if (timeout >= 0) {
                dialogTimer = timeout / 100;
            } else {
                dialogTimer = -1;
            }
            state = 18;
            returnState = nextState;
        }
    }

    /**
     * 设置屏幕状态
     */
    private static void setScreen(int timeout, int nextState) {
        // State 19 is a pause with no drawing of its own in paint. It follows scene changes, and
        // with a negative timeout it waits for any key.
        if (timeout >= 0) {
            dialogTimer = timeout / 100;
        } else {
            dialogTimer = -1;
        }
        state = 19;
        returnState = nextState;
        // Clears pending input so the key that caused the change neither dismisses this pause nor
        // leaks into the next state.
        heldDirection = 0;
        pendingDirection = 0;
        lastKey = 0;
    }

    /**
     * 显示客服信息
     */
    private static void showServiceInfo() {
        // Returns to the in-game menu (22) once a game has started, else to the main menu (20).
        showDialog(
                "客服信息",
                "航海大时代-伊比利盟约 v1.0\n" +
                        "客服电话: (010)55512345\n" +
                        "Edited by Lin            \n",
                -1,
                gameStarted ? 22 : 20
        );
    }

    /**
     * 显示帮助信息
     */
    private static void showHelp() {
        // The rules in this help text are the ones computeScore and getRankTitle apply: 50 per
        // explored event, 1 per reputation point, 1000 per difficulty level, and on completion
        // 5000 minus 50 per month; ranks start at 200, 500, 800, 1100 and 1500.
        String controlsHelp = "操作:\n  方向--方向键;\n  菜单--左软键;\n  返回--右软键;\n  选择--摘机键;\n";
        showDialog(
                "游戏帮助",
                "在港口的国会投资中包括商业、冶铁业和造船业，投资商业可以增加收入，投资冶铁业和造船业可以增加新的重型船只。在港口的酒吧中能够招到各种能力的水手。您就可以去出海探险，会有意想不到的收获。主要任务是消灭全部的5个国家舰队。\n如果玩家顺利完成任务，则拥有底分5000，如果通关时间增加1个月，会减去50分；探险一个新事件加50分，威望每加1，则加1分，难度等级加1，则加1000分；爵位的规则为声望到达1500 \"公爵\";1100 \"侯爵\"; 800 \"伯爵\";500 \"子爵\"; 200 \"男爵\";如果玩家没有完成任务就上传分数，则仅记探险、威望、等级的得分。\n" + controlsHelp,
                -1,
                gameStarted ? 22 : 20
        );
    }

    /**
     * 上传分数
     */
    private void uploadScore() {
        // Nothing is uploaded while score is 0. score is set only by a save (computeScore(1)), by
        // the victory screen, or by the settings record.
        if (score == 0) {
            showDialog("上传成绩", "您目前的成绩为0，不能上传\n", -1, 20);
        } else {
            // State 14 keeps the loop from repainting while the phone-number box is current;
            // commandAction moves on from there.
            state = 14;
            difficulty = selectedIndex;
            // The box starts from the stored number, is limited to 11 characters and uses
            // phone-number input. commandAction accepts it only at exactly 11 characters.
            textBox = new TextBox("请输入您的手机号码：", phoneNumber, 11, TextField.PHONENUMBER);
            textBox.addCommand(okCommand);
            textBox.addCommand(backCommand);
            SMIDlet.display.setCurrent(textBox);
            textBox.setCommandListener(this);
        }
    }

    /**
     * 设置剪切矩形（限制在当前视口内）
     */
    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        // Intersects the requested rectangle with the viewport. Example: viewport (24, 40, 32, 32)
        // and request (10, 50, 20, 10) give the clip (24, 50, 6, 10). A rectangle wholly outside
        // the viewport gets an empty clip.
        if (x + w >= viewportX && viewportX + viewportW >= x && y + h >= viewportY && viewportY + viewportH >= y) {
            if (x < viewportX) {
                w = w + x - viewportX;
                if (w > viewportW) {
                    w = viewportW;
                }
                x = viewportX;
            } else if (viewportW + viewportX < w + x) {
                w = viewportW + viewportX - x;
            }
            if (y < viewportY) {
                h -= viewportY - y;
                if (h > viewportH) {
                    h = viewportH;
                }
                y = viewportY;
            } else if (viewportH + viewportY < h + y) {
                h = viewportH + viewportY - y;
            }
            g.setClip(x, y, w, h);
        } else {
            // An empty clip turns later draws into no-ops until the next setClip.
            g.setClip(0, 0, 0, 0);
        }
    }

    /**
     * 获取爵位名称
     */
    private static String getRankTitle(int reputation) {
        // Checks from the highest threshold down, so the first match is the highest rank reached.
        // Below 200 it returns the "none" text, which the victory screen tests for to leave the
        // title off the name.
        if (reputation >= 1500) {
            return "公爵";
        } else if (reputation >= 1100) {
            return "侯爵";
        } else if (reputation >= 800) {
            return "伯爵";
        } else if (reputation >= 500) {
            return "子爵";
        } else if (reputation >= 200) {
            return "男爵";
        } else {
            return "无";
        }
    }

    /**
     * 绘制屏幕
     */
    private static void paintScreen(Graphics g) {
        // Scenes 0, 26 and 37 share the port view. Every other scene listed below draws its own
        // screen. Scenes 42, 43, 45 and 60 draw nothing in this method.
        if (scene != 0 && scene != 26 && scene != 37) {
            if (scene == 10) {
                // Governor page: the three industry levels, money, name, reputation and rank. Each
                // row's icon is a 15x15 cell of resImage, picked by how far the image is shifted
                // left, for example 105 for finance and 30 for shipbuilding.
                drawDialogFrame(g, "总    督", 1, 0);
                g.setColor(COLOR_TEXT);
                drawX = originX + 20;
                drawY = originY + 18;
                g.drawString("金融业 " + financeValue, drawX + 20, drawY + 1, 20);
                g.drawString("造船业 " + shipbuildingValue, drawX + 20, drawY + 17, 20);
                g.drawString("冶铁业 " + armamentValue, drawX + 20, drawY + 33, 20);
                g.drawString("资金 " + money, drawX + 20, drawY + 49, 20);
                g.drawString("总督 " + captainName, drawX + 20, drawY + 65, 20);
                g.drawString("名声 " + reputation, drawX + 20, drawY + 81, 20);
                g.drawString("爵位 " + getRankTitle(reputation), drawX + 20, drawY + 97, 20);
                setClipRect(g, drawX, drawY, 15, 15);
                g.drawImage(resImage, drawX - 105, drawY, 20);
                setClipRect(g, drawX, drawY + 16, 15, 15);
                g.drawImage(resImage, drawX - 30, drawY + 16, 20);
                setClipRect(g, drawX, drawY + 32, 15, 15);
                g.drawImage(resImage, drawX - 45, drawY + 32, 20);
                setClipRect(g, drawX, drawY + 48, 15, 15);
                g.drawImage(resImage, drawX - 60, drawY + 48, 20);
                setClipRect(g, drawX, drawY + 64, 15, 15);
                g.drawImage(resImage, drawX - 135, drawY + 64, 20);
                setClipRect(g, drawX, drawY + 80, 15, 15);
                g.drawImage(resImage, drawX - 75, drawY + 80, 20);
                setClipRect(g, drawX, drawY + 96, 15, 15);
                g.drawImage(resImage, drawX - 90, drawY + 96, 20);
                setClipRect(g, 0, 0, screenWidth, screenHeight);
            } else if (scene == 11) {
                // dialogText is the status line in the speech border. Cursor moves reset it to the
                // prompt, and the select handler replaces it with error messages.
                drawDialogFrame(g, "船厂总览", 1, 1);
                g.setColor(0);
                g.drawString(dialogText, originX + 33, originY + 94, 20);
                g.setColor(COLOR_TEXT);
                drawX = originX + 40;
                drawY = originY + 20;
                g.drawString("购买船只", drawX, drawY, 20);
                g.drawString("卖出船只", drawX, drawY + 16, 20);
                g.drawString("修理船只", drawX, drawY + 32, 20);
                g.drawString("舰队页面", drawX, drawY + 48, 20);
                // The cursor steps 16 pixels per row, matching the four option rows drawn from
                // drawY.
                setClipRect(g, originX + 6, drawY + selectedIndex * 16, 15, 15);
                g.drawImage(buttonImage, originX + 6 - 90, drawY + selectedIndex * 16, 20);
                setClipRect(g, 0, 0, screenWidth, screenHeight);
            } else if (scene == 12) {
                // The portrait is headIndex selectedIndex + 2, so each sailor row shows its own
                // face. messageLines holds the selected sailor's wrapped line, drawn in the speech
                // border.
                drawDialogFrame(g, "酒    吧", 1, selectedIndex + 2);
                g.setColor(0);
                drawY = originY + 90;
                drawX = originX + 34;
                for (loopIndex = 0; loopIndex < messageLines.size(); ++loopIndex) {
                    g.drawString(messageLines.elementAt(loopIndex).toString(), drawX, drawY, 20);
                    drawY += rowHeight;
                }
                drawX = originX + 16;
                drawY = originY + 20;
                g.setColor(COLOR_TEXT);
                g.drawString("职业", drawX, drawY, 20);
                g.drawString("能力", drawX + 38, drawY, 20);
                // Shows three sailors starting at scrollOffset. The fixed arrows at the top and
                // bottom of the list hint at further rows.
                for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
                    g.drawString(sailors[scrollOffset + loopIndex][0], drawX, drawY + 14 + loopIndex * 14, 20);
                    g.drawString(sailors[scrollOffset + loopIndex][1], drawX + 38, drawY + 14 + loopIndex * 14, 20);
                }
                setClipRect(g, originX, originY + 20, 15, 15);
                g.drawImage(buttonImage, originX - 60, originY + 20, 20);
                setClipRect(g, originX, originY + 76, 15, 15);
                g.drawImage(buttonImage, originX - 75, originY + 76, 20);
                // The cursor row is selectedIndex - scrollOffset, which the movement code keeps
                // within 0..2.
                setClipRect(g, originX, drawY + 14 + (selectedIndex - scrollOffset) * 14, 15, 15);
                g.drawImage(buttonImage, originX - 90, drawY + 14 + (selectedIndex - scrollOffset) * 14, 20);
                setClipRect(g, 0, 0, screenWidth, screenHeight);
            } else if (scene == 13) {
                drawDialogFrame(g, "码    头", 1, 1);
                g.setColor(0);
                g.drawString(dialogText, originX + 33, originY + 94, 20);
                g.setColor(COLOR_TEXT);
                drawX = originX + 20;
                drawY = originY + 25;
                // Dock options in select order: voyage, attack a nation, exploration map. Each has
                // a resImage icon and the cursor steps 16 pixels.
                g.drawString("准备出海探险", drawX + 20, drawY + 1, 20);
                g.drawString("攻击敌对势力", drawX + 20, drawY + 17, 20);
                g.drawString("探险地图", drawX + 20, drawY + 33, 20);
                setClipRect(g, drawX, drawY, 15, 15);
                g.drawImage(resImage, drawX, drawY, 20);
                setClipRect(g, drawX, drawY + 16, 15, 15);
                g.drawImage(resImage, drawX - 15, drawY + 16, 20);
                setClipRect(g, drawX, drawY + 32, 15, 15);
                g.drawImage(resImage, drawX - 150, drawY + 32, 20);
                setClipRect(g, originX + 1, drawY + selectedIndex * 16, 15, 15);
                g.drawImage(buttonImage, originX + 1 - 90, drawY + selectedIndex * 16, 20);
                setClipRect(g, 0, 0, screenWidth, screenHeight);
            } else if (scene == 14) {
                // Parliament page: money at the top, then one row per industry with this month's
                // investment right-aligned. The coin image is split into two 7-pixel halves drawn
                // at each end of a row as decrease and increase markers.
                drawDialogFrame(g, "国    会", 1, 1);
                drawX = originX + 20;
                drawY = originY + 20;
                g.setColor(0);
                g.drawString("请您选择投资额", originX + 33, originY + 94, 20);
                g.setColor(COLOR_TEXT);
                g.drawString("资金 " + money + "G", drawX, drawY + 1, 20);
                g.drawString("金融业 ", drawX, drawY + 17, 20);
                g.drawString("造船业 ", drawX, drawY + 33, 20);
                g.drawString("冶铁业 ", drawX, drawY + 49, 20);
                g.drawString(financeMoney + "G", originX + 119, drawY + 17, 24);
                g.drawString(shipbuildingMoney + "G", originX + 119, drawY + 33, 24);
                g.drawString(armamentMoney + "G", originX + 119, drawY + 49, 24);
                setClipRect(g, originX + 65, drawY + 15, 7, 16);
                g.drawImage(coinImage, originX + 65, drawY + 15, 20);
                setClipRect(g, originX + 120, drawY + 15, 7, 16);
                g.drawImage(coinImage, originX + 120 - 7, drawY + 15, 20);
                setClipRect(g, originX + 65, drawY + 31, 7, 16);
                g.drawImage(coinImage, originX + 65, drawY + 31, 20);
                setClipRect(g, originX + 120, drawY + 31, 7, 16);
                g.drawImage(coinImage, originX + 120 - 7, drawY + 31, 20);
                setClipRect(g, originX + 65, drawY + 47, 7, 16);
                g.drawImage(coinImage, originX + 65, drawY + 47, 20);
                setClipRect(g, originX + 120, drawY + 47, 7, 16);
                g.drawImage(coinImage, originX + 120 - 7, drawY + 47, 20);
                setClipRect(g, originX, drawY + 16 + selectedIndex * 16, 15, 15);
                g.drawImage(buttonImage, originX - 90, drawY + 16 + selectedIndex * 16, 20);
                setClipRect(g, 0, 0, screenWidth, screenHeight);
            } else if (scene == 15 || scene == 25) {
                drawDialogFrame(g, "购买船只", 1, 0);
                drawX = originX + 20;
                drawY = originY + 20;
                g.setColor(COLOR_TEXT);
                g.drawString("船只名称", drawX, drawY, 20);
                g.drawString("购买价格", originX + 127, drawY, 24);
                tmp = itemCount;
                if (itemCount > 5) {
                    tmp = 5;
                }
                for (loopIndex = 0; loopIndex < tmp; ++loopIndex) {
                    // Row n is ship type scrollOffset + n. The list always starts at type 0, so
                    // only the cheapest itemCount types are on sale.
                    g.drawString(shipTypes[scrollOffset + loopIndex][0], drawX, drawY + 14 + loopIndex * 14, 20);
                    g.drawString(shipStats[scrollOffset + loopIndex][2] + "G", originX + 127, drawY + 14 + loopIndex * 14, 24);
                }
                if (itemCount > 5) {
                    setClipRect(g, originX + 1, drawY, 15, 15);
                    g.drawImage(buttonImage, originX + 1 - 60, drawY, 20);
                    setClipRect(g, originX + 1, originY + 102, 15, 15);
                    g.drawImage(buttonImage, originX + 1 - 75, originY + 102, 20);
                }
                setClipRect(g, originX + 1, drawY + 13 + (selectedIndex - scrollOffset) * 14, 15, 15);
                g.drawImage(buttonImage, originX + 1 - 90, drawY + 13 + (selectedIndex - scrollOffset) * 14, 20);
            } else if (scene == 16) {
                // Every slot is listed, empty ones as "none", with a resale price of half the
                // ship's price: 1000 G for a 2000 G ship.
                drawDialogFrame(g, "卖出船只", 1, 0);
                drawX = originX + 20;
                drawY = originY + 20;
                g.setColor(COLOR_TEXT);
                g.drawString("船只名称", drawX, drawY, 20);
                g.drawString("卖出价格", originX + 127, drawY, 24);
                for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                    if (shipTypeIndex[loopIndex] <= 0) {
                        g.drawString((loopIndex + 1) + ".无", drawX, drawY + 15 + loopIndex * 15, 20);
                    } else {
                        g.drawString((loopIndex + 1) + "." + shipTypes[shipTypeIndex[loopIndex] - 1][0], drawX, drawY + 15 + loopIndex * 15, 20);
                        g.drawString((shipStats[shipTypeIndex[loopIndex] - 1][2] >> 1) + "G", originX + 127, drawY + 15 + loopIndex * 15, 24);
                    }
                }
                setClipRect(g, originX + 1, drawY + 15 + selectedIndex * 15, 15, 15);
                g.drawImage(buttonImage, originX + 1 - 90, drawY + 15 + selectedIndex * 15, 20);
            } else if (scene == 17) {
                // Repair always costs a tenth of the ship's price, however much durability was
                // lost. A ship at full durability is shown as intact.
                drawDialogFrame(g, "修理船只", 1, 0);
                drawX = originX + 20;
                drawY = originY + 20;
                g.setColor(COLOR_TEXT);
                g.drawString("船只名称", drawX, drawY, 20);
                g.drawString("修理价格", originX + 127, drawY, 24);
                for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                    if (shipTypeIndex[loopIndex] <= 0) {
                        g.drawString((loopIndex + 1) + ".无", drawX, drawY + 15 + loopIndex * 15, 20);
                    } else {
                        g.drawString((loopIndex + 1) + "." + shipTypes[shipTypeIndex[loopIndex] - 1][0], drawX, drawY + 15 + loopIndex * 15, 20);
                        if (shipHealth[loopIndex] < shipStats[shipTypeIndex[loopIndex] - 1][1]) {
                            g.drawString(shipStats[shipTypeIndex[loopIndex] - 1][2] / 10 + "G", originX + 127, drawY + 15 + loopIndex * 15, 24);
                        } else {
                            g.drawString("完好", originX + 127, drawY + 15 + loopIndex * 15, 24);
                        }
                    }
                }
                setClipRect(g, originX + 1, drawY + 15 + selectedIndex * 15, 15, 15);
                g.drawImage(buttonImage, originX + 1 - 90, drawY + 15 + selectedIndex * 15, 20);
            } else if (scene == 18) {
                // Fleet overview: the five slots plus the fleet's total power (including sailor
                // bonuses) and current total durability.
                drawDialogFrame(g, "舰队情报", 1, 0);
                drawX = originX + 20;
                drawY = originY + 20;
                g.setColor(COLOR_TEXT);
                g.drawString("舰队战斗力 " + getFleetPower(), drawX, originY + 90, 20);
                g.drawString("舰队耐久度 " + getFleetDurability(), drawX, originY + 104, 20);
                for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                    if (shipTypeIndex[loopIndex] <= 0) {
                        g.drawString((loopIndex + 1) + ".无", drawX, drawY + loopIndex * 14, 20);
                    } else {
                        g.drawString((loopIndex + 1) + "." + shipTypes[shipTypeIndex[loopIndex] - 1][0], drawX, drawY + loopIndex * 14, 20);
                    }
                }
                setClipRect(g, originX + 1, drawY + selectedIndex * 14, 15, 15);
                g.drawImage(buttonImage, originX + 1 - 90, drawY + selectedIndex * 14, 20);
            } else if (scene == 19) {
                // Flag cell n sits 15 pixels into flagImage. Defeated nations stay in the list
                // with a marker, and selecting one only shows a message.
                drawDialogFrame(g, "选择势力", 1, 0);
                drawX = originX + 20;
                drawY = originY + 20;
                g.setColor(COLOR_TEXT);
                for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                    setClipRect(g, drawX, drawY + loopIndex * 16, 15, 15);
                    g.drawImage(flagImage, drawX - loopIndex * 15, drawY + loopIndex * 16, 20);
                    setClipRect(g, originX, originY, WIDTH, HEIGHT);
                    g.drawString(enemyNations[loopIndex], drawX + 20, drawY + loopIndex * 16, 20);
                    if ((defeatedMask & (1 << loopIndex)) != 0) {
                        g.drawString("已击败!", originX + WIDTH - 1, drawY + loopIndex * 16, 24);
                    }
                }
                setClipRect(g, originX + 1, drawY + selectedIndex * 16, 15, 15);
                g.drawImage(buttonImage, originX + 1 - 90, drawY + selectedIndex * 16, 20);
            } else if (scene == 20) {
                // Details of ship type selectedIndex. messageLines holds its description or the
                // latest purchase error.
                drawDialogFrame(g, "购买船只", 1, 1);
                drawX = originX + 42;
                drawY = originY + 23;
                g.setColor(COLOR_TEXT);
                g.drawString(shipTypes[selectedIndex][0], drawX, drawY, 20);
                g.drawString("攻击力: " + shipStats[selectedIndex][0], drawX, drawY + 15, 20);
                g.drawString("耐久度: " + shipStats[selectedIndex][1], drawX, drawY + 30, 20);
                g.drawString("价格: " + shipStats[selectedIndex][2] + "G", drawX, drawY + 45, 20);
                g.setColor(0);
                drawY = originY + 90;
                drawX = originX + 34;
                for (loopIndex = 0; loopIndex < messageLines.size(); ++loopIndex) {
                    g.drawString(messageLines.elementAt(loopIndex).toString(), drawX, drawY, 20);
                    drawY += rowHeight;
                }
                g.drawImage(shipBorderImage, originX + 5, originY + 23, 20);
                setClipRect(g, originX + 7, originY + 25, 30, 30);
                // shipImage cell selectedIndex * 30 is the picture of that type.
                g.drawImage(shipImage, originX + 7 - selectedIndex * 30, originY + 25, 20);
            } else if (scene == 21) {
                // Here selectedIndex is a fleet slot, so the type is shipTypeIndex - 1. The sale
                // only happens when select confirms on this page.
                drawDialogFrame(g, "卖出船只", 1, 1);
                drawX = originX + 42;
                drawY = originY + 23;
                g.setColor(COLOR_TEXT);
                g.drawString(shipTypes[shipTypeIndex[selectedIndex] - 1][0], drawX, drawY, 20);
                g.drawString("攻击力: " + shipStats[shipTypeIndex[selectedIndex] - 1][0], drawX, drawY + 15, 20);
                g.drawString("耐久度: " + shipStats[shipTypeIndex[selectedIndex] - 1][1], drawX, drawY + 30, 20);
                g.drawString("价格: " + (shipStats[shipTypeIndex[selectedIndex] - 1][2] >> 1) + "G", drawX, drawY + 45, 20);
                g.setColor(0);
                g.drawString("真的卖出该船吗", originX + 34, originY + 95, 20);
                g.drawImage(shipBorderImage, originX + 5, originY + 23, 20);
                setClipRect(g, originX + 7, originY + 25, 30, 30);
                g.drawImage(shipImage, originX + 7 - (shipTypeIndex[selectedIndex] - 1) * 30, originY + 25, 20);
            } else if (scene == 23) {
                // Shows the ship's current durability rather than its maximum, with the
                // description in messageLines.
                drawDialogFrame(g, "舰队页面", 1, 1);
                drawX = originX + 42;
                drawY = originY + 23;
                g.setColor(COLOR_TEXT);
                g.drawString(shipTypes[shipTypeIndex[selectedIndex] - 1][0], drawX, drawY, 20);
                g.drawString("攻击力: " + shipStats[shipTypeIndex[selectedIndex] - 1][0], drawX, drawY + 15, 20);
                g.drawString("耐久度: " + shipHealth[selectedIndex], drawX, drawY + 30, 20);
                g.drawString("价格: " + shipStats[shipTypeIndex[selectedIndex] - 1][2], drawX, drawY + 45, 20);
                g.setColor(0);
                drawY = originY + 90;
                drawX = originX + 34;
                for (loopIndex = 0; loopIndex < messageLines.size(); ++loopIndex) {
                    g.drawString(messageLines.elementAt(loopIndex).toString(), drawX, drawY, 20);
                    drawY += rowHeight;
                }
                g.drawImage(shipBorderImage, originX + 5, originY + 23, 20);
                setClipRect(g, originX + 7, originY + 25, 30, 30);
                g.drawImage(shipImage, originX + 7 - (shipTypeIndex[selectedIndex] - 1) * 30, originY + 25, 20);
            } else if (scene == 24) {
                // Voyage fee screen. The coins at either end of the fee row mark decrease and
                // increase, and the fee is right-aligned.
                drawDialogFrame(g, "出海探险", 1, 1);
                g.setColor(0);
                g.drawString(dialogText, originX + 34, originY + 95, 20);
                drawX = originX + 8;
                drawY = originY + 35;
                g.setColor(COLOR_TEXT);
                g.drawString("出海费用", drawX + 17, drawY + 1, 20);
                g.drawString(voyageCost + "G", originX + 119, drawY + 1, 24);
                setClipRect(g, drawX, drawY, 15, 15);
                g.drawImage(resImage, drawX - 120, drawY, 20);
                setClipRect(g, originX + 74, drawY - 1, 7, 16);
                g.drawImage(coinImage, originX + 74, drawY - 1, 20);
                setClipRect(g, originX + 120, drawY - 1, 7, 16);
                g.drawImage(coinImage, originX + 120 - 7, drawY - 1, 20);
            } else if (scene == 27) {
                // Each sea area owns five map cells, which are eventEffects rows n * 5 to n * 5 +
                // 4. Columns 2..5 give x, y, width and height, shifted down 20 pixels below the
                // title bar. Every cell whose event has not been reached yet is blacked out.
                drawDialogFrame(g, "探险地图", 0, 0);
                g.drawImage(backgroundImage, originX, originY + 20, 20);
                g.setColor(0);
                for (loopIndex = 0; loopIndex < 10; ++loopIndex) {
                    for (innerIndex = 0; innerIndex < 5; ++innerIndex) {
                        // While bit 16 is clear, the low nibble counts events seen, so cells at or
                        // past that count stay covered; once bit 16 is set the whole area shows.
                        // Example: count 2 leaves cells 2, 3 and 4 covered.
                        if ((eventCounts[loopIndex] & 16) == 0 && (eventCounts[loopIndex] & 15) <= innerIndex) {
                            tmp = loopIndex * 5 + innerIndex;
                            g.fillRect(originX + eventEffects[tmp][2], originY + eventEffects[tmp][3] + 20, eventEffects[tmp][4], eventEffects[tmp][5]);
                        }
                    }
                }
            } else if (scene == 35) {
                g.setColor(0);
                g.fillRect(originX, originY, WIDTH, HEIGHT);
                g.setColor(COLOR_TEXT);
                // frameCounter moves the ship right by 3 pixels per frame. The ship cycles through
                // three 56-pixel cells as frameCounter / 3 % 6 >> 1, and the speech bubble
                // switches cell once frameCounter passes 55.
                g.drawString("来到 " + seaAreaNames[getTier(voyageCost)], originX + 64, originY + 4, 17);
                g.drawImage(backgroundImage, originX, originY + 23, 20);
                setClipRect(g, originX + frameCounter, originY + 23 + 20, 56, 49);
                g.drawImage(shipImage, originX + frameCounter - (frameCounter / 3 % 6 >> 1) * 56, originY + 23 + 20, 20);
                setClipRect(g, originX + frameCounter + 40, originY + 23 + 16, 20, 23);
                g.drawImage(titleImage, originX + frameCounter + 40 - (frameCounter > 55 ? 1 : 0) * 20, originY + 23 + 16, 20);
            } else if (scene == 36) {
                g.setColor(0);
                g.fillRect(originX, originY, WIDTH, HEIGHT);
                g.drawImage(menuBorderImage, originX + 1, originY + 35, 20);
                g.setColor(0);
                drawX = originX + 7;
                drawY = originY + 42;
                for (loopIndex = 0; loopIndex < messageLines.size(); ++loopIndex) {
                    g.drawString(messageLines.elementAt(loopIndex).toString(), drawX, drawY, 20);
                    drawY += rowHeight + 1;
                }
                setClipRect(g, originX + 1, originY + 5, 25, 25);
                g.drawImage(headImage, originX + 1 - 150, originY + 5, 20);
                setClipRect(g, originX, originY + HEIGHT - 15, 15, 15);
                g.drawImage(buttonImage, originX, originY + HEIGHT - 15, 20);
                setClipRect(g, originX + WIDTH - 15, originY + HEIGHT - 15, 15, 15);
                g.drawImage(buttonImage, originX + WIDTH - 30, originY + HEIGHT - 15, 20);
            } else if (scene == 41 || scene == 44) {
                // Scene 41 is the monthly report headed by the date, and scene 44 the raid-loss
                // report. Both print the messageLines that updateGame built.
                g.drawImage(menuBorderImage, originX + 1, originY + 25, 20);
                drawX = originX + 7;
                if (scene == 41) {
                    g.setColor(0);
                    // gameDate / 100 + 1215 is the year and gameDate % 100 the month, so 103 reads
                    // as year 1216, month 3.
                    g.drawString(gameDate / 100 + 1215 + "年" + gameDate % 100 + "月", originX + 64, originY + 30, 17);
                    drawY = originY + 43;
                } else {
                    drawY = originY + 30;
                }
                g.setColor(0);
                for (loopIndex = 0; loopIndex < messageLines.size(); ++loopIndex) {
                    g.drawString(messageLines.elementAt(loopIndex).toString(), drawX, drawY, 20);
                    drawY += rowHeight + 1;
                }
                g.setClip(originX, HEIGHT - 15, 15, 15);
                g.drawImage(buttonImage, originX - 30, HEIGHT - 15, 20);
                g.setClip(WIDTH - 15, HEIGHT - 15, 15, 15);
                g.drawImage(buttonImage, WIDTH - 60, HEIGHT - 15, 20);
            } else if (scene >= 50 && scene <= 55) {
                // Battle screen: water background, both fleets' durability as digit strips at the
                // top, and the wind and power gauges at the bottom.
                g.setColor(0);
                g.fillRect(originX, originY, WIDTH, HEIGHT);
                g.drawImage(backgroundImage, originX, originY + 22, 20);
                g.setColor(16777215);
                g.fillRect(originX + 50, originY + HEIGHT - 16, 49, 4);
                g.fillRect(originX + 50, originY + HEIGHT - 8, 49, 4);
                if (scene >= 51 && scene <= 55) {
                    g.setColor(11154176);
                    // The wind marker moves 7 pixels per step of windDirection 0..6. The power bar
                    // grows 5 pixels per gauge step: frameCounter 0..19 folds to 0..10 by using 20
                    // - frameCounter above 10.
                    g.fillRect(originX + 50 + windDirection * 7, originY + HEIGHT - 16, 7, 4);
                    g.setColor(13226);
                    tmp = frameCounter;
                    if (frameCounter > 10) {
                        tmp = 20 - frameCounter;
                    }
                    g.fillRect(originX + 50, originY + HEIGHT - 8, tmp * 5, 4);
                }
                g.setColor(16733525);
                g.drawRect(originX + 50, originY + HEIGHT - 17, 49, 5);
                g.setColor(5592575);
                g.drawRect(originX + 50, originY + HEIGHT - 9, 49, 5);
                g.setColor(16733525);
                g.drawLine(originX + 74, originY + HEIGHT - 17, originX + 74, originY + HEIGHT - 12);
                g.setColor(16720384);
                g.drawString("风向", originX, originY + HEIGHT - 24, 20);
                g.drawString("南", originX + rowHeight * 3, originY + HEIGHT - 24, 20);
                g.drawString("北", originX + WIDTH - 25, originY + HEIGHT - 24, 20);
                g.drawString("炮击力量", originX, originY + HEIGHT - 12, 20);
                // Both durability totals are printed every frame, so sinking and damage show at
                // once.
                drawNumber(g, getFleetDurability(), originX + 26, originY + 8, true);
                drawNumber(g, getEnemyFleetDurability(), originX + 90, originY + 8, true);
                setClipRect(g, originX, originY, 25, 25);
                g.drawImage(headImage, originX - 150, originY, 20);
                // A raid (enemyAttackFlag -1) shows a portrait for the enemy side instead of the
                // chosen nation's flag.
                if (enemyAttackFlag == -1) {
                    setClipRect(g, originX + 64, originY, 25, 25);
                    g.drawImage(headImage, originX + 64 - 200, originY, 20);
                } else {
                    setClipRect(g, originX + 70, originY + 5, 15, 15);
                    g.drawImage(flagImage, originX + 70 - selectedIndex * 15, originY + 5, 20);
                }
                // In scene 50 both fleets slide in over 30 pixels. The later scenes keep them at
                // their final spots.
                if (scene == 50) {
                    tmp = frameCounter;
                    if (tmp > 30) {
                        tmp = 30;
                    }
                } else {
                    tmp = 30;
                }
                drawY = originY + 21;
                drawX = originX + tmp - 30;
                tmpX = originX + WIDTH - tmp;
                // Slots alternate between two columns 20 pixels apart and step 13 pixels down, so
                // five ships fit in a zigzag. Enemy ships mirror this from the right edge.
                for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                    if (shipTypeIndex[loopIndex] > 0) {
                        setClipRect(g, drawX + ((loopIndex & 1) == 0 ? 0 : 20), drawY, 30, 30);
                        g.drawImage(shipImage, drawX + ((loopIndex & 1) == 0 ? 0 : 20) - (shipTypeIndex[loopIndex] - 1) * 30, drawY - 30, 20);
                    }
                    if (enemyShipTypeIndex[loopIndex] > 0) {
                        setClipRect(g, tmpX - ((loopIndex & 1) == 0 ? 0 : 20), drawY, 30, 30);
                        g.drawImage(shipImage, tmpX - ((loopIndex & 1) == 0 ? 0 : 20) - (enemyShipTypeIndex[loopIndex] - 1) * 30, drawY, 20);
                    }
                    drawY += 13;
                }
                // The entry banner blinks every 3 frames once frameCounter passes 40, until scene
                // 51 starts at 58.
                if (scene == 50 && frameCounter > 40) {
                    tmp = (frameCounter - 40) / 3;
                    if ((tmp & 1) == 0) {
                        setClipRect(g, originX + 19, originY + 53, 90, 21);
                        g.drawImage(fontImage, originX + 19 - 180, originY + 53, 20);
                    }
                } else if (scene == 52) {
                    setClipRect(g, 0, 0, screenWidth, screenHeight);
                    // Each firing slot sends one shell from its ship to its target slot, 15 or 35
                    // pixels in from its side depending on the slot's column.
                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        if (battleMode == 0) {
                            if (shipTypeIndex[loopIndex] > 0) {
                                tmpX = originX + ((loopIndex & 1) == 0 ? 15 : 35);
                                tmpY = originY + 35 + loopIndex * 13;
                                endX = originX + WIDTH - ((targetMap[loopIndex] & 1) == 0 ? 15 : 35);
                                endY = originY + 35 + targetMap[loopIndex] * 13;
                                // The shell moves along the straight line from attacker to target
                                // in 16 steps, lifted by shellArcOffsets to form the arc.
                                drawX = tmpX + (endX - tmpX) * battleStep / (shellArcOffsets.length - 1);
                                drawY = tmpY + (endY - tmpY) * battleStep / (shellArcOffsets.length - 1) + shellArcOffsets[battleStep];
                                g.drawImage(bombImage, drawX, drawY, 20);
                            }
                        } else if (enemyShipTypeIndex[loopIndex] > 0) {
                            tmpX = originX + WIDTH - ((loopIndex & 1) == 0 ? 15 : 35);
                            tmpY = originY + 35 + loopIndex * 13;
                            endX = originX + ((targetMap[loopIndex] & 1) == 0 ? 15 : 35);
                            endY = originY + 35 + targetMap[loopIndex] * 13;
                            drawX = tmpX + (endX - tmpX) * battleStep / (shellArcOffsets.length - 1);
                            drawY = tmpY + (endY - tmpY) * battleStep / (shellArcOffsets.length - 1) + shellArcOffsets[battleStep];
                            g.drawImage(bombImage, drawX, drawY, 20);
                        }
                    }
                } else if (scene == 53) {
                    // Draws the 4-frame explosion strip on every defender slot that targetMap
                    // marks -1, one 30-pixel cell per battleStep.
                    if (battleStep < 4) {
                        for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                            if (targetMap[loopIndex] < 0) {
                                if (battleMode == 0) {
                                    endX = originX + WIDTH - ((loopIndex & 1) == 0 ? 30 : 50);
                                } else {
                                    endX = originX + ((loopIndex & 1) == 0 ? 0 : 20);
                                }
                                endY = originY + 27 + loopIndex * 13;
                                setClipRect(g, endX, endY, 30, 21);
                                g.drawImage(boomImage, endX - battleStep * 30, endY, 20);
                            }
                        }
                    }
                } else if (scene == 55) {
                    // Result banner: cell 0 when the player fired last and won, cell 90 when the
                    // enemy did.
                    setClipRect(g, originX + 19, originY + 53, 90, 21);
                    g.drawImage(fontImage, originX + 19 - (battleMode == 0 ? 0 : 90), originY + 53, 20);
                }
            }
        } else {
            // Port view. The three crew figures swap between two 20-pixel cells every 4 frames
            // (frameCounter & 7). The two gulls cycle through five 25-pixel cells, 2 frames out of
            // step with each other. The date prints as year digits then month digits.
            g.drawImage(backgroundImage, 0, 0, 20);
            tmp = frameCounter & 7;
            if (tmp < 4) {
                tmp = 20;
            } else {
                tmp = 0;
            }
            setClipRect(g, originX + 47, originY + 28, 20, 29);
            g.drawImage(manImage, originX + 47 - tmp, originY + 28, 20);
            setClipRect(g, originX + 43, originY + 69, 20, 29);
            g.drawImage(manImage, originX + 43 - 40 - tmp, originY + 69, 20);
            setClipRect(g, originX + 70, originY + 85, 20, 29);
            g.drawImage(manImage, originX + 70 - 80 - tmp, originY + 85, 20);
            tmp = (4 - frameCounter % 5) * 25;
            setClipRect(g, originX + gullX, originY + gullY, 25, 20);
            g.drawImage(seagullImage, originX + gullX - tmp, originY + gullY, 20);
            tmp = (4 - (frameCounter - 2) % 5) * 25;
            setClipRect(g, originX + gull2X, originY + gull2Y, 25, 20);
            g.drawImage(seagullImage, originX + gull2X - tmp, originY + gull2Y, 20);
            drawNumber(g, gameDate / 100 + 1215, originX + 1, originY + 2, true);
            drawNumber(g, gameDate % 100, originX + 50, originY + 2, true);
            g.drawImage(horizonImage, originX + 35, originY + 5, 20);
            // The label of the highlighted building is cell selectedMenuIndex of titleImage, 41
            // pixels wide, drawn at that building's position.
            setClipRect(g, originX + buildingLabelPositions[selectedMenuIndex][0], originY + buildingLabelPositions[selectedMenuIndex][1], 41, 23);
            g.drawImage(titleImage, originX + buildingLabelPositions[selectedMenuIndex][0] - selectedMenuIndex * 41, originY + buildingLabelPositions[selectedMenuIndex][1], 20);
            setClipRect(g, originX, HEIGHT - 15, 15, 15);
            g.drawImage(buttonImage, originX - 30, HEIGHT - 15, 20);
            setClipRect(g, WIDTH - 15, HEIGHT - 15, 15, 15);
            g.drawImage(buttonImage, WIDTH - 60, HEIGHT - 15, 20);
            setClipRect(g, 0, 0, screenWidth, screenHeight);
        }
        g.setClip(0, 0, WIDTH, HEIGHT);
    }

    /**
     * 按出海费用获取目的海域
     */
    private static int getTier(int voyageCost) {
        // Maps the voyage fee onto the ten sea areas in 500 G bands starting at 600. Example:
        // 100..599 is area 0, 1700 is area 3, and 4600..5000 is area 9. The index selects
        // seaAreaNames, eventCounts and the event rows.
        if (voyageCost >= 4600) {
            return 9;
        } else if (voyageCost >= 4100) {
            return 8;
        } else if (voyageCost >= 3600) {
            return 7;
        } else if (voyageCost >= 3100) {
            return 6;
        } else if (voyageCost >= 2600) {
            return 5;
        } else if (voyageCost >= 2100) {
            return 4;
        } else if (voyageCost >= 1600) {
            return 3;
        } else if (voyageCost >= 1100) {
            return 2;
        } else {
            return voyageCost >= 600 ? 1 : 0;
        }
    }

    /**
     * 计算船只数量
     */
    private static int countShips() {
        // Occupied slots are those with a type above 0. The battle code divides by this count and
        // indexes hitTable with count - 1, so the firing side needs at least one ship.
        int count = 0;
        for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
            if (shipTypeIndex[loopIndex] > 0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * 计算敌方船只数量
     */
    private static int countEnemyShips() {
        // Same rule for the enemy slots; sunk enemy ships have their type cleared to 0 and stop
        // counting.
        int count = 0;
        for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
            if (enemyShipTypeIndex[loopIndex] > 0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * 获取舰队战斗力
     */
    private static int getFleetPower() {
        int power = 0;
        for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
            if (shipTypeIndex[loopIndex] > 0) {
                power += shipStats[shipTypeIndex[loopIndex] - 1][0];
            }
        }
        // fleetAttackBonus accumulates the fleet-attack bonus of hired sailors. Example: two type-1
        // ships at 15 each with +15 gives 45.
        power += fleetAttackBonus;
        return power;
    }

    /**
     * 获取敌方舰队战斗力
     */
    private static int getEnemyFleetPower() {
        // Sums the stored per-ship power of surviving enemy ships. As enemies sink, their power
        // leaves the total, so later enemy volleys hit weaker.
        int power = 0;
        for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
            if (enemyShipTypeIndex[loopIndex] > 0) {
                power += enemyShipPower[loopIndex];
            }
        }
        return power;
    }

    /**
     * 获取舰队耐久度
     */
    private static int getFleetDurability() {
        // Sums the current health of occupied slots. The battle ends when either side's total
        // reaches 0.
        int durability = 0;
        for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
            if (shipTypeIndex[loopIndex] > 0) {
                durability += shipHealth[loopIndex];
            }
        }
        return durability;
    }

    /**
     * 获取敌方舰队耐久度
     */
    private static int getEnemyFleetDurability() {
        // Enemy counterpart of getFleetDurability. The pirate raid also reads it when the pirates
        // win, to carry their remaining strength into the next raid.
        int durability = 0;
        for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
            if (enemyShipTypeIndex[loopIndex] > 0) {
                durability += enemyShipHealth[loopIndex];
            }
        }
        return durability;
    }

    /**
     * 每月经济结算 - 按投资更新各产业和资金
     */
    private static void applyIncome() {
        // The deltas are reset first because the monthly report reads them right after this call.
        financeChange = 0;
        shipbuildingChange = 0;
        armamentChange = 0;
        moneyChange = 0;

        // 计算每月收益
        financeChange = financeMoney / 100;
        // Example with finance 150, 1000 G in finance and no bonus: financeChange is 10, and
        // moneyChange is (150 + 10) * 10 = 1600 G. 600 G in shipbuilding adds 6 levels plus
        // shipbuildingBonus; 900 G in armament adds 3.
        shipbuildingChange = shipbuildingMoney / 100 + shipbuildingBonus;
        armamentChange = armamentMoney / 300;
        // Income is figured on the raised finance level before the 999 cap is applied, so the
        // month that reaches the cap still pays on the full sum.
        moneyChange = (financeValue + financeChange) * 10 + incomeBonus;

        // 金融业，上限999
        if (financeChange + financeValue > 999) {
            // Clamping rewrites the change itself, so the report shows what really happened: at
            // finance 995 a +10 becomes +4.
            financeChange = 999 - financeValue;
        } else if (financeChange + financeValue < 0) {
            financeChange = -financeValue;
        }
        financeValue += financeChange;

        // 造船业，上限999
        if (shipbuildingChange + shipbuildingValue > 999) {
            shipbuildingChange = 999 - shipbuildingValue;
        } else if (shipbuildingChange + shipbuildingValue < 0) {
            shipbuildingChange = -shipbuildingValue;
        }
        shipbuildingValue += shipbuildingChange;

        // 冶铁业，上限999
        if (armamentChange + armamentValue > 999) {
            armamentChange = 999 - armamentValue;
        } else if (armamentChange + armamentValue < 0) {
            armamentChange = -armamentValue;
        }
        armamentValue += armamentChange;

        // 资金上限 9999999
        if (moneyChange + money > 9999999) {
            moneyChange = 9999999 - money;
        } else if (moneyChange + money < 0) {
            moneyChange = -money;
        }
        money += moneyChange;

        // 重置当月投资（投资已经结算）
        financeMoney = 0;
        // Investments are spent each month; after settlement the parliament rows start again from
        // 0.
        shipbuildingMoney = 0;
        armamentMoney = 0;
    }

    /**
     * 港口被海盗攻击时的损失
     */
    private static void applyLosses() {
        // A raid costs 50 of each level and 1000 G, each clamped at 0 by the same rules as income.
        // At shipbuilding 30 the loss shows as -30.
        financeChange = 0;
        shipbuildingChange = 0;
        armamentChange = 0;
        moneyChange = 0;

        // 固定损失额
        financeChange = -50;
        shipbuildingChange = -50;
        armamentChange = -50;
        moneyChange = -1000;

        // 金融业损失计算
        if (financeChange + financeValue > 999) {
            financeChange = 999 - financeValue;
        } else if (financeChange + financeValue < 0) {
            financeChange = -financeValue;
        }
        financeValue += financeChange;

        // 造船业损失计算
        if (shipbuildingChange + shipbuildingValue > 999) {
            shipbuildingChange = 999 - shipbuildingValue;
        } else if (shipbuildingChange + shipbuildingValue < 0) {
            shipbuildingChange = -shipbuildingValue;
        }
        shipbuildingValue += shipbuildingChange;

        // 冶铁业损失计算
        if (armamentChange + armamentValue > 999) {
            armamentChange = 999 - armamentValue;
        } else if (armamentChange + armamentValue < 0) {
            armamentChange = -armamentValue;
        }
        armamentValue += armamentChange;

        // 资金损失计算
        if (moneyChange + money > 9999999) {
            moneyChange = 9999999 - money;
        } else if (moneyChange + money < 0) {
            moneyChange = -money;
        }
        money += moneyChange;
    }

    /**
     * 开始场景切换动画（按 4x4 分块逐步显示）
     */
    private static void resetViewport() {
        // Starts a 16-frame wipe. updateGame moves the 32x32 viewport across a 4x4 grid, one tile
        // per frame, left to right and then down, and scene logic waits meanwhile. frameDelay 30
        // gives the wipe short frames.
        transitionFrames = 16;
        viewportX = originX;
        viewportY = originY;
        viewportW = 32;
        viewportH = 32;
        frameDelay = 30;
    }

    /**
     * 为攻击方每艘船分配目标
     * @param mode 战斗模式：0=玩家攻击敌人，1=敌人攻击玩家
     */
    private static void assignTargets(int mode) {
        // 先重置所有目标为无效
        for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
            // Every slot starts unassigned, so empty attacker slots keep -1 and fire nothing.
            targetMap[loopIndex] = -1;
        }

        // The branches below only pick which side's arrays act as attacker and defender; the
        // matching rules are the same in both directions.
        int attackerCount, defenderCount;
        int[] attackerTypes, defenderTypes, defenderHealthArr;

        if (mode == 0) {
            // 玩家攻击
            attackerCount = countShips();
            defenderCount = countEnemyShips();
            attackerTypes = shipTypeIndex;
            defenderTypes = enemyShipTypeIndex;
            defenderHealthArr = enemyShipHealth;
        } else {
            // 敌人攻击
            attackerCount = countEnemyShips();
            defenderCount = countShips();
            attackerTypes = enemyShipTypeIndex;
            defenderTypes = shipTypeIndex;
            defenderHealthArr = shipHealth;
        }

        // Equal counts: the k-th live attacker takes the k-th live defender. Example: attackers in
        // slots 0 and 2 with defenders in 1 and 4 give targetMap 1, -1, 4, -1, -1.
        if (attackerCount == defenderCount) {
            // 数量相等：按顺序一一配对
            innerIndex = 0;  // 目标指针
            for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                if (attackerTypes[loopIndex] > 0) {
                    // 找到下一个有效目标
                    while (defenderTypes[innerIndex] <= 0) {
                        innerIndex++;
                    }
                    // 建立配对
                    targetMap[loopIndex] = innerIndex;
                    innerIndex++;
                }
            }
        } else if (attackerCount < defenderCount) {
            // 攻击方少于防守方：选出耐久度最低的几艘作为目标
            int[] remainHealth = new int[5];
            // Fewer attackers: it keeps a running set of attackerCount defenders, and whenever a
            // weaker one appears it swaps out the healthiest chosen one, so the attackers focus on
            // the weakest ships. A chosen slot holds its health here; 0 means not chosen.
            for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                remainHealth[loopIndex] = 0;  // 0表示未选中
            }

            for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                if (defenderTypes[loopIndex] > 0) {
                    // 统计已选中的目标数和其中耐久度最高的一艘
                    tmp = 0;
                    int maxRemain = 0;
                    int maxIdx = -1;

                    for (innerIndex = 0; innerIndex < 5; ++innerIndex) {
                        if (remainHealth[innerIndex] > 0) {
                            tmp++;
                            if (remainHealth[innerIndex] > maxRemain) {
                                maxRemain = remainHealth[innerIndex];
                                maxIdx = innerIndex;
                            }
                        }
                    }

                    // Example with two attackers and defender healths 300, 500 and 200: 300 and
                    // 500 are taken first, then 200 replaces 500, leaving slots 0 and 2.
                    if (tmp < attackerCount) {
                        // 目标还没选满，直接选中
                        remainHealth[loopIndex] = defenderHealthArr[loopIndex];
                    } else if (maxIdx >= 0 && maxRemain > defenderHealthArr[loopIndex]) {
                        // 替换已选中的耐久度最高的一艘
                        remainHealth[loopIndex] = defenderHealthArr[loopIndex];
                        remainHealth[maxIdx] = 0;
                    }
                }
            }

            // 按选中的目标分配攻击
            innerIndex = 0;
            // The set was filled to attackerCount, so each live attacker, in slot order, finds the
            // next chosen defender.
            for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                if (attackerTypes[loopIndex] > 0) {
                    // 找到下一个选中的目标
                    while (remainHealth[innerIndex] <= 0) {
                        innerIndex++;
                    }
                    targetMap[loopIndex] = innerIndex;
                    innerIndex++;
                }
            }
        } else {
            // 防守方少于攻击方：多余的攻击者集中到最后一个目标
            innerIndex = 0;  // 目标指针
            tmp = 0;         // 上一个有效目标
            // More attackers than defenders: live defenders are taken in order, and once the scan
            // runs off the end, later attackers reuse the last target. Example: attackers in slots
            // 0..2 and a lone defender in slot 3 all aim at slot 3.
            for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                if (attackerTypes[loopIndex] > 0) {
                    // 找到下一个有效目标
                    while (defenderTypes[innerIndex] <= 0) {
                        innerIndex++;
                        if (innerIndex >= 5) {
                            innerIndex = tmp;
                            break;
                        }
                    }

                    tmp = innerIndex;          // 保存当前配对目标
                    targetMap[loopIndex] = innerIndex; // 建立映射
                    innerIndex++;
                    if (innerIndex >= 5) {
                        innerIndex = tmp;  // 复用当前目标
                    }
                }
            }
        }
    }

    /**
     * 港口、航海和战斗场景的逻辑更新
     */
    private void updateGame() {
        // 首先处理屏幕切换动画
        if (transitionFrames > 0) {
            // While the wipe runs, scene logic and key handling are skipped and keys are dropped,
            // so input during those 16 frames is ignored.
            transitionFrames--;
            if (transitionFrames == 0) {
                // 切换完成，恢复整个游戏区域
                viewportX = originX;
                viewportY = originY;
                viewportW = WIDTH;
                viewportH = HEIGHT;
            } else {
                viewportW = 32;
                viewportH = 32;
                // Frame k of the wipe (k = 16 - transitionFrames) shows tile k % 4 across and k /
                // 4 down. For example, transitionFrames 10 gives k 6: column 2, row 1.
                viewportX = originX + (16 - transitionFrames) % 4 * viewportW;
                viewportY = originY + (16 - transitionFrames) / 4 * viewportH;
            }
            frameDelay = 30;
            lastKey = 0;
            pendingDirection = 0;
            repeatCount = 0;
            return;
        }

        switch (scene) {
            case 0:
                // 港口画面 - 更新两只海鸥的飞行动画
                ++frameCounter;
                // Wraps the counter long before int overflow; the port animation reads only small
                // remainders of it.
                if (frameCounter > 1073741823) {
                    frameCounter = 0;
                }

                // Two seagulls cross the area from -25 to 153, 178 px, over gullDuration frames in
                // a random direction, drifting between two random heights in 0..112. Example:
                // duration 20 at frame 10 moving right gives 64.
                if (gullDirection == 0) {
                    gullDirection = randomInt(2);
                    if (gullDirection == 0) {
                        gullDirection = -1;
                        gullX = 153;
                    } else {
                        gullX = -25;
                    }

                    gullStartY = randomInt(113);
                    gullEndY = randomInt(113);
                    gullY = gullStartY;
                    // Each flight of the first gull lasts 15..39 frames and the second gull's
                    // 20..49, so the two drift out of step.
                    gullDuration = randomInt(25) + 15;
                    gullElapsed = 0;
                } else {
                    ++gullElapsed;
                    // One frame after a flight ends its direction resets to 0, and the next frame
                    // starts a fresh flight.
                    if (gullElapsed > gullDuration) {
                        gullDirection = 0;
                    } else {
                        if (gullDirection > 0) {
                            gullX = (gullElapsed * 178) / gullDuration - 25;
                        } else {
                            gullX = ((gullDuration - gullElapsed) * 178) / gullDuration - 25;
                        }
                        gullY = gullStartY + ((gullEndY - gullStartY) * gullElapsed) / gullDuration;
                    }
                }

                // The second seagull uses the same scheme with the gull2 fields.
                if (gull2Direction == 0) {
                    // 随机方向
                    gull2Direction = randomInt(2);
                    if (gull2Direction == 0) {
                        gull2Direction = -1;
                        gull2X = 153;
                    } else {
                        gull2X = -25;
                    }
                    // 随机起点和终点
                    gull2StartY = randomInt(113);
                    gull2EndY = randomInt(113);
                    gull2Y = gull2StartY;
                    gull2Duration = randomInt(30) + 20;
                    gull2Elapsed = 0;
                } else {
                    ++gull2Elapsed;
                    if (gull2Elapsed > gull2Duration) {
                        gull2Direction = 0;
                    } else {
                        if (gull2Direction > 0) {
                            gull2X = (gull2Elapsed * 178) / gull2Duration - 25;
                        } else {
                            gull2X = ((gull2Duration - gull2Elapsed) * 178) / gull2Duration - 25;
                        }
                        gull2Y = gull2StartY + ((gull2EndY - gull2StartY) * gull2Elapsed) / gull2Duration;
                    }
                }
                break;

            // Set after a purchase: it returns to the shop list (scene 15) and shows the bought
            // type in a timed message that goes back to state 40.
            case 25:
                // 购船成功
                scene = 15;
                showTimedMessage("购入" + shipTypes[selectedIndex][0], 3000, 40);
                // frameDelay 1 makes the next pass start almost at once, so the message appears
                // without the usual frame wait.
                frameDelay = 1;
                break;

            // Reached after a raid battle. Scene 43 then applies losses if the pirates won
            // (battleMode 1) or goes straight to income if the player won.
            case 26:
                // 海盗战斗结束后
                frameDelay = 1;
                scene = 43;
                break;

            case 27:
                // 探险地图
                frameDelay = 1;
                // The port background is loaded behind the map. Scene 13 is set under state 19,
                // which draws nothing of its own, so after a key the dock is the next screen
                // drawn.
                backgroundImage = null;
                backgroundImage = loadImage("/bg.png");
                scene = 13;
                setScreen(-1, 40);
                break;

            case 35:
                // 航行动画
                frameCounter += 3;
                // The voyage animation runs about 20 frames, 3 pixels each up to 58, before the
                // event page.
                if (frameCounter >= 58) {
                    scene = 36;
                }
                break;

            case 36:
                // 航程结束，恢复港口资源
                backgroundImage = null;
                // Runs on the frame after the event page is first drawn. It swaps the voyage
                // images back to port ones, clears the fee, starts the wipe and pauses in state 19
                // until a key.
                shipImage = null;
                titleImage = null;
                backgroundImage = loadImage("/bg.png");
                titleImage = loadImage("/hname.png");
                voyageCost = 0;
                resetViewport();
                scene = 37;
                setScreen(-1, 40);
                break;

            // Back in port after the voyage; a rank change earned by the voyage is announced once
            // here.
            case 37:
                // 回到港口，如爵位变化则提示
                scene = 0;
                if (rewardPending) {
                    rewardPending = false;
                    showTimedMessage("您被授予\"" + getRankTitle(reputation) + "\"", 3000, 40);
                }
                break;

            // A raid needs at least one player ship to be fought. Without one the port takes the
            // losses directly through scene 43.
            case 42:
                // 海盗袭击港口
                if (countShips() > 0) {
                    // 有船只，准备战斗
                    frameCounter = 0;
                    // Every pirate slot is filled, so the raid always starts with five ships
                    // regardless of how much raidFleetPower has grown.
                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        enemyShipTypeIndex[loopIndex] = 4;
                        // The pirate fleet is five ships of type 4. Each ship gets a fifth of
                        // raidFleetPower as power and a fifth of raidFleetDurability as health. At
                        // the starting 500 and 5000 that is 100 power and 1000 health per ship.
                        enemyShipPower[loopIndex] = raidFleetPower / 5;
                        enemyShipHealth[loopIndex] = raidFleetDurability / 5;
                    }
                    battleMode = 0;
                    scene = 50;
                    menuBorderImage = null;
                    manImage = null;
                    backgroundImage = null;
                    shipImage = null;
                    fontImage = null;
                    boomImage = null;
                    titleImage = null;
                    // The port images are nulled and collected before the battle set loads, so
                    // both sets are not held at the same time.
                    System.gc();
                    shipImage = loadImage("/ship.png");
                    backgroundImage = loadImage("/water.png");
                    fontImage = loadImage("/font2.png");
                    boomImage = loadImage("/pboom.png");
                } else {
                    // 没有船只，港口直接受损
                    battleMode = 1;
                    scene = 43;
                }
                break;

            // battleMode here is the side that won the raid battle, or 1 when there was no fleet
            // to fight.
            case 43:
                if (battleMode == 1) {
                    // 港口被攻破的损失
                    applyLosses();

                    // The report lists each change with an explicit plus sign for non-negative
                    // values, so a clamped 0 shows as +0.
                    StringBuffer defeatText = new StringBuffer();
                    defeatText.append("港口被海盗攻击\n商业 ");
                    if (financeChange >= 0) {
                        defeatText.append("+");
                    }
                    defeatText.append(financeChange);
                    defeatText.append("\n");
                    defeatText.append("造船业 ");
                    if (shipbuildingChange >= 0){
                        defeatText.append("+");
                    }
                    defeatText.append(shipbuildingChange);
                    defeatText.append("\n");
                    defeatText.append("冶铁业 ");
                    if(armamentChange >= 0){
                        defeatText.append("+");
                    }
                    defeatText.append(armamentChange);
                    defeatText.append("\n");
                    defeatText.append("资金 ");
                    if(moneyChange >= 0){
                        defeatText.append("+");
                    }
                    defeatText.append(moneyChange);
                    defeatText.append("G");
                    // Wrapped at 125 pixels for the report drawn in scene 44.
                    SMIDlet.wrapText(defeatText.toString(), 125);
                    scene = 44;
                } else {
                    scene = 45;
                }
                break;

            // The loss report was drawn on the previous frame; the state 19 pause now holds it
            // until a key, then income is settled in scene 45.
            case 44:
                scene = 45;
                setScreen(-1, 40);
                break;

            // Every month ends here. Income is settled and its report built, scene 41 shows it,
            // and the port cursor resets to the governor.
            case 45: {
                // 回合结束和经济结算
                applyIncome();

                selectedMenuIndex = 0;

                StringBuffer incomeText = new StringBuffer();
                incomeText.append("商业 ");
                if (financeChange >= 0) incomeText.append("+");
                incomeText.append(financeChange);
                incomeText.append("\n");

                incomeText.append("造船业 ");
                if (shipbuildingChange >= 0) incomeText.append("+");
                incomeText.append(shipbuildingChange);
                incomeText.append("\n");

                incomeText.append("冶铁业 ");
                if (armamentChange >= 0) incomeText.append("+");
                incomeText.append(armamentChange);
                incomeText.append("\n");

                incomeText.append("资金 ");
                if (moneyChange >= 0) incomeText.append("+");
                incomeText.append(moneyChange);
                incomeText.append("G");

                SMIDlet.wrapText(incomeText.toString(), 125);
                scene = 41;
                break;
            }

            case 50:
                // 双方舰队入场
                frameCounter += 3;
                if (frameCounter >= 58) {
                    // Wind 0..6 shifts the hitTable column, so the best gauge strength changes:
                    // with wind 0 it is 8, with wind 6 it is 2.
                    windDirection = (byte) randomInt(7);
                    frameCounter = 0;
                    scene = 51;
                    assignTargets(battleMode);
                }
                break;

            // The gauge cycles through 20 phases at 70 ms each until select fires the volley.
            case 51:
                // 玩家选择炮击力量
                frameDelay = 70;
                ++frameCounter;
                if (frameCounter >= 20) {
                    frameCounter = 0;
                }
                break;

            case 52:
                // 炮弹飞行
                frameDelay = 90;
                if (battleStep == 0) {
                    playSound(1);
                }
                ++battleStep;
                // shellArcOffsets has 17 entries, so a volley lasts 17 frames of 90 ms. battleStep
                // indexes both the arc height and the fraction of the straight path covered.
                if (battleStep >= shellArcOffsets.length) {
                    battleStep = 0;
                    // Folds the gauge phase into a strength 0..10: phases 0..10 count up, 11..19
                    // count back down from 9, so phase 14 gives 6. In enemy volleys frameCounter
                    // already holds the enemy's chosen aim.
                    if (frameCounter > 10) {
                        firePower = (byte) (20 - frameCounter);
                    } else {
                        firePower = (byte) frameCounter;
                    }

                    // Column into hitTable is the gauge strength plus the wind marker minus 3.
                    // Columns run 0..10, and the centre column 5 scores the most hits. Example:
                    // wind 2 and strength 6 give column 5. Wind 6 and strength 10 give 13, which
                    // is outside the table, so the volley misses.
                    tmp = firePower + windDirection - 3;
                    // The table row is the number of firing ships minus 1, so more ships score
                    // more: 3 ships at column 5 get 3 hits, at column 2 only 1.
                    if (tmp >= 0 && tmp < hitTable[0].length) {
                        // 按攻击方船只数查命中数
                        hitCount = hitTable[(battleMode == 0 ? countShips() : countEnemyShips()) - 1][tmp];
                    } else {
                        // 炮击未命中
                        hitCount = 0;
                    }

                    // Indexed by attacker. It first holds the health of each attacker's target,
                    // then -1 for each attacker whose shot lands.
                    int[] processedHealth = new int[5];
                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        processedHealth[loopIndex] = 0;
                    }

                    // 记录每艘攻击船的目标耐久度
                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        if (targetMap[loopIndex] >= 0) {
                            processedHealth[loopIndex] = battleMode == 0 ? enemyShipHealth[targetMap[loopIndex]] : shipHealth[targetMap[loopIndex]];
                        }
                    }

                    // If every ship of the firing side scores, every assigned shot lands.
                    if (hitCount == (battleMode == 0 ? countShips() : countEnemyShips())) {
                        // 全部命中
                        for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                            if (processedHealth[loopIndex] > 0) {
                                processedHealth[loopIndex] = 0xFFFFFFFF;
                            }
                        }
                    } else {
                        tmp = hitCount;
                        if (tmp > 0) {
                            // 第一发命中耐久度最低的目标
                            int minHealth = 500000;
                            // Otherwise the first hit goes to the attacker whose target is
                            // weakest, and the rest fall on random remaining attackers.
                            int minIdx = -1;
                            for (innerIndex = 0; innerIndex < 5; ++innerIndex) {
                                if (processedHealth[innerIndex] > 0 && processedHealth[innerIndex] < minHealth) {
                                    minHealth = processedHealth[innerIndex];
                                    minIdx = innerIndex;
                                }
                            }
                            processedHealth[minIdx] = 0xFFFFFFFF;
                            --tmp;
                        }

                        // 剩余命中随机分配
                        if (tmp > 0) {
                            // Scans attacker slots in a circle, skipping those already counted as
                            // hits or without a target, and gives each a 1 in 2 chance per visit.
                            // In this branch hitCount is below the attacker count, so a candidate
                            // always remains.
                            innerIndex = 0;
                            loopIndex = 0;
                            while (loopIndex < tmp) {
                                while (true) {
                                    if (processedHealth[innerIndex] <= 0) {
                                        innerIndex++;
                                        if (innerIndex >= 5) {
                                            innerIndex = 0;
                                        }
                                        continue;
                                    }
                                    if (randomInt(2) == 1) {
                                        processedHealth[innerIndex] = 0xFFFFFFFF;
                                        loopIndex++;
                                        break;
                                    }
                                    innerIndex++;
                                    if (innerIndex >= 5) {
                                        innerIndex = 0;
                                    }
                                }
                            }
                        }
                    }

                    // 标记被命中的目标船
                    int[] destroyedFlags = new int[5];
                    // Several attackers may share a target; the defender is marked once however
                    // many shots hit it.
                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        destroyedFlags[loopIndex] = 0;
                    }

                    for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                        if (targetMap[loopIndex] >= 0 && processedHealth[loopIndex] < 0) {
                            destroyedFlags[targetMap[loopIndex]] = 0xFFFFFFFF;
                        }
                    }

                    // targetMap 改为记录被命中的船（负值）以播放爆炸动画
                    System.arraycopy(destroyedFlags, 0, targetMap, 0, 5);
                    battleStep = 0;
                    scene = 53;
                }
                break;

            case 53:
                // 爆炸动画阶段
                ++battleStep;
                if (battleStep >= 4) {
                    // 按攻击方战斗力和命中数计算伤害
                    if (battleMode == 0) {
                        // Damage is the firing side's total power times the share of its ships
                        // that hit: power 300 with 2 of 3 ships hitting deals 200.
                        tmp = getFleetPower() * hitCount / countShips();
                    } else {
                        tmp = getEnemyFleetPower() * hitCount / countEnemyShips();
                    }

                    // 伤害从耐久度最低的船开始扣除
                    while (tmp > 0) {
                        // Damage goes into the weakest surviving ship first. A ship whose health
                        // it covers sinks (type cleared) and the remainder moves to the next
                        // weakest; a smaller remainder only wounds. Example: 200 against ships of
                        // 150 and 400 sinks the first and leaves the second at 350.
                        int minHealth = 500000;
                        int targetIndex = -1;

                        if (battleMode == 0) {
                            for (innerIndex = 0; innerIndex < 5; ++innerIndex) {
                                if (enemyShipHealth[innerIndex] > 0 && enemyShipHealth[innerIndex] < minHealth) {
                                    minHealth = enemyShipHealth[innerIndex];
                                    targetIndex = innerIndex;
                                }
                            }

                            if (targetIndex >= 0) {
                                if (enemyShipHealth[targetIndex] <= tmp) {
                                    tmp -= enemyShipHealth[targetIndex];
                                    enemyShipHealth[targetIndex] = 0;
                                    enemyShipTypeIndex[targetIndex] = 0;
                                    continue;
                                }
                                enemyShipHealth[targetIndex] -= tmp;
                            }
                        } else {
                            for (innerIndex = 0; innerIndex < 5; ++innerIndex) {
                                if (shipHealth[innerIndex] > 0 && shipHealth[innerIndex] < minHealth) {
                                    minHealth = shipHealth[innerIndex];
                                    targetIndex = innerIndex;
                                }
                            }

                            if (targetIndex >= 0) {
                                if (shipHealth[targetIndex] <= tmp) {
                                    tmp -= shipHealth[targetIndex];
                                    shipHealth[targetIndex] = 0;
                                    shipTypeIndex[targetIndex] = 0;
                                    continue;
                                }
                                shipHealth[targetIndex] -= tmp;
                            }
                        }
                        // Reached when the remainder wounded a ship or no ship was left, which
                        // ends the damage loop.
                        break;
                    }
                    battleStep = 0;

                    // 双方都还有船则交换攻击方
                    if (getEnemyFleetDurability() != 0 && getFleetDurability() != 0) {
                        // Turns alternate while both sides still have durability. Otherwise scene
                        // 55 settles the result, with battleMode still naming the side that fired
                        // last.
                        if (battleMode == 0) {
                            battleMode = 1;
                            // Enemy aim. r is drawn from -3..3 and frameCounter becomes r + 8 -
                            // windDirection. Whenever that lies in 0..10, scene 52 uses it
                            // unfolded, so the hitTable column is r + 5. A value outside 0..10 is
                            // moved back by 2|r|, which puts the column at 5 - r instead. Either
                            // way the enemy lands exactly |r| columns from the best column 5.
                            // Example: wind 2, r = 1 gives frameCounter 7 and column 6.
                            frameCounter = randomInt(7) - 3;
                            tmp = Math.abs(frameCounter) * 2;
                            frameCounter += 3 - windDirection + 5;
                            if (frameCounter < 0) {
                                frameCounter += tmp;
                            } else if (frameCounter >= hitTable[0].length) {
                                frameCounter -= tmp;
                            }
                            scene = 52;
                        } else {
                            // Each player turn gets a fresh wind and restarts the gauge, so the
                            // best strength changes every round.
                            windDirection = (byte) randomInt(7);
                            battleMode = 0;
                            frameCounter = 0;
                            scene = 51;
                        }
                        // Targets are reassigned every turn because sunk ships have left their
                        // slots.
                        assignTargets(battleMode);
                    } else {
                        scene = 55;
                    }
                }
                break;

            case 55:
                // 战斗结束
                if (enemyAttackFlag == -1) {
                    // enemyAttackFlag -1 marks a pirate raid on the port rather than a chosen
                    // nation. battleMode is the side that fired last, which is the winner. If the
                    // pirates won, their remaining power and durability carry into raidFleetPower
                    // and raidFleetDurability for the next raid. If the player won, both are
                    // zeroed, and the next year rollover restarts them at 500 and 5000.
                    scene = 26;
                    enemyAttackFlag = 0;
                    if (battleMode == 1) {
                        raidFleetPower = getEnemyFleetPower();
                        raidFleetDurability = getEnemyFleetDurability();
                    } else {
                        raidFleetPower = 0;
                        raidFleetDurability = 0;
                    }
                } else {
                    // After a nation battle the game returns to the port. A win records the nation
                    // in defeatedMask; a loss keeps only the damage and sinkings taken.
                    scene = 0;
                    if (battleMode == 0) {
                        defeatedMask |= (1 << selectedIndex);
                    }
                    resetViewport();
                }

                // Battle images are freed and the port images reloaded. The background depends on
                // whether all five nations are now beaten.
                backgroundImage = null;
                shipImage = null;
                boomImage = null;
                fontImage = null;
                System.gc();
                titleImage = loadImage("/hname.png");
                menuBorderImage = loadImage("/mborder.png");
                manImage = loadImage("/man.png");

                // 五国舰队全部击败则通关
                if ((defeatedMask & 31) == 31) {
                    backgroundImage = loadImage("/end1.png");
                    scene = 60;
                } else {
                    backgroundImage = loadImage("/bg.png");
                }
                // Both outcomes pause in state 19, then resume in state 40 with the scene chosen
                // here.
                setScreen(-1, 40);
                break;

            case 60: {
                // 游戏胜利
                String title = getRankTitle(reputation);
                // The rank is appended to the captain's name unless it is the "none" rank.
                String captainTitle;
                if (title.compareTo("无") != 0) {
                    captainTitle = captainName + title;
                } else {
                    captainTitle = captainName;
                }

                String year = (gameDate / 100 + 1215) + "年" + (gameDate % 100) + "月";
                // The final score includes the completion bonus, which falls by 50 for each month
                // since the start.
                score = computeScore(0);

                dialogText = "恭喜您，我亲爱的总督" + captainTitle + "，您在" + year + "您完成了不可完成的任务，今后地中海的霸权将由您" + captainTitle + "来掌握，5国国王也和您签署了和平条约。而您" + captainTitle + "却放弃了这一切，来到了遥远的东方……" + "\n\n\n得分:" + score +
                        "\n\n\n\n主策划:\n    Haiyun, Qingfeng\n主程式:\n    小舟\n发行公司:\n    海风游戏\n    版权所有\n    2004年6月";

                // State 4 scrolls the ending like a credits page. When it ends, settings are saved
                // with this score and the title screen returns.
                SMIDlet.wrapText(dialogText, 112);
                state = 4;
                scrollOffset = 0;
                break;
            }
        }

        if (lastKey == -22) {
            // 返回
            if (scene == 0) {
                // Back in the port opens the end-of-month prompt instead of leaving the game.
                scene = 40;
            } else if (scene >= 10 && scene <= 14) {
                // Leaving parliament with back restores this visit's investments and money from
                // the snapshot taken on entry, so only select keeps the changes.
                if (scene == 14) {
                    financeMoney = savedFinanceMoney;
                    shipbuildingMoney = savedShipbuildingMoney;
                    armamentMoney = savedArmamentMoney;
                    money = savedMoney;
                } else if (scene == 11 && backgroundImage == null) {
                    // The shipyard detail pages drop the background to make room for the ship
                    // strip, so backing out to the port reloads it.
                    shipImage = null;
                    backgroundImage = loadImage("/bg.png");
                }
                scene = 0;
                resetViewport();
            } else if (scene >= 15 && scene <= 18) {
                // Back from a shipyard list returns to the shipyard menu with the cursor at the
                // top.
                dialogText = "您想要做什么？";
                scene = 11;
                selectedIndex = 0;
                itemCount = 4;
            } else if (scene >= 20 && scene <= 23) {
                // Back from a ship detail page (20..23) goes to its list (15..18). From the
                // purchase details the window is recomputed so the current type stays visible:
                // type 7 gives scrollOffset 3.
                if (scene == 20) {
                    scrollOffset = 0;
                    if (selectedIndex >= scrollOffset + 5) {
                        scrollOffset = selectedIndex - 4;
                    }
                    dialogText = "您想要做什么？";
                }
                scene -= 5;
                redrawNeeded = true;
            } else if (scene == 19 || scene == 24) {
                // Backing out of the voyage screen refunds the fee already moved out of money.
                if (scene == 24) {
                    money += voyageCost;
                }
                selectedIndex = 0;
                itemCount = 3;
                dialogText = "您想要做什么？";
                scene = 13;
            } else if (scene == 40 || scene == 41) {
                // Back on the end-of-month prompt cancels it, and on the monthly report it just
                // closes it.
                scene = 0;
            } else if (scene == 43) {
                scene = 45;
            }
        } else if (lastKey != -21 && lastKey != -10 && lastKey != KEY_NUM5) {
            // 方向键
            tmp = 0;
            // A fresh press acts at once. A held key starts repeating on the second frame after
            // it, because repeatCount must exceed 1, and then moves every frame.
            if (pendingDirection != 0) {
                tmp = pendingDirection;
                pendingDirection = 0;
                repeatCount = 0;
            } else if (heldDirection != 0) {
                ++repeatCount;
                if (repeatCount > 1) {
                    tmp = heldDirection;
                }
            }

            if (scene == 0) {
                // 港口画面：循环选择建筑
                switch (tmp) {
                    case -2:
                    case -1:
                        --selectedMenuIndex;
                        if (selectedMenuIndex < 0) {
                            selectedMenuIndex = 4;
                        }
                        break;
                    case 1:
                    case 2:
                        ++selectedMenuIndex;
                        if (selectedMenuIndex >= 5) {
                            selectedMenuIndex = 0;
                        }
                        break;
                }
            } else if (scene >= 11 && scene <= 19 || scene == 24) {
                // List scenes and the fee screen: up and down move the cursor with wraparound,
                // left and right change amounts.
                switch (tmp) {
                    case -2:
                        // 向上移动
                        --selectedIndex;
                        if (selectedIndex < 0) {
                            selectedIndex = itemCount - 1;
                        }

                        // The tavern shows 3 rows and the ship list 5, and the window follows the
                        // cursor. Wrapping from the top to the last row jumps it to the end: with
                        // 8 sailors, moving up to row 7 gives scrollOffset 5.
                        if (scene == 12 || scene == 15) {
                            // 更新滚动位置
                            if (scene == 12) {
                                tmp = 3;
                            } else {
                                tmp = 5;
                            }

                            if (selectedIndex < scrollOffset) {
                                scrollOffset = selectedIndex;
                            } else if (selectedIndex >= scrollOffset + tmp) {
                                scrollOffset = selectedIndex - tmp + 1;
                            }

                            if (scene == 12) {
                                // Moving the cursor in the tavern rewraps the newly selected
                                // sailor's line at 88 pixels for the speech border.
                                SMIDlet.wrapText(sailors[selectedIndex][2], 88);
                            }
                        } else if (scene == 11 || scene == 13) {
                            dialogText = "您想要做什么？";
                        } else if (scene == 19) {
                            dialogText = "攻击哪国舰队？";
                        }
                        break;

                    case -1:
                        // 减少金额，长按时每次300
                        if (scene == 14) {
                            // After more than three repeat frames the step becomes 300 G, so
                            // holding left drains a row faster.
                            if (repeatCount > 3) {
                                transferAmount = FAST_TRANSFER_STEP;
                            } else {
                                transferAmount = TRANSFER_STEP;
                            }
                            // Withdrawing returns at most what the row holds. A row under the step
                            // is emptied into money, so 250 G with a 300 G step returns 250.
                            if (selectedIndex == 0) {
                                if (financeMoney >= transferAmount) {
                                    financeMoney -= transferAmount;
                                    money += transferAmount;
                                } else {
                                    money += financeMoney;
                                    financeMoney = 0;
                                }
                            } else if (selectedIndex == 1) {
                                if (shipbuildingMoney >= transferAmount) {
                                    shipbuildingMoney -= transferAmount;
                                    money += transferAmount;
                                } else {
                                    money += shipbuildingMoney;
                                    shipbuildingMoney = 0;
                                }
                            } else {
                                if (armamentMoney >= transferAmount) {
                                    armamentMoney -= transferAmount;
                                    money += transferAmount;
                                } else {
                                    money += armamentMoney;
                                    armamentMoney = 0;
                                }
                            }
                        } else if (scene == 24) {
                            // 出海费用
                            if (repeatCount > 3) {
                                // Lowering the fee refunds money the same way, and the fee never
                                // goes below 0.
                                transferAmount = FAST_TRANSFER_STEP;
                            } else {
                                transferAmount = TRANSFER_STEP;
                            }
                            if (voyageCost >= transferAmount) {
                                voyageCost -= transferAmount;
                                money += transferAmount;
                            } else {
                                money += voyageCost;
                                voyageCost = 0;
                            }
                            dialogText = "您想要出海吗？";
                        }
                        break;

                    case 1:
                        // 增加金额，长按时每次300
                        if (scene == 14) {
                            // Raising an investment uses the same 100 or 300 G step as lowering
                            // it.
                            if (repeatCount > 3) {
                                transferAmount = FAST_TRANSFER_STEP;
                            } else {
                                transferAmount = TRANSFER_STEP;
                            }
                            // The step is capped at the money on hand rounded down to 100: with
                            // 250 G a 300 step becomes 200, and with 50 G it becomes 0.
                            if (money < transferAmount) {
                                transferAmount = (money / 100) * 100;
                            }
                            if (selectedIndex == 0) {
                                // Each row holds at most 999900 G; a step that would pass that
                                // takes only the difference.
                                if (financeMoney <= 999900 - transferAmount) {
                                    money -= transferAmount;
                                    financeMoney += transferAmount;
                                } else {
                                    money -= 999900 - financeMoney;
                                    financeMoney = 999900;
                                }
                            } else if (selectedIndex == 1) {
                                if (shipbuildingMoney <= 999900 - transferAmount) {
                                    money -= transferAmount;
                                    shipbuildingMoney += transferAmount;
                                } else {
                                    money -= 999900 - shipbuildingMoney;
                                    shipbuildingMoney = 999900;
                                }
                            } else if (selectedIndex == 2) {
                                if (armamentMoney <= 999900 - transferAmount) {
                                    money -= transferAmount;
                                    armamentMoney += transferAmount;
                                } else {
                                    money -= 999900 - armamentMoney;
                                    armamentMoney = 999900;
                                }
                            }
                        } else if (scene == 24) {
                            // 出海费用
                            if (repeatCount > 3) {
                                transferAmount = FAST_TRANSFER_STEP;
                            } else {
                                transferAmount = TRANSFER_STEP;
                            }
                            // voyageCostBonus is 0 or negative, so the affordable amount counts
                            // the sailor refund paid at departure. With 200 G and a -100 bonus a
                            // 300 step is allowed and money drops to -100 until the refund or a
                            // back-out.
                            if (money - voyageCostBonus < transferAmount) {
                                transferAmount = ((money - voyageCostBonus) / 100) * 100;
                            }
                            // The fee caps at 5000, inside the last band of getTier, which starts
                            // at 4600.
                            if (voyageCost <= 5000 - transferAmount) {
                                money -= transferAmount;
                                voyageCost += transferAmount;
                            } else {
                                money -= 5000 - voyageCost;
                                voyageCost = 5000;
                            }
                            dialogText = "您想要出海吗？";
                        }
                        break;

                    case 2:
                        // 向下移动
                        ++selectedIndex;
                        if (selectedIndex >= itemCount) {
                            selectedIndex = 0;
                        }

                        if (scene == 12 || scene == 15) {
                            // 更新滚动位置
                            if (scene == 12) {
                                tmp = 3;
                            } else {
                                tmp = 5;
                            }

                            if (selectedIndex < scrollOffset) {
                                scrollOffset = selectedIndex;
                            } else if (selectedIndex >= scrollOffset + tmp) {
                                scrollOffset = selectedIndex - tmp + 1;
                            }

                            if (scene == 12) {
                                SMIDlet.wrapText(sailors[selectedIndex][2], 88);
                            }
                        } else if (scene == 11 || scene == 13) {
                            dialogText = "您想要做什么？";
                        } else if (scene == 19) {
                            dialogText = "攻击哪国舰队？";
                        }
                        break;
                }
                redrawNeeded = true;
            }
        } else {
            // 选择
            switch (scene) {
                // Select handling: the cases below act on the scene current after this pass's
                // scene logic.
                case 0:
                    // -21 opens the in-game menu. The other select keys enter the highlighted
                    // building, in the order of buildingLabelPositions.
                    if (lastKey == -21) {
                        state = 22;
                        itemCount = gameMenuItems.length;
                        selectedIndex = 0;
                    } else {
                        switch (selectedMenuIndex) {
                            case 0:
                                scene = 10;
                                resetViewport();
                                redrawNeeded = true;
                                break;
                            case 1:
                                selectedIndex = 0;
                                itemCount = 4;
                                scene = 11;
                                dialogText = "您想要做什么？";
                                resetViewport();
                                redrawNeeded = true;
                                break;
                            case 2:
                                scrollOffset = 0;
                                selectedIndex = 0;
                                itemCount = 8;
                                SMIDlet.wrapText(sailors[selectedIndex][2], 88);
                                resetViewport();
                                scene = 12;
                                redrawNeeded = true;
                                break;
                            case 3:
                                selectedIndex = 0;
                                itemCount = 3;
                                resetViewport();
                                dialogText = "您想要做什么？";
                                scene = 13;
                                redrawNeeded = true;
                                break;
                            case 4:
                                // Parliament snapshots the investments and money so back can undo
                                // the visit, while select keeps the changes.
                                savedFinanceMoney = financeMoney;
                                savedShipbuildingMoney = shipbuildingMoney;
                                savedArmamentMoney = armamentMoney;
                                savedMoney = money;
                                selectedIndex = 0;
                                itemCount = 3;
                                resetViewport();
                                scene = 14;
                                redrawNeeded = true;
                                break;
                        }
                    }
                    break;
                case 10: // 总督、国会：确认后回到港口
                case 14:
                    resetViewport();
                    scene = 0;
                    break;
                case 11: // 船厂
                    if (selectedIndex == 0) {
                        // The shop list length is the number of types the industries unlock,
                        // recomputed on entry. Below shipbuilding 100 nothing is for sale.
                        if (countShipTypesOnSale() == 0) {
                            dialogText = "没有船可购买!";
                        } else {
                            // A full fleet of five cannot open the shop, so a purchase always
                            // finds a free slot when it starts.
                            if (countShips() == 5) {
                                dialogText = "舰队名额已满!";
                            } else {
                                scene = 15;
                                selectedIndex = 0;
                                scrollOffset = 0;
                                itemCount = countShipTypesOnSale();
                            }
                        }
                    } else if (selectedIndex == 1) {
                        if (countShips() == 0) {
                            dialogText = "没有船可卖出!";
                        } else {
                            scene = 16;
                            selectedIndex = 0;
                            itemCount = 5;
                        }
                    } else if (selectedIndex == 2) {
                        if (countShips() == 0) {
                            dialogText = "没有船需要修理";
                        } else {
                            scene = 17;
                            selectedIndex = 0;
                            itemCount = 5;
                        }
                    } else {
                        if (countShips() == 0) {
                            dialogText = "没有船可查看!";
                        } else {
                            selectedIndex = 0;
                            itemCount = 5;
                            scene = 18;
                        }
                    }
                    break;
                case 12: // 酒吧：雇用水手
                    // Each sailor can be hired once. Bit i of hiredMask matches row i of sailors
                    // and hireEffects, and the messages return to the current state.
                    if ((hiredMask & (1 << selectedIndex)) != 0) {
                        // A hired sailor or a shortfall only shows a message; money and bonuses
                        // change only on a successful hire.
                        showTimedMessage("已雇用" + sailors[selectedIndex][0], -1, state);
                    } else if (money < hireEffects[selectedIndex][2]) {
                        showTimedMessage("资金不足" + hireEffects[selectedIndex][2] + "G", -1, state);
                    } else {
                        money -= hireEffects[selectedIndex][2];
                        // Bonus type 0 adds fleet attack into fleetAttackBonus, type 1 monthly
                        // shipbuilding into shipbuildingBonus, type 2 voyage cost into
                        // voyageCostBonus, and type 3 monthly income into incomeBonus.
                        switch (hireEffects[selectedIndex][1]) {
                            case 0:
                                fleetAttackBonus += hireEffects[selectedIndex][0];
                                break;
                            case 1:
                                shipbuildingBonus += hireEffects[selectedIndex][0];
                                break;
                            case 2:
                                voyageCostBonus += hireEffects[selectedIndex][0];
                                break;
                            case 3:
                                incomeBonus += hireEffects[selectedIndex][0];
                                break;
                        }
                        hiredMask |= (1 << selectedIndex);
                        showTimedMessage("雇用" + sailors[selectedIndex][0] + "成功", 3000, state);
                    }
                    break;
                case 13: // 码头
                    // Both the voyage and the attack need at least one ship. The voyage fee starts
                    // from 0 each time.
                    if (selectedIndex == 0) {
                        if (countShips() == 0) {
                            dialogText = "您还没组成舰队";
                        } else {
                            dialogText = "您想要出海吗？";
                            voyageCost = 0;
                            scene = 24;
                        }
                    } else if (selectedIndex == 1) {
                        if (countShips() == 0) {
                            dialogText = "您还没组成舰队";
                        } else {
                            dialogText = "攻击哪国舰队？";
                            scene = 19;
                            selectedIndex = 0;
                            itemCount = 5;
                        }
                    } else if (selectedIndex == 2) {
                        // The map image replaces the port background until scene 27 reloads it.
                        backgroundImage = null;
                        backgroundImage = loadImage("/map.png");
                        scene = 27;
                    }
                    break;
                case 15: // 船只列表：进入详情页
                case 16:
                case 18:
                    // Selecting a list row opens its detail page (scene + 5). An empty fleet slot
                    // in the sell or fleet list is ignored. The sell page shows a fixed
                    // confirmation line, so only the buy and fleet pages wrap a description.
                    if (scene == 15) {
                        SMIDlet.wrapText(shipTypes[selectedIndex][1], 88);
                    } else if (shipTypeIndex[selectedIndex] > 0) {
                        if (scene == 18) {
                            SMIDlet.wrapText(shipTypes[shipTypeIndex[selectedIndex] - 1][1], 88);
                        }
                    } else {
                        break;
                    }
                    // The ship strip is loaded on demand and the background dropped to make room;
                    // leaving the shipyard reloads the background.
                    if (shipImage == null) {
                        backgroundImage = null;
                        shipImage = loadImage("/ship.png");
                    }
                    scene += 5;
                    redrawNeeded = true;
                    break;
                case 17: // 修理船只
                    // Repair restores full durability for a tenth of the price: a 2000 G ship
                    // costs 200 G. An empty or undamaged slot does nothing.
                    if (shipTypeIndex[selectedIndex] > 0 && shipHealth[selectedIndex] < shipStats[shipTypeIndex[selectedIndex] - 1][1]) {
                        if (money < shipStats[shipTypeIndex[selectedIndex] - 1][2] / 10) {
                            SMIDlet.wrapText("您的资金不够。", 88);
                            break;
                        }
                        money -= shipStats[shipTypeIndex[selectedIndex] - 1][2] / 10;
                        shipHealth[selectedIndex] = shipStats[shipTypeIndex[selectedIndex] - 1][1];
                        showTimedMessage("船已经修好!", 3000, 40);
                    }
                    break;
                case 19: // 选择要攻击的国家
                    // Each surviving nation fields five ships of type enemyFleets[n][0] + 1
                    // sharing the fleet totals equally. France's 10000 durability and 900 power
                    // give 2000 health and 180 power per ship.
                    if ((defeatedMask & (1 << selectedIndex)) != 0) {
                        dialogText = enemyNations[selectedIndex] + "已经被击败!";
                    } else {
                        frameCounter = 0;
                        for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                            enemyShipTypeIndex[loopIndex] = enemyFleets[selectedIndex][0] + 1;
                            enemyShipPower[loopIndex] = enemyFleets[selectedIndex][2] / 5;
                            enemyShipHealth[loopIndex] = enemyFleets[selectedIndex][1] / 5;
                        }
                        battleMode = 0;
                        scene = 50;
                        menuBorderImage = null;
                        manImage = null;
                        backgroundImage = null;
                        shipImage = null;
                        fontImage = null;
                        boomImage = null;
                        titleImage = null;
                        System.gc();
                        shipImage = loadImage("/ship.png");
                        backgroundImage = loadImage("/water.png");
                        fontImage = loadImage("/font2.png");
                        boomImage = loadImage("/pboom.png");
                    }
                    break;
                case 20: // 购买船只
                    // A full fleet is rejected before any money is taken; the purchase fills the
                    // first empty slot.
                    if (countShips() >= 5) {
                        SMIDlet.wrapText("舰队名额已满!", 88);
                        break;
                    }
                    if (money < shipStats[selectedIndex][2]) {
                        SMIDlet.wrapText("您的资金不够。", 88);
                    } else {
                        money -= shipStats[selectedIndex][2];
                        for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                            if (shipTypeIndex[loopIndex] <= 0) {
                                shipTypeIndex[loopIndex] = selectedIndex + 1;
                                shipHealth[loopIndex] = shipStats[selectedIndex][1];
                                // Scene 25 returns to the list with its window recomputed so the
                                // bought type stays visible: type 6 shows in the window 2..6.
                                scene = 25;
                                scrollOffset = 0;
                                if (selectedIndex >= 5) {
                                    scrollOffset = selectedIndex - 4;
                                }
                                break;
                            }
                        }
                        // loopIndex reaching 5 means the slot search found no free slot.
                        if (loopIndex >= 5) {
                            SMIDlet.wrapText("舰队名额已满!", 88);
                        }
                    }
                    break;
                case 21: // 确认卖出
                    // Selling pays half the price whatever the ship's durability, frees the slot
                    // and returns to the sell list.
                    money += shipStats[shipTypeIndex[selectedIndex] - 1][2] >> 1;
                    shipTypeIndex[selectedIndex] = 0;
                    shipHealth[selectedIndex] = 0;
                    scene = 16;
                    break;
                case 24: { // 出海
                    // A fee under 100 G keeps the screen open with a message.
                    if (voyageCost < MIN_VOYAGE_COST) {
                        dialogText = "费用太少";
                    } else {
                        // The voyage animation's images replace the port set until scene 36
                        // restores it.
                        backgroundImage = null;
                        shipImage = null;
                        titleImage = null;
                        backgroundImage = loadImage("/go.png");
                        shipImage = loadImage("/goship.png");
                        titleImage = loadImage("/speek.png");

                        // voyageCostBonus holds the voyage-cost bonus of hired sailors, which is
                        // negative (-100, -300, or -400 with both hired). The fee already left
                        // money while it was set, so this refunds the bonus, but never more than
                        // the fee. Example: with bonus -400, a fee of 1000 gets 400 back and a fee
                        // of 300 gets 300 back.
                        if (-voyageCostBonus < voyageCost) {
                            money -= voyageCostBonus;
                        } else {
                            money += voyageCost;
                        }
                        // The fee's band picks the sea area, whose events run in order. The low
                        // nibble counts events seen, and the fifth marks the area complete (16).
                        // After that the count reads 0 again, so the area's events cycle from the
                        // first.
                        int tier = getTier(voyageCost);
                        tmp = eventCounts[tier] & 15;

                        ++eventCounts[tier];
                        if ((eventCounts[tier] & 15) >= 5) {
                            eventCounts[tier] = 16;
                        }
                        tmp += tier * 5;

                        // The event's reputation gain is appended to its text. A loss event can
                        // push money below 0, which is raised back to 0.
                        SMIDlet.wrapText(eventTexts[tmp] + "声望增加" + eventEffects[tmp][0], 110);
                        money += eventEffects[tmp][1];
                        if (money < 0) {
                            money = 0;
                        }
                        // rewardPending is set when the gain crosses a rank threshold, for example
                        // 195 + 10 passing 200.
                        if (getRankTitle(reputation).compareTo(getRankTitle(reputation + eventEffects[tmp][0])) != 0) {
                            rewardPending = true;
                        }
                        reputation += eventEffects[tmp][0];
                        // The event sound plays as the voyage animation begins.
                        playSound(2);
                        scene = 35;
                        frameCounter = 0;
                    }
                    break;
                }
                case 40: // 结束本回合
                    // Ending the month advances the date, handles the year rollover and the raid
                    // cycle, then settles income in scene 45 unless a raid takes over.
                    ++gameDate;
                    if (gameDate % 100 > 12) {
                        gameDate /= 100;
                        ++gameDate;
                        gameDate *= 100;
                        ++gameDate;
                        // Each new year strengthens the pirate fleet by 250 power and 3000
                        // durability. A raidFleetDurability of zero, left by a player win, restarts
                        // it at 500 and 5000.
                        if (raidFleetDurability == 0) {
                            raidFleetPower = 500;
                            raidFleetDurability = 5000;
                        } else {
                            raidFleetPower += 250;
                            raidFleetDurability += 3000;
                        }
                        // raidCountdown counts down the months of the raid cycle. It is refilled to
                        // 24 only at a year change, and only once it has run out.
                        if (raidCountdown <= 0) {
                            raidCountdown = 24;
                        }
                    }
                    scene = 45;
                    // When the countdown reaches 12 a raid month 1..6 is drawn. The countdown
                    // keeps falling by one a month, and the raid strikes when it equals the draw:
                    // a draw of 4 strikes 8 months later.
                    if (raidCountdown == 12) {
                        enemyAttackFlag = randomInt(6) + 1;
                    } else if (raidCountdown == enemyAttackFlag && enemyAttackFlag > 0) {
                        raidCountdown = 0;
                        enemyAttackFlag = -1;
                        scene = 42;
                        showTimedMessage("海盗袭击港口!", -1, 40);
                    }
                    if (raidCountdown > 0) {
                        --raidCountdown;
                    }
                    break;
                case 41:
                    scene = 0;
                    break;
                // The select key fires the volley at the gauge's current phase.
                case 51: // 开炮
                    battleStep = 0;
                    scene = 52;
                    break;
            }
        }

        lastKey = 0;
    }

    /**
     * 按造船业和冶铁业计算可购买的船型数
     */
    private static int countShipTypesOnSale() {
        // Shipbuilding alone unlocks types 1..5, one per 100 levels from 100. Types 6..10 also
        // need armament. Example: shipbuilding 750 with armament 300 stays at 5 types, while 999
        // with 900 unlocks all 10.
        if (shipbuildingValue >= 999) {
            if (armamentValue >= 900) {
                return 10;
            }
            if (armamentValue >= 700) {
                return 9;
            }
        }
        if (shipbuildingValue >= 900 && armamentValue >= 500) {
            return 8;
        } else if (shipbuildingValue >= 800 && armamentValue >= 400) {
            return 7;
        } else if (shipbuildingValue >= 700 && armamentValue >= 350) {
            return 6;
        } else if (shipbuildingValue >= 600) {
            return 5;
        } else if (shipbuildingValue >= 500) {
            return 4;
        } else if (shipbuildingValue >= 400) {
            return 3;
        } else if (shipbuildingValue >= 300) {
            return 2;
        } else {
            return shipbuildingValue >= 100 ? 1 : 0;
        }
    }

    /**
     * 更新进度并重绘
     */
    private void repaintAndWait(byte p) {
        // Used while loading: it forces an immediate paint of the progress bar and waits until
        // paint has run, so the bar advances between image loads.
        progress = p;
        repaintPending = true;
        this.repaint();
        this.serviceRepaints();
        while (repaintPending) {
        }
    }

    /**
     * 画布显示时，如主循环已停止则重新启动
     */
    public void showNotify() {
        // Restarts the loop only if it was paused and the previous thread has exited. Input state
        // is cleared so a key held across the hide does not leak into the game.
        if (paused) {
            paused = false;
            if (threadDone) {
                System.gc();
                threadDone = false;
                heldDirection = 0;
                pendingDirection = 0;
                lastKey = 0;
                new Thread(this).start();
            }
        }
    }

    public void hideNotify() {
        // The loop sees this on its next pass, sets threadDone and exits, and paint stops drawing
        // meanwhile.
        paused = true;
    }

    /**
     * 核心循环：逻辑更新和定时绘制
     */
    public void run() {
        // One pass per frame: run the current state's step, repaint and wait for paint (except
        // while a text box is shown), then sleep out frameDelay.
        while (true) {
            if (paused) {
                threadDone = true;
                return;
            }

            frameStartTime = System.currentTimeMillis();

            // 状态机
            switch (state) {
                case 0:
                    // 初始化
                    if (previousState != 0) {
                        // The first pass in state 0 only records the state. The second builds the
                        // arrays and defaults, loads settings and shows the logo for 2.2 s.
                        previousState = 0;
                        frameDelay = 1;
                    } else {
                        shipTypeIndex = new int[5];
                        shipHealth = new int[5];
                        enemyShipTypeIndex = new int[5];
                        enemyShipPower = new int[5];
                        enemyShipHealth = new int[5];
                        targetMap = new int[5];
                        eventCounts = new byte[10];
                        score = 0;
                        // Rows in a message box: (128 - (12 + 20)) / 13 = 7.
                        visibleRows = (WIDTH - (rowHeight + 20)) / (rowHeight + 1);
                        lastKey = 0;
                        redrawNeeded = false;
                        selectedAction = -1;
                        captainName = "我是谁";
                        phoneNumber = "13";
                        viewportX = originX;
                        viewportY = originY;
                        viewportW = WIDTH;
                        viewportH = HEIGHT;
                        selectedIndex = 0;
                        itemCount = mainMenuItems.length;
                        random = new Random();
                        okCommand = new Command("确定", Command.OK, 1);
                        backCommand = new Command("返回", Command.BACK, 1);
                        initSound();
                        backgroundImage = null;
                        backgroundImage = loadImage("/logo.png");
                        state = 1;
                        progress = 0;
                        vibrationOn = true;
                        soundOn = true;
                        musicOn = true;
                        // Settings load after the defaults, so a missing or unreadable record
                        // leaves these defaults in place.
                        loadSettings();
                        frameDelay = 2200;
                    }
                    break;
                // Goes straight to resource loading in state 100.
                case 1:
                    frameDelay = 1;
                    state = 100;
                    previousState = 1;
                    break;
                case 2:
                    previousState = 2;
                    frameDelay = 1;
                    state = 3;
                    break;
                case 3:
                    // 标题画面，按键后进入主菜单
                    frameDelay = 200;
                    // The title waits for a key: arriving from state 2 raises dialogPending, and
                    // once keyPressed clears it the main menu opens.
                    if (previousState == 2) {
                        dialogPending = true;
                    } else if (!dialogPending) {
                        state = 20;
                        itemCount = mainMenuItems.length;
                        selectedIndex = 0;
                        frameDelay = 1;
                    }
                    previousState = 3;
                    break;
                case 4:
                case 16:
                    // 滚动逻辑
                    previousState = state;
                    // The page scrolls one pixel per 100 ms frame, plus 3 while down is held.
                    if (pendingDirection == 2 || heldDirection == 2) {
                        scrollOffset += 3;
                        pendingDirection = 0;
                    }
                    frameDelay = 100;
                    ++scrollOffset;
                    // The page ends once the last line has moved 62 pixels past the top, or on
                    // back in state 16. State 4 then saves settings and returns to the title.
                    if (scrollOffset - 62 >= messageLines.size() * (rowHeight + 1) || (state == 16 && lastKey == -22)) {
                        if (state == 16) {
                            state = returnState;
                            dialogPending = false;
                        } else {
                            saveSettings();
                            state = 5;
                        }
                        frameDelay = 1;
                        scrollOffset = 0;
                        lastKey = 0;
                    }
                    break;
                case 5:
                    gameStarted = false;
                    backgroundImage = null;
                    backgroundImage = loadImage("/title.png");
                    setScreen(-1, 2);
                    break;
                // States 9, 17, 18 and 19 share one handler. The first frame raises dialogPending.
                // Later frames count the timer down (states 17 and up) and scroll the text (states
                // 9 and 17), and the state closes on timeout or once a key has cleared
                // dialogPending.
                case 9:
                case 17:
                case 18:
                case 19:
                    frameDelay = 100;
                    if (previousState != state) {
                        dialogPending = true;
                        previousState = state;
                    } else {
                        // Only states 17 and up time out; state 9 waits for a key.
                        if (dialogTimer > 0 && state >= 17) {
                            --dialogTimer;
                        }

                        if (state <= 17) {
                            tmp = 0;
                            if (pendingDirection != 0) {
                                tmp = pendingDirection;
                                pendingDirection = 0;
                                repeatCount = 0;
                            } else if (heldDirection != 0) {
                                repeatCount = repeatCount + 1 & 1;
                                if (repeatCount == 0) {
                                    tmp = heldDirection;
                                }
                            }

                            if (tmp < 0) {
                                // 向上滚动
                                if (scrollOffset > 0) {
                                    --scrollOffset;
                                }
                            } else if (tmp > 0) {
                                // 向下滚动
                                if (scrollOffset + (state == 8 ? visibleRows - 1 : visibleRows) < (state == 9 ? 10 : messageLines.size())) {
                                    // Scrolls down only while lines remain below the visible rows.
                                    // State 9 uses a fixed length of 10.
                                    ++scrollOffset;
                                }
                            }
                        }

                        // On closing, state 9 goes to 24 or back to the title depending on
                        // selectedAction; the other states return to returnState.
                        if (state >= 17 && dialogTimer == 0 || !dialogPending) {
                            if (state == 9) {
                                if (selectedAction < 0) {
                                    state = 24;
                                } else {
                                    selectedAction = -1;
                                    state = 2;
                                }
                            } else {
                                state = returnState;
                            }
                            dialogPending = false;
                            frameDelay = 1;
                            lastKey = 0;
                        }
                    }
                    break;
                case 11:
                case 14:
                    // 等待文本框输入
                    frameDelay = 120;
                    // While a text box is current the loop only idles; commandAction changes the
                    // state.
                    previousState = state;
                    break;
                case 12:
                    // The introduction scrolls in state 16 and leads to state 13, which starts the
                    // new game.
                    tmp = 0;
                    showStatus(
                            "尊敬的总督您好！\n" +
                                    "我是您的秘书，我叫内莉。下面我将告诉您，如何治理一个海港和完成国王交给您的任务。" +
                                    "在港口的国会投资中包括商业、冶铁业和造船业，投资商业可以增加收入，" +
                                    "投资冶铁业和造船业可以增加新的重型船只。" +
                                    "在港口的酒吧中有各种能力的水手，您可以雇用他们来照顾您的船队和海港。" +
                                    "有一定的势力之后，您就可以去出海探险，有意想不到的收获呦！" +
                                    "下面说说国王交给您的任务。" +
                                    "任务是消灭全部的5个国家舰队，使我国成为海洋上最强大的国家！" +
                                    "好了，马上开始您的总督生涯吧！",
                            13);
                    break;
                case 13:
                    // resetGame must run before enterPort; it reads the difficulty chosen in the
                    // menu.
                    resetGame();
                    enterPort();
                    frameDelay = 1;
                    scene = 0;
                    state = 40;
                    break;
                // Menu states run at 120 ms frames and leave the key work to handleInput.
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    frameDelay = 120;
                    previousState = state;
                    handleInput();
                    break;
                case 40:
                    frameDelay = 130;
                    previousState = 40;
                    updateGame();
                    break;
                case 61: {
                    // 上传成绩
                    String resp;
                    // Sends the score and phone number as query parameters of a GET request. A
                    // failure shows the failure text, and the dialog returns to the title.
                    try {
                        resp = fetchUrl("http://scores.example/weiqi/upload.jsp?score=" + score + "&mobileid=" + phoneNumber);
                    } catch (IOException e) {
                        resp = null;
                    }
                    previousState = 61;
                    if (resp == null) {
                        resp = "上传失败";
                    }
                    showDialog("上传得分", resp, -1, 2);
                    break;
                }
                case 100:
                    // 加载资源
                    if (previousState != 100) {
                        // The first pass loads the images in steps of the progress bar and holds
                        // for 1.8 s; the next pass swaps in the title image.
                        loadImages();
                        System.gc();
                        repaintAndWait((byte)100);
                        previousState = 100;
                        frameDelay = 1800;
                    } else {
                        backgroundImage = null;
                        backgroundImage = loadImage("/title.png");
                        state = 2;
                        frameDelay = 1;
                    }
                    break;
            }

            // 文本框显示时不重绘
            if (state != 11 && state != 14) {
                // Repaint is skipped in states 11 and 14 because the text box, not the canvas, is
                // on screen.
                repaintPending = true;
                this.repaint();
                this.serviceRepaints();
                while (repaintPending) {
                }
            }

            // 帧同步
            frameTime = System.currentTimeMillis() - frameStartTime;
            // Only the remaining time is slept, so frameDelay is a target frame length rather than
            // a fixed pause.
            if (frameTime < frameDelay) {
                try {
                    Thread.sleep(frameDelay - frameTime);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 处理菜单的按键输入
     */
    private void handleInput() {
        if (lastKey == -22) {
            // 返回/取消
            switch (state) {
                // Back goes from the main menu to the title, from the difficulty list to the main
                // menu, and from the in-game menu to the game.
                case 20:
                    state = 2;
                    break;
                case 21:
                    state = 20;
                    selectedIndex = 0;
                    itemCount = mainMenuItems.length;
                    break;
                case 22:
                    state = 40;
                    break;
            }
        } else if (lastKey != -21 && lastKey != -10 && lastKey != KEY_NUM5) {
            // 方向键：移动光标
            tmp = 0;
            // Menus repeat a held key every other frame, because repeatCount toggles between 0 and
            // 1.
            if (pendingDirection != 0) {
                tmp = pendingDirection;
                pendingDirection = 0;
                repeatCount = 0;
            } else if (heldDirection != 0) {
                repeatCount = repeatCount + 1 & 1;
                if (repeatCount == 0) {
                    tmp = heldDirection;
                }
            }
            // Up and left both move up, right and down both move down, wrapping at either end.
            if (tmp < 0) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                }
            } else if (tmp > 0) {
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                }
            }
        } else {
            // 选择
            switch (state) {
                // Main menu cases follow the order of mainMenuItems.
                case 20:
                    switch (selectedIndex) {
                        case 0:
                            itemCount = difficultyNames.length;
                            state = 21;
                            selectedIndex = 0;
                            break;
                        case 1:
                            // A successful load enters the port directly. A failed load shows a
                            // timed message and returns to this menu.
                            if (loadProgress()) {
                                enterPort();
                                state = 40;
                                scene = 0;
                            } else {
                                showTimedMessage("没有进度", 3000, state);
                            }
                            selectedIndex = 0;
                            break;
                        case 2:
                            // The toggle flips musicOn, stops any playing tune and stores the
                            // setting at once.
                            musicOn = !musicOn;
                            playSound(0);
                            saveSettings();
                            break;
                        case 3:
                            showHelp();
                            break;
                        case 4:
                            showServiceInfo();
                            break;
                        case 5:
                            uploadScore();
                            break;
                        case 6:
                            // Sound is stopped before asking the MIDlet to destroy itself.
                            sound.stop();
                            midlet.destroyApp(true);
                            break;
                    }
                    break;
                case 21:
                    // 选定难度后输入总督名字
                    state = 11;
                    // State 11 puts a 4-character name box in front of the canvas. commandAction
                    // continues to the introduction, or back to the difficulty list.
                    difficulty = selectedIndex;
                    textBox = new TextBox("请输入总督的名字：", captainName, 4, TextField.ANY);
                    textBox.addCommand(okCommand);
                    textBox.addCommand(backCommand);
                    SMIDlet.display.setCurrent(textBox);
                    textBox.setCommandListener(this);
                    break;
                case 22:
                    // 游戏中菜单
                    switch (selectedIndex) {
                        // In-game menu cases follow gameMenuItems; the return item works only once
                        // a game has started.
                        case 0:
                            if (gameStarted) {
                                state = 40;
                            }
                            break;
                        case 1:
                            // A successful save also stores the current score, without the
                            // completion bonus, in the settings record so the main menu can upload
                            // it.
                            if (saveProgress()) {
                                score = computeScore(1);
                                saveSettings();
                                showTimedMessage("保存进度成功", 3000, 40);
                            } else {
                                showTimedMessage("保存进度失败", -1, 40);
                            }
                            break;
                        case 2:
                            if (loadProgress()) {
                                enterPort();
                                state = 40;
                                scene = 0;
                            } else {
                                showTimedMessage("没有进度", 3000, state);
                            }
                            selectedIndex = 0;
                            break;
                        case 3:
                            musicOn = !musicOn;
                            playSound(0);
                            saveSettings();
                            break;
                        case 4:
                            showHelp();
                            break;
                        case 5:
                            showServiceInfo();
                            break;
                        case 6:
                            // Ending the game returns to the title; the saved progress stays in
                            // its record store.
                            gameStarted = false;
                            state = 2;
                            backgroundImage = null;
                            backgroundImage = loadImage("/title.png");
                            break;
                    }
                    break;
            }
        }
        lastKey = 0;
    }

    /**
     * 通用随机数 0..bound-1, 已避免负数
     */
    private static int randomInt(int bound) {
        // Results lie in 0..bound-1; for example randomInt(7) - 3 gives -3..3.
        return Math.abs(random.nextInt()) % bound;
    }

    public void paint(Graphics g) {
        // While paused, paint only releases the waiting loop and draws nothing.
        if (paused) {
            repaintPending = false;
            return;
        }
        // Font, colour and stroke are set before and after drawing so every state starts from the
        // same defaults.
        g.setFont(gameFont);
        g.setColor(0);
        g.setStrokeStyle(Graphics.SOLID);
        switch (state) {
            case 0:
                // The splash is centred on the game area with anchor 3.
                g.drawImage(backgroundImage, originX + 64, originY + 64, 3);
                break;
            case 2:
            case 3:
            case 5:
                g.drawImage(backgroundImage, originX, originY, 20);
                break;
            case 4:
            case 16:
                drawScrollingText(g);
                break;
            case 8:
                drawMessageBox(g, "", messageLines.size(), state);
                break;
            case 17:
                drawMessageBox(g, dialogText, messageLines.size(), state);
                break;
            case 18:
                // 定时消息
                g.setClip(originX + 1, originY + 51, 25, 25);
                // Timed messages draw over the current screen without clearing it: a portrait and
                // a one-line bubble.
                g.drawImage(headImage, originX + 1, originY + 51, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(sideBorderImage, originX + 27, originY + 45, 20);
                g.setColor(0);
                g.drawString(dialogText, originX + 34, originY + 45 + 12, 20);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                // 菜单
                if (state == 20 || state == 22) {
                    // The in-game and main menus share the frame title; the difficulty list gets
                    // its own title.
                    drawDialogFrame(g, "菜    单", 1, 0);
                } else if (state == 21) {
                    drawDialogFrame(g, "游戏难度", 1, 0);
                }
                g.setColor(COLOR_TEXT);
                drawX = originX + 64;
                // Rows start lower for the difficulty list and step rowHeight + 2, and the cursor
                // cell sits at offset 90 of buttonImage.
                innerIndex = originY + (state == 21 ? 30 : 20);
                for (loopIndex = 0; loopIndex < itemCount; ++loopIndex) {
                    if (selectedIndex == loopIndex) {
                        g.setClip(originX + 18, innerIndex, 15, 15);
                        g.drawImage(buttonImage, originX + 18 - 90, innerIndex, 20);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    if (state == 20) {
                        String item;
                        if (loopIndex == 2) {
                            item = mainMenuItems[loopIndex] + (musicOn ? "开启" : "关闭");
                        } else {
                            item = mainMenuItems[loopIndex];
                        }
                        g.drawString(item, drawX, innerIndex, 17);
                    } else if (state == 21) {
                        g.drawString(difficultyNames[loopIndex], drawX, innerIndex, 17);
                    } else if (state == 22) {
                        String item;
                        if (loopIndex == 3) {
                            item = gameMenuItems[loopIndex] + (musicOn ? "开启" : "关闭");
                        } else {
                            item = gameMenuItems[loopIndex];
                        }
                        g.drawString(item, drawX, innerIndex, 17);
                    }
                    innerIndex += rowHeight + 2;
                }
                break;
            case 40:
                drawGameScreen(g);
                break;
            case 61:
                drawMessageBox(g, dialogText, messageLines.size(), 17);
                break;
            case 100:
                // 加载进度条
                if (previousState != 100) {
                    // The splash is drawn once; later passes only widen the bar, with progress 100
                    // filling 76 pixels.
                    g.drawImage(backgroundImage, originX + (WIDTH - backgroundImage.getWidth() >> 1), originY + (HEIGHT - backgroundImage.getHeight() >> 1), 20);
                }
                drawX = progress * 76 / 100;
                g.setColor(1613055);
                g.fillRect(originX + (WIDTH - backgroundImage.getWidth() >> 1) + 26, originY + (HEIGHT - backgroundImage.getHeight() >> 1) + 112, drawX, 4);
                g.setColor(0);
                break;
        }
        g.setFont(gameFont);
        g.setColor(0);
        g.setStrokeStyle(Graphics.SOLID);
        // Clearing repaintPending releases run(), which spins until this point.
        repaintPending = false;
    }

    /**
     * 绘制对话框边框和标题
     */
    private static void drawDialogFrame(Graphics g, String title, int showBottomFrame, int headIndex) {
        // Clears the game area. It then optionally draws a portrait (cell headIndex - 1, 25 pixels
        // wide) with its speech border and the two soft-key buttons, and centres the title on the
        // title border.
        g.setColor(0);
        g.fillRect(originX, originY, WIDTH, HEIGHT);

        if (headIndex != 0) {
            setClipRect(g, originX + 1, originY + 90, 25, 25);
            // headIndex 1 is the first 25-pixel face; the tavern passes 2 plus the sailor row.
            g.drawImage(headImage, originX + 1 - (headIndex - 1) * 25, originY + 90, 20);
            setClipRect(g, 0, 0, screenWidth, screenHeight);
            g.drawImage(sideBorderImage, originX + 27, originY + 84, 20);
        }

        if (showBottomFrame != 0) {
            setClipRect(g, originX, originY + HEIGHT - 15, 15, 15);
            g.drawImage(buttonImage, originX, originY + HEIGHT - 15, 20);
            setClipRect(g, originX + WIDTH - 15, originY + HEIGHT - 15, 15, 15);
            g.drawImage(buttonImage, originX + WIDTH - 30, originY + HEIGHT - 15, 20);
            setClipRect(g, 0, 0, screenWidth, screenHeight);
        }

        drawX = originX + 64;
        g.drawImage(titleBorderImage, drawX, originY + 1, 17);

        g.setColor(COLOR_TITLE);
        g.drawString(title, drawX, originY + 3, 17);
    }

    /**
     * 绘制自动滚动的文本
     */
    private static void drawScrollingText(Graphics g) {
        // State 16 draws on black with button hints. State 4 draws over the background image,
        // which is the ending picture there.
        if (state == 16) {
            g.setColor(0);
            g.fillRect(originX, originY, WIDTH, HEIGHT);
            g.setClip(originX, HEIGHT - 15, 15, 15);
            g.drawImage(buttonImage, originX - 30, HEIGHT - 15, 20);
            g.setClip(WIDTH - 15, HEIGHT - 15, 15, 15);
            g.drawImage(buttonImage, WIDTH - 60, HEIGHT - 15, 20);
            g.setClip(originX, originY, WIDTH, HEIGHT);
        } else {
            g.drawImage(backgroundImage, originX, originY, 20);
        }

        g.drawImage(menuBorderImage, originX + 1, originY + 35, 20);

        g.setClip(originX + 1, originY + 5, 25, 25);
        g.drawImage(headImage, originX + 1, originY + 5, 20);
        g.setClip(8, 42, 112, 61);

        // 只绘制可见区域的文本行
        int firstLine = (scrollOffset - 61) / (rowHeight + 1);
        if (firstLine < 0) {
            firstLine = 0;
        }
        int lastLine = scrollOffset / (rowHeight + 1);
        if (lastLine >= messageLines.size()) {
            lastLine = messageLines.size() - 1;
        }

        tmpY = originY + 42 + 61 - scrollOffset + firstLine * (rowHeight + 1);
        for (loopIndex = firstLine; loopIndex <= lastLine; ++loopIndex) {
            g.drawString(messageLines.elementAt(loopIndex).toString(), 8, tmpY, 20);
            tmpY += rowHeight + 1;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * 绘制可滚动的消息框
     */
    private static void drawMessageBox(Graphics g, String text, int lineCount, int boxState) {
        drawDialogFrame(g, text, 0, 0);

        drawX = originX + 6;

        // 绘制文本
        if (boxState == 8) {
            tmp = visibleRows - 1;
        } else {
            tmp = visibleRows;
        }
        if (lineCount - scrollOffset < tmp) {
            tmp = lineCount - scrollOffset;
        }

        g.setColor(COLOR_TEXT);
        drawY = originY + rowHeight + 11;
        for (loopIndex = 0; loopIndex < tmp; ++loopIndex) {
            g.drawString(messageLines.elementAt(scrollOffset + loopIndex).toString(), drawX, drawY, 20);
            drawY += rowHeight + 1;
        }
    }

    /**
     * 绘制游戏屏幕
     */
    private static void drawGameScreen(Graphics g) {
        if (scene == 40) {
            // 确认对话框
            g.setClip(originX + 1, originY + 51, 25, 25);
            // Scene 40 is the end-of-month prompt. It draws over the port view without clearing
            // it.
            g.drawImage(headImage, originX + 1, originY + 51, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(sideBorderImage, originX + 27, originY + 45, 20);

            g.setColor(0);
            g.drawString("结束本回合吗？", originX + 34, originY + 45 + 12, 20);

            g.setClip(originX, originY + HEIGHT - 15, 15, 15);
            g.drawImage(buttonImage, originX, originY + HEIGHT - 15, 20);
            g.setClip(originX + WIDTH - 15, originY + HEIGHT - 15, 15, 15);
            g.drawImage(buttonImage, originX + WIDTH - 30, originY + HEIGHT - 15, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }

        if (redrawNeeded) {
            redrawNeeded = false;
        }

        // The clip starts at the game area intersected with the viewport, so during a wipe,
        // drawing that goes through setClipRect is confined to the current tile.
        setClipRect(g, originX, originY, WIDTH, HEIGHT);
        paintScreen(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
    }

    /**
     * 绘制数字
     */
    private static void drawNumber(Graphics g, long number, int x, int y, boolean leftAlign) {
        // Digits are 8 px cells of numberImage placed 7 px apart, and the sign is dropped. With
        // leftAlign true the first digit sits at x and the number runs right; otherwise the
        // number ends at x. Example: 1216 with true puts digits at x, x+7, x+14 and x+21.
        if (number == 0L) {
            // Zero is drawn as a single 0 cell, placed at x or one digit width before it.
            if (!leftAlign) {
                x -= 7;
            }
            setClipRect(g, x, y, 8, 8);
            g.drawImage(numberImage, x, y, 20);
        } else {
            int digitCount = 0;
            int digitWidth = 7;
            long absNumber = Math.abs(number);

            // Digits are drawn from the least significant backwards, so the start position is
            // where the last digit belongs: x + (count - 1) * 7 when left-aligned, x - 7
            // otherwise.
            for (long temp = absNumber; temp > 0L; ++digitCount) {
                temp /= 10L;
            }

            if (leftAlign) {
                tmpX = x + (digitCount - 1) * digitWidth;
            } else {
                tmpX = x - digitWidth;
            }

            for (loopIndex = 0; loopIndex < digitCount; ++loopIndex) {
                int digit;
                if (absNumber == 0L) {
                    digit = 0;
                } else {
                    digit = (int) (absNumber % 10L);
                    absNumber /= 10L;
                }
                setClipRect(g, tmpX, y, 8, 8);
                // Digit d is the 8-pixel cell at d * 8 in numberImage.
                g.drawImage(numberImage, tmpX - digit * 8, y, 20);
                tmpX -= digitWidth;
            }
        }
        setClipRect(g, 0, 0, screenWidth, screenHeight);
    }

    public void keyPressed(int keyCode) {
        // 对话框显示时，上下键滚动，其它键关闭对话框
        if (dialogPending) {
            // Any key dismisses a waiting dialog. Only states 9 and 17 turn up and down into
            // scrolling instead.
            if (state != 9 && state != 17) {
                dialogPending = false;
                lastKey = 0;
                pendingDirection = 0;
                heldDirection = 0;
            } else {
                int action = getGameAction(keyCode);
                if ((action == UP || keyCode == KEY_NUM2) && heldDirection != -2) {
                    heldDirection = -2;
                    pendingDirection = -2;
                } else if ((action == DOWN || keyCode == KEY_NUM8) && heldDirection != 2) {
                    heldDirection = 2;
                    pendingDirection = 2;
                } else {
                    dialogPending = false;
                    lastKey = 0;
                    pendingDirection = 0;
                    heldDirection = 0;
                }
            }
        } else if (keyCode != -21 && keyCode != -10 && keyCode != -22 && keyCode != KEY_NUM5) {
            // 方向键和数字键
            if (state >= 7 && state <= 40 || state >= 60 || state == 4) {
                // Directions are recorded only in state 4, states 7..40 and states 60 and up.
                // Because a held key already holds the same heldDirection, pendingDirection fires
                // once per press. Soft and select keys skip this and are stored in lastKey for the
                // next pass.
                switch (getGameAction(keyCode)) {
                    case UP:
                        if (heldDirection != -2) {
                            heldDirection = -2;
                            pendingDirection = -2;
                        }
                        break;
                    case LEFT:
                        if (heldDirection != -1) {
                            heldDirection = -1;
                            pendingDirection = -1;
                        }
                        break;
                    case RIGHT:
                        if (heldDirection != 1) {
                            heldDirection = 1;
                            pendingDirection = 1;
                        }
                        break;
                    case DOWN:
                        if (heldDirection != 2) {
                            heldDirection = 2;
                            pendingDirection = 2;
                        }
                        break;
                    default:
                        // 处理数字键
                        switch (keyCode) {
                            // Keys 2, 4, 6 and 8 act as directions when the key maps to no game
                            // action.
                            case KEY_NUM2:   // 2: UP
                                if (heldDirection != -2) {
                                    heldDirection = -2;
                                    pendingDirection = -2;
                                }
                                break;
                            case KEY_NUM4: // 4: LEFT
                                if (heldDirection != -1) {
                                    heldDirection = -1;
                                    pendingDirection = -1;
                                }
                                break;
                            case KEY_NUM6: // 6: RIGHT
                                if (heldDirection != 1) {
                                    heldDirection = 1;
                                    pendingDirection = 1;
                                }
                                break;
                            case KEY_NUM8:   // 8: DOWN
                                if (heldDirection != 2) {
                                    heldDirection = 2;
                                    pendingDirection = 2;
                                }
                                break;
                        }
                        break;
                }
            }
        } else {
            // 软键和确认键
            lastKey = (byte) keyCode;
        }
    }

    public void keyReleased(int keyCode) {
        // Releasing any key stops auto-repeat. pendingDirection is left alone, so a quick tap
        // still moves once.
        heldDirection = 0;
    }

    /**
     * 资源加载：从 res 资产加载所有游戏图像
     */
    private void loadImages() {
        // Loads the images shared by all screens, repainting the progress bar at 50, 70 and 85
        // percent; the caller finishes at 100.
        horizonImage = loadImage("/hg.png");
        seagullImage = loadImage("/seagull.png");
        repaintAndWait((byte) 50);
        coinImage = loadImage("/hb.png");
        resImage = loadImage("/res.png");
        shipBorderImage = loadImage("/shipbd.png");
        titleBorderImage = loadImage("/tborder.png");
        sideBorderImage = loadImage("/sborder.png");
        flagImage = loadImage("/flag.png");
        repaintAndWait((byte) 70);
        menuBorderImage = loadImage("/mborder.png");
        bombImage = loadImage("/bomb.png");
        repaintAndWait((byte) 85);
        numberImage = loadImage("/num.png");
        buttonImage = loadImage("/botton.png");
        headImage = loadImage("/head.png");
    }

    /**
     * 保存配置
     */
    private static void saveSettings() {
        try {
            // Record 1 of the settings store is 60 bytes. Byte 0 holds flags (bit 0 music, bit 1
            // sound, bit 2 vibration), the score sits at 1, the captain name at 10..29 and the
            // phone number at 30..59, both at 2 bytes per character and zero-padded.
            RecordStore rs = RecordStore.openRecordStore("para", true);
            byte[] payload = new byte[60];
            payload[0] = 0;
            payload[0] = (byte) (payload[0] | (musicOn ? 1 : 0));
            payload[0] = (byte) (payload[0] | ((soundOn ? 1 : 0) << 1));
            payload[0] = (byte) (payload[0] | ((vibrationOn ? 1 : 0) << 2));
            SMIDlet.writeIntLE(payload, 1, score);
            // The name must fit its 20 bytes, which the 4-character name box keeps; an
            // 11-character phone number takes 22 of its 30.
            System.arraycopy(SMIDlet.toUnicodeBytes(captainName), 0, payload, 10, captainName.length() << 1);
            for (loopIndex = 10 + (captainName.length() << 1); loopIndex < 30; ++loopIndex) {
                payload[loopIndex] = 0;
            }
            System.arraycopy(SMIDlet.toUnicodeBytes(phoneNumber), 0, payload, 30, phoneNumber.length() << 1);
            for (loopIndex = 30 + (phoneNumber.length() << 1); loopIndex < 60; ++loopIndex) {
                payload[loopIndex] = 0;
            }
            // setRecord throws InvalidRecordIDException while the store has no record 1, so the
            // first save adds it. Every other error is ignored.
            try {
                rs.setRecord(1, payload, 0, payload.length);
            } catch (InvalidRecordIDException e) {
                try {
                    rs.addRecord(payload, 0, payload.length);
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * 加载配置
     */
    private static void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("para", true);
            byte[] payload = rs.getRecord(1);
            rs.closeRecordStore();
            musicOn = (payload[0] & 1) > 0;
            soundOn = (payload[0] & 2) > 0;
            vibrationOn = (payload[0] & 4) > 0;
            score = SMIDlet.readIntLE(payload, 1);
            // String.trim removes characters up to U+0020, which includes the zero padding left by
            // the save.
            captainName = SMIDlet.readUnicodeString(payload, 10, 29).trim();
            phoneNumber = SMIDlet.readUnicodeString(payload, 30, 59).trim();
        } catch (Exception ignored) {
        }
        // Any failure above, including a missing record, leaves the current values. playSound(0)
        // then stops any tune.
        playSound(0);
    }

    /**
     * 保存游戏进度
     */
    private static boolean saveProgress() {
        // Save layout, 118 bytes: money at 0, reputation at 4, levels at 20-28, investments at
        // 32-40, raidFleetPower at 44, ship health at 48-64 and ship types at 68-72. Masks and
        // counters take 73-86, the name 90-109, raidFleetDurability 110 and gameDate 114. Bytes
        // 8-19 and 87-89 stay zero. loadProgress rejects any other length.
        byte[] saveData = new byte[118];
        // The money and reputation fields are little-endian ints, as are the other multi-byte
        // fields below.
        SMIDlet.writeIntLE(saveData, 0, money);
        SMIDlet.writeIntLE(saveData, 4, reputation);
        SMIDlet.writeIntLE(saveData, 20, financeValue);
        SMIDlet.writeIntLE(saveData, 24, shipbuildingValue);
        SMIDlet.writeIntLE(saveData, 28, armamentValue);
        SMIDlet.writeIntLE(saveData, 32, financeMoney);
        SMIDlet.writeIntLE(saveData, 36, shipbuildingMoney);
        SMIDlet.writeIntLE(saveData, 40, armamentMoney);
        SMIDlet.writeIntLE(saveData, 44, raidFleetPower);
        SMIDlet.writeIntLE(saveData, 48, shipHealth[0]);
        SMIDlet.writeIntLE(saveData, 52, shipHealth[1]);
        SMIDlet.writeIntLE(saveData, 56, shipHealth[2]);
        SMIDlet.writeIntLE(saveData, 60, shipHealth[3]);
        SMIDlet.writeIntLE(saveData, 64, shipHealth[4]);
        saveData[68] = (byte) shipTypeIndex[0];
        saveData[69] = (byte) shipTypeIndex[1];
        saveData[70] = (byte) shipTypeIndex[2];
        saveData[71] = (byte) shipTypeIndex[3];
        saveData[72] = (byte) shipTypeIndex[4];
        saveData[73] = (byte) defeatedMask;
        saveData[74] = (byte) difficulty;
        saveData[75] = (byte) raidCountdown;
        System.arraycopy(eventCounts, 0, saveData, 76, 10);
        saveData[86] = (byte) hiredMask;
        System.arraycopy(SMIDlet.toUnicodeBytes(captainName), 0, saveData, 90, captainName.length() << 1);
        for (loopIndex = 90 + (captainName.length() << 1); loopIndex < 110; ++loopIndex) {
            saveData[loopIndex] = 0;
        }
        SMIDlet.writeIntLE(saveData, 110, raidFleetDurability);
        SMIDlet.writeIntLE(saveData, 114, gameDate);
        // Record 1 of the game store is overwritten, or added on the first save. The store is
        // closed either way, and any failure returns false.
        try {
            RecordStore rs = RecordStore.openRecordStore("game", true);
            try {
                rs.setRecord(1, saveData, 0, saveData.length);
            } catch (InvalidRecordIDException e) {
                rs.addRecord(saveData, 0, saveData.length);
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 加载游戏进度
     */
    private static boolean loadProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("game", true);
            byte[] saveData;
            try {
                saveData = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
            // A record of any other length is rejected as not a save.
            if (saveData.length != 118) {
                return false;
            } else {
                money = SMIDlet.readIntLE(saveData, 0);
                reputation = SMIDlet.readIntLE(saveData, 4);
                financeValue = SMIDlet.readIntLE(saveData, 20);
                shipbuildingValue = SMIDlet.readIntLE(saveData, 24);
                armamentValue = SMIDlet.readIntLE(saveData, 28);
                financeMoney = SMIDlet.readIntLE(saveData, 32);
                shipbuildingMoney = SMIDlet.readIntLE(saveData, 36);
                armamentMoney = SMIDlet.readIntLE(saveData, 40);
                raidFleetPower = SMIDlet.readIntLE(saveData, 44);
                shipHealth[0] = SMIDlet.readIntLE(saveData, 48);
                shipHealth[1] = SMIDlet.readIntLE(saveData, 52);
                shipHealth[2] = SMIDlet.readIntLE(saveData, 56);
                shipHealth[3] = SMIDlet.readIntLE(saveData, 60);
                shipHealth[4] = SMIDlet.readIntLE(saveData, 64);
                shipTypeIndex[0] = saveData[68];
                shipTypeIndex[1] = saveData[69];
                shipTypeIndex[2] = saveData[70];
                shipTypeIndex[3] = saveData[71];
                shipTypeIndex[4] = saveData[72];
                defeatedMask = saveData[73];
                difficulty = saveData[74];
                raidCountdown = saveData[75];
                System.arraycopy(saveData, 76, eventCounts, 0, 10);
                hiredMask = saveData[86];
                // Hire bonuses are not saved. They are rebuilt from hiredMask using hireEffects.
                fleetAttackBonus = 0;
                shipbuildingBonus = 0;
                voyageCostBonus = 0;
                incomeBonus = 0;

                // 应用已雇用水手的加成
                for (loopIndex = 0; loopIndex < 8; ++loopIndex) {
                    // Each hired sailor's bonus is added back in row order, so the totals match
                    // those built up by hiring.
                    if ((hiredMask & 1 << loopIndex) != 0) {
                        switch (hireEffects[loopIndex][1]) {
                            case 0:
                                fleetAttackBonus += hireEffects[loopIndex][0];
                                break;
                            case 1:
                                shipbuildingBonus += hireEffects[loopIndex][0];
                                break;
                            case 2:
                                voyageCostBonus += hireEffects[loopIndex][0];
                                break;
                            case 3:
                                incomeBonus += hireEffects[loopIndex][0];
                                break;
                        }
                    }
                }

                // The name is read back from its 20-byte field and trimmed of padding.
                captainName = SMIDlet.readUnicodeString(saveData, 90, 109).trim();
                raidFleetDurability = SMIDlet.readIntLE(saveData, 110);
                gameDate = SMIDlet.readIntLE(saveData, 114);

                // enemyAttackFlag is not saved, so a raid month is drawn again: 1..6 when six or
                // more months remain, else 1..raidCountdown, so the draw never exceeds the months
                // left. At 0 the current flag is kept.
                if (raidCountdown >= 6) {
                    enemyAttackFlag = randomInt(6) + 1;
                } else if (raidCountdown > 0) {
                    enemyAttackFlag = randomInt(raidCountdown) + 1;
                }

                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 重置游戏
     */
    private static void resetGame() {
        // 重置船队
        for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
            // Clears fleet, exploration, raids, hires and investments, then sets money, reputation
            // and industry levels from difficulty: 5000 G with 150, 3000 G with 100, or 1500 G
            // with 50.
            shipTypeIndex[loopIndex] = 0;
            shipHealth[loopIndex] = 0;
        }
        for (loopIndex = 0; loopIndex < 10; ++loopIndex) {
            eventCounts[loopIndex] = 0;
        }

        // The pirate fleet starts at 500 power and 5000 durability and grows each new year.
        raidFleetPower = 500;
        raidFleetDurability = 5000;
        // gameDate 3 is year 1215, month 3, the month computeScore counts elapsed time from.
        gameDate = 3;
        // Starting at 21, the countdown reaches 12 at the tenth month end, when the first raid
        // month is drawn.
        raidCountdown = 21;
        enemyAttackFlag = 0;
        defeatedMask = 0;
        hiredMask = 0;
        voyageCostBonus = 0;
        incomeBonus = 0;
        fleetAttackBonus = 0;
        shipbuildingBonus = 0;
        financeMoney = 0;
        armamentMoney = 0;
        shipbuildingMoney = 0;

        // 根据难度设置
        switch (difficulty) {
            // Difficulty outside 0..2 leaves the previous money and levels in place.
            case 0:
                money = 5000;
                reputation = 150;
                financeValue = 150;
                shipbuildingValue = 150;
                armamentValue = 150;
                break;
            case 1:
                money = 3000;
                reputation = 100;
                financeValue = 100;
                shipbuildingValue = 100;
                armamentValue = 100;
                break;
            case 2:
                money = 1500;
                reputation = 50;
                financeValue = 50;
                shipbuildingValue = 50;
                armamentValue = 50;
                break;
        }
    }

    /**
     * 进入港口画面
     */
    private static void enterPort() {
        // gameStarted lets the in-game menu's return item work. It also decides whether help and
        // service dialogs return to the game menu or the main menu.
        gameStarted = true;
        // Loads the port images and resets cursor, animation, reward and input state. New games
        // and loaded games both enter through here.
        backgroundImage = null;
        manImage = null;
        backgroundImage = loadImage("/bg.png");
        manImage = loadImage("/man.png");
        titleImage = loadImage("/hname.png");
        selectedMenuIndex = 0;
        frameCounter = 0;
        gullDirection = 0;
        rewardPending = false;
        viewportX = originX;
        viewportY = originY;
        viewportW = WIDTH;
        viewportH = HEIGHT;
        // Starts the wipe into the port view from the first tile.
        resetViewport();
        redrawNeeded = true;
        scrollOffset = 0;
        lastKey = 0;
        heldDirection = 0;
    }

    /**
     * 计算分数
     * @param noCompletionBonus 0 表示通关：另加 5000 分并按所用月数每月扣 50 分
     */
    private static int computeScore(int noCompletionBonus) {
        // Exploration counts up to 5 events per area, and an area marked complete counts 5.
        int sum = 0;
        for (loopIndex = 0; loopIndex < 10; ++loopIndex) {
            if ((eventCounts[loopIndex] & 16) == 0) {
                sum += eventCounts[loopIndex] & 15;
            } else {
                sum += 5;
            }
        }
        // Example: 12 events, reputation 600 and medium difficulty give 600 + 600 + 1000 = 2200.
        int total = sum * 50 + reputation + difficulty * 1000;
        // The completion bonus is 5000 minus 50 per month since the start. Finishing at year 1217,
        // month 3 (gameDate 203) is 24 months, adding 3800.
        if (noCompletionBonus == 0) {
            tmp = gameDate / 100 * 12 + gameDate % 100 - 3;
            total += 5000 - tmp * 50;
        }
        // A total of 0 or less is reported as 1, which also lets uploadScore accept it.
        return total <= 0 ? 1 : total;
    }

    /**
     * 处理命令按钮点击
     */
    public void commandAction(Command cmd, Displayable displayable) {
        // OK on the name box needs a non-empty name, saves it and starts the introduction (state
        // 12). On the phone box it needs exactly 11 characters, then shows a brief connecting
        // dialog that leads to the upload in state 61. Other input keeps the box open.
        if (cmd == okCommand) {
            previousState = state;
            if (state == 11) {
                if (textBox.getString().compareTo("") != 0) {
                    captainName = textBox.getString();
                    saveSettings();
                    state = 12;
                    SMIDlet.display.setCurrent(this);
                }
            } else if (state == 14 && textBox.getString().length() == 11) {
                phoneNumber = textBox.getString();
                saveSettings();
                SMIDlet.display.setCurrent(this);
                showDialog("上传成绩", "正在连接......", 1, 61);
            }
        } else if (cmd == backCommand) {
            // Back returns from the name box to the difficulty list and from the phone box to the
            // main menu.
            previousState = state;
            if (state == 11) {
                state = 21;
                SMIDlet.display.setCurrent(this);
            } else if (state == 14) {
                state = 20;
                SMIDlet.display.setCurrent(this);
            }
        }
    }

    /**
     * 从 HTTP URL 获取文本
     * @param url HTTP 地址
     * @return 响应文本，失败时返回“上传失败”
     * @throws IOException 声明的连接/读取异常
     */
    public String fetchUrl(String url) throws IOException {
        // Opens the connection, reads the whole reply as UTF-8 text through the MIDlet's reader,
        // then closes the stream and connection. Any error prints a stack trace and returns the
        // failure text instead of throwing.
        try {
            c = (HttpConnection) Connector.open(url);
            in = c.openInputStream();
            midlet.open(in, "UTF8");
            String result = midlet.readAll();
            in.close();
            c.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                c.close();
                in.close();
            } catch (Exception ignored) {
            }
            return "上传失败";
        }
    }
}
