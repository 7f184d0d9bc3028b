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

        AboutGallery g = (AboutGallery) findViewById(R.id.gallery);
        g.setAdapter(new AboutGalleryAdapter(this, this));
        
        // Pixels between gallery items. Alpha 1 keeps unselected items fully opaque.
        g.setSpacing(100);
        
        g.setBackgroundColor(Color.BLACK);
        
        g.setUnselectedAlpha(1f);
    }
}
