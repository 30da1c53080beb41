/*
 * Keeps a list of bitmaps for the whole app and empties it when memory runs low.
 */
package de.eldavio.main;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class Globals extends Application{
	public final ArrayList<Bitmap> bitmaps = new ArrayList<>();
	
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		bitmaps.clear();
	}
}
