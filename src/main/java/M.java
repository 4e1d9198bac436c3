/*
 * MIDlet entry point that hands start-up to VservManager. Until the static
 * VservManager.startMainApp flag is set, startApp builds a config table and calls showAtStart;
 * after that, lifecycle calls go to startMainApp and pauseMainApp. constructorMainApp stores the
 * instance and JAD properties in static fields for helpers such as MathUtils, then shows a
 * GameLevel.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class M extends MIDlet {
	
	public static M instance;
	public static boolean destroyed;
	public static String appVersion;
	public static String siteUrl;
	public static boolean siteEnabled;
	public static String appName;
	static Hashtable configHashTable;
	/**
	 * Set by the first startApp that reaches VservManager, so later startApp calls don't create a
	 * second manager.
	 */
	static boolean isStartInstanceRunning = false;
	
	public void startMainApp() throws MIDletStateChangeException
	{
		destroyed = false;
	}

	public void destroyMainApp(boolean unconditional) throws MIDletStateChangeException
	{
		destroyed = true;
		configHashTable = new Hashtable();
		configHashTable.put("appId", "YOUR_APP_ID");
		configHashTable.put("viewMandatory", "true");
		VservManager vsman = new VservManager(this, configHashTable);
		vsman.showAtEnd();
	}

	public  void pauseMainApp()
	{
	}
	
	public void pauseApp()
	{
		if(!VservManager.startMainApp)
			return;
		
		pauseMainApp();
	}
	
	
	public void destroyApp(boolean unconditional)
	{
		try {
			destroyMainApp(unconditional);
		}catch(MIDletStateChangeException e){}
	}
	

	public void constructorMainApp()
	{
		instance = this;
		try {
			appVersion = getAppProperty("MIDlet-Version");
			appName = getAppProperty("MIDlet-Name");
			siteUrl = getAppProperty("SiteURL");
			// A missing SiteURL makes equals throw; the catch leaves siteEnabled false and the
			// null check below supplies a default.
			siteEnabled = !siteUrl.equals("no");
		}catch(Exception e){}
		
		if(siteUrl == null) {
			siteUrl = "http://wap.portal.example ";
		}
		
		Display.getDisplay(this).setCurrent(new GameLevel());
	}
	
	
	protected void startApp() throws MIDletStateChangeException
	{
		if(VservManager.startMainApp)
		{
			startMainApp();
			return;
		}
		if(isStartInstanceRunning)
			return;  // ads are loading...
		
		isStartInstanceRunning = true;	
		configHashTable = new Hashtable();
		configHashTable.put("appId", "YOUR_APP_ID");
		configHashTable.put("viewMandatory", "true");
		VservManager vsman = new VservManager(this, configHashTable);
		vsman.showAtStart();
	}
}
