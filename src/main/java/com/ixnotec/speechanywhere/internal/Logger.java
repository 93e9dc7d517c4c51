/*
 * Buffers formatted, tab-separated log lines in a static queue and hands them to
 * SessionImplementation.log on a timer. Every level-specific entry point funnels into log. log
 * optionally echoes the message to Android's Log and filters it by a per-module level, or by the
 * global level when no module entry exists. It then takes the caller's class, method and line from
 * the arguments or the stack trace, formats a timestamped line, and queues it while counting its
 * characters. A timer started in the static initializer runs flushIfNecessary every second; that
 * method sends the queue every tenth tick, or sooner once the buffered size passes the threshold.
 */
package com.ixnotec.speechanywhere.internal;

import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class is used for logging events for debug and KPI purpose
 * 
 */
public class Logger
{
	// -----------------------------------------------
	// Local settings
	// -----------------------------------------------
	
	public static boolean LOG_LOCALLY_EVERYTHING = false;
	
	// -----------------------------------------------
	// Configuration settings
	// -----------------------------------------------
	
	private static final int MILLISECOND_THRESHOLD = 1000; // Period of the flush timer.
	/**
	 * Compared with a character count, since bufferMessage adds String.length() and not encoded
	 * bytes.
	 */
	private static final int BYTE_THRESHOLD = 30000; // Buffered byte count above which the log is sent.

	// -----------------------------------------------
	// Implementation
	// -----------------------------------------------
	
	private static final char TAB = '\t';
	private static final char NL = '\n';

	private static LogLevel globalLogLevel = LogLevel.TRACE;
	/**
	 * Per-module overrides; a module listed here ignores the global level entirely, even when its
	 * own level is stricter or looser.
	 */
	private static ArrayList<ModuleLogLevel> moduleLogLevels = new ArrayList<ModuleLogLevel>();
	
	private static ConcurrentLinkedQueue<String> buffer = new ConcurrentLinkedQueue<String>();
	private static Time lastTimeSent = null;
	/**
	 * Running character total of queued messages; reset to 0 only by clear or by a send that
	 * reports success.
	 */
	private static AtomicInteger bytes = new AtomicInteger();
	
	private static final int SEND_ALL_PERIOD = 10;
	/**
	 * Tick counter for the timer; with a 1000 ms period and SEND_ALL_PERIOD of 10, a send is
	 * attempted about every 10 seconds regardless of size.
	 */
	private static int send_all_phase = 0;
	
	private static Timer logTimer;
	
	static
	{
		// Created once when the class loads, with zero initial delay; the timer thread runs
		// flushIfNecessary concurrently with threads that are logging.
		logTimer = new Timer();
		logTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				flushIfNecessary();
			}
			
		}, 0, MILLISECOND_THRESHOLD);
	}

	/** Clears the buffer holding the pending log messages */
	public static void clear()
	{
		buffer.clear();
		bytes.set(0);
		lastTimeSent = null;
	}

	// -----------------------------------------------
	// Logging methods with explicit caller information
	// -----------------------------------------------
	
	public static void e(String module, String msg, String classname, String methodname, int line)
	{
		error(module, msg, classname, methodname, line);
	}
	
	public static void error(String module, String msg, String classname, String methodname, int line)
	{
		// restIsValid true makes log use the supplied class, method and line as they are, with no
		// stack inspection.
		log(LogLevel.ERROR, module, msg, true, classname, methodname, line);
	}
	
	public static void w(String module, String msg, String classname, String methodname, int line)
	{
		warning(module, msg, classname, methodname, line);
	}
	
	public static void warning(String module, String msg, String classname, String methodname, int line)
	{
		log(LogLevel.WARNING, module, msg, true, classname, methodname, line);
	}
	
	public static void i(String module, String msg, String classname, String methodname, int line)
	{
		info(module, msg, classname, methodname, line);
	}
	
	public static void info(String module, String msg, String classname, String methodname, int line)
	{
		log(LogLevel.INFO, module, msg, true, classname, methodname, line);
	}
	
	public static void t(String module, String msg, String classname, String methodname, int line)
	{
		trace(module, msg, classname, methodname, line);
	}
	
	public static void trace(String module, String msg, String classname, String methodname, int line)
	{
		log(LogLevel.TRACE, module, msg, true, classname, methodname, line);
	}

	// -----------------------------------------------
	// Logging methods taking caller information from the stack trace
	// -----------------------------------------------
	
	public static void e(String module, String msg)
	{
		error(module, msg);
	}

	public static void error(String module, String msg)
	{
		// Passing restIsValid false makes log look up the caller from the stack trace.
		log(LogLevel.ERROR, module, msg, false, null, null, 0);
	}

	public static void w(String module, String msg)
	{
		warning(module, msg);
	}
	
	public static void warning(String module, String msg)
	{
		log(LogLevel.WARNING, module, msg, false, null, null, 0);
	}

	public static void i(String module, String msg)
	{
		info(module, msg);
	}
	
	public static void info(String module, String msg)
	{
		log(LogLevel.INFO, module, msg, false, null, null, 0);
	}
	
	public static void t(String module, String msg)
	{
		trace(module, msg);
	}
	
	public static void trace(String module, String msg)
	{
		log(LogLevel.TRACE, module, msg, false, null, null, 0);
	}

	// -----------------------------------------------
	// Configuration Methods
	// -----------------------------------------------
	
	/** Sets the global log level. Log messages will only be logged if they are of the same, or lower log level. */
	public static void setGlobalLogLevel(LogLevel level)
	{
		globalLogLevel = level;
	}

	public static void setModuleLogLevel(String module, LogLevel level)
	{
		boolean found = false;

		// Updates every entry with a matching name and appends only when none matched, so names
		// added through this method stay unique.
		for (ModuleLogLevel mll : moduleLogLevels)
		{
			if (mll.name.equals(module))
			{
				found = true;
				mll.level = level;
			}
		}

		if (!found)
		{
			moduleLogLevels.add(new ModuleLogLevel(module, level));
		}
	}

	public static void log(LogLevel level, String module, String msg, boolean restIsValid, String classname, String methodname, int line)
	{
		// The local echo happens before filtering, so with this flag set, messages reach Android's
		// log even when they are filtered out of the buffer; NONE has no case and is never echoed.
		if (LOG_LOCALLY_EVERYTHING)
		{
			switch (level)
			{
				case INFO:
					Log.i(module, msg);
					break;
				case TRACE:
					Log.d(module, msg);
					break;
				case WARNING:
					Log.w(module, msg);
					break;
				case ERROR:
					Log.e(module, msg);
					break;
			}
		}

		boolean found = false;
		// A matching module entry decides alone. Example: global TRACE with module "KPI" at
		// WARNING drops an INFO message from KPI.
		for (ModuleLogLevel mll : moduleLogLevels)
		{
			if (mll.name.equals(module))
			{
				found = true;
				if (!shouldLog(mll.level, level)) return;
			}
		}

		if (!found)
		{
			if (!shouldLog(globalLogLevel, level)) return;
		}

		String cname = null;
		String mname = null;
		int lnum = 0;
		
		if (!restIsValid)
		{
			StackTraceElement element = null;
			String elemName = null;
			// Walks stack frames from index 3 upward, passing over frames whose simple class name
			// is Logger, so the first frame from another class becomes the reported caller; it
			// stops trying at index 100.
			int sp = 3;
			do
			{
				element = Thread.currentThread().getStackTrace()[sp];
				elemName = element.getClassName();
				cname = elemName.substring(elemName.lastIndexOf(".") + 1);
				mname = Thread.currentThread().getStackTrace()[sp].getMethodName();
				lnum = Thread.currentThread().getStackTrace()[sp].getLineNumber();
				sp++;

			} while (cname.equals("Logger") && sp < 100);

			if (sp >= 100)
			{
				Log.e("Logger", "Error parsing stack trace.");
				return;
			}
		}
		else
		{
			cname = classname;
			mname = methodname;
			lnum = line;
		}
		
		// Null names become empty strings so the line still has every column.
		if (cname == null) cname = "";
		if (mname == null) mname = "";
		
		Time t = new Time();
		long val = System.currentTimeMillis();
		t.set(val);
		
		StringBuilder str = new StringBuilder();
		str.append(t.format("%Y-%m-%d"));
		str.append(TAB);
		str.append(t.format("%H:%M:%S."));
		// Milliseconds are zero-padded to three digits: val%1000 of 7 prints "007".
		str.append(String.format("%03d", val%1000));
		str.append(TAB);
		// Columns are date, time, upper-cased level, module, method, class name plus ".java", line
		// and message, tab-separated and ending in a newline, matching the header in
		// sendFirstLogMessage.
		str.append(level.toString().toUpperCase());
		str.append(TAB);
		str.append(module);
		str.append(TAB);
		str.append(mname);
		str.append(TAB);
		str.append(cname);
		str.append(".java");
		str.append(TAB);
		str.append("");
		str.append(lnum);
		str.append(TAB);
		str.append(msg);
		str.append(NL);
		
		bufferMessage(str.toString());
	}
	
	public static void sendFirstLogMessage()
	{
		// The header goes through the same queue as other lines, so it appears first only if it is
		// queued before any message.
		String msg = "#date\ttime\tloglevel\tmodule\tmethod\tfile\tline\tmessage\n";
        bufferMessage(msg);
	}

	private static void bufferMessage(String message)
	{
		buffer.add(message);

		bytes.addAndGet(message.length());
	}

	public static void flushIfNecessary()
	{
		send_all_phase++;

        // Example: ticks 1 to 9 send nothing unless more than 30000 characters are buffered; tick
        // 10 sends anyway. The phase resets even when the send fails.
        if(send_all_phase == SEND_ALL_PERIOD || bytes.get() > BYTE_THRESHOLD)
        {
        	send_all_phase = 0;
        	// The whole queue is passed to SessionImplementation.log and is not cleared here; the
        	// byte count and send time are updated only when that call returns true.
        	if(SessionImplementation.log(buffer))
        	{
        		bytes.set(0);
                lastTimeSent = new Time();
                lastTimeSent.setToNow();
        	}
        }
	}
	
	private static boolean shouldLog(LogLevel defined, LogLevel thisOne)
	{
		// Levels rank NONE, ERROR, WARNING, INFO, TRACE, and a message passes when its level is at
		// or below the defined one; for example, WARNING lets ERROR and WARNING through but not
		// INFO or TRACE.
		if (defined == LogLevel.NONE)
		{
			return false;
		}
		else if (defined == LogLevel.ERROR)
		{
			if (thisOne == LogLevel.ERROR)
				return true;
			else
				return false;
		}
		else if (defined == LogLevel.WARNING)
		{
			if (thisOne == LogLevel.ERROR || thisOne == LogLevel.WARNING)
				return true;
			else
				return false;
		}
		else if (defined == LogLevel.INFO)
		{
			if (thisOne == LogLevel.TRACE)
				return false;
			else
				return true;
		}
		else if (defined == LogLevel.TRACE)
		{
			return true;
		}
		else
		{
			// Should never happen.
			return false;
		}
	}
}
