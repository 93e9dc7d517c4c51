package com.ixnotec.speechanywhere.internal;

/** Represents the different log levels available */
public enum LogLevel
{
   /** No logging */
   NONE,

   /** Only error messages are logged */
   ERROR,

   /** Error and warning messages are logged */
   WARNING,

   /** Error, warning, and info messages are logged */
   INFO,

   /** All messages are logged */
   TRACE;
}
