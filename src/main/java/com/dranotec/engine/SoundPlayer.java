package com.dranotec.engine;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** Sound effect and music player.
    <p>
    Instances of <tt>SoundPlayer</tt> are not advanced one by one. Instead,
    <tt>SoundPlayer</tt> provides numerous static methods which are used
    to advance all of the instances together.
    <p>
    Also implements a static global interface for controlling volume.

**/
public final class SoundPlayer
{
    // Static global data
    private static float masterVolume, musicVolume, sfxVolume;
    private static boolean initialized = false;

    // Static global structures for keeping track of and playing sounds.
    private static HashMap instances;
    private static ArrayList playingSounds;
    /**
     * Holds the looping effects paused by pauseLoopingSfx until resumePausedSfx resumes and clears
     * them.
     */
    private static ArrayList pausedSfx;
    
    // Per-instance sound data
    private String soundName;
    private SoundType type;
    private PlaybackState state;
    public boolean looping;
    public float pitch;
    private Value volumeProperty;
    private float fadeVolume;
    private boolean volumeDirty;
    private Asset asset;
    private float startTime;
    private float duration;
    public boolean notifyOnStop;
    
    /**
     * -1 means never started. play2 sets it, with music using 0, and pause2, resume2 and stop2
     * refuse while it is -1. Once set, play2 refuses this instance, so each instance plays at most
     * once.
     */
    private long streamId;
    
    //------------------------------------------------------------
    // Public interface.
    //------------------------------------------------------------

    /** Create a new SoundPlayer instance.
    
        @param name         The name to use to identify the created SoundPlayer instance.
        @param asset        The <tt>Asset</tt> to pull resources from. Requires an
                            <tt>Asset</tt> that is one of either <tt>AssetType.MUSIC</tt> or
                            <tt>AssetType.SFX</tt>
    
    **/
    public static SoundPlayer create(String name, Asset asset)
    {
        SoundPlayer new_sound;
        // On a wrong asset type or an invalid asset, this dispatches an error event and returns
        // null.
        if (asset.getType() != AssetType.MUSIC && asset.getType() != AssetType.SFX)
        {
            Event.dispatch(new Event(null, EventType.ERROR, "bad_sound_asset_type",
                            ErrorReport.create("bad_sound_asset_type")));
            return null;
        }

        if (asset.isBad())
        {
            Event.dispatch(new Event(null, EventType.ERROR, "bad_sound_asset",
                            ErrorReport.create("bad_sound_asset")));
            return null;
        }

        new_sound = new SoundPlayer();
        new_sound.soundName = name;

        if (asset.getType() == AssetType.SFX)
        {
            new_sound.type = SoundType.SFX;
        }
        else
        {
            new_sound.type = SoundType.MUSIC;
        }
        new_sound.asset = asset;
        // Resource 1, when present, is the duration as a Float. Otherwise music defaults to 120
        // and effects to 5. tick compares it against Engine.time to end non-looping sounds.
        if (asset.size() > 1)
        {
            new_sound.duration = (Float)asset.getResource(1);
        }
        else if (new_sound.type == SoundType.MUSIC)
        {
            new_sound.duration = 120.0f;
        }
        else
        {
            new_sound.duration = 5.0f;
        }

        // Music loops by default and effects do not; callers may change looping before play2.
        if (new_sound.type == SoundType.MUSIC)
        {
            new_sound.looping = true;
        }
        else
        {
            new_sound.looping = false;
        }
        
        return new_sound;
    }
    
    //------------------
    // Private constructor
    //------------------
    
    private SoundPlayer()
    {
        soundName = null;
        looping = false;
        // Instance volume is kept in [0, 1] and scaled by the category and master volumes when
        // applied.
        volumeProperty = new Value("volume", 1.0f, null);
        volumeDirty = false;
        asset = null;
        pitch = 1f;
        notifyOnStop = false;
        streamId = -1;
    }
    
    //------------------
    // Instance methods.
    //------------------
    
    // Getters.    
    /** Get the name of a currently playing <tt>SoundPlayer</tt> instance

        @return The name of the <tt>SoundPlayer</tt> instance
        
    **/
    public final String getName()
    {
        return soundName;
    }
    
    /** Return a <tt>Sound</tt> object's <tt>PlaybackState</tt>
    
        @return <tt>PlaybackState.PLAYING</tt> if sound is playing,
        <tt>PlaybackState.PAUSED</tt> if it is paused,
        <tt>PlaybackState.STOPPED</tt> if it is stopped,
        <tt>null</tt> if it has never been played.
        
    **/
    public final PlaybackState getState()
    {
        return state;
    }

    // Facilities for handling fading the volume of instances.
    private Tween getFader()
    {
        if (volumeProperty.tweener == null)
            volumeProperty.tweener = new Tween();
        return volumeProperty.tweener;
    }
    
    private float getRawVolume()
    {
        return volumeProperty.getWrappedValue();
    }
    
    /**
     * For example, an instance volume of 0.5 with music 0.8 and master 0.5 gives 0.2.
     */
    private float getEffectiveVolume()
    {
        if (type == SoundType.MUSIC)
            return volumeProperty.getWrappedValue() * musicVolume * masterVolume;
        else
            return volumeProperty.getWrappedValue() * sfxVolume * masterVolume;
    }
    
    /** Set the volume of a <tt>SoundPlayer</tt> instance.

        SoundPlayer volume is always in the range [0.0, 1.0].

        @param volume The volume to set the SoundPlayer to (precondition: <tt>volume<=1.0 && volume>=0.0</tt>)

    **/
    public final void setVolume2(float volume)
    {
        // An unchanged value returns early without marking the volume dirty. A dirty flag makes
        // tick push the volume to the running stream.
        if (volume < 0.0f) volume = 0.0f;
        if (volume > 1.0f) volume = 1.0f;
        
        if (volume == volumeProperty.getWrappedValue())
            return;

        volumeDirty = true;
        volumeProperty.setValue(volume);
    }

    /** Tween the volume of a <tt>SoundPlayer</tt> instance.

        SoundPlayer volume is always in the range [0.0, 1.0].

        @param volume The volume to tween to (precondition: <tt>volume<=1.0 && volume>=0.0</tt>)
        @param duration The duration of the tween
        @param ease_type The ease type of the tween

    **/
    public final void fadeTo(float volume, float duration, EaseType ease_type)
    {
        if (volume < 0.0f) volume = 0.0f;
        if (volume > 1.0f) volume = 1.0f;

        // The flag stays set until tick sees that the tween has finished.
        volumeDirty = true;
        volumeProperty.tweenTo(volume, duration, ease_type);
    }


    //------------------------------------------------------------
    // Static "class" methods.
    //------------------------------------------------------------

    // Static per-"class" initializer.
    /** Initialize static data for <tt>SoundPlayer</tt> functionality

    **/
    public static void initialize()
    {
        // Must run before any other static method, since the maps are null until here. It also
        // precedes reloadSettings because the volume setters iterate instances.
        masterVolume = 1.0f;
        musicVolume = 1.0f;
        sfxVolume = 1.0f;
        instances = new HashMap<String, SoundPlayer>();
        playingSounds = new ArrayList<SoundPlayer>();
        pausedSfx = new ArrayList<SoundPlayer>();
        reloadSettings();
    }
    
    // Adjust the volume of all sound effects to match current settings.
    /** Load global volume settings from the engine settings.

    **/
    public static void reloadSettings()
    {
        if (Engine.settings != null)
        {
            // Settings hold strings; parseFloat throws on null or non-numeric text.
            masterVolume = Float.parseFloat(Engine.settings.getString("master_volume"));
            sfxVolume = Float.parseFloat(Engine.settings.getString("sfx_volume"));
            musicVolume = Float.parseFloat(Engine.settings.getString("music_volume"));
            // Re-applies the loaded levels to every registered instance.
            setMasterVolume(masterVolume);
            setSfxVolume(sfxVolume);
            setMusicVolume(musicVolume);
        }
        else
        {
            if (Logger.verbose || Engine.platform == Platform.DESKTOP)
                Logger.log(LogLevel.MAJOR, "No settings file detected. Using default sound settings.");

            masterVolume = 1.0f;
            musicVolume = 1.0f;
            sfxVolume = 1.0f;
        }
    }
    
    /** Set the global volume setting for the engine.
        This is a value between 0 and 1, and scales all
        music and sound volume in the engine.

        @param volume The volume to use
    
    **/
    public static void setMasterVolume(float volume)
    {
        masterVolume = volume;
        float computed_sfx_volume = masterVolume * sfxVolume;
        float computed_music_volume = masterVolume * musicVolume;

        SoundPlayer curr_player;
        Iterator iter = instances.values().iterator();
        while (iter.hasNext())
        {
            curr_player = (SoundPlayer) iter.next();
            if (curr_player.type == SoundType.SFX)
                ((Sound) curr_player.asset.getResource(0)).setVolume(curr_player.streamId,
                                curr_player.volumeProperty.getWrappedValue() * computed_sfx_volume);
            else
                ((Music) curr_player.asset.getResource(0)).setVolume(curr_player.volumeProperty.getWrappedValue()
                            * computed_music_volume);
        }
    }

    /** Set the global sound volume setting for the engine.
        This is a value between 0 and 1, and scales all
        sound volume in the engine.

        @param volume The volume to use

    **/
    private static void setSfxVolume(float volume)
    {
        sfxVolume = volume;
        float computed_sfx_volume = masterVolume * sfxVolume;

        SoundPlayer curr_player;
        Iterator iter = instances.values().iterator();
        while (iter.hasNext())
        {
            curr_player = (SoundPlayer) iter.next();
            if (curr_player.type == SoundType.SFX)
            {
                ((Sound) curr_player.asset.getResource(0)).setVolume(curr_player.streamId,
                            curr_player.volumeProperty.getWrappedValue() * computed_sfx_volume);
            }
        }
    }

    /** Set the global music volume setting for the engine.
        This is a value between 0 and 1, and scales all
        music volume in the engine.

        @param volume The volume to use

    **/
    public static void setMusicVolume(float volume)
    {
        musicVolume = volume;
        float computed_music_volume = masterVolume * musicVolume;

        SoundPlayer curr_player;
        Iterator iter = instances.values().iterator();
        while (iter.hasNext())
        {
            curr_player = (SoundPlayer) iter.next();
            if (curr_player.type == SoundType.MUSIC)
                ((Music) curr_player.asset.getResource(0)).setVolume(curr_player.volumeProperty.getWrappedValue()
                            * computed_music_volume);
        }
    }
    
    //------------------------------------------------------------
    // General SoundPlayer management interface.
    //------------------------------------------------------------
    /** Get an instance of a SoundPlayer by name

        @param name The name of the SoundPlayer to get instance of
        
        @return An instance of a <tt>SoundPlayer</tt>, or <tt>null</tt> if no such
        instance is playing
        
    **/
    public static SoundPlayer get(String name)
    {
        return (SoundPlayer)instances.get(name);
    }
    
    /** Determine if an instance of <tt>SoundPlayer</tt> with the specified name is currently playing.
    
        @param sound_name   The name of the sound to look for
        
        @return <tt>true</tt> if there is a playing <tt>SoundPlayer</tt> with the specified name, <tt>false</tt> otherwise
    
    **/
    public static boolean isPlaying(String sound_name)
    {
        SoundPlayer s = (SoundPlayer)(instances.get(sound_name));
        if (s == null)
            return false;
        if (s.state == PlaybackState.PLAYING)
            return true;
        else return false;
    }
    
    //------------------------------------------------------------
    // Static SoundPlayer control interface.
    //------------------------------------------------------------
    // Control interface.    
    /** Start playing a SoundPlayer by name.

        @param name The name of the SoundPlayer to start playing

    **/
    private static void playByName(String name)
    {
        SoundPlayer s = (SoundPlayer)(instances.get(name));
        if (s != null)
            play2(s);
    }
    
    /** Start playing a SoundPlayer.
        When an instance of a SoundPlayer is played, it
        is added to the global structures which track
        a list of all currently playing instances. The
        static SoundPlayer methods which advance the
        state of a SoundPlayer on the Engine tick
        will only affect a SoundPlayer once it has
        been played.

        @param s The SoundPlayer instance to start playing

    **/
    public static void play(SoundPlayer s) { play2(s); }

    public static void play2(SoundPlayer s)
    {
        if (s == null)
        {
            Logger.log("Warning: attempt to play null sound.");
            return;
        }
        
        if (s.streamId != -1)
        {
            System.err.println("Warning: can't play a sound that's already been used!");
            return;
        }

		// Try the plain name, then numbered suffixes; give up if none is free.
		String name = s.soundName;
		// Suffixes run from _1 to _8. A ninth collision returns before playing and leaves
		// soundName and state unchanged; for example, with "hit" and "hit_1" taken this plays as
		// "hit_2".
		int suffix = 1;
		while (instances.containsKey(name))
		{
			name = s.soundName + "_" + suffix;
			if (++suffix == 10)
				return;
		}
		// The name is stored back so that stop2 and tick remove the same key that was registered.
		s.soundName = name;
        s.startTime = Engine.time;
        s.state = PlaybackState.PLAYING;
		if (s.type == SoundType.SFX)
        {
            if (!s.looping)
            {
                s.streamId = ((Sound)s.asset.getResource(0)).play(s.volumeProperty.getWrappedValue()
                                        * masterVolume * sfxVolume, s.pitch, 0);
            }   
            else
            {
                s.streamId = ((Sound)s.asset.getResource(0)).loop(s.volumeProperty.getWrappedValue()
                                        * masterVolume * sfxVolume, s.pitch, 0);
            }
        }
        else
		{
			// Music has no stream id; 0 only marks it as started for pause, resume and stop.
			s.streamId = 0;
            ((Music)s.asset.getResource(0)).setVolume(s.volumeProperty.getWrappedValue() * masterVolume *
                                                musicVolume);
			((Music)s.asset.getResource(0)).setLooping(s.looping);
			((Music)s.asset.getResource(0)).play();
		}
        instances.put(name, s);
        playingSounds.add(s);
    }
    
    /** Pause a SoundPlayer instance by name.

        @param name The name of the SoundPlayer to pause

    **/
    private static void pauseByName(String name)
    {
        SoundPlayer s = (SoundPlayer)(instances.get(name));
        if (s != null)
            pause2(s);
    }
    
    private static void pause2(SoundPlayer s)
    {
        if (s == null)
        {
            Logger.log("Warning: attempt to pause null sound.");
            return;
        }
        
        if (s.streamId == -1)
        {
            System.err.println("Warning: can't pause a sound that hasn't been started!");
            return;
        }
    
        s.state = PlaybackState.PAUSED;
        if (s.type == SoundType.SFX)
        {
            ((Sound)s.asset.getResource(0)).pause(s.streamId);
        }
        else
        {
            ((Music)s.asset.getResource(0)).pause();
        }
    }
    
    /** Resume a SoundPlayer instance by name.

        @param name The name of the SoundPlayer to resume

    **/
    private static void resumeByName(String name)
    {
        SoundPlayer s = (SoundPlayer)(instances.get(name));
        if (s != null)
            resume2(s);
    }    
    
    private static void resume2(SoundPlayer s)
    {
        if (s == null)
        {
            Logger.log("Warning: attempt to resume null sound.");
            return;
        }
        
        if (s.streamId == -1)
        {
            System.err.println("Warning: can't resume a sound that hasn't been started!");
            return;
        }
        
        s.state = PlaybackState.PLAYING;
        if (s.type == SoundType.SFX)
        {
            ((Sound)s.asset.getResource(0)).resume(s.streamId);
        }
        else
        {
            ((Music)s.asset.getResource(0)).play();
        }
    }

    public static void stopByName(String name)
    {
        SoundPlayer s = (SoundPlayer)(instances.get(name));
        if (s != null)
            stop2(s);
    }

    /** Stop a SoundPlayer by reference and remove it from the global list of
        all SoundPlayer objects.
        @param s The SoundPlayer to stop
    **/
    public static void stop2(SoundPlayer s)
    {
        if (s == null)
        {
            Logger.log("Warning: attempt to stop null sound.");
            return;
        }
        
        if (s.streamId == -1)
        {
            System.err.println("Warning: can't stop a sound that hasn't been started!");
            return;
        }
        
        s.state = PlaybackState.STOPPED;
        if (s.type == SoundType.SFX)
        {
            ((Sound)s.asset.getResource(0)).stop(s.streamId);
        }
        else
        {
            ((Music)s.asset.getResource(0)).stop();
        }
        // The instance keeps its streamId after this, so it cannot be played again.
        instances.remove(s.soundName);
    }
    
    /** Stop all playing sounds.
    
    **/
    public static void stopAll()
    {
        // Works on a copy because stop2 removes entries from instances, which would break a live
        // iterator.
        ArrayList to_stop = new ArrayList(instances.values());
        SoundPlayer curr;
        Iterator iter = to_stop.iterator();
        while (iter.hasNext())
        {
            curr = (SoundPlayer)iter.next();
            stop2(curr);
        }
    }
    
    public static void stopLoopingSfx()
    {
        ArrayList to_stop = new ArrayList(instances.values());
        SoundPlayer curr;
        Iterator iter = to_stop.iterator();
        while (iter.hasNext())
        {
            curr = (SoundPlayer)iter.next();
            if (curr.type == SoundType.SFX && curr.looping
                    && curr.state == PlaybackState.PLAYING)
                stop2(curr);
        }
    }

    /** Pause all instances of looping SFX by playback state.

    **/
    public static void pauseLoopingSfx()
    {
        // Iterates the live map because pause2 does not modify instances.
        Iterator iter = instances.values().iterator();
        SoundPlayer curr;
        while (iter.hasNext())
        {
            curr = (SoundPlayer) iter.next();
            if (curr.type == SoundType.SFX && curr.looping
                && curr.state == PlaybackState.PLAYING)
            {
                pause2(curr);
                pausedSfx.add(curr);
            }
        }
    }

    /** Resume all instances of looping SFX that have been paused 
        by <tt>pauseLoopingSfx</tt>.

    **/
    public static void resumePausedSfx()
    {
        Iterator iter = pausedSfx.iterator();
        SoundPlayer curr;
        while (iter.hasNext())
        {
            curr = (SoundPlayer) iter.next();
            resume2(curr);
        }
        pausedSfx.clear();
    }

    /** Pause all playing sounds.

        Goes through every <tt>Sound</tt> in the engine, and
        pauses sounds that have a <tt>PLAYING</tt> state.
    
    **/
    public static void pauseAll()
    {
        // Paused instances are not recorded in pausedSfx, so resumePausedSfx does not bring them
        // back.
        Iterator iter = instances.values().iterator();
        SoundPlayer curr;
        while (iter.hasNext())
        {
            curr = (SoundPlayer) iter.next();
            if (curr.state == PlaybackState.PLAYING)
                pause2(curr);
        }
    }

    /** Resume all playing sounds.

        Goes through every <tt>Sound</tt> in the engine, and
        resumes all sounds, even if their state is <tt>STOPPED</tt>.
    
    **/
    public static void resumeAll()
    {
        Iterator iter = instances.values().iterator();
        SoundPlayer curr;
        while (iter.hasNext())
        {
            curr = (SoundPlayer) iter.next();
            resume2(curr);
        }
    }

    /** Determine if a <tt>SoundPlayer</tt> instance is currently playing
        the <tt>Asset</tt> with a given name.

        @param name The name of the <tt>Asset</tt> to search for.

        @return <tt>true</tt> if an instance playing asset <tt>name</tt> was found,
        <tt>false</tt> otherwise.

    **/
    public static boolean isAssetPlaying(String name)
    {
        SoundPlayer curr;
        Iterator iter = playingSounds.iterator();
        while (iter.hasNext())
        {
            curr = (SoundPlayer)iter.next();
            if (curr.asset.getName().equals(name))
                return true;
        }
        
        return false;
    }

    //------------------------------------------------------------
    // Engine advancement interface.
    // Call for all playing sounds once on each tick.
    //------------------------------------------------------------

    /** Advance all playing sounds by one tick.
        Tick each <tt>Sound</tt> in the engine and update it's state, its <tt>PlaybackState</tt>,
        and if the <tt>Sound</tt> has finished playing, remove it from the engine.

        @param elapsed_time The time between this tick and the last tick

    **/
    public static void tick(float elapsed_time)
    {
        SoundPlayer curr;
        // Finished sounds are gathered first and removed after the loop so that instances is not
        // modified while being iterated.
        ArrayList to_stop = new ArrayList();

        playingSounds.clear();

        boolean finished_fading;
        Iterator iter = instances.values().iterator();
        while (iter.hasNext())
        {
            curr = (SoundPlayer) iter.next();
            
            // Sampled before update, so a tween that ends during this tick keeps the flag set. The
            // final volume is then pushed once more on the next tick.
            finished_fading = (curr.volumeProperty.tweener == null || curr.volumeProperty.tweener.isDone());
            curr.volumeProperty.update(elapsed_time);
            
            if (curr.volumeDirty)
            {
                if (curr.streamId != -1)
                {
                    if (curr.type == SoundType.SFX)
                        ((Sound)curr.asset.getResource(0)).setVolume(curr.streamId, curr.getEffectiveVolume());
                    else
                        ((Music)curr.asset.getResource(0)).setVolume(curr.getEffectiveVolume());
                }
                
                if (finished_fading)
                    curr.volumeDirty = false;
            }
            
            // Zero pitch is replaced by 0.5 so the division below cannot be by zero.
            if (curr.pitch == 0.0f) curr.pitch = 0.5f;
 
            // Playback time scales with pitch. For example, duration 5 at pitch 2 ends 2.5 after
            // startTime; looping sounds end only when STOPPED.
            if (curr.state == PlaybackState.STOPPED
                 || (Engine.time > curr.startTime + (curr.duration / curr.pitch) && !curr.looping))
            {
                to_stop.add(curr);
            }
            else if (curr.state == PlaybackState.PLAYING)
            {
                playingSounds.add(curr);
            }
        }
        
        iter = to_stop.iterator();
        while (iter.hasNext())
        {
            curr = (SoundPlayer)iter.next();
            if (curr.notifyOnStop)
                Event.dispatch(null, EventType.GAME, "sound_stop", curr);
            instances.remove(curr.soundName);
            curr.state = PlaybackState.STOPPED;
            if (curr.type == SoundType.SFX)
            {
                ((Sound)curr.asset.getResource(0)).stop(curr.streamId);
            }
            else
            {
                ((Music)curr.asset.getResource(0)).stop();
            }
        }
    }
}
