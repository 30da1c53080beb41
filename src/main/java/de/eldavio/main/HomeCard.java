/*
 * Provides an expandable card that inflates the home_card layout and fills its image, title,
 * subtitle and description from the HomeCard styled attributes. init does the inflating and
 * binding and is called from the two constructors that take attributes. The folder button toggles
 * the description between visible and gone and rotates its arrow by 180 degrees. A layout
 * transition on the card animates the size change as the description appears or disappears.
 */
package de.eldavio.main;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.eldavio.R;

public class HomeCard extends LinearLayout implements View.OnClickListener{

	public TextView descView;
	public ImageButton folderButton;
	public CharSequence description;
	public RotateAnimation arrowAnimation;
	
	
	public HomeCard(Context context){
		super(context);
	}

	public HomeCard(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context, attrs);
	}

	public HomeCard(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	@Override
	public void onClick(View v){
		// Clicks are ignored while the arrow is still turning, so the visibility and the arrow's
		// angle cannot get out of step.
		if(arrowAnimation != null && !arrowAnimation.hasEnded())
			return;
		if(descView.getVisibility() == View.GONE){
			descView.setVisibility(View.VISIBLE);
			// Expanding turns the arrow from 0 to 180 degrees about its centre, and collapsing
			// turns it back.
			arrowAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}else{
			descView.setVisibility(View.GONE);
			arrowAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		arrowAnimation.setDuration(500);
		arrowAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		// fillAfter keeps the arrow at its final angle once the animation ends.
		arrowAnimation.setFillAfter(true);
		folderButton.startAnimation(arrowAnimation);
		
	}
	
	public final void init(Context context, AttributeSet attrs){
		addView(inflate(context, R.layout.home_card, null), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.HomeCard);
		((ImageView) findViewById(R.id.img)).setImageResource(attributes.getResourceId(R.styleable.HomeCard_image, -1));
		((TextView) findViewById(R.id.title)).setText(attributes.getText(R.styleable.HomeCard_title));
		((TextView) findViewById(R.id.subtitle)).setText(attributes.getText(R.styleable.HomeCard_subtitle));
		descView = (TextView) findViewById(R.id.desc);
		// The description text is kept in description as well as shown in descView.
		descView.setText((description = attributes.getText(R.styleable.HomeCard_description)));
		// The TypedArray is recycled only after every attribute has been read.
		attributes.recycle();
		folderButton = (ImageButton) findViewById(R.id.folder);
		folderButton.setOnClickListener(this);
		LayoutTransition transition = new LayoutTransition();
		transition.setDuration(500);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			final Interpolator interpolator = new AccelerateDecelerateInterpolator();
			transition.setInterpolator(LayoutTransition.CHANGING, interpolator);
			transition.enableTransitionType(LayoutTransition.CHANGING);
		}
		this.setLayoutTransition(transition);
	}
}
