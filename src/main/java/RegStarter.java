/*
 * Gates MIDlet startup on a security check of the app info string, where only an empty result
 * counts as passing. On a pass a Registrator is built and a RegThread may start; on a failure the
 * display is cleared and the MIDlet ends.
 */
import Reg.Registrator;

import RegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RegStarter
{
    /**
     * Stays null until the check passes, so it is only read on that branch.
     */
    private static Registrator registrator = null;
    private static String appInfo = "Vampire Romance, /icon.png, GloftVAMP";


    public static void start(MIDlet parentMidlet)
    {
        boolean registratedOK = false;
        String res;
        if ((res = Registrator.CheckMidletsSecutiry(parentMidlet, new String[] { appInfo })).compareTo("") == 0)
        {            
            registrator = new Registrator(parentMidlet);
            registratedOK = true;
        }
        
        if (registratedOK)
        {                        
            RegThread t = new RegThread(parentMidlet, registrator);            
            // The thread is skipped only when both hold, e.g. elapsed 5 and registered; elapsed 5
            // and unregistered still starts it.
            if (!(registrator.getDemoModeElapsed() >= 4 && registrator.isRegistered()))
                t.start();
        }
        else
        {            
            // security check failed: shut the MIDlet down
            try
            {
                Display.getDisplay(parentMidlet).setCurrent(null);
                parentMidlet.notifyDestroyed();    
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
