/*
 * accept returns true or false to decide whether a string passes.
 */
package com.talveza.deflecticon.scene;

public abstract interface StringFilter {
	public abstract boolean accept(String targetString);
}
