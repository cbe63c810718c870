/*
 * Builds a fixed-width log prefix from a class label and a method name taken from the stack.
 */
package com.plugin;

import androidx.annotation.NonNull;

public class Shared
{
//----------------------------------------------------------------------------
	@NonNull
	public static String _func_(String string)
	{
		// Frame 3 of the current thread's stack trace supplies the method name. The result is
		// left-justified to 24 characters, so 'Main->cmdStop' (13 characters) gets 11 spaces
		// before ' @> '.
		String s = String.format("%s->%s", string, Thread.currentThread().getStackTrace()[3].getMethodName());
		return String.format("%-24s", s) +  " @> ";
	}
}
