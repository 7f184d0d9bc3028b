/*
 * Stand-in for the licence library's policy. The licence server is not rebuilt, so the policy
 * holds no cached answer.
 */
package com.a.a.a.a;

import android.content.Context;

public class t {
	/**
	 * Both arguments are ignored, so no stored answer is ever read.
	 */
	public t(Context context, a_2 obfuscator) {
	}
}
