package unnamed;

import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ItemListScreenTest {

    @Test
    public void selectionMovesWithTheKeysAndSkipsItemsThatCannotTakeFocus() {
        HeadlessDevice.start();
        ItemListScreen list = new ItemListScreen(null);
        int w = list.getContentWidth();
        BaseItem first = new CheckItem(w, "first", false);
        BaseItem second = new CheckItem(w, "second", true);
        list.putItem(0, new WrappedTextItem(w, null, "a label", -1));
        list.putItem(1, first);
        list.putItem(2, new BaseItem(w));
        list.putItem(3, new WrappedTextItem(w, null, "another label", -1));
        list.putItem(4, second);

        // the labels and the spacer never take the selection
        assertSame(first, list.getSelectedItem());
        list.handleKey(list.getKeyCode(Canvas.DOWN));
        assertSame(second, list.getSelectedItem());
        list.handleKey(list.getKeyCode(Canvas.DOWN));
        assertSame(second, list.getSelectedItem());
        list.handleKey(list.getKeyCode(Canvas.UP));
        assertSame(first, list.getSelectedItem());
    }
}
