/*
 * Runs the game by creating one shared canvas on first start, calling its startGame on every
 * start, then showing it on a display fetched once and reused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CMIDlet extends MIDlet
{
    public static GameCanvas screen = null;
    
    public static CMIDlet instance = null;
    
    public CMIDlet()
    {
        instance = this;
    }
    
    public final void startApp()
    throws MIDletStateChangeException
    {
        // startApp can run again after a pause, so the existing canvas is kept rather than
        // rebuilt.
        if(screen == null)
        {
            screen = new GameCanvas(this);
        }
        screen.startGame();
        
        if(display == null)
        {
            display = Display.getDisplay(this);
        }
        
        display.setCurrent(screen);
    }
    
    public final void pauseApp()
    {
    }
    
    public final void destroyApp(boolean unconditional)
    {
    }
    
    public Display display;
}
