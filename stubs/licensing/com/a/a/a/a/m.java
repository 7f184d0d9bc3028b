/*
 * Stand-in for the licence library's callback interface (its names are obfuscated). The real
 * library is not available here; these are only the members Deflecticon calls.
 */
package com.a.a.a.a;

public interface m {
	/** The app is licensed. */
	void a();

	/** The app is not licensed; reason 291 means the server could not be reached, 561 not licensed. */
	void a(int reason);

	/** The check itself failed with this error code. */
	void b(int errorCode);
}
