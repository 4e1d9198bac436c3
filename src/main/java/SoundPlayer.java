/*
 * Plays MIDI sounds through one Player per sound index, driven by a polled queue. requestSound
 * sets a request, and each processQueue call moves it into queuedSound once the earlier sound's
 * play window in playUntil has passed, then plays and clears it. Run preloadAll first, because
 * playSound ignores sounds with no loaded player. Disabling sound clears the request and stops
 * playback.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
	private static boolean enabled = false;
	private static boolean vibrationEnabled = false;
	/**
	 * Indexed by sound number: playable, durations and vibrate need an entry for each player slot.
	 */
	private static Player [] players = new Player[1];
	private static final short [] playable = {1};
	private static final int [] durations = {32000};
	private static final boolean [] vibrate = {false};
	private static long playUntil = 0;
	public static int queuedSound = -1;
	
	private static int currentSound = -1;
	private static int requestedSound = -1;
	
	public static boolean isEnabled() { return enabled; }	
	private static boolean isVibrationEnabled() { return vibrationEnabled; }	

	public final static void setEnabled(boolean enable)
	{
		enabled = enable;
		if(!isEnabled())
		{
			cancelRequest();
			stopPlayback();
		}
	}

	public static void stopPlayback()
	{
		try
		{
			if(currentSound >= 0)
			{
				players[currentSound].stop();
				// Zeroing playUntil lets the next processQueue requeue a pending request at once.
				playUntil = 0;
			}
		}
		catch(Exception e)
		{}
	}
		
	public static void preloadAll()
	{
		for(int i = 0; i < players.length; i++)
		{
			if(playable[i] == 1)
				loadPlayer(i);
		}
	}
	
	/**
	 * Loads resource "<index>.mid"; any failure leaves the slot null, so playSound skips that
	 * sound.
	 */
	private final static void loadPlayer(int sound)
	{
		try
		{
			if(players[sound] != null)
				return;
				
			DataInputStream stream;
			if((stream = MathUtils.openResource(sound + ".mid")) != null)
			{
				Player player = Manager.createPlayer(stream, "audio/midi");
				players[sound] = player;
					player.realize();
					player.prefetch();
			}
		}
		catch(Exception e)
		{}
	}
		
	private static void queueSound(int sound)
	{
		// Queues only after the earlier sound's duration ends, so a playing sound is not
		// restarted.
		if(System.currentTimeMillis() - playUntil > 0)
			queuedSound = sound;
	}
	
	public static void requestSound(int sound)
	{
		requestedSound = sound;
	}
	
	public static void cancelRequest()
	{
		requestedSound = -1;
	}
	
	private final static void playSound(int sound)
	{
		if(sound < 0)
			return;
		
		if(isEnabled() && playable[sound] == 1 && players[sound] != null)
		{
			stopPlayback();
			try	{   players[sound].stop(); players[sound].prefetch(); } catch(Exception e) {}
			try	{	players[sound].setMediaTime(0); } catch(Exception e) {}
			try	{ 	players[sound].start(); } catch(Exception e) {}
			// With 32000 ms, a request left active replays about every 32 seconds.
			playUntil = durations[sound] + System.currentTimeMillis();
			currentSound = sound;
		}
			
		if(isVibrationEnabled() && vibrate[sound])
		{
			try { Display.getDisplay(M.instance).vibrate(500); } 
			catch(Exception e) { vibrationEnabled = false; }
		}
	}
	
	public static void processQueue()
	{
		// requestedSound is not cleared here, so it repeats until cancelRequest.
		if(requestedSound != -1)
			queueSound(requestedSound);
		if(queuedSound >= 0)
		{
			playSound(queuedSound);
			queuedSound = -1;
		}
	}
}
