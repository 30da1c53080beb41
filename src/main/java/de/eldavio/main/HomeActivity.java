/*
 * Runs the home screen, where a scrolling header blends between an expanded and a collapsed layout
 * and cards open the three art activities. onCreate binds the views, registers the scroll and
 * global layout listeners and computes scrollRange. layoutTitles, run on every global layout and
 * configuration change, builds the LinearClamp fields from measured view widths and dimension
 * resources and then calls updateParallax. Each scroll change calls updateParallax again, which
 * reads the current scroll offset and applies every clamp to the logo, the three titles and the
 * bar. updateParallax depends on layoutTitles having built the clamps first.
 */
package de.eldavio.main;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import common.ui.base.BaseActivity;

import app.geometry.LinearClamp;

import de.eldavio.R;

public class HomeActivity extends Activity implements ViewTreeObserver.OnScrollChangedListener, ViewTreeObserver.OnGlobalLayoutListener{
	
	public ScrollView scrollView;
	public ImageView logo;
	public TextView titleView, underTitle, upperTitle;
	public LinearClamp logoScaleAnim, logoAlphaAnim;
	public LinearClamp titleXAnim, titleYAnim, upperTitleXAnim, underTitleXAnim, titleSizeAnim;
	public LinearClamp barAnim;
	/**
	 * scrollRange is the scroll distance over which the header collapses; barHeight is the
	 * collapsed app bar height in pixels.
	 */
	public float scrollRange, barHeight;
	public View bar;
	
	/**
	 * Each card starts its target activity when tapped.
	 */
	public final void bindCard(HomeCard card, final Class<? extends BaseActivity> target){
		card.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){
				startActivity(new Intent(HomeActivity.this, target));
			}
		});
	}
	
	public final float dpToPx(float dp){
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Android's baseline is 160 dpi, so 24 dp at 480 dpi gives 72 px.
		float px = dp * (displayMetrics.densityDpi / 160f);
		return px;
	}
	
	public final float dimenPx(int id){
		return getResources().getDimension(id);
	}
	
	public final void layoutTitles(){
		float availableWidthPx = titleView.getWidth();
		float textHeightPx = dpToPx(24);
		Paint paint = new Paint();
		String titleText = getResources().getString(R.string.app_name);
		paint.setTextSize(textHeightPx);
		Rect bounds = new Rect();
		// Measures the app name at the collapsed 24 dp text size, so the title can be centred by
		// its collapsed width.
		paint.getTextBounds(titleText, 0, titleText.length(), bounds);
		
		// The title shifts left by half the spare width; with a 1000 px wide view and a 400 px
		// wide text this is -300.
		titleXAnim = new LinearClamp(scrollRange, 0, (availableWidthPx - bounds.width()) / -2f, 0);
		titleYAnim = new LinearClamp(scrollRange, 0, -dimenPx(R.dimen.textMargin), 0);
		// The upper and under titles slide out to opposite sides over the first half of
		// scrollRange, each by its own width plus 16 dp.
		upperTitleXAnim = new LinearClamp(scrollRange / 2f, 0, -upperTitle.getWidth() - dpToPx(16), 0);
		underTitleXAnim = new LinearClamp(0, scrollRange / 2f, 0, underTitle.getWidth() + dpToPx(16));
		logoScaleAnim = new LinearClamp(scrollRange / 2f, 0, 0.5f, 1f);
		logoAlphaAnim = new LinearClamp(scrollRange / 2f, 0, 0f, 1f);
		
		barHeight = dimenPx(R.dimen.appBarHeight);
		// The bar and the logo move together, by the difference between the collapsed and extended
		// bar heights.
		barAnim = new LinearClamp(scrollRange, 0, barHeight - dimenPx(R.dimen.appBarExtendet), 0);
		titleSizeAnim = new LinearClamp(scrollRange, 0, dpToPx(24), dimenPx(R.dimen.titleSize));
		
		updateParallax();
	}
	
	public final void updateParallax(){
		// Every property below comes from this single scroll offset, so the header always matches
		// the scroll position.
		float y = scrollView.getScrollY();
		
		logo.setScaleY(logoScaleAnim.apply(y));
		logo.setScaleX(logoScaleAnim.apply(y));
		logo.setAlpha(logoAlphaAnim.apply(y));
		logo.setTranslationY(barAnim.apply(y));
		
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSizeAnim.apply(y));
		titleView.setTranslationX(titleXAnim.apply(y));
		
		titleView.setTranslationY(titleYAnim.apply(y));
		upperTitle.setTranslationY(titleYAnim.apply(y));
		underTitle.setTranslationY(titleYAnim.apply(y));
		upperTitle.setTranslationX(upperTitleXAnim.apply(y));
		underTitle.setTranslationX(underTitleXAnim.apply(y));
		
		bar.setTranslationY(barAnim.apply(y));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// The layout is rebuilt after a configuration change because the view widths it measures
		// may have changed.
		layoutTitles();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		bar = findViewById(R.id.bar);
		titleView = (TextView) findViewById(R.id.titleW);
		underTitle = (TextView) findViewById(R.id.underTitle);
		upperTitle = (TextView) findViewById(R.id.upperTitle);
		logo = (ImageView) findViewById(R.id.logo);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
		bindCard((HomeCard) findViewById(R.id.hc1), Art1.class);
		bindCard((HomeCard) findViewById(R.id.hc2), Art2.class);
		bindCard((HomeCard) findViewById(R.id.hc3), Art3.class);
		findViewById(R.id.hull).getViewTreeObserver().addOnGlobalLayoutListener(this);
		// The collapse finishes when the content has scrolled far enough for the bar to reach its
		// collapsed height.
		scrollRange = dimenPx(R.dimen.scrollMargin) - dimenPx(R.dimen.appBarHeight);
		
		final LayoutTransition transition = new LayoutTransition();
		
		transition.setDuration(500);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			final Interpolator interpolator = new AccelerateDecelerateInterpolator();
			// The CHANGING transition type and its interpolator are set only on API 16 and up;
			// older versions keep the default transition.
			transition.setInterpolator(LayoutTransition.CHANGING, interpolator);
			transition.enableTransitionType(LayoutTransition.CHANGING);
		}
		
		((ViewGroup) findViewById(R.id.container)).setLayoutTransition(transition);
		// The second card is hidden below Android M.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			findViewById(R.id.hc2).setVisibility(View.GONE);
		
	}
	
	@Override
	public void onGlobalLayout(){
		layoutTitles();
	}
	
	@Override
	public void onScrollChanged(){
		updateParallax();
	}
}
