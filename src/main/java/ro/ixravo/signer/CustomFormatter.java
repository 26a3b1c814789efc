package ro.ixravo.signer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record in digisigner.log: time, level, source class and method, message.
 */
public class CustomFormatter extends Formatter {

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	public synchronized String format(LogRecord record) {
		return dateFormat.format(new Date(record.getMillis())) + " " + record.getLevel() + " "
				+ record.getSourceClassName() + "." + record.getSourceMethodName() + ": "
				+ formatMessage(record) + System.lineSeparator();
	}
}
