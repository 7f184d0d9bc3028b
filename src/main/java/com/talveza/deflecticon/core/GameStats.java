/*
 * Holds the player's counters for the run and the level, loads them from a SaveData snapshot in
 * the constructor, and turns them into display strings and a bonus score. startGame and nextLevel
 * reset the values for the level, then set that level's tint, fill colour and music track through
 * SoundPlayer. The tint and fill components are static, so every instance shares them and they
 * hold whatever applyLevelTint or applyFillColor last set. reset() clears the other run counters
 * and starts a random track without looping, while startGame and resumeMusic turn looping on.
 */
package com.talveza.deflecticon.core;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.main.Deflecticon;

import java.text.DecimalFormat;

public final class GameStats
{
	// fields
	public int energy;
	public int powerUps;
	public int pickups;
	public int combo;
	public int extraLives;
	public int currentStreak;
	public int bestStreak;

	// level
	public int colorIndex;
	/**
	 * Static fill colour, written by applyFillColor from colorIndex; any index other than 0 to 3
	 * gives white.
	 */
	public static float fillRed = 1.0f;
	public static float fillGreen = 1.0f;
	public static float fillBlue = 1.0f;
	public int charge;
	public int bonusPoints;
	public int bonusTier;
	public int level;
	public int timeLeft;
	/**
	 * Static tint, written by applyLevelTint from level; level 4, and any level outside 1 to 3,
	 * gives white.
	 */
	public static float tintRed = 1.0f;
	public static float tintGreen = 1.0f;
	public static float tintBlue = 1.0f;
	public int timeLimit;
	public int health;
	public long playTime;

	// round
	public long roundTime;
	public int misses;
	public int hits;
	public int failures;
	public int deflections;
	public int maxDamage;
	public DecimalFormat percentFormat;
	
	// helper methods
	public final void applyFillColor()
	{
		switch (colorIndex)
		{
		case 0:
				fillRed = 0.8588f;		// alice blue
				fillGreen = 0.9785f;
				fillBlue = 0.9882f;
				break;
		case 1:
				fillRed = 1.0f;			// banana yellow
				fillGreen = 0.9058f;
				fillBlue = 0.2784f;
				break;
		case 2:
				fillRed = 1.0f;			// brick red
				fillGreen = 0.3019f;
				fillBlue = 0.3019f;
				break;
		case 3:
				fillRed = 0.8549f;		// violet red
				fillGreen = 0.2666f;
				fillBlue = 0.6f;
				break;
		default:
				fillRed = 1.0f;		// white
				fillGreen = 1.0f;
				fillBlue = 1.0f;
				break;
		}
	}
	
	private void applyLevelTint()
	{
		switch (level)
		{
		case 1:
				tintRed = 1.0f;			// banana yellow
				tintGreen = 0.9058f;
				tintBlue = 0.2784f;
				break;
		case 2:
				tintRed = 1.0f;			// brick red
				tintGreen = 0.3019f;
				tintBlue = 0.3019f;
				break;
		case 3:
				tintRed = 0.8549f;		// violet red
				tintGreen = 0.2666f;
				tintBlue = 0.6f;
				break;
		case 4:
				tintRed = 1.0f;			// white
				tintGreen = 1.0f;
				tintBlue = 1.0f;
				break;
		default:
				tintRed = 1.0f;			// white
				tintGreen = 1.0f;
				tintBlue = 1.0f;
				break;
		}
	}
	
	private void playLevelTrack()
	{
	    SoundPlayer.setMusicVolume(1.0f);

		// Levels outside 1 to 5 start no new track, so the current music keeps playing.
		switch (level)
		{
		case 1:	SoundPlayer.playMusic(R.raw.track2);
				break;
		case 2:	SoundPlayer.playMusic(R.raw.track4);
				break;
		case 3:	SoundPlayer.playMusic(R.raw.track6);
				break;
		case 4:	SoundPlayer.playMusic(R.raw.track3);
				break;
		case 5:	SoundPlayer.playMusic(R.raw.track5);
				break;
		}
	}
	
	// constructor
	public GameStats(SaveData lastData)
	{
		// Allows at most one decimal place: 66.666 formats as "66.7" and 50.0 as "50".
		percentFormat = new DecimalFormat("#.#");
		
		// The values are copied as stored; a SaveData whose load read no session block leaves all
		// of these at zero.
		level = lastData.sessionLevel;
		timeLeft = lastData.sessionTimeLeft;
		timeLimit = lastData.sessionTimeLimit;
		health = lastData.sessionHealth;
		charge = lastData.sessionCharge;
		colorIndex = lastData.sessionColorIndex;
		bonusTier = lastData.sessionBonusTier;
		roundTime = lastData.sessionRoundTime;
		misses = lastData.sessionMisses;
		hits = lastData.sessionHits;
		failures = lastData.sessionFailures;
		deflections = lastData.sessionDeflections;
		maxDamage = lastData.sessionMaxDamage;
		bonusPoints = lastData.sessionBonusPoints;
		currentStreak = lastData.currentStreak;
		playTime = lastData.savedPlayTime;
		bestStreak = lastData.bestStreak;
		
		// The colours follow the restored level and colour index before any level change.
		applyLevelTint();
		applyFillColor();
	}
	
	// public interface
	public final void reset()
	{
		// Only run counters are reset here; level, health, charge and round statistics are left to
		// startGame.
		energy = 100;
		currentStreak = 1;
		playTime = 0;
		pickups = 0;
		powerUps = 0;
		combo = 0;
		extraLives = 0;
		bestStreak = 1;

		applyLevelTint();
		applyFillColor();
		
		// Looping is turned off before a random track starts, so SoundPlayer's completion listener
		// picks another random track when this one ends.
		SoundPlayer.stopMusic();
	    SoundPlayer.setMusicVolume(1.0f);
		SoundPlayer.setLooping(false);
		
		int tracks[] = SoundPlayer.musicTracks;
		int track = Deflecticon.random.nextInt(tracks.length);
		SoundPlayer.playMusic(tracks[track]);
	}
	
	public final void heal(int amount)
	{
		// maxDamage grows by the full amount even when health is capped: healing 30 at health 90
		// leaves health at 100 and adds 30 to maxDamage.
		health += amount;
		maxDamage += amount;
		if (health > 100) { health = 100; }
	}

	public final void addRoundTime(long time)
	{
		roundTime += time;
	}
	public final void startGame()
	{
		level = 1;
		timeLeft = 100;
		// With level fixed at 1 this gives 100; the same formula in nextLevel gives 120 at level 2
		// and 140 at level 3.
		timeLimit = 100 + ((level - 1) * 20);
		health = 0;
		charge = 0;
		colorIndex = 0;
		bonusTier = 1;
		
		roundTime = 0;
		misses = 0;
		hits = 0;
		failures = 0;
		deflections = 0;
		maxDamage = 0;
		bonusPoints = 0;

		applyLevelTint();
		applyFillColor();
		
	    SoundPlayer.setMusicVolume(1.0f);
		SoundPlayer.setLooping(true);
		playLevelTrack();
	}
	
	public final void takeDamage(int amount)
	{
		// Health is set from amount, not reduced by it: amount 30 gives 70 whatever health was,
		// and amounts over 100 end at 0.
		health = 100 - amount;
		if (health < 0) { health = 0; }
	}
	
	public final void addPlayTime(long time)
	{
		playTime += time;
	}
	
	public final void resumeMusic()
	{		
	    SoundPlayer.setMusicVolume(1.0f);
		SoundPlayer.setLooping(true);
		playLevelTrack();
	}
	
	
	public final void drainCharge(int amount)
	{
		// Charge is set the same way: amount 40 gives 60, and 120 gives 0.
		charge = 100 - amount;
		if (charge < 0) { charge = 0; }
	}
	
	public final void nextLevel()
	{
		level++;	
		timeLeft = 100;
		timeLimit = 100 + ((level - 1) * 20);
		health = 0;
		charge = 0;
		
		// Levels 2 and 3 map straight to their tier, level 4 draws a tier from 1 to 4, and later
		// levels get tier 0.
		switch (level)
		{
		case 1: bonusTier = 1;
				break;
		case 2: bonusTier = 2;
				break;
		case 3: bonusTier = 3;
				break;
		case 4: bonusTier = Deflecticon.random.nextInt(4) + 1;
				break;
		default: bonusTier = 0;
				 break;
		}
		
		applyLevelTint();
		applyFillColor();
		playLevelTrack();
	}
	
	public final void drainTimeLeft()
	{
		// Each call removes 10 and stops at 0: 25 becomes 15, then 5, then 0.
		timeLeft = timeLeft - 10;
		if (timeLeft < 0) { timeLeft = 0; }
	}
	
	public final void drainEnergy()
	{
		energy = energy - 10;
		if (energy < 0) { energy = 0; }
	}

	
	public final void drainTimeLimit()
	{
		timeLimit = timeLimit - 10;
		if (timeLimit < 0) { timeLimit = 0; }
	}

	public final void charge()
	{
		// Six per call, capped at 100: seventeen calls from 0 reach 102, which is clamped to 100.
		charge += 6;
		if (charge > 100) { charge = 100; }
	}

	public final void addBonus()
	{
		bonusPoints += 100;
		health = 0;
	}

	public final void clearCharge()
	{
		charge = 0;
	}

	public final void updateBestStreak()
	{
		if (currentStreak > bestStreak)
		{
			bestStreak = currentStreak;
		}
	}

	public final void recordMiss()
	{
		misses++;
	}

	public final void recordHit()
	{
		hits++;
	}
	
	public final void recordFail()
	{
		failures++;
	}

	public final void recordDeflect()
	{
		deflections++;
	}

	public final String formatRoundTime()
	{
		// Milliseconds are truncated to whole seconds: 125,999 ms gives 125 s, shown as "2m 5s".
		int total = (int)(roundTime / 1000);
		
		int mins = total / 60;
		int secs = total % 60;
		
		return mins + "m " + secs + "s";
	}
	
	public final String formatPlayTime()
	{
		int total = (int)(playTime / 1000);
		
		int mins = total / 60;
		int secs = total % 60;
		
		return mins + "m " + secs + "s";
	}

	public final String formatDeflectPercent()
	{
		float result = 0;
		
		if (deflections > 0)
		{
			// This branch runs only when deflections is positive, so total is never zero: 3
			// deflections and 1 failure give "75%".
			int total = deflections + failures;
			result = ((float)deflections / total) * 100;
		}

		return percentFormat.format(result) + "%";
	}

	public final String formatHitPercent()
	{
		float result = 0;
		
		if (hits > 0)
		{
			int total = hits + misses;
			result = ((float)hits / total) * 100;	
		}

		return percentFormat.format(result) + "%";
	}

	public final String formatAccuracy()
	{
		float result = 0;

		if (maxDamage > 0)
		{
			// The ratio of bonusPoints to maxDamage has no upper limit: 300 points over 200 gives
			// "150%".
			result = ((float)bonusPoints / maxDamage) * 100;
		}

		return percentFormat.format(result) + "%";
	}
	
	
	public final int computeBonus()
	{
		int bonus = 0;
		
		if (misses > 0 && maxDamage > 0)
		{
			// maxDamage 200 with 3 of 4 deflected gives a bonus of 150. With no deflections and no
			// failures the ratio is NaN, which fails the test below like zero does and takes the
			// 1% path, giving 2 for 200.
			float accuracy = ((float)deflections / (deflections + failures));
			
			if (accuracy > 0)
			{
				bonus = (int)(maxDamage * accuracy);
			}
			else
			{
				bonus = (int)(maxDamage * 0.01f);
			}
		}
		
		return bonus;
	}
}
