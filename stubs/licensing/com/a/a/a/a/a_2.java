/*
 * Stand-in for the licence library's obfuscator (salt, package name, device id). The licence
 * server is not rebuilt, so nothing is ever stored or decoded here.
 */
package com.a.a.a.a;

public class a_2 {
	public a_2(byte[] salt, String packageName, String deviceId) {
	}
}
