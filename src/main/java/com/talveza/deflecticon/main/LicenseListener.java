package com.talveza.deflecticon.main;

/**
 * Marks the activity that answers the licence check's dialogs.
 */
public interface LicenseListener {
}
