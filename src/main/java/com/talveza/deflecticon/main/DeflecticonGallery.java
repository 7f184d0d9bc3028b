/*
 * Shows the about gallery layout, giving its AboutGallery an AboutGalleryAdapter, 100-pixel
 * spacing, a black background and full alpha so unselected items are not dimmed.
 */
package com.talveza.deflecticon.main;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import com.talveza.deflecticon.R;

public class DeflecticonGallery extends Activity {
   
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutgallery);

        AboutGallery gallery = (AboutGallery) findViewById(R.id.gallery);
        gallery.setAdapter(new AboutGalleryAdapter(this, this));
        
        gallery.setSpacing(100);
        
        gallery.setBackgroundColor(Color.BLACK);
        
        gallery.setUnselectedAlpha(1f);
    }
}
