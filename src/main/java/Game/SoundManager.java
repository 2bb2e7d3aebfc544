/*
 * Keeps a growable pool of media players in parallel static arrays, indexed by slot, that hold
 * each slot's player, loop flag, saved media time, start time and playing flag. loadSound fills
 * the first free slot or grows the pool by one, and playSound, stopLoadedSound and releaseSound
 * act on the slot index it returns. The registered instance listens to every player: it stops a
 * player when the device is lost and restarts sounds marked as playing when the device returns.
 * Results come back as codes: 1 for success, 0 when there is no player to act on or init has
 * already run, -2 for a media error, and -3 while sound is disabled.
 */
package Game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {


        /**
         * Set by the constructor and registered by loadSound as listener on each player, so a
         * SoundManager must exist before loadSound is called.
         */
        private static SoundManager instance;


	/**
	 * While this is false, play and stop return -3 without touching any player.
	 */
	private static  boolean	enabled			= true;

	//audio
	public static int 		volume			= 50;

	private static  boolean	muted			= false;
	/**
	 * Scratch reference that setVolume and loadSound reuse for the control of whichever player
	 * they are handling.
	 */
	private static  VolumeControl volumeControl;


	/**
	 * Number of slots; once allocated, each parallel array has this length.
	 */
	private static  int playerCount			= 0;
	private static  Player players[]		= null;

	//loop control
	private static  boolean loops[];
	private static  long mediaTimes[];
	/**
	 * Set from currentTimeMillis when a sound plays, and -1 when it is stopped or the slot is
	 * unused.
	 */
	private static  long startTimes[];
	/**
	 * 1 while a sound should be playing; DEVICE_AVAILABLE uses it to decide whether to restart.
	 */
	private static  int  playing[];





        public SoundManager()
	{
            instance = this;
	}


	/**
	 * Clamps the volume to 0..100 and applies it to all active players.
	 * @return the clamped volume
	 */
	public static int setVolume(int vol)
	{
            int level = vol;
            // Example: 130 becomes 100 and -5 becomes 0.
            if(level > 100)
            {
                level = 100;
            }
            if(level < 0)
            {
                level = 0;
            }

            // While muted, the stored volume keeps its earlier value, but the clamped level is
            // still applied to each player.
            if(!muted)
            {
                volume = level;
            }
            // Skips empty and closed slots, because a closed player's controls cannot be used.
            for(int i = 0; i < playerCount; i++)
            {
                if(players[i] != null)
                {
                    if(players[i].getState() != Player.CLOSED)
                    {
                        volumeControl = (VolumeControl)players[i].getControl("VolumeControl");
                        volumeControl.setLevel(Math.max(level, 0));
                    }
                }
            }

            return level;
	}


	public final void playerUpdate(Player player, String event, Object eventData)
	{
            int i =0;

            // Finds the slot that holds this player by comparing references.
            for(int j = 0; j < players.length; j ++)
            {
                if(players[j] == player)
                {
                    i = j;
                }
            }

            try
            {
                // A looping sound needs no action at end of media because its loop count is -1,
                // while a one-shot sound is marked as no longer playing.
                if(event.equals(END_OF_MEDIA))
                {
                    if(player.getState() != Player.CLOSED)
                    {
                        if(loops[i])
                            return;
                        else
                            playing[i] = 0;
                    }
                } else if(event.equals(DEVICE_UNAVAILABLE))
                  {
                      // Records the playback position when the device is taken away, then stops
                      // the player.
                      if(player.getState() != Player.CLOSED)
                      {
                          mediaTimes[i] = player.getMediaTime();
                          player.stop();
                      }
                  } else if(event.equals(DEVICE_AVAILABLE) && player.getState() != Player.CLOSED && playing[i] == 1)
                  {
                        // A loop count of -1 repeats without end, and 1 plays once.
                        if(loops[i])
                            player.setLoopCount(-1);
                        else
                            player.setLoopCount(1);
                        player.start();
                  }
            }
            catch(Exception e)
            {
            }
	}


	/**
	 * Allocates the parallel arrays with empty defaults: no player, not looping, media time 0,
	 * start time -1 and not playing. Returns 0 without allocating if a count is already set or
	 * players already has entries.
	 */
	public static int init(int count)
	{
            if(playerCount != 0)
            {
                    return 0;
            }
            playerCount = count;

            if((players != null) && (players.length > 0))
            {
                    return 0;
            }
            players = new Player[playerCount];
            for(int i = 0; i < playerCount; i++)
                players[i] = null;

            loops = new boolean[playerCount];
            for(int i = 0; i < playerCount; i++)
                loops[i] = false;

            mediaTimes = new long[playerCount];
            for(int i = 0; i < playerCount; i++)
                mediaTimes[i] = 0L;

            startTimes = new long[playerCount];
            for(int i = 0; i < playerCount; i++)
                startTimes[i] = -1L;

            playing = new int[playerCount];
            for(int i = 0; i < playerCount; i++)
                playing[i] = 0;
            return 1;
	}


	/**
	 * Adds one slot by copying the existing entries into arrays one longer and giving the new last
	 * slot the same empty defaults that init uses; an empty pool is set up through init(1)
	 * instead.
	 */
	private static void growPlayers()
	{
            if(playerCount == 0)
            {
                init(1);
                return;
            }
            boolean loops_tmp[] = null;
            Player tmp[] = null;
            long mediaTimes_tmp[] = null;
            long startTimes_tmp[] = null;
            int playing_tmp[] = null;

            playerCount++;
            loops_tmp = new boolean[playerCount];
            mediaTimes_tmp = new long[playerCount];
            startTimes_tmp = new long[playerCount];
            playing_tmp = new int[playerCount];
            tmp = new Player[playerCount];

            int i;
            for(i = 0; i < playerCount - 1; i++)
            {
                tmp[i] = players[i];
                loops_tmp[i] = loops[i];
                mediaTimes_tmp[i] = mediaTimes[i];
                startTimes_tmp[i] = startTimes[i];
                playing_tmp[i] = playing[i];
            }
            tmp[i] = null;
            loops_tmp[i] = false;
            mediaTimes_tmp[i] = 0L;
            startTimes_tmp[i] = -1L;
            playing_tmp[i] = 0;

            players = tmp;
            loops = loops_tmp;
            mediaTimes = mediaTimes_tmp;
            startTimes = startTimes_tmp;
            playing = playing_tmp;
	}


	/**
	 * Returns the slot index for later calls, or -2 if creating or realizing the player fails, in
	 * which case that slot is closed and emptied. New players take the current volume and mute
	 * state.
	 */
	public static int loadSound(byte data[], String type)
	{
            int i;
            for(i = 0; i < playerCount; i++)
                if(players[i] == null)
                    break;

            // With no free slot, the loop leaves i at the old count, which is exactly the index of
            // the slot that growPlayers appends.
            if(i == playerCount)
                growPlayers();

            try
            {
                players[i] = Manager.createPlayer(new ByteArrayInputStream(data), type);
                players[i].realize();
                volumeControl = (VolumeControl)players[i].getControl("VolumeControl");
                volumeControl.setLevel(volume);
                volumeControl.setMute(muted);
                players[i].addPlayerListener(instance);
            }
            catch(Exception e)
            {
                if(players[i] != null)
                    players[i].close();
                players[i] = null;
                return -2;
            }
            return i;
	}


	/**
	 * Stops, deallocates and closes the player, then empties the slot so loadSound can reuse it;
	 * returns 0 if the slot is already empty.
	 */
	public static int releaseSound(int index)
	{
            try
            {
                if((players == null) || (players[index] == null))
                {
                    return 0;
                }
                players[index].stop();
                players[index].deallocate();
                players[index].close();
                players[index] = null;
            }
            catch(Exception e)
            {
                return -2;
            }
            return 1;

	}


	public static int playSound(int index)
	{
            return playLoadedSound(index, false);
	}


	private static int playLoadedSound(int index, boolean loop)
	{
            if(!enabled)
            {
                return -3;
            }
            // index must be a valid slot, because the loop flag is recorded before any check.
            loops[index] = loop;

            try
            {
                if((players == null) || (players[index] == null))
                {
                    return 0;
                }
                startTimes[index] = System.currentTimeMillis();
                mediaTimes[index] = 0L;
                playing[index] = 1;

                // The loop count is set only while the player is neither started nor closed.
                if(players[index].getState() != Player.STARTED && players[index].getState() != Player.CLOSED)
                {
                    if(loop)
                        players[index].setLoopCount(-1);
                    else
                        players[index].setLoopCount(1);
                }
                players[index].start();

            }
            catch(Exception e)
            {
                // free the other players and retry
                try
                {
                    for(int j = 0; j < playerCount; j++)
                    {
                        if((j == index) || (players[j] == null))
                        {
                            continue;
                        }
                        players[j].deallocate();
                    }
                    players[index].start();
                }
                catch(Exception ex)
                {
                        // Returned only when the second start attempt also fails.
                        return -2;
                }
            }
            return 1;
	}


	/**
	 * Marks the slot as stopped, stops the player and rewinds it to media time 0 unless it is
	 * unrealized, so the next play starts from the beginning.
	 */
	public static int stopLoadedSound(int index)
	{
            if(!enabled)
            {
                return -3;
            }

            try
            {
                if((players == null) || (players[index] == null))
                {
                    return 0;
                }

                startTimes[index] = -1L;
                mediaTimes[index] = 0L;

                playing[index] = 0;
                players[index].stop();

                if(players[index].getState() != Player.UNREALIZED)
                {
                    players[index].setMediaTime(mediaTimes[index]);
                }

            }
            catch(Exception e)
            {
                return -2;
            }
            return 1;
	}


}
