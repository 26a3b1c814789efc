/*
 * Shared access point to the JDK logger named global, set up once on first use with level FINE and
 * an appending file handler writing digisigner.log in the user's home directory through
 * CustomFormatter. exception logs a throwable's full stack trace at SEVERE, credited to the method
 * that called it.
 */
package ro.ixravo.signer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class MyLog {
    
    static Logger logger;
    public static synchronized Logger getSync() {
        if (logger == null) {
            logger = Logger.getLogger("global");
            // At FINE, finer and finest records from across the program are dropped.
            logger.setLevel(Level.FINE);
            try {
                // %h expands to the user home directory and true appends to an existing log; if
                // the handler cannot be made, the exception is swallowed and records reach only
                // the handlers of the logger's parents.
                FileHandler fh = new FileHandler("%h/digisigner.log", true); 
                logger.addHandler(fh);
                fh.setFormatter(new CustomFormatter());
            } catch (Exception ex) {
            }
        }
        return logger;
    }
    
    public static Logger get () {
        // After the first call the field is returned without taking the lock; early callers go
        // through the synchronized getSync.
        return logger == null ? getSync() : logger;
    }
    
    public static void exception (Throwable e) {
        
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        
        // stack[0] is this method and stack[1] its caller, so the record names the code that
        // reported the exception rather than MyLog.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        
        
        LogRecord lr = new LogRecord(Level.SEVERE, sw.toString());
        lr.setSourceClassName(stack[1].getClassName());
        lr.setSourceMethodName(stack[1].getMethodName());
        get().log(lr);
    }
    
}
