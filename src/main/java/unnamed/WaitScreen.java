/*
 * Shared wait screen that shows a message and, after 500 ms, calls back the form that started it.
 * start records the owner, sets the title and message, schedules onTimeout on a new Timer and
 * makes the screen current. onTimeout cancels the timer and calls the owner's onCheck, and
 * returnToOwner puts the owner back on the display. start must run before onTimeout, since both
 * the timer and the owner are set there.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

public final class WaitScreen extends BaseForm2 {

    private BaseForm owner = null;
    private Timer timer = null;

    // Singleton
    private final static WaitScreen instance = new WaitScreen();

    private WaitScreen() {
        super(".");
    }

    public static WaitScreen getInstance() {
        return instance;
    }

    public final void start(BaseForm owner) {
        this.owner = owner;
        this.timer = new Timer();

        // Build the title
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(owner.safe.getProperty("MIDlet-Name"));
        sbuf.append(" - ");
        sbuf.append(owner.safe.getProperty("info"));
        instance.setTitle(sbuf.toString());

        this.showMessage(owner.safe.getProperty("waitMessage"));
        this.timer.schedule(new TimerTask() { public final void run() { onTimeout(); } }, 500);
        Display.getDisplay(owner.safe).setCurrent(this);
    }

    public final void returnToOwner() {
        if (this.owner != null) {
            Display.getDisplay(this.owner.safe).setCurrent(this.owner);
        }
        this.owner = null;
    }

    private void clearItems() {
    	while (this.size()>0) {
            try { this.delete(0); } catch (Throwable t) {/* DO NOTHING */}
        }
    }

    /**
     * Replaces any earlier message, so the screen holds a single item.
     */
    public final void showMessage(String s) {
        this.clearItems();
        super.appendItem(new StringItem(s,""));
    }

    public final void onTimeout() {
        // Stop the timer
        timer.cancel();
        timer = null;

        // Proceed flow
        this.owner.onCheck(instance);
    }

}
