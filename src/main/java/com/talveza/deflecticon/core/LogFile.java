package com.talveza.deflecticon.core;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends lines to DeflecticonLog under Deflecticon/Logging on external storage. Each line opens,
 * writes and closes the file.
 */
public final class LogFile
{
	// private field
	private boolean writable = false;
	private boolean mounted = false;
	private boolean fileExisted = false;
	private String logFileName = "DeflecticonLog";
	private File storageDir;
	private File logFile;
	private BufferedReader reader;
	private BufferedWriter writer;
	
	// helper methods
	private BufferedWriter openWriter()
	{
		BufferedWriter opened = null;
		
		try
		{
			// Append mode keeps lines from earlier runs.
			writer = new BufferedWriter(new FileWriter(logFile, true));
			opened = writer;
		}
		catch (IOException ex) { }
		
		return opened;
	}
	
	private void closeWriter()
	{
		try
		{
			if (writer != null)
			{
				// The file is closed even when the flush fails.
				try
				{
					writer.flush();
				}
				finally
				{
					writer.close();
				}
			}
			
			if (reader != null)
			{
				reader.close();
			}
		}
		catch (IOException ex) { }
	}
		
	// constructor
	public LogFile()
	{
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			mounted = true;
			writable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			writable = true;
			mounted = false;
		}
		else
		{
			mounted = false;
			writable = false;
		}
		
		// Only MEDIA_MOUNTED passes this test. Read-only storage sets writable but not mounted, so
		// logFile stays null.
		if (writable && mounted)
		{
			storageDir = Environment.getExternalStorageDirectory();
			File directory = new File(storageDir.getAbsolutePath() + "/Deflecticon/Logging/");
			// Creates the whole directory path if it is missing.
			directory.mkdirs();
			logFile = new File(directory, logFileName);
			
			if (logFile.exists())
			{
				fileExisted = true;
			}
			else
			{
				fileExisted = false;
			}
		}
	}
	
	// public methods
	public final void writeLine(String line)
	{
		// Nothing stays open between lines, at the cost of one file open per line. A line that
		// finds no log file, or can't open it, is dropped.
		if (logFile == null || this.openWriter() == null)
		{
			return;
		}
		
		try
		{
			writer.write(line);
			writer.newLine();
			writer.flush();
		}
		catch (IOException ex)
		{
		}
		finally
		{
			this.closeWriter();
		}
	}
}
