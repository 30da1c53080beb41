/*
 * Sets up a board where drawings are taken from a preview stack and placed on an Art3Surface.
 * onCreate pushes the 33 bundled trio bitmaps onto the surface's unplaced deque, wires the rotate
 * and add buttons, and shows the first preview. onResume then adds user drawings from the
 * application-wide Globals list, so drawings saved on the drawing screen appear on return. A
 * confirmation dialog on the eb1 button empties the surface's placed collection.
 */
package de.eldavio.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import common.ui.base.AddClickListener;
import common.ui.base.BaseActivity;
import common.ui.base.RotateClickListener;

import de.eldavio.R;

import java.util.ArrayList;

public class Art3 extends BaseActivity {

    public Art3() {
        super(R.layout.art3, R.drawable.ic_refresh_white, null, "Durch gedr\u00fcckt halten einer Zeichnung aus dem Auswahlfeld (unten, Mitte) " +
                "k\u00f6nnen Sie dieses Teil ausw\u00e4hlen und auf ihrem Spielfeld platzieren. Kurzzeitiges Dr\u00fccken des " +
                "Auswahlfeldes l\u00e4sst Sie zwischen den \"33 Trios\" von Martin Keller und eigenen Zeichnungen w\u00e4hlen. " +
                "Der linke Button dreht ein Element um 90\u00b0 im Uhrzeigersinn und mit dem rechten Button k\u00f6nnen Sie das Zeichenmen\u00fc " +
                "\u00f6ffnen. Im Zeichenmen\u00fc k\u00f6nnen Sie durch eine Freihandfunktion eigene Bilder gestalten und der Sammlung hinzuf\u00fchgen. " +
                "Das Stiftsymbol in der Mitte unten erm\u00f6glicht eine Auswahl aus drei daf\u00fcr ausgew\u00e4hlten Graut\u00f6nen.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Art3Surface surface = findViewById(R.id.surface);
        View bottomBar = findViewById(R.id.controls);
        // load the 33 trio drawings art3trio_1 .. art3trio_33
        for (int i = 1; i <= 33; i++) {
            Resources resources = surface.getContext().getResources();
            int id = resources.getIdentifier("art3trio_" + i, "raw", surface.getContext().getApplicationInfo().packageName);
            Bitmap bitmap = BitmapFactory.decodeResource(surface.getContext().getResources(), id, Art3Surface.decodeOptions);
            // offerFirst puts each bitmap at the front, so after the loop art3trio_33 heads the
            // deque and art3trio_1 is last. The false flag marks bundled trios, while user
            // drawings get true.
            surface.unplaced.offerFirst(surface.new Photo(bitmap, false));
        }
        surface.bottomBar = bottomBar;
        bottomBar.findViewById(R.id.rot).setOnClickListener(new RotateClickListener(surface));
        bottomBar.findViewById(R.id.add).setOnClickListener(new AddClickListener(surface));

        surface.previewImage = bottomBar.findViewById(R.id.stack);
        surface.showNextPhoto();
    }

    @Override
    public void onResume() {
        super.onResume();
        Art3Surface surface = findViewById(R.id.surface);
        ArrayList<Bitmap> allDrawings = ((Globals) getApplicationContext()).bitmaps;
        Log.d("REFRESH", "1" + allDrawings.size());
        for (Bitmap bitmap : allDrawings) {
            Log.d("REFRESH", "2");
            // onResume runs on every return to this screen, so each shared drawing is wrapped in a
            // fresh Photo and added to the front only when contains reports no match.
            if (!surface.unplaced.contains(surface.new Photo(bitmap, true))) {
                Log.d("REFRESH", "3");
                surface.unplaced.offerFirst(surface.new Photo(bitmap, true));
            }
        }
        // Refreshes the preview so that newly added drawings can show.
        surface.showNextPhoto();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.eb1) {
            // Only the positive answer clears placed; the negative button has no listener and just
            // closes the dialog.
            new AlertDialog.Builder(this).setMessage("Soll die Zeichenebene geleert werden?").setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Art3Surface s = findViewById(R.id.surface);
                    s.placed.clear();
                }
            }).setNegativeButton("Nein", null).show();
        } else super.onClick(view);
    }


}
