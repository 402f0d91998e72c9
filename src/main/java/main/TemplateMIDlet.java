/*
 * Builds the game canvas on the first startApp call, makes it the current display and reads launch
 * settings from the application descriptor into static fields other code can read. Later startApp
 * calls only tell the existing canvas it is shown again, while pauseApp and destroyApp pass hide
 * and event 3 to that canvas. Each setting is tried under one key, then a second key, and some
 * then fall back to a default.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas2;
import unnamed.GameCanvasBase;

public class TemplateMIDlet extends MIDlet{
    /**
     * Set by the constructor, so static code can reach the running MIDlet through getInstance.
     */
    private static TemplateMIDlet instance = null;
    public static String cheatEnabled;
    /**
     * Null until the first startApp; a non-null value marks the MIDlet as already started.
     */
    private GameCanvasBase screen;
    
    private int wapType = 0;
    private boolean upsellEnabled = false;
    public static boolean upsellReady;
    public static String upsellUrl;
    public static String moreGamesName;
    
    public static String clientLogoEnabled;
    public static String locale;
    
    public TemplateMIDlet() {
        instance=this;
    }
    
    public void startApp() {
        if (screen == null) {
            screen = new GameCanvas2(this);
            Display display = Display.getDisplay(this);
            display.setCurrent(screen);
            
            // attempt to load client logo from the jad
            clientLogoEnabled = instance.getAppProperty("Client-Logo-Enabled");   
            // A missing key becomes the string "false", so readers of this field never see null.
            if ( clientLogoEnabled == null )
               clientLogoEnabled = "false";
            
            // attempt to load locale from the jad
            locale = instance.getAppProperty("Locale");
            // If neither locale key is present, locale stays null.
            if(locale == null)
            {
                locale = instance.getAppProperty("Glu-Locale");   
            }         
            
            
            // attempt to load cheatEnabled from jad
            cheatEnabled = instance.getAppProperty("Cheat-Enabled");
            if(cheatEnabled == null)
            {
                cheatEnabled = instance.getAppProperty("Glu-Cheat-Enabled");
            }
            if(cheatEnabled == null)
            {
                cheatEnabled = "false";
            }
            // sanity check
            if ( cheatEnabled != null ) {
                if ( cheatEnabled.equals("true" ) )
                    cheatEnabled = "true";
            }
            
            //attempt to load the wap type
            String sWapType = getAppProperty("Glu-Wap-Type");
            if(sWapType == null)
            {
                sWapType = getAppProperty("Wap-Type");
            }
            // trim lets a value such as " 2 " parse to 2; a non-numeric value throws
            // NumberFormatException out of startApp.
            if ( sWapType != null )
                wapType = Integer.parseInt( sWapType.trim() );
            else 
                wapType = 0;

            //attempt to load the upsellEnabled property
            String sUpsellEnabled = getAppProperty("Glu-Upsell-Enabled");
            if(sUpsellEnabled == null)
            {
                sUpsellEnabled = getAppProperty("Upsell-Enabled");
            }
            // Only the exact string "true" enables upsell; "TRUE" or "yes" leave it false.
            if ( sUpsellEnabled != null && sUpsellEnabled.equals("true") )
                upsellEnabled = true;
            
            //attempt to load the upsell url
            upsellUrl = getAppProperty("Glu-Upsell-URL");
            if(upsellUrl == null)
            {
                upsellUrl = getAppProperty("Upsell-URL");
            }
            
            // More Games
            moreGamesName = getAppProperty("More-Games-Name");
            if(moreGamesName == null)
            {
                moreGamesName = getAppProperty("More-Game");
            }
            
            // Example: wap type 2, upsell enabled and URL "x1" (length 2) give true. When the
            // three outer conditions hold but the URL has length 0 or 1, the field keeps its
            // earlier value, false by default.
            if ( wapType == 2 && upsellEnabled && upsellUrl != null ) {
                if ( upsellUrl.length() > 1 )
                    upsellReady = true;
            }
            else
                upsellReady = false;
        } else {
            // Resume path: the canvas and settings already exist, so only the shown notification
            // is needed.
            screen.showNotify();
        }
    }
    
    public static TemplateMIDlet getInstance()
    {
       return instance;
    }
    
    public void destroyApp(boolean unconditional) {
        // Sends event code 3 to the canvas, the same code updateGame sends after key 26.
        screen.handleEvent(3);
    }
    
    public void pauseApp() {
        screen.hideNotify();
    }
}
