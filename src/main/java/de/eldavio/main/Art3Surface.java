/*
 * Runs a canvas where photos waiting in a queue are dragged onto an open plane of square tiles. A
 * long press on the preview image takes the head of the queue into hand, and a long press on the
 * plane picks up a photo already there. While a photo is held, each drawFrame pans the camera
 * toward the finger, snaps the photo next to its neighbours with place and stores the result in
 * placed. On release, a photo whose placement is not free goes back to the end of the queue. Touch
 * callbacks and drawFrame share selected, dragPoint, placed and unplaced, and change them together
 * under lock.
 */
package de.eldavio.main;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import common.ui.base.RenderSurface;
import app.ui.Viewport;

import app.geometry.Point;

import de.eldavio.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

import static java.lang.Math.abs;

public class Art3Surface extends RenderSurface{
	/**
	 * Half the side length of every photo in world units, so each photo covers a 300 by 300 square
	 * around its centre.
	 */
	private static final int BORDER = 150;
	public static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	public static final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public class Photo{
		public class Placement extends Point{
			/**
			 * False when the snapped position still overlaps another placed photo; such a
			 * placement gets a red frame and is sent back to the queue on release.
			 */
			public final boolean free;
			
			public Placement(float x, float y, boolean free){
				super(x, y);
				this.free = free;
			}
			
		}

		public float rotation = 0;
		public Bitmap bitmap;
		public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG), borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public boolean ownsBitmap;
		
		{
			shadowPaint.setColor(Color.argb(80, 0, 0, 0));
			borderPaint.setColor(Color.argb(255, 255, 0, 0));
		}
		
		public Photo(Bitmap image, boolean ownsBitmap)
		{
			bitmap = image;
			this.ownsBitmap = ownsBitmap;
		}
		
		/**
		 * Equality and hashCode follow the bitmap, so a Photo works as a key in placed and can
		 * also be compared directly with a Bitmap.
		 */
		@Override
		public boolean equals(Object obj){
			if(obj == null)
				return false;
			if(obj instanceof Photo){
				Photo other = (Photo) obj;
				return bitmap.equals(other.bitmap);
			}
			if(obj instanceof Bitmap){
				Bitmap bmp = (Bitmap) obj;
				return bitmap.equals(bmp);
			}
			return false;
		}
		
		@Override
		public int hashCode(){
			return bitmap.hashCode();
		}
		
		/**
		 * Finds the smallest horizontal and vertical shift that would make center touch a
		 * neighbour's edge or line up with it, and applies a shift only if it is under 30 units.
		 * Neighbours count for x only within 450 units vertically, and for y only within 450 units
		 * horizontally. Example: a neighbour at x=0 and center.x=320 give the candidates -620, -20
		 * and -320, so sx=-20 and center.x becomes 300, exactly touching. center is changed in
		 * place.
		 */
		public Placement place(Point center){
			float sx = Float.MAX_VALUE, sy = Float.MAX_VALUE;
			for(Map.Entry<Photo, Placement> entry : placed.entrySet()){
				if(entry.getKey() == this)
					continue;
				Point pos = entry.getValue();
				if(abs(center.y - pos.y) < BORDER * 3){
					if(abs(-center.x - BORDER * 2 + pos.x) < abs(sx))
						sx = pos.x - center.x - BORDER * 2;
					if(abs(center.x - BORDER * 2 - pos.x) < abs(sx))
						sx = pos.x - center.x + BORDER * 2;
					if(abs(center.x - pos.x) < abs(sx))
						sx = pos.x - center.x;
				}
				if(abs(center.x - pos.x) < BORDER * 3){
					if(abs(-center.y - BORDER * 2 + pos.y) < abs(sy))
						sy = pos.y - center.y - BORDER * 2;
					if(abs(center.y - BORDER * 2 - pos.y) < abs(sy))
						sy = pos.y - center.y + BORDER * 2;
					if(abs(center.y - pos.y) < abs(sy))
						sy = pos.y - center.y;
				}
			}
			if(abs(sx) < 30)
				center.x += sx;
			if(abs(sy) < 30)
				center.y += sy;
			boolean overlapping = false;
			for(Map.Entry<Photo, Placement> entry : placed.entrySet()){
				if(entry.getKey() == this)
					continue;
				Point pos = entry.getValue();
				// The 0.15 tolerance keeps two photos placed exactly 300 apart by snapping from
				// counting as overlapping.
				if(abs(pos.x - center.x) < (BORDER * 2 - 0.15) && abs(pos.y - center.y) < (BORDER * 2 - 0.15)){
					overlapping = true;
					break;
				}
			}
			return new Placement(center.x, center.y, !overlapping);
		}
		
		private Art3Surface outer(){
			return Art3Surface.this;
		}
		
		/**
		 * Layers are drawn in order: the selection shadow offset by 12 units, then a red frame 2
		 * units wider when not free, then the bitmap on top. Any rect that toScreenRect returns as null
		 * is skipped.
		 */
		public static void draw(Photo photo, Placement pos, Canvas canvas, boolean selected){
			if(selected){
				Viewport cam = photo.outer().gestureListener;
				float offset = 12;
				RectF r = cam.toScreenRect(pos.x - BORDER + offset, pos.y - BORDER + offset, pos.x + BORDER + offset, pos.y + BORDER + offset);
				if(r != null)
					canvas.drawRect(r, photo.shadowPaint);
			}
			if(!pos.free){
				float borderWeight = 2;
				Viewport cam = photo.outer().gestureListener;
				RectF r = cam.toScreenRect(pos.x - BORDER - borderWeight, pos.y - BORDER - borderWeight, pos.x + BORDER + borderWeight, pos.y + BORDER + borderWeight);
				if(r != null)
					canvas.drawRect(r, photo.borderPaint);
			}
			Viewport cam = photo.outer().gestureListener;
			RectF r = cam.toScreenRect(pos.x - BORDER, pos.y - BORDER, pos.x + BORDER, pos.y + BORDER);
			if(r != null){
				Matrix transform = new Matrix();
				// Rotation is about the bitmap's own centre in pixels, then scaling maps the
				// bitmap to the screen rect; a 600 pixel bitmap in a 300 pixel rect is scaled by
				// 0.5 before being moved to the rect's corner.
				transform.postRotate(photo.rotation, photo.bitmap.getWidth() / 2f, photo.bitmap.getHeight() / 2f);
				transform.postScale(r.width() / photo.bitmap.getWidth(), r.height() / photo.bitmap.getHeight());
				transform.postTranslate(r.left, r.top);
				canvas.drawBitmap(photo.bitmap, transform, bitmapPaint);
			}
		}
	}
	
	/**
	 * Guards selected and dragPoint together with the matching changes to placed and unplaced,
	 * across touch callbacks and drawFrame.
	 */
	public final Object lock = new Object();
	public final ConcurrentHashMap<Photo, Photo.Placement> placed = new ConcurrentHashMap<>();
	/**
	 * Edge-pan speed per axis, set while dragging and added to the camera pan in drawFrame.
	 */
	public float velocityX = 0, velocityY = 0;
	public Photo selected;
	public Point dragPoint;
	
	public int backColor;
	
	public final LinkedBlockingDeque<Photo> unplaced = new LinkedBlockingDeque<>();
	public ImageView previewImage;
	public View bottomBar;
	public final Viewport gestureListener = new Viewport(this){

		public final boolean isOverPreview(MotionEvent e){
			float previewX = bottomBar.getX() + previewImage.getX();
			float previewY = bottomBar.getY() + previewImage.getY();
			return e.getX() > previewX && e.getX() < previewX + previewImage.getWidth() && e.getY() > previewY && e.getY() < previewY + previewImage.getHeight();
		}

		@Override
		public void onLongPress(MotionEvent e){
			if(isOverPreview(e))
				pickFromQueue(e);
			else{
				Point selPoint = new Point(e.getX(), e.getY());
				Point worldSelPoint = toWorld(selPoint);
				Photo best = null;
				for(Map.Entry<Photo, Photo.Placement> entry : placed.entrySet()){
					Photo.Placement pos = entry.getValue();
					// Hit test in world units against each photo's square; with overlapping photos
					// the first one in the map's iteration order wins.
					boolean isOverImage = Math.abs(pos.x - worldSelPoint.x) < BORDER && Math.abs(pos.y - worldSelPoint.y) < BORDER;
					if(isOverImage){
						best = entry.getKey();
						break;
					}
				}
				if(best != null){
					synchronized(lock){
						selected = best;
						dragPoint = selPoint;
					}
					animateBar();
				}
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e){
			// Tapping the preview only cycles the queue when nothing is held.
			if(selected == null && isOverPreview(e)){
				// cycle the queue: move the shown photo to the back
				Photo photo = unplaced.pollFirst();
				if(photo != null){
					unplaced.offerLast(photo);
					showNextPhoto();
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e){
			if(isOverPreview(e)){
				// Double taps over the preview are left unhandled and do not reach the base
				// double-tap behaviour.
				return false;
			}
			super.onDoubleTap(e);
			return true;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event){
			double slowness = 5;
			if(selected != null){
				if(event.getActionMasked() == MotionEvent.ACTION_MOVE){
					dragPoint = new Point(event.getX(), event.getY());
					// The finger position becomes -1 to 1 from the view's centre, and the fifth
					// power keeps its sign while flattening the middle: at three quarters of the
					// width the speed is 0.5^5 = 0.03125, and at the edge it is 1.
					velocityX = (float) Math.pow(event.getX() / (v.getWidth() / 2f) - 1, slowness);
					velocityY = (float) Math.pow(event.getY() / (v.getHeight() / 2f) - 1, slowness);
				}else if(event.getActionMasked() == MotionEvent.ACTION_UP){
					synchronized(lock){
						// A photo released before a frame has placed it, or while its placement is
						// not free, goes back to the end of the queue.
						if(!placed.containsKey(selected) || !placed.get(selected).free){
							placed.remove(selected);
							unplaced.offerLast(selected);
							showNextPhoto();
						}
						selected = null;
					}
					animateBar();
				}
				return true;
			}else{
				// With nothing held, touches go to the base gesture and zoom handling instead.
				gestureDetector.onTouchEvent(event);
				zoomGesture.tracker.track(event);
				return true;
			}
		}
	};

	public Art3Surface(Context context, AttributeSet attrs, int defStyle, int defStyleRes){
		super(context, attrs, defStyle, defStyleRes);
	}

	public Art3Surface(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	public Art3Surface(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public Art3Surface(Context context){
		super(context);
	}
	
	public final void animateBar(){
		// Slides the bottom bar down by its own height while a photo is held and back up when none
		// is.
		bottomBar.animate().translationY(selected == null ? 0 : bottomBar.getHeight()).setDuration(200).start();
	}
	
	public void pickFromQueue(MotionEvent event){
		Photo photo;
		synchronized(lock){
			photo = unplaced.pollFirst();
			if(photo != null){
				// The held photo takes the rotation currently shown on the preview, so it keeps
				// the look it had in the queue.
				photo.rotation = previewImage.getRotation();
				dragPoint = new Point(event.getX(), event.getY());
				selected = photo;
			}
		}
		if(photo != null){
			// The preview and the bar are updated outside the lock once the queue has changed.
			showNextPhoto();
			animateBar();
		}
	}
	
	public final void showNextPhoto(){
		Photo next = unplaced.peekFirst();
		if(next == null){
			// An empty queue shows the placeholder icon and clears any rotation left from the last
			// photo.
			previewImage.setImageResource(R.drawable.ic_image_white);
			previewImage.setRotation(0);
		}else
			previewImage.setImageBitmap(next.bitmap);
	}
	
	@Override
	public void onAttachedToWindow(){
		backColor = ResourcesCompat.getColor(getResources(), R.color.colorBack, null);
		super.onAttachedToWindow();
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void drawFrame(Canvas canvas, long elapsed){
		canvas.drawColor(backColor);
		synchronized(lock){
			if(selected != null){
				// Dividing by scale keeps the on-screen pan speed the same at any zoom; at the
				// edge with scale 1 the pan grows by 2e-6 per unit of elapsed.
				gestureListener.panX += velocityX / gestureListener.scale * 2e-6f * elapsed;
				gestureListener.panY += velocityY / gestureListener.scale * 2e-6f * elapsed;
			}
			gestureListener.update();
			if(selected != null){
				// dragPoint is converted after update(), so the held photo stays under the finger
				// while the camera pans.
				Point worldDragPoint = gestureListener.toWorld(dragPoint);
				placed.put(selected, selected.place(worldDragPoint));
			}
		}
		// selected is read once, because touch callbacks can clear it while the loop runs.
		Photo selp = selected;
		Photo.Placement selectedPos = null;
		for(Map.Entry<Photo, Photo.Placement> entry : placed.entrySet()){
			Photo ph = entry.getKey();
			Photo.Placement pos = entry.getValue();
			if(ph != selp)
				Photo.draw(ph, pos, canvas, false);
			else
				selectedPos = pos;
		}
		// The held photo is drawn last, so its shadow and bitmap sit on top of every other photo.
		if(selp != null && selectedPos != null){
			Photo.draw(selp, selectedPos, canvas, true);
		}
	}

	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		for(Photo ph : unplaced){
			if(!ph.ownsBitmap)
				ph.bitmap.recycle();
		}
		for(Photo ph : placed.keySet()){
			if(!ph.ownsBitmap)
				ph.bitmap.recycle();
		}
	}
}
