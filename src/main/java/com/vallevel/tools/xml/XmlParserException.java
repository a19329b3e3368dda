/*
 * Exception that carries one of two type codes, FILE_NOT_FOUND or PARSING_ERROR, along with the
 * wrapped cause that made the parse fail.
 */
package com.vallevel.tools.xml;

public class XmlParserException extends Exception {
	private static final long serialVersionUID = 0L;

	public static final int FILE_NOT_FOUND = 2;
	public static final int PARSING_ERROR = 3;

	private int _exceptionType;

	/**
	 * Static helper that builds message text from a code. For FILE_NOT_FOUND a null data gives
	 * "file null not found". Any other code uses data, or "Unknown error" when data is null.
	 */
	public static String getMessage(int exceptionType, String data) {
		StringBuilder sb = new StringBuilder(100);

		switch (exceptionType) {
			case FILE_NOT_FOUND:
				sb.append("file " + data + " not found");
				break;
			case PARSING_ERROR:
				sb.append("parsing error");
				break;
			default:
				if (data != null) {
					sb.append(data);
				} else {
					sb.append("Unknown error");
				}
		}

		return sb.toString();
	}

	public XmlParserException(int exceptionType, Throwable throwable) {
		super(throwable);
		_exceptionType = exceptionType;
	}

	public int getExceptionType() {
		return _exceptionType;
	}
}
