/*
 * Defines the one checked exception used across the ActiveRecord code, and also serves as its
 * logging helper. Every constructor ends in logStack. When warning logging is on and the user
 * class is in the ActiveRecord package, logStack writes the message, the SQL details of an
 * SQLException cause and the stack trace. The flag bits in the high byte of the error code can
 * trim or suppress that output. Static helpers log plain messages, and fake emits a stack trace by
 * building an exception that is never thrown.
 */
package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.DebugLogger;

import java.sql.SQLException;
import java.util.logging.Level;

/**
 * ActiveRecord generic exception
 * This exception takes care of most of the low-level exceptions that can be thrown
 * during the execution of the ActiveRecord code. Within the same class, there are errorCodes
 * summarying different error conditions. Codes within the class speak for themselves.
 *
 */
public class ActiveRecordException extends Exception {

	static final DebugLogger logger = new DebugLogger(ActiveRecordException.class);
	/**
	 * Both switches are read once when the class loads, and afterwards change only through
	 * setLogging.
	 */
	static boolean isLoggingOn = logger.isLoggable(Level.WARNING);
	static boolean isFineLoggingOn = logger.isLoggable(Level.FINE);

	Class<?> userClass = ActiveRecord.class;
	/** For internal error codes, see below **/
	int errorCode;

	private static final long serialVersionUID = 1L;

	// Internal but shared error codes
	final static int ALREADY_EXISTS_ERR = 1;
	final static int SINGLETON_IN_TRANSACTION_ERR = 2;
	final static int FIELD_EXISTS_IN_CLASS_TREE_ERR = 3;
	final static int INNER_CLASS_NOT_SUPPORTED_ERR = 4;
	final static int UNPAIRED_ASSOCIATION_ERR = 5;
	final static int UNEXPECTED_CLASS_ERR = 6;
	final static int NOT_SUPPORTED_ERR = 7;
	final static int NOT_EXISTS_ERR = 8;
	final static int BAD_PARAM_ERR = 9;
	final static int INTERNAL_ERR = 10;
	final static int NO_DATA_ERR = 11;

	// Masks for internal errors
	final static int FLAG_MASK_ERR 			= 0xFF000000; // Flag mask (DON'T TOUCH!)
	/**
	 * Flags sit in the top byte so they can be ORed onto a code. For example, NOT_EXISTS_ERR |
	 * NO_LOG_FLAG_ERR is 0x01000008, and getErrorCode strips it back to 8.
	 */
	final static int NO_LOG_FLAG_ERR 		= 0x01000000; // 16777216 => Log only the message, without details
	final static int NO_ERROR_FLAG_ERR	 	= 0x02000000; // 33554432 => Skip logging the error entirely

	// Debug functions
	static boolean setLogging(boolean flag) { boolean tmp = isLoggingOn; isLoggingOn = flag; isFineLoggingOn = flag; return tmp; }
		


	// Private method
	private boolean isInternal() {
		// Only exceptions whose user class is in the ActiveRecord package itself are logged. One
		// raised for a class elsewhere stays silent, and a null class never logs.
		if (userClass == null) return false;
		return Util.activeRecordPackageName.equals(Util.getPackageName(userClass));
	}

	/**
	 * Builds an exception only for the logging done by its constructor, so the printed trace shows
	 * the caller's path. The object is dropped and never thrown.
	 */
	static void fake(String str) {
		if (isLoggingOn) {
			new ActiveRecordException(str);
		}
	}

	private void logStack(String str) {
		if (isLoggingOn && isInternal()) {
			// The skip flag is tested before anything is written. The no-detail flag is tested
			// after the warning line, so it keeps that line but drops the SQL details and the
			// trace.
			if ((errorCode & NO_ERROR_FLAG_ERR) != 0) return;	// Ignore this error
			logger.warning(str);
			if ((errorCode & NO_LOG_FLAG_ERR) != 0) return;	// No need to log more details
			Throwable cause = getCause();
			if (cause != null) {
				// Only an SQLException cause adds its vendor error code and message. Any other
				// cause goes straight to the stack trace.
				if (SQLException.class.isAssignableFrom(cause.getClass())) {
					logger.log("SQL error code: {0}", new Object[] { ((SQLException) cause).getErrorCode() });
					logger.log("SQL message: {0}", new Object[] { ((SQLException) cause).getMessage() });
				}
			}
			printStackTrace();
		}
	}

	static void log(String str) { if (isLoggingOn) logger.log(Level.WARNING, str); }
	static void info(String str) { if (isLoggingOn) logger.log(Level.INFO, str); }
	static void fine(String str) { if (isLoggingOn) logger.log(Level.FINE, str); }

	static void logSevere(String str) { logger.severe(str); }
	static void fineStack(String str) { if (isFineLoggingOn) fake(str); }

	static void logAndFineStack(String str) {if (isLoggingOn) { log(str); if (isFineLoggingOn) fake(str); }}

	/**
	 * Writes the message at warning level when fine logging is on. It adds a stack trace only when
	 * the logger also accepts FINER.
	 */
	static void fineAndFinerStack(String str) {

		if (isFineLoggingOn) {
			logger.warning(str);
	    	if (logger.isLoggable(Level.FINER)) {
	    		fake(str);
	    	}
		}
	}

	/**
	 * Both fields are assigned before logStack runs, because it reads errorCode and userClass.
	 */
	ActiveRecordException(Class<?> klass, int code, String reason, Throwable cause) {
		super(reason, cause);
		errorCode = code;
		userClass = klass;
		logStack(reason);
	}

	/**
	 * errorCode stays 0 here, so no flag applies and a logged message always carries its full
	 * details.
	 */
	public ActiveRecordException(Class<?> klass, String str) {
		super(str);
		userClass = klass;
		logStack(str);
	}

	public ActiveRecordException(Class<?> klass, String reason, Throwable cause) {
		super(reason, cause);
		userClass = klass;
		logStack(reason);
	}

	/**
	 * cause must be non-null, since its message is read to form the reason.
	 */
	public ActiveRecordException(Class<?> klass, Throwable cause) {
		this(klass, cause.getMessage(), cause);
	}

	ActiveRecordException(int code, String reason, Throwable cause) {
		this(ActiveRecordException.class, code, reason, cause);
	}

	ActiveRecordException(int code, String reason) {
		this(code, reason, null);
	}

	ActiveRecordException(int code) {
		this(code, null);
	}

	ActiveRecordException(String str) {
		this(ActiveRecordException.class, str);
	}

	/**
	 * userClass keeps its default ActiveRecord.class, so whether this logs depends on that class's
	 * package.
	 */
	ActiveRecordException(String reason, Throwable cause) {
		super(reason, cause);
		logStack(reason);
	}

	ActiveRecordException(Throwable cause) {
		this(cause.getMessage(), cause);
	}

	public Class<?> getUserClass() {
		return userClass;
	}

	void setUserClass(Class<?> klass) {
		userClass = klass;
	}

	int getErrorCode() {
		return (errorCode & ~FLAG_MASK_ERR); 
	}

	// Convenience functions
	static void notImplemented() throws ActiveRecordException {
		throw new ActiveRecordException(NOT_SUPPORTED_ERR, "Not implemented yet");
	}

	static void notSupported() throws ActiveRecordException {
		throw new ActiveRecordException(NOT_SUPPORTED_ERR, "Not supported");
	}

	static void debug() throws ActiveRecordException {
		throw new ActiveRecordException(INTERNAL_ERR, "Internal error");
	}

}
