/*
 * Sends error messages to a log file, to logcat, or to both, according to static flags, and sends
 * debug messages to logcat only when Deflecticon.isBuildMode() is true. error() emits nothing
 * until enable() has set loggingEnabled, and each destination is switched on separately through
 * setFileLogging and setLogcatLogging. The LogFile writer is created on the first error bound for
 * the file and kept for the life of the process.
 */
package com.talveza.deflecticon.core;

import android.util.Log;

import com.talveza.deflecticon.main.Deflecticon;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DebugLog
{
	/**
	 * Master switch for error(); it starts off, so both destination flags are ignored until
	 * enable() is called.
	 */
	public static boolean loggingEnabled = false;
	
	public static boolean fileLogging = false;		// dump errors to file for retrieval
	public static boolean logcatLogging = false;		// dump errors to logcat for debugging
	private static boolean fileOpened = false;
	private static LogFile logWriter;

    public static void enable() { loggingEnabled = true; }
    public static void debug(String msg) { if (Deflecticon.isBuildMode()) { Log.d("Deflecticon", msg); } }
    public static void error(String msg, Exception e)
    {
    	if (loggingEnabled)
    	{
    		// The header is written at most once per process, on the first error logged to the
    		// file.
    		if (!fileOpened)
    		{
        		if (fileLogging)
        		{
        	        // The header carries the full date and time, while each message below gets
        	        // only the time of day.
        	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        	        String headerTime = sdf.format(new Date());

        			logWriter = new LogFile();
        			logWriter.writeLine("Log opened successfully.");
            		logWriter.writeLine("Time is: " + headerTime);
            		fileOpened = true;
        		}
    		}
    		
    		if (fileLogging)
    		{
    			SimpleDateFormat sdf = new SimpleDateFormat("HH.mm.ss");
    	        String messageTime = sdf.format(new Date());
    	        
    			logWriter.writeLine(messageTime + " - ERROR");
    			logWriter.writeLine(msg);
    			
	    		if (e != null)
	    		{
	    			// Only the exception's toString() is written, which is its class and message,
	    			// with no stack trace.
	    			logWriter.writeLine(e.toString());
	    		}
    		}
    		
    		if (logcatLogging)
    		{
    			Log.e("Deflecticon", msg);
    			
	    		if (e != null)
	    		{
	    			Log.e("Deflecticon", e + "");
	    		}
    		}
    	}
    }
    
    // public interface
    public static void setFileLogging(boolean enabled)
    {
    	fileLogging = enabled;
    }
    
    public static void setLogcatLogging(boolean enabled)
    {
    	logcatLogging = enabled;
    }
}
