import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It builds the one GameCanvas on the first startApp and hands it the display; the
 * canvas thread does the rest. The canvas reaches the MIDlet through instance and itself through
 * canvas.
 */
public final class NET_Lizard extends MIDlet implements CommandListener {

    /** The MIDlet, for Display.getDisplay and platformRequest. */
    public static NET_Lizard instance;

    /** The game canvas, created once. */
    public static GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the canvas and its thread are made only the first time
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
            canvas.showAndStart();
            return;
        }
        // after a pause the canvas is still the current screen: it is shown again as it was
        if (Display.getDisplay(this).getCurrent() == canvas) {
            canvas.showNotify();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    // a pause hides the canvas, which pauses play itself in hideNotify
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the MIDlet. */
    public static void quit() {
        instance.notifyDestroyed();
    }

    /**
     * Tells the player the game texts could not be read. The texts are missing, so the notice is
     * built in; closing it ends the MIDlet.
     */
    public static void showError() {
        Alert alert = new Alert("Error", "The game data could not be loaded.", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(instance);
        Display.getDisplay(instance).setCurrent(alert);
    }

    // the only command is the error notice's dismiss
    public void commandAction(Command command, Displayable displayable) {
        quit();
    }
}
