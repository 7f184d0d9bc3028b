/*
 * Wraps one file in the app's private storage as a pair of data streams. openForRead and
 * openForWrite keep the stream they open in a field, and closeStreams flushes and closes whichever
 * ones were opened. Both open methods return null on failure instead of throwing.
 */
package com.talveza.deflecticon.core;

import android.content.Context;

import com.talveza.deflecticon.main.Deflecticon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public final class SaveFile
{
	// fields
	private File directory;
	private File target;
	
	private DataInputStream input;
	private DataOutputStream output;
	
	private boolean existedAtStart = false;
	
	private String fileName;
	
	// constructor
	public SaveFile(File dirPath, String filename)
	{
		this.directory = dirPath;
		this.fileName = filename;
		
		existedAtStart = checkExists();
	}
	
	
	// public methods
	public final boolean checkExists()
	{
		// target is rebuilt on every call, so the answer reflects the file as it is now.
		target = new File(directory, fileName);		
		return target.exists();
	}
	
	public final DataInputStream openForRead()
	{
		DataInputStream stream = null;
		
		try
		{
			// The file is opened by name through the app context, so directory affects only
			// checkExists.
			input = new DataInputStream(Deflecticon.getAppContext().openFileInput(fileName));
			stream = input;
		}
		catch (IOException e) { }
		
		return stream;
	}
	
	public final DataOutputStream openForWrite()
	{	
		DataOutputStream stream = null;
		
		try
		{
			output = new DataOutputStream(Deflecticon.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE));
			stream = output;
		}
		catch (IOException e) { }	
		
		return stream;
	}
	
	public final void closeStreams()
	{
		try
		{
			if (output != null)
			{
				output.flush();
				output.close();
			}
			
			if (input != null)
			{
				input.close();
			}
		}
		catch (IOException e) { }
	}
}
