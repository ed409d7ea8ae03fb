package com.pelvitec.client;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.ClientCore2;
import unnamed.PlatformInfo;
import unnamed.Log;
import unnamed.ScreenController;

/**
 * Socrates Z7 client Z7Socrates Application class
 */
public class Z7Socrates extends MIDlet
{
	/**
	 * Set once in the constructor and read statically across the client.
	 */
	public static ClientCore2 controller;
	public static Z7Socrates activeApp;	// The only instance of the client

	/**
	 * This method is called by the MIDP implementation after instantiating the application.
	 * NOTE: This method is called at most once
	 */
	public Z7Socrates()
	{
		// Assigned before ClientCore2 is built, so code run from that constructor can already
		// reach activeApp.
		activeApp = this;
		controller = new ClientCore2(this);
	}
	
	
	/**
	 * This method is called by the MIDP implementation and is used to terminate client
	 * operation. The method may be called when running to stop the client or when it is paused.
	 * NOTE: This method has an unconditional parameter which will result in the client being
	 *       terminated immediately.
	 */
	protected void destroyApp(boolean unconditional)
	{
		Log.debug("destroyApp()");
		ClientCore2.destroy();
	}


	/**
	 * This method is called by the MIDP implementation when it is ready to initiate the client.
	 * It is also called when the client returns from a paused state.
	 * NOTE: This method may be called more than once.
	 */
	protected void startApp()
	{
		// pauseApp sets connected, so a startApp that follows a pause clears the flag and returns
		// early. Only a start that did not follow a pause reaches start.
		if(controller.connected)
		{
			controller.connected = false;
			return;
		}
		
		controller.start();
	}
	

	/**
	 * This method is called by the MIDP implementation when it is ready to pause the client.
	 * NOTE: This method may be called more than once.
	 */
	protected void pauseApp()
	{
		// This flag makes the next startApp skip ClientCore2.start.
		controller.connected = true;
	}
	
	
	//----------------
	// Local copy
	//----------------
	private static ScreenController platform;
	
	/**
	 * @return the platform screen controller, created on first use
	 */
	public static ScreenController getPlatform()
	{
		// Make sure platform device is instantiated
		if(platform == null)
		{
            // createPlatform returns null when no flag matches or the reflective load fails. The
            // plain ScreenController is the fallback, so getPlatform never returns null.
            if ((platform = createPlatform())== null)
            {
                platform = new ScreenController();
            }
        }

        return platform;
    }


	/**
	 * Show the given displayable.
	 * @param d the displayable to show
	 */
    public static void setCurrent(Displayable d)
    {
        // Logs only the class name. A null displayable is allowed and is passed on to
        // setDisplayable.
        Log.info("Setting current:" + (d != null ? d.getClass().getName() : "null"));
        getPlatform().setDisplayable(d);
    }
    
    // --- Helper methods
    
	/**
	 * Create the device specific platform class using reflection
	 * @return the platform, or null if none applies
	 */
	private static ScreenController createPlatform()
	{
		ScreenController p = null;

		// Any exception, such as a missing class, a failed instantiation or a failed cast, leaves
		// p null so the caller uses the fallback.
		try
		{
			// Flags are tested in the order 12, 14, 13, and the first one set decides the class.
			if(PlatformInfo.flags[12])
				p = (ScreenController)Class.forName("fx").newInstance();
			else if(PlatformInfo.flags[14])
				p = (ScreenController)Class.forName("da").newInstance();
			else if(PlatformInfo.flags[13])
				p = (ScreenController)Class.forName("fw").newInstance();
		}
		catch(Exception e)
		{}

		return p;
	}
}
