/*
 * Hosts an Art3DrawSurface for freehand drawing and cycles the pen through a three-entry grey
 * palette. On the back button it rasterizes the strokes into a bitmap and appends it to the
 * Globals list that Art3 reads in onResume.
 */
package de.eldavio.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import common.ui.base.BaseActivity;

import de.eldavio.R;

public class Art3Drawer extends BaseActivity {
    public Art3Drawer() {
        super(R.layout.art3drawer, null, null, "Das Stiftsymbol in der Mitte unten erm\u00f6glicht eine Auswahl aus drei daf\u00fcr ausgew\u00e4hlten " +
                "Graut\u00f6nen. Mit dem Haken kann die Zeichung gespeichert werden. Mit der Zur\u00fccktaste " +
                "wird die Zeichnung verworfen.");
    }

    public Art3DrawSurface drawSurface;
    public ImageView colorButton;
    public int colorIndex = 0;

    public static final int[] palette = new int[]{Color.argb(255, 205, 214, 219), Color.argb(255, 189, 198, 207), Color.argb(255, 137, 148, 152)};

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            // only an actual drawing is kept
            Bitmap bitmap;
            // An empty stroke stack means nothing was drawn, so no bitmap is made or added.
            if (drawSurface.strokes.isEmpty()) {
                bitmap = null;
            } else {
                // The bitmap matches the surface size, and drawFrame with elapsed time 0 paints
                // the white background and every stroke into it.
                bitmap = Bitmap.createBitmap(drawSurface.getWidth(), drawSurface.getHeight(), Bitmap.Config.RGB_565);
                drawSurface.drawFrame(new Canvas(bitmap), 0L);
            }
            if (bitmap != null) {
                ((Globals) getApplicationContext()).bitmaps.add(bitmap);
            }
        }
        // Runs for every click, after any save above.
        super.onClick(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawSurface = findViewById(R.id.surface);
        colorButton = findViewById(R.id.color);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The modulo wraps the index: 2 plus 1 gives 3, and 3 mod 3 gives 0.
                colorIndex = (colorIndex + 1) % palette.length;
                int color = palette[colorIndex];
                drawSurface.setDrawColor(color);
                colorButton.setColorFilter(color);
            }
        });
        // Applies the first palette entry before any touch, so the pen and the button tint match
        // from the start.
        int color = palette[colorIndex];
        drawSurface.setDrawColor(color);
        colorButton.setColorFilter(color);

        ((ImageButton) findViewById(R.id.back)).setImageResource(R.drawable.ic_done_white);
    }
}
