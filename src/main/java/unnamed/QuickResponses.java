package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Picker of canned texts offered by the composer's subject and body fields. Choosing one appends
 * it to the field that was selected in the composer and goes back there. The texts are kept in
 * client setting 14 as a list of strings; without it the built-in ones are used.
 */
final class QuickResponses extends ItemListScreen implements EventHandler, CommandListener {

    private static final String[] DEFAULTS = new String[] {
        "Yes.", "No.", "OK, thanks.", "I will call you later.", "I'm in a meeting.",
        "I'm on my way.", "Running late."
    };

    private final MessageComposer composer;
    private final InputField target;
    private final String[] responses;

    QuickResponses(MessageComposer composer) {
        super(composer);
        this.composer = composer;
        BaseItem selected = composer.getSelectedItem();
        // Only the subject (5) and body (6) fields offer quick responses; any other selection
        // gets the text in the body.
        this.target = (InputField) (selected instanceof InputField && composer.getItemById(5) == selected
                ? selected : composer.getItemById(6));
        this.responses = getResponses();
        setTitle("Quick responses");
        int cw = getContentWidth();
        for (int i = 0; i < responses.length; i++) {
            WrappedTextItem item = new WrappedTextItem(cw, null, responses[i], -1);
            item.setFocusable(true);
            item.setListener(this);
            putItem(i, item);
        }
        addCommand(CommandScreen.cmdBack);
        setCommandListener(this);
    }

    /**
     * The stored quick responses, or the built-in ones when none are stored.
     */
    static String[] getResponses() {
        Object stored = ClientCore.getInstance().getSetting(14);
        if (stored instanceof Vector) {
            Vector v = (Vector) stored;
            String[] res = new String[v.size()];
            for (int i = 0; i < res.length; i++) {
                res[i] = String.valueOf(v.elementAt(i));
            }
            return res;
        }
        return DEFAULTS;
    }

    final void show() {
        Z7Socrates.setCurrent(this);
    }

    public final void onEvent(ItemListScreen source, BaseItem item, int type) {
        for (int i = 0; i < responses.length; i++) {
            if (getItemById(i) == item) {
                choose(responses[i]);
                return;
            }
        }
    }

    /**
     * Appends the text to the target field, separated by a space from text already there.
     */
    final void choose(String text) {
        String current = target.text == null ? "" : target.text;
        target.setValue(current.length() > 0 && !current.endsWith(" ") && !current.endsWith("\n")
                ? current + " " + text : current + text);
        Z7Socrates.setCurrent(composer);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == CommandScreen.cmdBack) {
            Z7Socrates.setCurrent(composer);
        }
    }
}
