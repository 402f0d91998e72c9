package unnamed;

/**
 * The story, told before level 0 and after the last level: a page of text that
 * scrolls on, then starts the level or goes back to the main menu.
 */
public final class IntroScreen {

    /** Whether the title bar is drawn above the story. */
    public static boolean showHeader;

    public static String[] titles;
    public static TextView textView;

    private LoadingScreen game;

    public IntroScreen(LoadingScreen game) {
        this.game = game;
    }

    public final void start() {
        titles = new String[] { LoadingScreen.labels[60] };
        textView = new TextView(LoadingScreen.screenRect);
        LoadingScreen.resetMenuStyle(textView);
        LoadingScreen.setFont(textView.renderer, 1);
        int top = showHeader ? (LoadingScreen.barHeight << 1) + 4 : 4;
        Rect area = LoadingScreen.fitTextRect(5, top, LoadingScreen.screenWidth - 10, LoadingScreen.screenHeight - top - LoadingScreen.softKeyHeight - 4);
        // whole lines above the arrows, as the help pages have them
        area.height -= 2;
        LoadingScreen.setClip(textView.renderer, area);
        MenuStyle style = new MenuStyle();
        textView.copyStyleTo(style);
        style.textFlags = 160;
        style.arrowLayout = 6;
        textView.setStyle(style);
        // the story before level 0, or its end after the last level
        textView.openBytes(LoadingScreen.labels[LoadingScreen.level == 5 ? 62 : 61].getBytes());
    }

    /** 5 and the left soft key scroll on, the right soft key skips. */
    public final void onEvent(int key) {
        if (key == 21 || key == 27) {
            if (textView.hasMoreBelow()) {
                textView.scrollClamped(TextView.SCROLL_DOWN);
                return;
            }
        } else if (key != 29) {
            return;
        }
        showHeader = false;
        if (LoadingScreen.level == 5) {
            GameScene.setState(2);
            return;
        }
        LoadingScreen.loadMode = 0;
        LoadingScreen.loadStep = 0;
        this.game.active = true;
    }
}
