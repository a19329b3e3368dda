/*
 * Carries a numeric type code (file not found, parsing error, parsing stopped) together with the
 * wrapped cause, and builds readable text for each code.
 */
package com.vallevel.transfer.parser.xml;

public class XmlParserException extends Exception {

	public final static int FILE_NOT_FOUND = 2;
	public final static int PARSING_ERROR = 3;
	public final static int PARSING_STOPPED = 4;

	private static final long serialVersionUID = 0L;
	private int _exceptionType;

	public XmlParserException(int exceptionParam, Throwable cause) {
		super(cause);
		_exceptionType = exceptionParam;
	}

	public int getExceptionType() {
		return _exceptionType;
	}

	/**
	 * A static helper, not an override of getMessage(). PARSING_STOPPED falls to the default
	 * branch, which returns the given message, or "Unknown error" when it is null.
	 */
	public static String getMessage(int exceptionType, String message) {
		StringBuilder stringBuilder = new StringBuilder(100);
		// Builds the exception message
		switch (exceptionType) {
		case FILE_NOT_FOUND:
			stringBuilder.append("file " + message + " not found");
			break;
		case PARSING_ERROR:
			stringBuilder.append("parsing error");
			break;
		default:
			if (null != message) {
				stringBuilder.append(message);
			} else {
				stringBuilder.append("Unknown error");
			}
			break;
		}
		return stringBuilder.toString();
	}

}
