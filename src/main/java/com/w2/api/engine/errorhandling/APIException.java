/*
 * Carries an error code alongside the message and, through the static throwException helpers, logs
 * each error before raising it. A constructor formats the superclass message with String.format
 * but stores the raw description through init. throwException then hands the instance to
 * logException, which passes a short ExceptionInfo and any inner exception to LoggingHelper, and
 * finally to throwIfNeeded. The throw decision reads errorAction, which nothing in the class
 * changes from its Process default, so each throwException call ends by throwing.
 */
package com.w2.api.engine.errorhandling;

import com.w2.logging.LoggingHelper;

public class APIException extends Exception {

	private static final long serialVersionUID = -8137979642732531613L;

	private static final String className = APIException.class.getSimpleName();

	/**
     * Possible error thrown
     */
    public enum ErrorCode {
        BLUETOOTH_OFF,
        BLUETOOTH_NOT_SUPPORTED,
        BLUETOOTH_ERROR,
        BLUETOOTH_PROTOCOL_ERROR,
        CONNECTION_CHARACTERISTIC_NOT_FOUND,
        CONNECTION_GATT_FAILURE,
        UNKNOWN_CHARACTERISTIC,
        SOUND_FILENAME_TOO_LONG,
        SOUND_DIRECTORYNAME_TOO_LONG,
        SERVICE_DISCOVERY_ERROR,
        FILE_TRANSFER_ERROR,
        MISSING_CONTEXT
    }
    
    private enum Action
    {
    	Ignore,
    	Process,
    	Terminate
    }

	private APIException.ErrorCode errorCode;
	/**
	 * Holds the description as passed in, before formatting: for ("Bad %s", "x"), getMessage() is
	 * "Bad x" while this stays "Bad %s".
	 */
	private String publicDescription = "";
	private APIException.Action errorAction = Action.Process;

    public APIException(APIException.ErrorCode errorCode, String errorDescription)
    {
        super(errorDescription);
        init(errorCode, errorDescription);
    }

    /**
     * Formats the message eagerly. A call with no args still passes an empty, non-null array, so
     * the text goes through String.format and any % in it is read as a format specifier.
     */
    public APIException(APIException.ErrorCode errorCode, String errorDescription, Object... args)
    {
        super(formatDescription(errorDescription, args));
        init(errorCode, errorDescription);
    }

    public APIException(Throwable e, APIException.ErrorCode errorCode, String errorDescription)
    {
        super(errorDescription, e);
        init(errorCode, errorDescription);
    }

    /**
     * Private, so callers reach the cause-plus-args form only through the second throwException.
     */
    private APIException(Throwable e, APIException.ErrorCode errorCode, String errorDescription, Object... args)
    {
        super(formatDescription(errorDescription, args), e);
        init(errorCode, errorDescription);
    }

    // should be called BEFORE any other method
    private void init(APIException.ErrorCode errorCode, String errorDescription)
    {
        this.errorCode = errorCode;
        this.publicDescription = errorDescription;
    }

    public static void throwException(APIException.ErrorCode errorCode, String description, Object... args) throws APIException
    {
    	APIException except = new APIException(errorCode, description, args);    	
        logException(except, null);
        except.throwIfNeeded();
    }

    /**
     * The inner exception becomes the cause and is also logged on its own after this exception's
     * summary.
     */
    public static void throwException(Throwable innerException, APIException.ErrorCode errorCode, String description, Object... args) throws APIException
    {
    	APIException except = new APIException(innerException, errorCode, description, args);        
        logException(except, innerException);
        except.throwIfNeeded();
    }

    private void throwIfNeeded() throws APIException
    {
    	// Logged before the check, so an Ignore action would still produce this line.
    	LoggingHelper.e(className, "Throwing exception code %s - %s", String.valueOf(errorCode), getMessage());
        if (needToThrow(errorAction)) throw this;       
    }

    public ErrorCode getErrorCode()
    {
        return errorCode;
    }

    private static String formatDescription(String errorDescription, Object... args)
    {
        // Returns the text unchanged when either argument is null, so a null description gives a
        // null message.
        if (args != null && errorDescription != null)
            return String.format(errorDescription, args);
        else
            return errorDescription;
    }

    public String getDescription()
    {
    	if (publicDescription != null)
    		return publicDescription;
    	else 
    		return getMessage();
    }
    
    /**
     * Only Ignore suppresses the throw; Process, Terminate and any constant added later fall to
     * default and throw.
     */
    private static boolean needToThrow(Action action)
    {
    	switch (action)
    	{
    		case Ignore: return false;
    		default: return true;
    	}
    }
          
    private static void logException(APIException e, Throwable innerException)
    {
    	// With detailed false, the body is the raw description, the comment is the formatted
    	// message, and the title is "Error: " plus the code name.
    	APIException.ExceptionInfo exceptionInfo  = e.getExceptionInfo(false);
        LoggingHelper.logException(
                e.errorCode.toString(),
                e.errorAction.toString(),
                exceptionInfo.title,
                exceptionInfo.body,
                exceptionInfo.comment);

        if (innerException != null) {
            LoggingHelper.logException(innerException);
        }
    }

    private static class ExceptionInfo
    {
        public String title;
        public String body;
        public String comment;
    }

    /**
     * With detailed true, the body becomes a multi-line report: code, raw description, action and
     * message. Then, for each cause in the getCause chain, it adds a "...caused by" line, the
     * cause's message when non-null, and its stack frames one per line.
     */
    private ExceptionInfo getExceptionInfo(boolean detailed)
    {
        ExceptionInfo info = new ExceptionInfo();
        info.body = "";

        info.title = "";
        info.comment = getMessage();

        if (detailed)
        {
            // build complete body of exception message

            StringBuilder buff = new StringBuilder(4000);

            Throwable innerException;

            appendLineToString(buff, "Error code: " + errorCode.toString());
            appendLineToString(buff, publicDescription);
            appendLineToString(buff, "Action: " + errorAction.toString());
            appendLineToString(buff, "Comment: " + info.comment);

            innerException = getCause();
            while(innerException != null)
            {
                appendLineToString(buff, "  ...caused by");

                if (innerException.getMessage() != null)
                {
                    appendLineToString(buff, innerException.getMessage());
                }

                addStackTraceFromException(buff, innerException);

                innerException = innerException.getCause();
            }

            info.body = buff.toString();
        }
        else
        {
            info.body = publicDescription;
        }

        info.title = "Error: " + errorCode.toString();

        return info;
    }

    private static void appendLineToString(StringBuilder strBuilder, String str)
    {
        strBuilder.append(str);
        strBuilder.append("\n");
    }

    private static void addStackTraceFromException(StringBuilder builder, Throwable exception)
    {
        StackTraceElement[] callList = exception.getStackTrace();
        for (StackTraceElement element : callList) {
            appendLineToString(builder, element.toString());
        }
    }

}
