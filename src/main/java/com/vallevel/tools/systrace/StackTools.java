package com.vallevel.tools.systrace;

/**
 * Names the method that called the current one.
 */
public class StackTools
{
	public static String caller()
	{
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// 0 is this method, 1 the method asking, 2 its caller
		if (stack.length > 2)
		{
			StackTraceElement element = stack[2];
			return element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
		}
		return "?";
	}
}
