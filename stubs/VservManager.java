/*
 * Stand-in for the Vserv ad SDK, which is not part of this project and is not
 * rebuilt. It shows no ad: at the start it hands straight on to the game, as
 * the SDK does once its ad is closed, and at the end it ends the MIDlet.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    public static boolean startMainApp;

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        try {
            ((M) midlet).constructorMainApp();
            ((M) midlet).startMainApp();
        } catch (Exception e) {
        }
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
