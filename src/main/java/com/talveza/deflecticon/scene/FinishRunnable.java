/*
 * Finishes the game's Activity when run; ScreenManager.requestExit posts it through a Handler.
 */
package com.talveza.deflecticon.scene;

import com.talveza.deflecticon.main.Deflecticon;

final class FinishRunnable implements Runnable {
    final ScreenManager owner;

    FinishRunnable(ScreenManager manager) {
        owner = manager;
    }

    @Override
    public final void run() {
        Deflecticon.getActivity().finish();
    }
}
