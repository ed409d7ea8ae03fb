package unnamed;

/**
 * Run once when the first screen class loads: brings in the images every screen's title bar may
 * draw, so the first paint does not wait for them.
 */
final class ScreenInitializer {

    ScreenInitializer() {
        ImageUtil.loadImage("connected.png");
        ImageUtil.loadImage("disconnected.png");
    }
}
