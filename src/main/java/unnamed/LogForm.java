/*
 * Keeps a shared list of log lines and shows them, five per page, on a single Form screen. log
 * appends a line only while enabled is true, prints it, and redraws the screen if it has been
 * created. show creates the one instance on first use, remembers the screen it replaces so Back
 * can return to it, and then displays the current page. The paging commands move the page index
 * and call refresh, which rewrites the text of the form's first item.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class LogForm extends Form implements CommandListener {
    private static LogForm instance;
    public static Vector messages = new Vector();
    private MIDlet midlet;
    private Displayable previous;

    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command nextCommand = new Command("Next Page", Command.ITEM, 2);
    private Command prevCommand = new Command("Prev. Page", Command.ITEM, 2);
    private Command lastCommand = new Command("Last. Page", Command.ITEM, 2);
    private int page = 0;
    private static int linesPerPage = 5;
    public static boolean enabled = false;
    /**
     * Private: the one instance is created by show, which sets midlet right after construction and
     * before the form is displayed.
     */
    private LogForm() {
        super("Log");
        addCommand(backCommand);
        addCommand(prevCommand);
        addCommand(nextCommand);
        addCommand(lastCommand);
        setCommandListener(this);
        instance = this;
    }
    public static void show(MIDlet midlet) {
        if (instance == null) {
            instance = new LogForm();
        }
        instance.midlet = midlet;
        instance.previous = Display.getDisplay(midlet).getCurrent();
        Display.getDisplay(midlet).setCurrent(instance);
        instance.refresh();
    }
    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            Display.getDisplay(midlet).setCurrent(previous);
        } else if (c == prevCommand) {
            if (page > 0) {
                page--;
            }
            refresh();
        } else if (c == nextCommand) {
            // Next stops at pageCount(): with 12 messages pageCount is 12/5 = 2, so pages 0 to 2
            // can be reached.
            if (page < LogForm.pageCount()) {
                page++;
            }
            refresh();
        } else if (c == lastCommand) {
            // The last page index is (size-1)/5, kept at 0 for an empty list; with 10 messages it
            // is 9/5 = 1.
            page = Math.max(0, (messages.size() - 1) / linesPerPage);
            refresh();
        }
    }
    private static int pageCount() {
		int count = 0;
		return count = (messages.size() / linesPerPage);
	}
    private void refresh() {
        synchronized (messages) {
            // One StringItem at index 0 holds all the text and is created the first time the form
            // is refreshed.
            if (size() == 0) {
                append(new StringItem("", ""));
            }
            if (!(get(0) instanceof StringItem)) {
                return;
            }
            StringItem item = (StringItem) get(0);
            StringBuffer sb = new StringBuffer();
            for (int i = page * linesPerPage; i < (page + 1) * linesPerPage && i < messages.size(); i++) {
                sb.append(messages.elementAt(i).toString());
                sb.append("\n");
            }
            sb.insert(0, "Page ("+page+"/"+pageCount()+"):\n");
            item.setText(sb.toString());
        }
    }
    public static void log(String text) {
    	if(enabled == false)
    	return;
        messages.addElement(text);
        System.out.println(text);
        if (instance != null) {
            instance.refresh();
        }
    }
}
