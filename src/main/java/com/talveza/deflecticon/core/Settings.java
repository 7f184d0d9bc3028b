/*
 * Keeps one shared Settings object in the static instance, filled by load and written back by
 * save. load opens Deflecticon.cfg in the app's private files directory. It either reads the four
 * flags or, when the file is missing, sets defaults and writes them out. save rewrites the whole
 * file from the current fields, so callers change the public flags first and then call save.
 */
package com.talveza.deflecticon.core;

import com.talveza.deflecticon.main.Deflecticon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/**
 * The user's music, effects, vibration and hint flags, stored as four booleans in Deflecticon.cfg.
 */
public final class Settings
{
	// instance
	public static Settings instance;
	
	// fields
	private SaveFile saveFile;
	public boolean musicEnabled;
	public boolean soundEffectsEnabled;
	public boolean vibrationEnabled;
	public boolean hintsShown;

	
	/**
	 * Each call writes all four flags from the start of the file, and the streams are closed in
	 * finally whether or not a write throws.
	 */
	private void writeToFile()
	{
		DataOutputStream dos = saveFile.openForWrite();
	    
    	try
    	{
    		// This write order is the file format and must match the read order in load(), since
    		// the file has no tags or version.
    		dos.writeBoolean(musicEnabled);
    		dos.writeBoolean(soundEffectsEnabled);
    		dos.writeBoolean(vibrationEnabled);
    		dos.writeBoolean(hintsShown);
    	}
    	catch (IOException ex)
    	{
    		DebugLog.error("Error reading config.", ex);
    	}
    	finally
    	{
    		saveFile.closeStreams();
    	}
	}
	
	// public interface
	public static void load()
	{
		// A new object on every load, so references to an earlier instance stop seeing later
		// changes.
		instance = new Settings();
		
		DataInputStream dis;
	    File rootDir = Deflecticon.getAppContext().getFilesDir();
		
	    instance.saveFile = new SaveFile(rootDir, "Deflecticon.cfg");
	    
	    if (instance.saveFile.checkExists())
    	{
    		dis = instance.saveFile.openForRead();
	    	
	    	try
	    	{
	    		instance.musicEnabled = dis.readBoolean();
	    		instance.soundEffectsEnabled = dis.readBoolean();
	    		instance.vibrationEnabled = dis.readBoolean();
	    		// A file holding fewer than four flags raises EOFException: flags already read are
	    		// kept, the rest stay false.
	    		instance.hintsShown = dis.readBoolean();
	    	}
	    	catch (EOFException ex)
	    	{
	    		// the file ended before all flags were read
	    		instance.hintsShown = false;
	    	}
	    	catch (IOException ex)
	    	{
	    		// Any other read error is only logged: flags not yet read keep Java's default of
	    		// false, and the file is left as it is.
	    		DebugLog.error("Error reading config.", ex);
	    	}
	    	finally
	    	{
	    		instance.saveFile.closeStreams();
	    	}
    	}
    	else
    	{
        	// set default values
        	instance.musicEnabled = true;
        	// Without a file, sound, music and vibration start on, and the file is written at
        	// once.
        	instance.soundEffectsEnabled = true;
        	instance.vibrationEnabled = true;
        	// With hintsShown false, PushModeScreen steers by absolute finger position rather than
        	// by relative drags.
        	instance.hintsShown = false;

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
