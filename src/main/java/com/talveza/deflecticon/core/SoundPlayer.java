package com.talveza.deflecticon.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.main.Deflecticon;

/**
 * Static audio front end: effects go through a SoundPool and one music track at a time through a
 * MediaPlayer. The instance serves only as the completion listener. Settings must be loaded and
 * init() must have run first.
 */
public final class SoundPlayer implements MediaPlayer.OnCompletionListener
{
	// self instance
	private static SoundPlayer instance;
	
	// sound fields
	private static AudioManager audioManager;
	private static SoundPool soundPool;
	
	// blip sounds
	private static int blip1Id;
	private static int blip2Id;
	private static int blip3Id;
	private static int blipSounds[];
	
	// hit sounds
	private static int hitId;
	private static int hit2Id;
	private static int hitSounds[];
	
	// pling
	private static int plingId;
	
	// music
	private static MediaPlayer musicPlayer;
	private static boolean musicPlaying = false;
	private static boolean musicPaused = false;
	private static boolean looping = true;
	private static float musicVolume = 1.0f;
	private static Object lock = new Object();
	public static int[] musicTracks;

	// interface for initialization and cleanup
	public static void init()
	{
		instance = new SoundPlayer();
		
		// init sounds
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);			// up to 8 streams at 0 quality
		audioManager = (AudioManager)Deflecticon.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		
		Context appContext = Deflecticon.getAppContext();
		
		blip1Id = soundPool.load(appContext, R.raw.blip1, 1);
		blip2Id = soundPool.load(appContext, R.raw.blip2, 1);
		blip3Id = soundPool.load(appContext, R.raw.blip3, 1);
		
		blipSounds = new int[] {blip1Id, blip2Id, blip3Id};
		
		hitId = soundPool.load(appContext, R.raw.hit, 1);
		hit2Id = soundPool.load(appContext, R.raw.hit2, 1);
		
		hitSounds = new int[] {hitId, hit2Id};
		
		plingId = soundPool.load(appContext, R.raw.pling, 1);
		
		// init music
		musicPlayer = MediaPlayer.create(appContext, R.raw.track1);
		
		musicTracks = new int[] {R.raw.track1, R.raw.track2, R.raw.track3, R.raw.track4, R.raw.track5, R.raw.track6};
		
		// The listener acts only when looping is off.
		musicPlayer.setOnCompletionListener(instance);
	}
	
	// interface for music volume
	public static void setMusicVolume(float volume)
	{
		synchronized (lock)
		{
			if (Settings.instance.musicEnabled)
			{
				if (musicPlaying)
				{
					if (musicVolume != volume)
					{
						// Scaled by the music stream's level: 6 of 15 at volume 1.0 gives 0.4.
						// musicVolume starts at 1.0 with each track, so passing 1.0f changes nothing
						// until another value has been set.
						float actualVolume = ((float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) * volume;
						
						musicVolume = volume;
						
						musicPlayer.setVolume(actualVolume, actualVolume);
					}
				}
			}
		}
	}
	
	// music interface
	public static void playMusic(int track)
	{
		if (Settings.instance.musicEnabled)
		{
			synchronized (lock)
			{
				// A released player cannot be reused, so each track gets a fresh player.
				musicPlayer.release();
				musicPlayer = MediaPlayer.create(Deflecticon.getAppContext(), track);
				musicPlayer.start();
				
				// looping is read here, so setLooping() must be called before playMusic() to
				// affect that track.
				if (looping)
				{
					musicPlayer.setLooping(true);
				}
				else
                {
                	// The new player needs the listener attached again, and only when not looping.
                	musicPlayer.setOnCompletionListener(instance);
                }
				
				// The fresh player plays at full volume and is not paused.
				musicVolume = 1.0f;
				musicPlaying = true;
				musicPaused = false;
			}
		}
	}
	
	public static void setLooping(boolean looping)
	{
		SoundPlayer.looping = looping;
	}

	public static void stopMusic()
	{
		if (Settings.instance.musicEnabled)
		{
			synchronized (lock)
			{
				if (musicPlaying)
				{
					musicPlayer.stop();
					musicPlayer.release();
					musicPlaying = false;
				}
			}
		}
	}

	public static void pauseMusic()
	{
		if (Settings.instance.musicEnabled)
		{
			synchronized (lock)
			{
				if (musicPlaying)
				{
					musicPlayer.pause();
					musicPlaying = false;
					musicPaused = true;
				}
			}
		}
	}

	public static void resumeMusic()
	{
		if (Settings.instance.musicEnabled)
		{
			synchronized (lock)
			{
				// Only a track paused by pauseMusic() resumes; a stopped track does not restart.
				if (!musicPlaying && musicPaused)
				{
					musicPlayer.start();
					musicPlaying = true;
					musicPaused = false;
				}
			}
		}
	}
	
	// sound effects interface
	public static void playBlip()
	{
		if (Settings.instance.soundEffectsEnabled)
		{
			// Effects follow the music stream's level, e.g. 6 of 15 gives 0.4. They play at
			// priority 1, without looping, at normal rate.
			float actualVolume = ((float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			
			int blip = Deflecticon.getRandom().nextInt(blipSounds.length);
			soundPool.play(blipSounds[blip], actualVolume, actualVolume, 1, 0, 1.0f);
		}
	}
	
	public static void playHit()
	{
		if (Settings.instance.soundEffectsEnabled)
		{
			float actualVolume = ((float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

			int hit = Deflecticon.getRandom().nextInt(hitSounds.length);
			soundPool.play(hitSounds[hit], actualVolume, actualVolume, 1, 0, 1.0f);
		}
	}
	
	public static final void release()
	{
		// init made both whatever the settings, so both are released whatever they are now.
		synchronized (lock)
		{
			musicPlayer.release();
			musicPlaying = false;
		}
		
		soundPool.release();
	}

	@Override public final void onCompletion(MediaPlayer player)
	{
		if (!looping)
		{
			if (musicPlaying)
			{
				// if not looping we need to start a new song
				int track = Deflecticon.random.nextInt(SoundPlayer.musicTracks.length);
                SoundPlayer.playMusic(SoundPlayer.musicTracks[track]);
			}
		}
	}
}
