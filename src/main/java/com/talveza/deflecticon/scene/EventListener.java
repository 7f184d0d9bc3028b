/*
 * Receives a NetMessage through a single onEvent callback.
 */
package com.talveza.deflecticon.scene;

import com.talveza.deflecticon.net.NetMessage;

public interface EventListener {
    public void onEvent(NetMessage msg);
}
