/*
 * Plays sounds through the MMAPI Manager from a table whose rows give a resource-name index, an
 * index into MIME_TYPES and a skip flag; a flag of 1 means the sound is never loaded, played or
 * stopped. The constructor always sets useSingle to true, so one Player is used. play loads it on
 * first use, reloads it when a different track is requested, then rewinds it, sets the loop count
 * and starts it unless it is already started. currentTrack and currentLoops remember the last
 * request for replay and restartIfLooping.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	public static boolean enabled = false;
	private String[] resourceNames = null;
	private int[][] soundTable = null;
	private boolean[] loopFlags = null;
	private static final String[] MIME_TYPES = {
		"audio/midi",
		"audio/amr",
		"audio/mmf",
		"audio/x-wav"
		};
	public Player[] players = null;
	public Player singlePlayer = null;
	private boolean useSingle = false;
	public int currentTrack = -1;
	public int currentLoops = -1;
	public static int volume = 100;
	public SoundPlayer(String[] names, int[][] table, boolean[] loops, boolean useSingleTrack)
	{
		resourceNames = names;
		soundTable = table;
		loopFlags = loops;
		useSingle = useSingleTrack;
		useSingle = true;
		// Because useSingle was just forced to true, loadAll never runs from here and players
		// stays null.
		if(!useSingle)
		this.loadAll();
	}
	public final int getState()
	{
		if(singlePlayer != null && useSingle)
		return singlePlayer.getState();
		else
		{
			if(currentTrack == -1 || players == null)
			{
				// 400 is Player.STARTED in MMAPI; with no track or player the caller sees "started".
				return 400;
			}
			return players[currentTrack].getState();
		}
	}
	private void loadAll()
	{
		try
		{
			players = new Player[soundTable.length];
			for(int i=0;i < soundTable.length ;i++)
			{
				loadTrack(soundTable[i][0]);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	private void loadTrack(int index)
	{
		InputStream midi = null;
		try
		{
			// Skip-flagged rows and missing resources return without creating a player; otherwise
			// the stream is closed after the player has been prefetched.
			if(soundTable[index][2] == 1)
			{
				return;
			}
			if((midi = this.getClass().getResourceAsStream(resourceNames[soundTable[index][0]])) == null)
			{
				return;
			}
			if(useSingle == false)
			{
				players[index] = Manager.createPlayer(midi, MIME_TYPES[soundTable[index][1]]);
				players[index].realize();
				players[index].prefetch();
				VolumeControl vc = (VolumeControl)players[index].getControl("VolumeControl");
				vc.setLevel(volume);
			}
			else
			{
				singlePlayer = Manager.createPlayer(midi, MIME_TYPES[soundTable[index][1]]);
				singlePlayer.realize();
				singlePlayer.prefetch();
				VolumeControl vc = (VolumeControl)singlePlayer.getControl("VolumeControl");
				vc.setLevel(volume);
			}
			midi.close();
			System.gc();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				midi.close();
			}
			catch(Exception ex)
			{
			}
		}
	}
	/**
	*@param index Index of the sound.
	*		Note: This index must be the index of the sound in the tracks, not in the
	*				maintained Sound-ID's
	*/
	public final void play(int index, int loops)
	{
		try
		{
			if(enabled == false)
			return;
			if(index == -1)
			{
				return;
			}
			int sID = index;
			if(soundTable[sID][2] == 1)
			{
				return;
			}
			if(useSingle == false)
			{
				
				if(players[sID] == null)
				{
					return;
				}
				
				if(sID != currentTrack && currentTrack != -1)
				{
					stopTrack(currentTrack);
				}
				if(players[sID].getState() != 400)
				{
					players[sID].prefetch();
					if(players[sID].getMediaTime() != 0)
					{
						players[sID].setMediaTime(0L);
					}
					players[sID].setLoopCount(loops);
					players[sID].start();
				}
			}
			else
			{
				// In single mode the one Player is rebuilt for each new track, so switching tracks
				// costs a full release and load.
				if(singlePlayer == null)
				{
					loadTrack(index);
				}
				else if(sID != currentTrack && currentTrack != -1)
				{
					// Reload Track
					reloadTrack(index);
				}
				
				// A player already started (400) is left running, so repeated play calls do not
				// restart it; otherwise it is rewound to 0 before it starts.
				if(singlePlayer.getState() != 400)
				{
					singlePlayer.prefetch();
					if(singlePlayer.getMediaTime() != 0)
					{
						singlePlayer.setMediaTime(0L);
					}
					singlePlayer.setLoopCount(loops);
					singlePlayer.start();
				}
			}
			currentTrack = index;
			currentLoops = loops;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public final void replay()
	{
		// Only stops and rewinds the current track; it does not start it again, and currentTrack
		// is kept.
		stopTrack(currentTrack);
	}
	private void stopTrack(int index)
	{
		try
		{
			if(index == -1)
			{
				return;
			}
			int sID = index;
			if(soundTable[sID][2] == 1)
			{
				return;
			}
			if(useSingle)
			{
				if(singlePlayer == null)
				return;
				// Stop and rewind happen only while the player is started; a player in any other
				// state is left untouched.
				if(singlePlayer.getState() == 400)
				{
					singlePlayer.stop();
					singlePlayer.setMediaTime(0L);
				}
			}
			else
			{
				if(players == null)
				return;
				if(players[sID] == null)
				return;
				if(players[sID].getState() == 400)
				{
					players[sID].stop();
					players[sID].setMediaTime(0L);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	private void reloadTrack(int index)
	{
		try
		{
			releaseTrack(index);
			loadTrack(index);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	private void releaseTrack(int index)
	{
		try
		{
			// Stop comes before deallocate and close. The reference is then nulled, so play in
			// single mode loads a fresh player.
			stopTrack(index);
			if(!useSingle)
			{
				if(players[index] != null)
				{
					players[index].deallocate();
					players[index].close();
					players[index] = null;
				}
			}
			else
			{
				if(singlePlayer == null)
				return;
				singlePlayer.deallocate();
				singlePlayer.close();
				singlePlayer = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public final void restartIfLooping()
	{
		try
		{
			// Sleeps the calling thread for one second first. A track whose loopFlags entry is
			// true is then played again with the remembered loop count, which play ignores if it
			// is still started.
			Thread.sleep(1000);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(currentTrack != -1)
		{
			if(loopFlags[currentTrack] == true)
			play(currentTrack, currentLoops);
		}
	}
}
