/*
 * Raises the loader's progress by 10 every 10 ms until it reaches 1000, about one second, then
 * starts Deflecticon and finishes the splash; the finally does this even after an interrupt.
 */
package com.talveza.deflecticon.main;

import android.content.Intent;

final class SplashThread extends Thread {
	
	final DeflecticonSplashLoader loader;
	
	SplashThread(final DeflecticonSplashLoader loader) {
		super();
		this.loader = loader;
	}
	
	@Override
	public final void run() {
		try {
			super.run();
			while (loader.progress < 1000) {
				sleep(10);
				loader.progress += 10;
			}
		} catch (InterruptedException ex) {
			System.out.println("InterruptException with splashLoader: " + ex);
			ex.printStackTrace();
		} finally {
			loader
					.startActivity(new Intent(loader,
							Deflecticon.class));
			loader.finish();
		}
	}

}
