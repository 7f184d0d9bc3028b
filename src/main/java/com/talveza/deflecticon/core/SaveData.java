package com.talveza.deflecticon.core;

import com.talveza.deflecticon.main.Deflecticon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Progress and an optional paused session, stored in Deflecticon.sav. load() must run before
 * save().
 */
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
	public int sessionLevel;
	public boolean tutorialDone;
	
	public int sessionScore;
	public short sessionFlags;
	public int sessionHits;
	public int sessionMisses;
	public int sessionDeflects;
	public int sessionFails;
	public int sessionBonus;
	public int sessionStreak;
	public long sessionTime;
	public int sessionRounds;
	public int sessionShield;
	public int sessionCharge;
	public int sessionTimer;
	public int sessionReserve;
	public int sessionTier;
	public float sessionScale;
	/**
	 * currentStreak, bestStreak and savedPlayTime are not part of the file.
	 */
	public int currentStreak;
	public int bestStreak;
	public float ballX;
	public float ballY;
	public float ballVelX;
	public float ballVelY;
	public float paddleX;
	public float paddleY;
	public float paddleVelX;
	public float paddleVelY;
	public float targetX;
	public float targetY;
	public float targetScale;
	public long savedPlayTime;
	
	private void writeToFile()
	{
		DataOutputStream dos = file.openForWrite();
	    
    	try
    	{
    		// This order is the file format and must match load() field for field. The file has no
    		// tags or version.
    		dos.writeLong(bestScore);
    		dos.writeLong(currentLevel);
    		dos.writeLong(totalTime);
    		dos.writeLong(highestLevel);
    		dos.writeInt(gamesPlayed);
    		dos.writeInt(gamesWon);
    		dos.writeBoolean(hasSession);
    		dos.writeInt(sessionLevel);
    		dos.writeBoolean(tutorialDone);
    		
        	// The session block is present only when hasSession is true. The file is 46 bytes
        	// without it and 156 bytes with it (110 more).
        	if (hasSession)
        	{
	    		dos.writeInt(sessionScore);
	    		dos.writeShort(sessionFlags);
	    		dos.writeInt(sessionHits);
	    		dos.writeInt(sessionMisses);
	    		dos.writeInt(sessionDeflects);
	    		dos.writeInt(sessionFails);
	    		dos.writeInt(sessionBonus);
	    		dos.writeInt(sessionStreak);
	    		dos.writeLong(sessionTime);
	    		dos.writeInt(sessionRounds);
	    		dos.writeInt(sessionShield);
	    		dos.writeInt(sessionCharge);
	    		dos.writeInt(sessionTimer);
	    		dos.writeInt(sessionReserve);
	    		dos.writeInt(sessionTier);
	    		dos.writeFloat(sessionScale);
	    		dos.writeFloat(ballX);
	    		dos.writeFloat(ballY);
	    		dos.writeFloat(ballVelX);
	    		dos.writeFloat(ballVelY);
	    		dos.writeFloat(paddleX);
	    		dos.writeFloat(paddleY);
	    		dos.writeFloat(paddleVelX);
	    		dos.writeFloat(paddleVelY);
	    		dos.writeFloat(targetX);
	    		dos.writeFloat(targetY);
	    		dos.writeFloat(targetScale);
        	}
    	}
    	catch (IOException ex)
    	{
    	}
    	finally
    	{
    		file.closeStreams();
    	}
	}
	
	// public methods
	public static void load()
	{
		instance = new SaveData();
		
		DataInputStream dis;
	    File rootDir = Deflecticon.getAppContext().getFilesDir();
		
	    instance.file = new SaveFile(rootDir, "Deflecticon.sav");
	    
	    // A read error or a short file leaves the remaining fields at 0 or false, and the error is
	    // swallowed.
	    if (instance.file.checkExists())
    	{
    		dis = instance.file.openForRead();
	    	
	    	try
	    	{
	    		instance.bestScore = dis.readLong();
	    		instance.currentLevel = dis.readLong();
	    		instance.totalTime = dis.readLong();
	    		instance.highestLevel = dis.readLong();
	    		instance.gamesPlayed = dis.readInt();
	    		instance.gamesWon = dis.readInt();
	    		instance.hasSession = dis.readBoolean();
	    		instance.sessionLevel = dis.readInt();
	    		instance.tutorialDone = dis.readBoolean();
	    		
	    		if (instance.hasSession)
	    		{
		    		instance.sessionScore = dis.readInt();
		    		instance.sessionFlags = dis.readShort();
		    		instance.sessionHits = dis.readInt();
		    		instance.sessionMisses = dis.readInt();
		    		instance.sessionDeflects = dis.readInt();
		    		instance.sessionFails = dis.readInt();
		    		instance.sessionBonus = dis.readInt();
		    		instance.sessionStreak = dis.readInt();
		    		instance.sessionTime = dis.readLong();
		    		instance.sessionRounds = dis.readInt();
		    		instance.sessionShield = dis.readInt();
		    		instance.sessionCharge = dis.readInt();
		    		instance.sessionTimer = dis.readInt();
		    		instance.sessionReserve = dis.readInt();
		    		instance.sessionTier = dis.readInt();
		    		instance.sessionScale = dis.readFloat();
		    		instance.ballX = dis.readFloat();
		    		instance.ballY = dis.readFloat();
		    		instance.ballVelX = dis.readFloat();
		    		instance.ballVelY = dis.readFloat();
		    		instance.paddleX = dis.readFloat();
		    		instance.paddleY = dis.readFloat();
		    		instance.paddleVelX = dis.readFloat();
		    		instance.paddleVelY = dis.readFloat();
		    		instance.targetX = dis.readFloat();
		    		instance.targetY = dis.readFloat();
		    		instance.targetScale = dis.readFloat();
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
    		// A new save starts at level 1 with no session and is written at once, so it exists on
    		// the next launch.
    		instance.currentLevel = 1;
    		instance.totalTime = 0;
    		instance.highestLevel = 1;
    		instance.gamesPlayed = 0;
    		instance.gamesWon = 0;
    		instance.hasSession = false;
    		instance.sessionLevel = 0;

        	// create the file
    		instance.writeToFile();
    	}
	}
	
	public static void save()
	{	
		// load() must have run first, or instance is null.
		instance.writeToFile();
	}
}
