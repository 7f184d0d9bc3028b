/*
 * Holds the saved game record and an optional snapshot of a session in progress, and reads and
 * writes them as one binary stream through SaveFile. load() builds the shared instance from
 * Deflecticon.sav in the app's files directory; when no file exists it fills in defaults and
 * writes a new file. save() rewrites the whole file from the current fields. writeToFile and load
 * must keep the same field order, because the data streams carry no field names, and the session
 * block follows only when hasSession is true.
 */
package com.talveza.deflecticon.core;

import com.talveza.deflecticon.main.Deflecticon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public final class SaveData
{
	// instance
	public static SaveData instance;
	
	// fields
	private SaveFile file;
	public long bestScore;
	public long currentLevel;
	public long totalTime;
	public long highestLevel;
	public int gamesPlayed;
	public int gamesWon;
	public boolean hasSession;
	public int sessionPhase;
	public boolean tutorialDone;
	
	public int sessionLevel;
	/**
	 * This is the only field written with writeShort, so changing its type changes the file
	 * layout.
	 */
	public short sessionCombo;
	public int sessionTimeLeft;
	public int sessionTimeLimit;
	public int sessionHealth;
	public int sessionCharge;
	public int sessionColorIndex;
	public int sessionBonusTier;
	public long sessionRoundTime;
	public int sessionMisses;
	public int sessionHits;
	public int sessionFailures;
	public int sessionDeflections;
	public int sessionMaxDamage;
	public int sessionBonusPoints;
	/**
	 * The paddle and ball floats are written in a different order than they are declared here;
	 * only the matching write and read order matters.
	 */
	public float leftPaddleX;
	public int currentStreak;
	public int bestStreak;
	public float leftPaddleY;
	public float rightPaddleX;
	public float rightPaddleY;
	public float ballX;
	public float ballY;
	public float ballZ;
	public float ballMotionX;
	public float ballMotionY;
	public float ballMotionZ;
	public float ballVelocityX;
	public float ballVelocityY;
	public long savedPlayTime;
	
	private void writeToFile()
	{
		// Each save replaces the file's contents, since SaveFile opens it in private mode without
		// appending.
		DataOutputStream dos = file.openForWrite();
	    
    	try
    	{
    		dos.writeLong(bestScore);
    		dos.writeLong(currentLevel);
    		dos.writeLong(totalTime);
    		dos.writeLong(highestLevel);
    		dos.writeInt(gamesPlayed);
    		dos.writeInt(gamesWon);
    		// hasSession is written before the session block so that load can tell whether to read
    		// that block.
    		dos.writeBoolean(hasSession);
    		dos.writeInt(sessionPhase);
    		dos.writeBoolean(tutorialDone);
    		
        	if (hasSession)
        	{
	    		dos.writeInt(sessionLevel);
	    		dos.writeShort(sessionCombo);
	    		dos.writeInt(sessionTimeLeft);
	    		dos.writeInt(sessionTimeLimit);
	    		dos.writeInt(sessionHealth);
	    		dos.writeInt(sessionCharge);
	    		dos.writeInt(sessionColorIndex);
	    		dos.writeInt(sessionBonusTier);
	    		dos.writeLong(sessionRoundTime);
	    		dos.writeInt(sessionMisses);
	    		dos.writeInt(sessionHits);
	    		dos.writeInt(sessionFailures);
	    		dos.writeInt(sessionDeflections);
	    		dos.writeInt(sessionMaxDamage);
	    		dos.writeInt(sessionBonusPoints);
	    		dos.writeFloat(leftPaddleX);
	    		dos.writeFloat(leftPaddleY);
	    		dos.writeFloat(rightPaddleX);
	    		dos.writeFloat(rightPaddleY);
	    		dos.writeFloat(ballX);
	    		dos.writeFloat(ballY);
	    		dos.writeFloat(ballZ);
	    		dos.writeFloat(ballMotionX);
	    		dos.writeFloat(ballMotionY);
	    		dos.writeFloat(ballMotionZ);
	    		dos.writeFloat(ballVelocityX);
	    		dos.writeFloat(ballVelocityY);
        	}
    	}
    	catch (IOException ex)
    	{
    	}
    	finally
    	{
    		// The streams are closed even after a failed write, leaving whatever bytes reached the
    		// file.
    		file.closeStreams();
    	}
	}
	
	// public methods
	public static void load()
	{
		// A fresh instance is created on each call, so any field not read below keeps its Java
		// default.
		instance = new SaveData();
		
		DataInputStream dis;
	    // getFilesDir is the directory that openFileInput and openFileOutput use, so the check
	    // here and SaveFile's streams refer to the same file.
	    File rootDir = Deflecticon.getAppContext().getFilesDir();
		
	    instance.file = new SaveFile(rootDir, "Deflecticon.sav");
	    
	    if (instance.file.checkExists())
    	{
    		dis = instance.file.openForRead();
	    	
	    	try
	    	{
	    		// The reads mirror writeToFile field for field. A short or damaged file throws
	    		// partway through, which keeps the fields read so far and leaves the rest at their
	    		// defaults.
	    		instance.bestScore = dis.readLong();
	    		instance.currentLevel = dis.readLong();
	    		instance.totalTime = dis.readLong();
	    		instance.highestLevel = dis.readLong();
	    		instance.gamesPlayed = dis.readInt();
	    		instance.gamesWon = dis.readInt();
	    		instance.hasSession = dis.readBoolean();
	    		instance.sessionPhase = dis.readInt();
	    		instance.tutorialDone = dis.readBoolean();
	    		
	    		if (instance.hasSession)
	    		{
		    		instance.sessionLevel = dis.readInt();
		    		instance.sessionCombo = dis.readShort();
		    		instance.sessionTimeLeft = dis.readInt();
		    		instance.sessionTimeLimit = dis.readInt();
		    		instance.sessionHealth = dis.readInt();
		    		instance.sessionCharge = dis.readInt();
		    		instance.sessionColorIndex = dis.readInt();
		    		instance.sessionBonusTier = dis.readInt();
		    		instance.sessionRoundTime = dis.readLong();
		    		instance.sessionMisses = dis.readInt();
		    		instance.sessionHits = dis.readInt();
		    		instance.sessionFailures = dis.readInt();
		    		instance.sessionDeflections = dis.readInt();
		    		instance.sessionMaxDamage = dis.readInt();
		    		instance.sessionBonusPoints = dis.readInt();
		    		instance.leftPaddleX = dis.readFloat();
		    		instance.leftPaddleY = dis.readFloat();
		    		instance.rightPaddleX = dis.readFloat();
		    		instance.rightPaddleY = dis.readFloat();
		    		instance.ballX = dis.readFloat();
		    		instance.ballY = dis.readFloat();
		    		instance.ballZ = dis.readFloat();
		    		instance.ballMotionX = dis.readFloat();
		    		instance.ballMotionY = dis.readFloat();
		    		instance.ballMotionZ = dis.readFloat();
		    		instance.ballVelocityX = dis.readFloat();
		    		instance.ballVelocityY = dis.readFloat();
	    		}
	    	}
	    	catch (IOException ex)
	    	{
	    	}
	    	finally
	    	{
	    		instance.file.closeStreams();
	    	}
    	}
    	else
    	{
        	// set default values
    		instance.bestScore = 0;
    		// The level counters start at 1, and tutorialDone and every session field stay false
    		// or zero. The defaults are then written out at once, so the next load finds a file
    		// and reads it.
    		instance.currentLevel = 1;
    		instance.totalTime = 0;
    		instance.highestLevel = 1;
    		instance.gamesPlayed = 0;
    		instance.gamesWon = 0;
    		instance.hasSession = false;
    		instance.sessionPhase = 0;

        	// create the file
    		instance.writeToFile();
    	}
	}
	
	public static void save()
	{	
		// load() must have run first, because it creates the instance and its file.
		instance.writeToFile();
	}
}
