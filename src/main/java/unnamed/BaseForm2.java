/*
 * Form base with a default single-space title and append overloads that pass straight to Form. It
 * also has a static helper that makes a displayable current on a MIDlet's display.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class BaseForm2 extends Form {
  public BaseForm2() {
    this(" ");
  }
  public BaseForm2(String title) {
    super(title);
  }
  public int append(String item) {
    return super.append(item);
  }
  public int append(Image img) {
    return super.append(img);
  }
  public final int appendItem(StringItem item) {
    return super.append(item);
  }
  public static void show(MIDlet midlet, Displayable item) {
    Display.getDisplay(midlet).setCurrent(item);
  }
  /**
   * Timer hook that returns true unless a subclass overrides it.
   */
  public boolean onTimer() {
    return true;
  }
}
