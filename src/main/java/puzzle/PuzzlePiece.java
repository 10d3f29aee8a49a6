package puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelSide;

public class PuzzlePiece {

	/** current on-screen bounds of the piece, kept inside the board */
	private Rect bounds;

	private Rect homeRect;
	/** target area of the piece on the board */
	private Rect extent;

	/** The bitmap content of the puzzle piece */
	private Bitmap bitmap;

	/** alpha mask extracted from the piece bitmap */
	private Bitmap alphaBitmap;

	private int left;
	private int top;

	private int width;
	private int height;

	private int boardWidth;
	private int boardHeight;

	/** Current angle of the piece on the board vs its expected configuration */
	private int angle;

	/** The piece identifiers, separated by '|' when a piece carries multiple IDs such as ..|14|21|5|.. */
	private String ids;

	/** list of neighbor IDs to this piece */
	private ArrayList neighborIds;

	private boolean edge;

	/** index of the piece, -1 when unset */
	private int index;

	private int overlapThreshold = 20;
	private int touchThreshold = 20;
	private int snapThreshold = 150;
	private int dragShadowThickness = 8;
	private int shadowThickness = 2;
	private int minTouchSize = 150;
	private Paint shadowPaint = null;
	private Paint bitmapPaint = null;
	private Rect clipRect = null;

	/**
	 * dragOffsetX must be initialized to -1 for non-dragging state
	 */
	private int dragOffsetX = -1;
	/**
	 * OffsetY must be initialized to -1 for non-dragging state
	 */
	private int dragOffsetY = -1;
	
	/** whether the piece is locked in place */
	private boolean locked;
	private AlphaAnimation fadeOutAnimation;
	private Transformation fadeOutTransformation;
	private AlphaAnimation fadeInAnimation;
	private Transformation fadeInTransformation;
	private boolean glowing = false;
	private Rect overlapRect = new Rect();
	private AlphaAnimation shiftAnimation;
	private Transformation shiftTransformation;

	private float shiftX = -1;
	private float shiftY = -1;

	/**
	 * puzzle piece constructor
	 * @param ids the piece id(s) of this piece, separated by '|'
	 * @param boardWidth the overall width of the bounding rectangle of the puzzle board
	 * @param boardHeight the overall height of the bounding rectangle of the puzzle board
	 */
	public PuzzlePiece(Context context, String ids, int boardWidth, int boardHeight, Bitmap bitmap, int boardPuzzX, int boardPuzzY, int translateX,
			int translateY, int initialAngle, ArrayList neighborIds) {
		super();

		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
		this.neighborIds = neighborIds;
		init(context, ids, bitmap, (boardPuzzX + translateX), (boardPuzzY + translateY));

		this.setEdge(isOnBoardEdge(boardPuzzX, boardPuzzY));

		if (initialAngle != 0) {
			this.rotateBy(initialAngle);
		}
	}

	private boolean isLollipop() {
		return android.os.Build.VERSION.SDK_INT == 21;
	}

	/**
	 * perform common piece initialization, using the bitmap's size as the piece size
	 */
	private void init(Context context, String ids, Bitmap bitmap, int left, int top) {
		this.bitmap = bitmap;
		this.ids = ids;

		this.left = left;
		this.top = top;

		this.index = -1;

		this.width = this.bitmap.getWidth();
		this.height = this.bitmap.getHeight();

		this.locked = false;

		this.edge = false;

		homeRect = new Rect();
		homeRect.left = left;
		homeRect.top = top;
		homeRect.right = left + this.width;
		homeRect.bottom = top + this.height;

		extent = new Rect();

		extent.left = left;
		extent.top = top;
		extent.right = left + this.width;
		extent.bottom = top + this.height;

		// Adding 0.5 before the int cast rounds the pixel dimension to the nearest value.
		// minTouchSize is truncated instead.
		overlapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_overlap_pixel_threshold) + 0.5);
		touchThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_touch_pixel_threshold) + 0.5);
		snapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_snap_to_place_threshold) + 0.5);
		dragShadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_drag_thickness) + 0.5);
		shadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_thickness) + 0.5);
		minTouchSize = (int) context.getResources().getDimension(R.dimen.puzzle_piece_smallest_touchable_size);

		// Caps the snap distance at half the larger side. A 150 threshold on a 200x120 piece
		// becomes 100, so a piece cannot snap from more than half its size away.
		if (snapThreshold > Math.max(this.width, this.height) / 2) {
			snapThreshold = Math.max(this.width, this.height) / 2;
		}
		
	}
	
	/**
	 * perform common piece initialization with custom sizing
	 * @param translateX the current left position of the piece
	 * @param translateY the current top position of the piece
	 * @param left the left coordinate of the piece's home rect
	 * @param top the top coordinate of the piece's home rect
	 */
	private void initWithSize(Context context, String ids, Bitmap bitmap,  int translateX,
		int translateY, int left, int top, int width, int height) {
		this.bitmap = bitmap;
		this.ids = ids;

		this.left = translateX;
		this.top = translateY;

		this.index = -1;

		this.width = width;
		this.height = height;

		this.locked = false;

		this.edge = false;

		homeRect = new Rect();
		homeRect.left = left;
		homeRect.top = top;
		homeRect.right = left + this.width;
		homeRect.bottom = top + this.height;

		extent = new Rect();

		extent.left = left;
		extent.top = top;
		extent.right = left + this.width;
		extent.bottom = top + this.height;

		overlapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_overlap_pixel_threshold) + 0.5);
		touchThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_touch_pixel_threshold) + 0.5);
		snapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_snap_to_place_threshold) + 0.5);
		dragShadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_drag_thickness) + 0.5);
		shadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_thickness) + 0.5);
		minTouchSize = (int) context.getResources().getDimension(R.dimen.puzzle_piece_smallest_touchable_size);

		if (snapThreshold > Math.max(this.width, this.height) / 2) {
			snapThreshold = Math.max(this.width, this.height) / 2;
		}
	}

	/**
	 * puzzle piece constructor with an explicit size and clip rect
	 * @param ids the piece id(s) of this piece, separated by '|'
	 * @param boardWidth the overall width of the bounding rectangle of the puzzle board
	 * @param boardHeight the overall height of the bounding rectangle of the puzzle board
	 */
	public PuzzlePiece(Context context, String ids, int boardWidth, int boardHeight, Bitmap bitmap, int boardPuzzX, int boardPuzzY, int translateX,
		int translateY, int initialAngle, ArrayList neighborIds, int width, int height, Rect clipRect) {
		super();

		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
		this.neighborIds = neighborIds;
		this.width = width;
		this.height = height;
		this.clipRect = clipRect;
		initWithSize(context, ids, bitmap, (boardPuzzX + translateX), (boardPuzzY + translateY), (boardPuzzX + translateX), (boardPuzzY + translateY), width, height);

		this.setEdge(isOnBoardEdge(boardPuzzX, boardPuzzY));

		if (initialAngle != 0) {
			this.rotateBy(initialAngle);
		}
	}

	/**
	 * This constructor neither computes the edge flag nor applies a rotation. The current position
	 * and the home position are passed separately.
	 */
	public PuzzlePiece(Context context, String ids, int boardWidth, int boardHeight, Bitmap bitmap, int boardPuzzX,
		int boardPuzzY, int left, int top, int width, int height, Rect clipRect, ArrayList neighborIds) {
		super();

		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
		this.neighborIds = neighborIds;
		this.width = width;
		this.height = height;
		this.clipRect = clipRect;
		initWithSize(context, ids, bitmap, boardPuzzX, boardPuzzY, left, top, width, height);

	}
	/**
	 * Maps piece-space coordinates onto the bitmap, which may differ in size from width/height.
	 * With a piece 100 wide and a bitmap 200 wide, x 30 samples pixel 60. Any point outside the
	 * bitmap counts as transparent.
	 */
	private boolean isOpaqueAt(int testX, int testY) {
		float xRatio = (float) getBitmap().getWidth() / width;
		float yRatio =(float) getBitmap().getHeight() / height;
		int newX = (int) Math.round(testX * xRatio);
		int newY = (int) Math.round(testY * yRatio);
		return (newX > -1 && newX < getBitmap().getWidth() && newY > -1 && newY < getBitmap().getHeight() && Color.alpha(getBitmap()
			.getPixel(newX, newY)) > 0);
	}

	/**
	 * The hit zone grows by the touch-size padding and by testZone/2 on each side, then up to nine
	 * opaque-pixel probes are made around the point. Any opaque probe counts as a hit.
	 */
	private boolean hitsAt(int testX, int testY, int testZone, float zoomLevel) {
		boolean result = false;
		if (getBitmap() != null && !getBitmap().isRecycled()) {
			Rect pieceBounds = getBounds();
			Rect thisRect = new Rect(pieceBounds.left, pieceBounds.top, pieceBounds.right, pieceBounds.bottom);
			int myWideWidth;
			int myWideHeight;
			// if the piece is smaller than the minimum touch size at the current zoom level,
			// enlarge its 'hit zone' area
			if (thisRect.width() * zoomLevel < minTouchSize
				|| thisRect.height() * zoomLevel < minTouchSize) {
				myWideWidth = (int) ((thisRect.width() * zoomLevel) - minTouchSize);
				myWideHeight = (int) ((thisRect.height() * zoomLevel) - minTouchSize);
				if (myWideWidth > 0){
					myWideWidth = 0;
				}
				if (myWideHeight > 0){
					myWideHeight = 0;
				}
				thisRect.inset(myWideWidth / 2, myWideHeight / 2);
			}

			myWideWidth = -testZone / 2;
			myWideHeight = myWideWidth;
			thisRect.inset(myWideWidth, myWideHeight);

			// Probe coordinates are made relative to the piece's top-left before sampling, so they
			// match bitmap space.
			if (thisRect.contains(testX, testY)) {
				testX -= left;
				testY -= top;
				result = isOpaqueAt(testX, testY);
				if (!result) {
					result = isOpaqueAt(testX + testZone, testY);
				}
				if (!result) {
					result = isOpaqueAt(testX, testY + testZone);
				}
				if (!result) {
					result = isOpaqueAt(testX - testZone, testY);
				}
				if (!result) {
					result = isOpaqueAt(testX, testY - testZone);
				}
				if (!result) {
					result = isOpaqueAt(testX - testZone, testY - testZone);
				}
				if (!result) {
					result = isOpaqueAt(testX + testZone, testY - testZone);
				}
				if (!result) {
					result = isOpaqueAt(testX - testZone, testY + testZone);
				}
				if (!result) {
					result = isOpaqueAt(testX + testZone, testY + testZone);
				}
			}
		}

		return result;
	}

	/**
	 * refresh the cached bounds
	 */
	private void updateBounds() {
		getBounds();
	}

	/**
	 * A piece counts as an edge piece when its extent touches the origin coordinates or comes
	 * within 10 pixels of the far board sides.
	 */
	private boolean isOnBoardEdge(int x, int y) {
		return getExtent().left == x || getExtent().top == y || (getExtent().right + 10) > (boardWidth - x)
			|| (getExtent().bottom + 10) > (boardHeight - y);

	}

	private int distanceBetween(Rect r1, Rect r2) {
		int deltaX = Math.abs(r1.centerX() - r2.centerX());
		int deltaY = Math.abs(r1.centerY() - r2.centerY());
		return (int)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}

	/**
	 * Only quarter turns of an unlocked piece are applied; any other amount or a locked piece
	 * leaves everything unchanged. The angle wraps into 0..270. The piece turns about its own
	 * center, width and height swap on 90 and 270, and the home and clip rects turn about the
	 * origin (0,0). The alpha mask is dropped because the shape changed.
	 */
	private void rotateBy(int amount) {

		if (!this.isLocked() && (amount == 90 || amount == 180 || amount == 270)) {
			angle += amount;
			if (angle >= 360) {
				angle = angle - 360;
			}

			Matrix matrix = new Matrix();
			Rect curBounds = getBounds();
			matrix.setRotate(amount, curBounds.exactCenterX(), curBounds.exactCenterY());
			RectF rotatedBounds = new RectF(curBounds);
			matrix.mapRect(rotatedBounds);
			top = (int) rotatedBounds.top;
			left = (int) rotatedBounds.left;
			// The bitmap is replaced with the rotated one before the size swap, so later draws use
			// the new orientation.
			this.bitmap = AppUtility.rotateBitmap(this.getBitmap(), amount);
			if (amount == 90 || amount == 270) {
				int tmpVal = width;
				width = height;
				height = tmpVal;

			}
			// rotate the home rect by the same amount
			matrix.setRotate(amount, 0, 0);
			RectF newRect = new RectF(getHomeRect());
			matrix.mapRect(newRect);
			newRect.round(getHomeRect());

			if (clipRect != null) {
				// rotate the clip rect by the same amount
				matrix.setRotate(amount, 0, 0);
				RectF newRect2 = new RectF(clipRect);
				matrix.mapRect(newRect2);
				newRect2.round(clipRect);
			}

			getBounds();
			releaseAlphaBitmap(true);
		}

	}

	private void releaseBitmap(boolean forceRecycle) {
		if (this.bitmap != null) {
			if (forceRecycle) {
				this.bitmap.recycle();
			}
			this.bitmap = null;
		}
	}

	/**
	 * draw the puzzle piece with a drop shadow
	 */
	private void drawShadow(Canvas canvas, int boardPuzzX, int boardPuzzY, int thickness, int shadowColor) {

		if (getBitmap() != null && !getBitmap().isRecycled()) {
			if (shadowPaint == null) {
				shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
				shadowPaint.setDither(true);
			}

			if (alphaBitmap == null) {
				alphaBitmap = getBitmap().extractAlpha();
			}
			shadowPaint.setColor(shadowColor);
			shadowPaint.setShader(null);

			// The normal path draws the offset shadow first and the bitmap on top of it. The order
			// matters, because the bitmap must cover the shadow.
			if (!this.isFadingOut() && !this.isShifting()) {
				if (getAlphaBitmap() != null && !getAlphaBitmap().isRecycled()) {
					// On API 21 the shadow is drawn from the full bitmap through the shadow paint
					// instead of from the extracted alpha mask.
					if (!isLollipop()) {
						Rect src = new Rect(0, 0, this.getAlphaBitmap().getWidth(), this.getAlphaBitmap().getHeight());
						Rect dst = new Rect(boardPuzzX + thickness, thickness + boardPuzzY, this.width + boardPuzzX, this.height + boardPuzzY);
						canvas.drawBitmap(getAlphaBitmap(), src, dst, shadowPaint);
					} else {
						Rect src = new Rect(0, 0, this.getBitmap().getWidth(), this.getBitmap().getHeight());
						Rect dst = new Rect(boardPuzzX + thickness, thickness + boardPuzzY, this.width + boardPuzzX, this.height + boardPuzzY);
						canvas.drawBitmap(getBitmap(), src, dst, shadowPaint);
					}
				}
				Rect src = new Rect(0, 0, this.getBitmap().getWidth(), this.getBitmap().getHeight());
				Rect dst = new Rect(boardPuzzX, boardPuzzY, this.width + boardPuzzX, this.height + boardPuzzY);
				if (bitmapPaint == null) {
					bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
					bitmapPaint.setDither(true);
				}
				canvas.drawBitmap(getBitmap(), src, dst, bitmapPaint);
			} else {
				// Fade-out alpha dips and then rises. With transformation alpha a, the value is
				// |200a - 100| * 2.55, so a=1 gives 255, a=0.5 gives 0 and a=0 gives 255. It is
				// then clamped to the range 75..225.
				int alpha = 255;
				if (this.isFadingOut()) {
					this.fadeOutAnimation.getTransformation(System.currentTimeMillis(), fadeOutTransformation);
					alpha = (int) (200 * fadeOutTransformation.getAlpha());
					double percent = alpha > 100 ? alpha - 100 : 100 - alpha;
					alpha = (int) (percent * 2.55);
				} else if (this.isShifting()) {
					this.shiftAnimation.getTransformation(System.currentTimeMillis(), shiftTransformation);
					alpha = (int) (255 * shiftTransformation.getAlpha());
					// Moves the draw position from (shiftX, shiftY) toward the given position as a
					// rises. At a=0 it draws at the shift start, and at a=1 it draws at
					// boardPuzzX/Y. A shift coordinate of -1 means no start point, and the piece
					// draws in place.
					if (shiftX != -1 && shiftY != -1) {
						float percent = 100 * shiftTransformation.getAlpha();
						boardPuzzX = (int)(this.shiftX - (shiftX - boardPuzzX) / 100.0F * percent);
						boardPuzzY = (int)(this.shiftY - (shiftY - boardPuzzY) / 100.0F * percent);
					}

				}
				if (alpha < 75) {
					alpha = 75;
				}
				if (alpha > 225) {
					alpha = 225;
				}
				shadowPaint.setColor(Color.argb(alpha, 0, 0, 0));
				Rect src = new Rect(0, 0, this.getBitmap().getWidth(), this.getBitmap().getHeight());
				Rect dst = new Rect(boardPuzzX, boardPuzzY, this.width + boardPuzzX, this.height + boardPuzzY);
				canvas.drawBitmap(getBitmap(), src, dst, shadowPaint);

			}
		}
	}

	private void drawGlow(Canvas canvas, int boardPuzzX, int boardPuzzY, int alpha) {

		if (getBitmap() != null && !getBitmap().isRecycled()) {
			int overleft = overlapRect.left - left;
			int overtop = overlapRect.top - top;
			int overright = overleft + overlapRect.width();
			int overbottom = overtop + overlapRect.height();

			// alpha runs from 0 to 100, so ja runs from 0 to 150. The white glow opacity hexa
			// falls from 200 to 50, and the tinted glow falls from 160 to 10. Once hexa reaches 0
			// or less, no glow is drawn.
			int ja = (int) (alpha * 1.5);

			int hexa = 200 - ja;
			int red = 255;
			int grn = red;
			int blu = red;

			if (glowing) {
				hexa = 160 - ja;

				red = 249;
				grn = 244;
				blu = 193;
				// lift the piece slightly while it glows
				float glowTop = this.getTop() - touchThreshold / 3;
				boardPuzzY = (int) (glowTop - (glowTop - boardPuzzY) / 100.0F * alpha);
			}

			Rect src = new Rect(0, 0, this.getBitmap().getWidth(), this.getBitmap().getHeight());
			Rect dst = new Rect(boardPuzzX, boardPuzzY, this.width + boardPuzzX, this.height + boardPuzzY);
			canvas.drawBitmap(getBitmap(), src, dst, null);

			if (hexa > 0) {
				if (shadowPaint == null) {
					shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
					shadowPaint.setDither(true);
				}

				if (alphaBitmap == null) {
					alphaBitmap = getBitmap().extractAlpha();
				}
				shadowPaint.setColor(0xFFFFFFFF);

				int centerX = overlapRect.centerX();
				int centerY = overlapRect.centerY();


					// Below API 29 the gradient center is taken in piece-local coordinates,
					// relative to left/top. From API 29 on, the board coordinates of the overlap
					// are used.
					if (android.os.Build.VERSION.SDK_INT < 29) {
						centerX = (overleft + overright) / 2;
						centerY = (overtop + overbottom) / 2;
					}

					// A zero-height overlap would give a zero gradient radius, so the glow is
					// skipped.
					if (overlapRect.height() > 0) {
						if (getAlphaBitmap() != null && !getAlphaBitmap().isRecycled()) {
							if (!isLollipop()) {
								RadialGradient rg = new RadialGradient(centerX, centerY, overlapRect.height(), Color.argb(hexa,
									red, grn, blu), 0, Shader.TileMode.CLAMP);
								shadowPaint.setShader(rg);

								src = new Rect(0, 0, this.getAlphaBitmap().getWidth(), this.getAlphaBitmap().getHeight());
								dst = new Rect(boardPuzzX, boardPuzzY, this.width + boardPuzzX, this.height + boardPuzzY);
								canvas.drawBitmap(getAlphaBitmap(), src, dst, shadowPaint);
							} else {
								shadowPaint.setColor(Color.argb(hexa / 4, red, grn, blu - 10));
								canvas.drawCircle(overlapRect.centerX(), overlapRect.centerY(), overlapRect.height() / 6, shadowPaint);
								shadowPaint.setColor(Color.argb(hexa / 5, red, grn, blu - 5));
								canvas.drawCircle(overlapRect.centerX(), overlapRect.centerY(), overlapRect.height() / 3, shadowPaint);
								shadowPaint.setColor(Color.argb(hexa / 8, red, grn, blu));
								canvas.drawCircle(overlapRect.centerX(), overlapRect.centerY(), overlapRect.height() / 2, shadowPaint);
							}
					}
				}
			}

		}
	}

	private Bitmap getAlphaBitmap() {
		return alphaBitmap;
	}

	private Rect inflate(Rect rect, int amount) {
		Rect result = new Rect();
		result.left = rect.left - amount;
		result.top = rect.top - amount;
		result.right = rect.right + amount;
		result.bottom = rect.bottom + amount;
		return result;
	}

	/**
	 * Clamps and writes back left/top, so every caller of getBounds can move the piece. Negative
	 * positions go to 0 first, then the right and bottom checks run; a piece wider than the board
	 * therefore ends with a negative left (width 500 on a 400 board gives left -100). A board size
	 * of 0 or less turns the right and bottom clamps off.
	 */
	public Rect getBounds() {
		if (bounds == null) {
			bounds = new Rect();
		}

		// in case of left < 0:
		if (this.left < 0) {
			this.left = 0;
		}
		if (this.top < 0) {
			this.top = 0;
		}

		// if the position would put the piece off of the right edge of the board
		if (this.left + width > boardWidth && boardWidth > 0) {
			// slide it left so the right edge of the piece is aligned with the boundary of the puzzle area
			this.left = boardWidth - width;
		}
		// if the position would put the piece off of the bottom edge of the board
		if (this.top + height > boardHeight && boardHeight > 0) {
			// slide it up so the bottom edge of the piece is aligned with the boundary of the puzzle area
			this.top = boardHeight - height;
		}

		bounds.left = left;
		bounds.top = top;
		bounds.right = left + width;
		bounds.bottom = top + height;
		return bounds;

	}

	public int getAngle() {
		return angle;
	}

	public int getIndex() {
		return index;
	}

	public int getHomeLeft() {
		return getHomeRect().left;
	}

	public Rect getHomeRect() {
		return homeRect;
	}

	public int getHomeTop() {
		return getHomeRect().top;
	}

	public int getTop() {
		return top;
	}

	public int getWidth2() {
		return width;
	}

	public boolean isFadingOut() {
		return fadeOutTransformation != null && fadeOutAnimation != null && fadeOutAnimation.hasStarted() && !fadeOutAnimation.hasEnded();
	}

	public boolean isFadingIn() {
		return fadeInTransformation != null && fadeInAnimation != null && fadeInAnimation.hasStarted() && !fadeInAnimation.hasEnded();
	}

	/**
	 * When no shift is running, the shift start point is cleared to -1 here, so a later draw will
	 * not interpolate.
	 */
	public boolean isShifting() {
		boolean result = shiftTransformation != null && shiftAnimation != null && shiftAnimation.hasStarted() && !shiftAnimation.hasEnded();
		if (!result) {
			this.shiftX = -1;
			this.shiftY = -1;
		}
		return result;
	}

	public boolean hasBitmap() {
		return (getBitmap() != null && !getBitmap().isRecycled());
	}

	/**
	 * @return true if this piece lies along an edge of the solution board
	 */
	public boolean isEdge() {
		return edge;
	}

	/**
	 * @return true if the piece is currently near its home position
	 */
	public boolean isNearHome() {
		return isWithinHomeDistance(snapThreshold);
	}

	/**
	 * Only an unrotated piece can count as near home. Distance is measured between the centers of
	 * the extent and the current bounds.
	 */
	public boolean isWithinHomeDistance(int thresholdSize) {
		// if the piece is currently oriented to the home angle,
		if (angle == 0) {
			return distanceBetween(getExtent(), getBounds()) < thresholdSize;
		}
		return false;
	}

	/**
	 * Connection needs the same angle, touching home rects, a virtual home inside the board, this
	 * piece's center inside that virtual home, a center distance under snapThreshold, and a shared
	 * id or neighbor.
	 */
	public boolean canConnectTo(PuzzlePiece other) {
		if (getAngle() != other.getAngle()) {
			return false;
		}

		Rect pieceBounds = getBounds();
		Rect otherBounds =  other.getBounds();
		Rect otherHome = other.getHomeRect();
		// Inflating by 1 lets home rects that only share an edge count as touching. intersect
		// changes homeInflated, which is a copy.
		Rect homeInflated = inflate(getHomeRect(), 1);
		// the home rects of both pieces must touch
		boolean otherHasPriority = homeInflated.intersect(otherHome);
		if (!otherHasPriority) {
			return false;
		}
		Rect targetHome = new Rect();
		// Virtual home is this piece's home shifted by the other piece's offset from its own home.
		// With other home left 100 and bounds left 130, a home left of 200 becomes 230.
		targetHome.left = getHomeRect().left - (otherHome.left - otherBounds.left);
		targetHome.top = getHomeRect().top - (otherHome.top - otherBounds.top);
		targetHome.right = getHomeRect().right - (otherHome.left - otherBounds.left);
		targetHome.bottom = getHomeRect().bottom - (otherHome.top - otherBounds.top);

		// A one-pixel tolerance beyond the board's right and bottom is allowed.
		if (targetHome.left < 0 || targetHome.top < 0 || targetHome.left + width > boardWidth +1 || targetHome.top + height > boardHeight +1) {
			// if the target home rect lies off of the puzzle, veto it
			return false;
		}
		// if the target rect contains my center coordinates,
		return (
			targetHome.contains(pieceBounds.centerX(), pieceBounds.centerY()) &&
			// and if my bounding box's coordinates are within a tolerance away from my 'virtual home' alongside the other piece,
			distanceBetween(targetHome, pieceBounds) < snapThreshold &&
			// and the pieces are neighbors
			sharesIdWith(other));
	}

	/**
	 * @return true whether the piece is locked
	 */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * True when any id of this piece is an id or a listed neighbor of other. Differing angles, or
	 * other having no neighbor list, give false.
	 */
	public boolean sharesIdWith(PuzzlePiece other) {
		if (angle != other.angle || other.neighborIds == null) {
			return false;
		}
		ArrayList og = this.parseIds();
		ArrayList pf = other.parseIds();
		ArrayList dst = other.neighborIds;
		for (Integer val : (ArrayList<Integer>) og) {
			if (dst.contains(val)) {
				return true;
			}
			if (pf.contains(val)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns 1 for a hit inside touchThreshold. With wide set, it returns 2 for a hit within 2.5
	 * times that zone, and 0 otherwise.
	 */
	public int hitTestType(int testX, int testY, float zoomLevel, boolean wide) {
		int result;
		if (hitsAt(testX, testY, touchThreshold, zoomLevel)) {
			result = 1;// exact hit
		} else if (wide && hitsAt(testX, testY, touchThreshold * 5 / 2, zoomLevel)) {
			result = 2;// wider hit
		} else {
			result = 0;
		}
		return result;
	}

	public void snapToHome() {
		top = getExtent().top;
		left = getExtent().left;
		updateBounds();
	}

	public void rotateQuarter() {
		this.rotateBy(90);
	}

	/**
	 * rotate the piece by the given angle
	 * @param angle
	 */
	public void applyRotation(int angle) {
		if (angle != 0) {
			rotateBy(angle);
		}
	}

	/**
	 * @return true if every id of the other piece is also one of this piece's ids
	 */
	public boolean containsIdsOf(PuzzlePiece other) {
		boolean result = false;
		if (other != null) {
			if (getIds().equalsIgnoreCase(other.getIds())) {
				result = true;
			} else if (getIds().indexOf("|") != -1 || other.getIds().indexOf("|") != -1) {
				String[] myIds = getIds().split("\\|");
				String[] otherIds = other.getIds().split("\\|");
				boolean found = false;
				for (String otherId : otherIds) {
					if (otherId != null && otherId.length() > 0) {
						found = false;
						for (String myId : myIds) {
							if (myId != null && myId.length() > 0 && otherId.equalsIgnoreCase(myId)) {
								found = true;
								break;
							}
						}
						if (!found) {
							break;
						}
					}
				}
				result = found;
			} else {
				result = getIds().equalsIgnoreCase(other.getIds());
			}
		}
		return result;
	}

	/**
	 * rotate the piece back to angle zero
	 */
	public void resetRotation() {
		if (angle != 0) {
			rotateBy(360 - angle);
		}
	}

	public Rect getClipRect() {
		// fall back to the home rect when there is no clip rect
		return clipRect != null ? clipRect : homeRect;
	}

	/**
	 * align this piece's position to the given piece, keeping the offset between their home rects
	 * 
	 * @param anchorPiece
	 */
	public void alignTo(PuzzlePiece anchorPiece) {
		Rect targetBounds = anchorPiece.getBounds();
		Rect targetHome = anchorPiece.getHomeRect();
		left = getHomeRect().left - (targetHome.left - targetBounds.left);
		top = getHomeRect().top - (targetHome.top - targetBounds.top);
		updateBounds();
	}

	/**
	 * @return the height of the board
	 */
	public int getBoardHeight() {
		return boardHeight;
	}

	/**
	 * The animation objects are reused across calls. Starting the fade and sampling it right away
	 * makes isFadingOut true from the next frame on.
	 */
	public void fadeOut(int duration) {
		if (fadeOutTransformation == null) {
			fadeOutTransformation = new Transformation();
		}
		if (fadeOutAnimation == null) {
			fadeOutAnimation = new AlphaAnimation(1, 0);
		}
		fadeOutAnimation.setDuration(duration);
		fadeOutAnimation.start();
		fadeOutAnimation.getTransformation(System.currentTimeMillis(), fadeOutTransformation);
	}

	/**
	 * @return the width of the board
	 */
	public int getBoardWidth() {
		return boardWidth;
	}

	public void fadeInHighlighted(int duration, PuzzlePiece bottom) {
		// Runs only when the two pieces overlap. overlapRect keeps that intersection for the glow
		// drawing.
		if (overlapRect.setIntersect(getBounds(), bottom.getBounds())) {
			if (fadeInTransformation == null) {
				fadeInTransformation = new Transformation();
			}
			if (fadeInAnimation == null) {
				fadeInAnimation = new AlphaAnimation(0, 1);
			}
			fadeInAnimation.setDuration(duration);
			glowing = true;
			fadeInAnimation.start();
			fadeInAnimation.getTransformation(System.currentTimeMillis(), fadeInTransformation);
		}

	}

	public int getDragOffsetX() {
		return dragOffsetX;
	}

	public void fadeInPlain(int duration, PuzzlePiece bottom) {
		if (overlapRect.setIntersect(getBounds(), bottom.getBounds())) {
			if (fadeInTransformation == null) {
				fadeInTransformation = new Transformation();
			}
			if (fadeInAnimation == null) {
				fadeInAnimation = new AlphaAnimation(0, 1);
			}
			fadeInAnimation.setDuration(duration);
			glowing = false;
			fadeInAnimation.start();
			fadeInAnimation.getTransformation(System.currentTimeMillis(), fadeInTransformation);
		}
	}

	public int getDragOffsetY() {
		return dragOffsetY;
	}

	/**
	 * Each call builds a new animation and clears any listener, so a listener from an earlier
	 * shift never fires for this one.
	 */
	public void animateShift(int duration, float x, float y, boolean visible) {
		this.shiftX = x;
		this.shiftY = y;
		if (shiftTransformation == null) {
			shiftTransformation = new Transformation();
		}
		if (!visible) {
			shiftAnimation = new AlphaAnimation(1, 0);
		} else {
			shiftAnimation = new AlphaAnimation(0, 1);
		}
		shiftAnimation.setDuration(duration);
		shiftAnimation.setAnimationListener(null);
		shiftAnimation.start();
		shiftAnimation.getTransformation(System.currentTimeMillis(), shiftTransformation);
	}

	public void animateShiftWithListener(int duration, float x, float y, boolean visible, Animation.AnimationListener listener) {
		animateShift(duration, x, y, visible);
		// The listener is attached after animateShift, because animateShift clears it.
		shiftAnimation.setAnimationListener(listener);
	}

	/**
	 * @return the Extent rectangle, representing the bounding box of where it should lie when rotated correctly.
	 */
	public Rect getExtent() {
		return extent;
	}

	/**
	 * Only identity, lock state, position and angle are written; size and bitmaps are not.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject result = new JSONObject();

		result.put("ids", this.ids);
		result.put("locked", this.locked);
		result.put("left", this.left);
		result.put("top", this.top);
		result.put("angle", this.angle);

		return result;
	}

	public int getHeight2() {
		return this.height;
	}

	/**
	 * Keeps the rule that a locked piece is an edge piece within snapThreshold of its extent.
	 */
	public void revalidateLock() {
		// validate the 'locked' state, ensure the piece is near home, and an edge
		if (locked) {
			if (isEdge() && isNearHome()) {
				this.locked = true;
			} else {
				this.locked = false;
				AppUtility.logDebug("PuzzlePiece", "locked piece must be edge and in correct area! isEdge:" + isEdge() + " ids:"
					+ getIds());
			}
		}

	}

	public String getIds() {
		return ids;
	}

	/**
	 * Returns unique numeric ids in their original order. Tokens that are not numeric are skipped
	 * without an error, and a null or blank ids string gives an empty list.
	 */
	public ArrayList parseIds() {
		Set myNeighbors = new LinkedHashSet();
		if (getIds() != null && !getIds().trim().isEmpty()) {
			for (String id : getIds().split("\\|")) {
				try {
					myNeighbors.add(Integer.parseInt(id.trim()));
				} catch (NumberFormatException ise) {
				}
			}
		}
		return new ArrayList(myNeighbors);
	}

	/**
	 * @return the number of non-empty ids of this piece
	 */
	public int countIds() {
		// Empty tokens from a leading, trailing or doubled '|' are not counted.
		int tally = 0;
		String[] tokens = getIds().split("\\|");
		for (String string : tokens) {
			if (string != null && string.length() > 0) {
				tally++;
			}
		}
		return tally;
	}

	public int getLeft() {
		return left;
	}

	/**
	 * 
	 * @return list of Integers representing neighbor IDs to this piece
	 */
	public ArrayList getNeighborIds() {
		return neighborIds;
	}

	public void drawDragShadow(Canvas canvas, int boardPuzzX, int boardPuzzY) {
		try {
			drawShadow(canvas, boardPuzzX, boardPuzzY, dragShadowThickness, Color.argb(85, 0, 0, 0));
		} catch (Exception e) {
			AppUtility.logException(e);
		}

	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public void setEdge(boolean edges) {
		this.edge = edges;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Locking succeeds only for an edge piece near home; otherwise the piece stays unlocked.
	 * Re-locking a piece that is already locked checks it again and may unlock it.
	 */
	public void setLocked(boolean locked) {
		if (locked) {
			// revalidate lock
			if (!this.locked) {
				if (isEdge() && isNearHome()) {
					this.locked = true;
				} else {
					this.locked = false;
					AppUtility.logDebug("PuzzlePiece", "locked piece must be edge and in correct area! isEdge:" + isEdge() + " ids:"+getIds());
				}
			}
			else{
				revalidateLock();
			}

		} else {
			this.locked = locked;
		}
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	/**
	 * Exceptions are logged and the frame continues without the piece.
	 */
	public void draw(Canvas canvas, int boardPuzzX, int boardPuzzY) {
		try {
			if (getBitmap() != null && !getBitmap().isRecycled()) {
				if (isFadingIn()) {
					fadeInAnimation.getTransformation(System.currentTimeMillis(), fadeInTransformation);
					drawGlow(canvas, boardPuzzX, boardPuzzY, (int) (100 * fadeInTransformation.getAlpha()));
				} else {
					drawShadow(canvas, boardPuzzX, boardPuzzY, shadowThickness, Color.argb(60, 0, 0, 0));
				}
			}
		} catch (Exception e) {
			AppUtility.logException(e);
		}
	}

	/**
	 * release puzzle piece's references to bitmaps, and optionally recycle them
	 * @param recycle true to call recycle on the bitmap after releasing the reference, false to simply release the bitmaps
	 */
	public void release(boolean recycle) {
		releaseBitmap(recycle);
		releaseAlphaBitmap(recycle);
	}

	/***
	 * move the piece to a drop location, minus the drag offsets
	 * @param xDrop the x coordinate of the drop
	 * @param yDrop the y coordinate of the drop
	 */
	public void drop(int xDrop, int yDrop) {
		// if the piece is locked, then reset to home
		if (!isLocked()) {
			left = xDrop - dragOffsetX;
			top = yDrop - dragOffsetY;
			dragOffsetX = -1;
			dragOffsetY = -1;
			updateBounds();
		} else {
			this.snapToHome();
		}
	}

	@Override
	public int hashCode() {
		return getIds().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PuzzlePiece) {
			if (obj != null) {
				PuzzlePiece objPiece = (PuzzlePiece) obj;
				return this.getIds().equalsIgnoreCase(objPiece.getIds());
			}
		}
		return false;
	}

	/**
	 * release the alpha bitmap
	 * @param forceRecycle if true, will call recycle on the bitmap before releasing it
	 */
	public void releaseAlphaBitmap(boolean forceRecycle) {
		if (this.alphaBitmap != null) {
			if (forceRecycle) {
				this.alphaBitmap.recycle();
			}
			this.alphaBitmap = null;
		}
	}

	/**
	 * The offset is the grab point relative to the piece's top-left and must be set before drop.
	 */
	public void setDragOffset(int stubX, int stubY) {
		dragOffsetX = stubX - left;
		dragOffsetY = stubY - top;

	}

	/**
	 * set the extent to the union of the two rectangles
	 * @param firstDropRect
	 * @param firstDragRect
	 */
	public void extendExtent(Rect firstDropRect, Rect firstDragRect) {
		extent.left = Math.min(firstDropRect.left, firstDragRect.left);
		extent.top = Math.min(firstDropRect.top, firstDragRect.top);
		extent.right = Math.max(firstDropRect.right, firstDragRect.right);
		extent.bottom = Math.max(firstDropRect.bottom, firstDragRect.bottom);
	}

	/**
	 * The grab point defaults to mid-width, shifted to 65% of that for LEFT and 135% for RIGHT.
	 * With minTouchSize 150, a 400 high piece gets dragOffsetY 380, which is 95%; taller pieces
	 * use a smaller share, down to 80%.
	 */
	public void setDefaultDragOffset(LabelSide side) {
		int width2 = getWidth2();
		dragOffsetX = width2 / 2;
		if (side == LabelSide.LEFT) {
			dragOffsetX *= 0.65;
		} else if (side == LabelSide.RIGHT) {
			dragOffsetX *= 1.35;
		}
		int height2 = getHeight2();
		if (height2 <= 2 * minTouchSize) {
			dragOffsetY = height2;
		} else if (height2 < 3 * minTouchSize) {
			// larger than 2 times smallest size, but smaller than 3 times that size
			dragOffsetY = (int) (height2 * .95);
		} else if (height2 < 4 * minTouchSize) {
			// larger than 3 times smallest size, but smaller than 4 times that size
			dragOffsetY = (int) (height2 * .9);
		} else if (height2 < 5 * minTouchSize) {
			// larger than 4 times smallest size, but smaller than 5 times that size
			dragOffsetY = (int) (height2 * .85);
		} else {
			dragOffsetY = (int) (height2 * .8);
		}
	}

}
