package common.art.ui;

import de.eldavio.R;

/**
 * Attribute sets of the app's custom views.
 */
public final class Styleables {
    /**
     * Indices: 0 description, 1 image, 2 subtitle, 3 title.
     */
    public static final int[] HomeCard = R.styleable.HomeCard;
}
