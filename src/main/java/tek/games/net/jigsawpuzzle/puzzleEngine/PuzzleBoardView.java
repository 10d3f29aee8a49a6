/*
 * Keeps the puzzle pieces that lie on the board, draws them, and turns touches, drags and drops
 * into moves, merges and hints. The `pieces` list is the shared state. Its order is the draw
 * order, so the last entry is on top; locked pieces are moved to the front, and hit tests scan
 * from the end. `initBoard` must run first to set the drag container, rectangles and listeners. A
 * drop comes back through `onDrag` or `onContainerDrop` into `activePuzzlePieceDragEnd`, which
 * merges the piece, scores the move, checks for completion and may ask for a save. Progress is
 * saved as a JSON file whose path is built from the puzzle name, the rotation mode and the
 * variant.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.SoundManager;
import app.util.AppUtility;
import app.util.PuzzlePieceBuilder;
import app.util.ScreenWidthClass;
import app.util.SettingManager;

import puzzle.PuzzlePiece;

import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.LabelSide;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;
import tek.games.net.jigsawpuzzle.ui.components.zoomable.ZoomLayout;

/**
 * Implements the drag, click and long-click listener interfaces so that `initBoard` can register
 * this view as its own listener.
 */
public class PuzzleBoardView extends View implements View.OnDragListener, View.OnLongClickListener, View.OnClickListener, DragContainer.ContainerDropListener {
	private static final String _tag = "PuzzleBoardView";

	/**
	 * Set to true by drops, moves and loading; `saveCurrentState` writes only while this is true
	 * and does not clear it.
	 */
	private boolean modified = false;
	/**
	 * Chooses the save folder ("rotating" or "noneRotating") and is restored from the save file by
	 * `loadSavedPieces`.
	 */
	private boolean rotating = false;
	private String puzzleName = "";
	private String variantName = "";
	private String imagePath = "";

	private Paint borderPaint;
	/**
	 * Raw list of PuzzlePiece. It is null until `onSizeChanged`, `loadSavedPieces` or `setItems`
	 * gives it a value, and null again after `dispose`.
	 */
	private ArrayList pieces = null;

	/**
	 * 0 means the clock is paused; otherwise this is the time in milliseconds at which the current
	 * play stretch began.
	 */
	private long playStartTime = 0;
	private long playDuration = 0;

	/**
	 * `boardRect` is the whole play area and `targetRect` the area where the picture is assembled;
	 * a border is drawn only when their sizes differ.
	 */
	private Rect boardRect;
	private Rect targetRect;
	private DragContainer dragContainer;
	/**
	 * Movement threshold in pixels before a press becomes a drag; `initBoard` replaces the default
	 * with 5dp.
	 */
	private int dragSlop = 15;
	/**
	 * Guard that stops `movePieceTo` from running again while it is already placing a piece.
	 */
	private boolean placingPiece = false;
	/**
	 * Set by `pauseGame` to end the loop in `runRandomMoves`.
	 */
	private boolean stopRequested = false;

	/**
	 * Each entry records one random move (piece index, x, y) when `runRandomMoves` is asked to
	 * save moves.
	 */
	private JSONArray randomMoveLog = new JSONArray();
	private boolean hintEnabled = true;
	/**
	 * Set by `rotatePiece`; `maybeShowRotationHelp` shows its help only while this is false.
	 */
	private boolean justRotated = false;

	boolean dragging = false;
	/**
	 * Last touch-down point; -1 before the first touch.
	 */
	float touchX = -1;
	float touchY = -1;
	/**
	 * Index of the loose piece under the finger, or -1 for none.
	 */
	int pressedIndex = -1;

	/**
	 * Time of the last counted touch-down, used to detect a second tap within 300 ms.
	 */
	long lastTapTime = new Date().getTime();
	/**
	 * Holds INVALID_POINTER_ID when no finger is down; `flashLockedPiece` refuses to act in that
	 * state.
	 */
	int activePointerId = MotionEvent.INVALID_POINTER_ID;
	/**
	 * These animations are never attached to a view: `fadeTo`/`fadeOut` start them, and `drawFade`
	 * samples them on every frame.
	 */
	private AlphaAnimation fadeAnimation;
	private Transformation fadeTransform;

	private AlphaAnimation fadeOutAnimation;
	private Transformation fadeOutTransform;

	private MistakeListener mistakeListener;
	private ZoomLayout zoomLayout = null;
	private boolean zoomEnabled = false;
	private CompletionListener completeListener;
	private SaveRequestListener saveRequestListener;
	int moveCounter = 0;

	/**
	 * Consecutive wrong drops, reset by a correct placement or by a help prompt the listener
	 * accepts.
	 */
	private int incorrectStreak = 0;
	private int incorrectRotations = 0;
	private boolean mistakeHelpShown = false;
	private long lastHelpTime = 0;
	private int correctCount = 0;
	private String lastIncorrectIds = "";

	/**
	 * Throttles `highlightLoosePieces` to at most one run per 2 s; drops and automatic placements
	 * also refresh it.
	 */
	long lastHighlightTime = new Date().getTime();

	private MediaPlayer backgroundMusic;
	/**
	 * Optional preview of the puzzle image, drawn under the pieces through `previewPaint` and
	 * stretched from `bitmapSrcRect` to `bitmapDstRect`.
	 */
	Bitmap boardBitmap = null;
	Paint previewPaint = null;
	Rect bitmapSrcRect = null;
	Rect bitmapDstRect = null;


	public PuzzleBoardView(Context context, AttributeSet attrs) {

		super(context, attrs );

	}

	public interface SaveRequestListener {
		void onSaveRequested();
	}

	/**
	 * Removes unlocked pieces from the board and returns them in their original order. Locked
	 * pieces always stay. With the flag false, a piece within home distance 1 also stays. The loop
	 * walks backwards so that removing an entry does not shift the indices still to be visited,
	 * and insert-at-0 restores the original order.
	 */
	private ArrayList takeLoosePieces(boolean takeLockedPieces) {
		ArrayList takeItems = new ArrayList();
		if (pieces != null && pieces.size() > 0) {
			for (int i = pieces.size() - 1; i >= 0; i--) {
				PuzzlePiece piece = ((PuzzlePiece) pieces.get(i));
				if (piece.isLocked()) continue;
				if (takeLockedPieces) {
					takeItems.add(0, (PuzzlePiece) pieces.remove(i));
				} else {
					if (!piece.isWithinHomeDistance(1)) {
						takeItems.add(0, (PuzzlePiece) pieces.remove(i));
					}
				}
			}
			// Redraws only when something was actually removed.
			if (takeItems.size() > 0) {
				invalidate();
			}
		}
		return takeItems;
	}

	/**
	 * Same selection as `takeLoosePieces`, but the board list is left unchanged.
	 */
	private ArrayList collectLoosePieces(boolean takeLockedPieces) {
		ArrayList takeItems = new ArrayList();
		if (pieces != null && pieces.size() > 0) {

			for (int i = pieces.size() - 1; i >= 0; i--) {
				PuzzlePiece piece = ((PuzzlePiece) pieces.get(i));
				if(piece.isLocked()) continue;
				if (takeLockedPieces) {
					takeItems.add(0, (PuzzlePiece) pieces.get(i));
				} else {
					if (!piece.isWithinHomeDistance(1)) {
						takeItems.add(0, (PuzzlePiece) pieces.get(i));
					}
				}
			}
		}
		return takeItems;
	}

	public interface CompletionListener {
		void onCompletionCandidate();
	}

	public void scatterLoosePiecesSide(final ValueCallback callback, final boolean takeLockedPieces, boolean toLeft) {
		scatterLoosePieces(callback, takeLockedPieces, toLeft ? LabelSide.LEFT : LabelSide.RIGHT);
	}

	/**
	 * Animates every unlocked piece that is not already near home toward one edge of the board.
	 * After 300 ms it removes the loose pieces and passes them to the callback. The flag is passed
	 * on to `takeLoosePieces`, so with true it also removes unlocked pieces that were skipped here
	 * because they sat near home. If no piece was moved, the callback is never called.
	 */
	public void scatterLoosePieces(final ValueCallback callback, final boolean takeAnyLockedPieces, LabelSide toLeft) {
		if (pieces == null || pieces.size() <= 0) return;
		boolean dataModified = false;
		for (int i = pieces.size() - 1; i >= 0; i--) {
			PuzzlePiece currentItem = (PuzzlePiece) pieces.get(i);
			if (!currentItem.isLocked()) {
				if (currentItem.isWithinHomeDistance(1)) continue; // already in place
				dataModified = true;
				// Any side other than LEFT first gets the right edge; BOTTOM then overrides both
				// values. For example, on a 1000x600 board RIGHT gives x=1000 and a random y in
				// 0..600, while BOTTOM gives a random x and y=600.
				int x = toLeft == LabelSide.LEFT ? 0 : boardRect.width(); // left or right
				int y = (int) Math.round(Math.random() * boardRect.height());

				if(toLeft== LabelSide.BOTTOM) {
					x= (int) Math.round(Math.random() * boardRect.width());
					y = boardRect.height();
				}

				((PuzzlePiece) pieces.get(i)).animateShift((int) ( 450), x, y, false);
			}
		}
		if (dataModified) {
			invalidate();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					callback.onValue(PuzzleBoardView.this.takeLoosePieces(takeAnyLockedPieces));
				}
			}, 300);
		}
	}

	/**
	 * True when the caller is on the UI thread, judged by comparing its Looper with the main one.
	 */
	private boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * `targetAlpha` is on the 0..255 scale and is converted to the 0..1 end value of the fade; for
	 * example, 128 gives about 0.502. A duration of 0 recycles the preview at once instead of
	 * fading.
	 */
	public void fadeBoardBitmap(long duration, int targetAlpha) {
		if (hasBoardBitmap()) {
			if (duration > 0) {
				float startAlpha = (float) targetAlpha * 100.0f / 255.0f / 100.0f;
				fadeTo(duration, startAlpha);
			} else {
				boardBitmap.recycle();
				boardBitmap = null;
			}
			invalidate();
		}
	}

	/**
	 * Briefly shows the locked piece under the current finger position. It does nothing while a
	 * loose piece is pressed or when no finger is down. It returns true only when a locked piece
	 * was found and faded out over `delay` ms.
	 */
	public boolean flashLockedPiece(int delay) {
		if (pressedIndex != -1) return false;
		if (pieces == null) return false;
		if (activePointerId == MotionEvent.INVALID_POINTER_ID) return false;
		int x = (int) touchX;
		int y = (int) touchY;
		int idx = findPieceAt(x, y, -1, true);
		if (idx > -1) {
			if (((PuzzlePiece) pieces.get(idx)).isLocked()) {
				AppUtility.logInfo(_tag, "Flash locked item");
				((PuzzlePiece) pieces.get(idx)).revalidateLock();
				((PuzzlePiece) pieces.get(idx)).fadeOut(delay);
				this.playSound(50, "puzzle_game_fade_in_out");
				this.invalidate();
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the index is at or past the end of the list, including when the list is
	 * null and the count is 0.
	 */
	public PuzzlePiece getPieceAt(int index) {
		if (getItemCount() > index) return (PuzzlePiece) pieces.get(index);

		return null;
	}
	/**
	 * Loads the puzzle image scaled to the target area divided by `divisor`. The first value from
	 * `getImageSizeAndSample` is the sample size, and it is capped at 3.
	 */
	public Bitmap createSizedBitmap(int divisor) {
		int width = targetRect.width() / divisor;
		int height = targetRect.height() / divisor;
		int[] wh = AppUtility.getImageSizeAndSample(getContext(), imagePath, width, height);
		int sampleSize = wh[0];
		if (sampleSize > 3) sampleSize = 3; // don't over compress
		Bitmap srcBMP = AppUtility.loadScaledBitmap(getContext(), imagePath, width, height, sampleSize, Bitmap.Config.ARGB_8888);
		return srcBMP;
	}

	public int[] getScaledSize(int divisor) {
		int[] wh = {0, 0};
		wh[0] = targetRect.width() / divisor;
		wh[1] = targetRect.height() / divisor;
		return wh;
	}


	/**
	 * The target is grown by 5 px on every side before the check; for example, 400x300 becomes
	 * 410x310. So a piece that sits just over the edge still counts as inside.
	 */
	public boolean hasPieceOutsideBoard() {
		if (pieces != null && targetRect != null) {
			Rect expandedTargetRect = new Rect(targetRect.left, targetRect.top, targetRect.right, targetRect.bottom);
			expandedTargetRect.inset(-5, -5);

			// check that all pieces lie inside the target puzzle rect
			for (Object object : pieces) {
				if (!expandedTargetRect.contains(((PuzzlePiece) object).getBounds())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when any board piece shares ids with the given one; drops use this to ignore a piece
	 * that is already on the board.
	 */
	public boolean containsDuplicate(PuzzlePiece puzzlePiece) {
		if (pieces != null && pieces.size() > 0) {
			for (Object object : pieces) {
				if (((PuzzlePiece) object).containsIdsOf(puzzlePiece)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Builds <history dir>/<puzzle>/<rotating|noneRotating>/<variant>/puzzleBoard.tmp. Slashes and
	 * dots in names become underscores, so "cats/tabby.jpg" becomes "cats_tabby_jpg". Each
	 * rotation mode and variant therefore has its own save.
	 */
	private static String stateFilePath(Context context,String puzzleName, boolean rotating, String variantName) {
		String filePath = AppUtility.getPuzzleHistoryDir(context) ;
		filePath +="/" + puzzleName.replace("/", "_").replace(".", "_") + "/";
		filePath += (rotating?"rotating":"noneRotating") + "/";
		filePath += variantName.replace("/", "_").replace(".", "_")  + "/";
		filePath += "puzzleBoard.tmp";

		return filePath;
	}

	public boolean hasStateFile( ) {
		return  hasSavedState (getContext(),puzzleName,rotating,variantName);
	}

	public boolean isModified() {
		return modified;
	}

	public boolean hasUnlockedPiece() {
		if (pieces == null)
			return false;

		for (Object object : pieces) {
			if (!((PuzzlePiece) object).isLocked()) return true;
		}
		return false;
	}

	/**
	 * @return index of the hit piece, -1 if none, -2 if a piece reported hit type 2
	 */
	private int findPieceAt(int touchX, int touchY, int skipIndex, boolean findLockedItem) {
		// Negative coordinates never hit anything; there is no upper bound check.
		if (!this.isValidPosition(touchX, touchY)) return -1;
		boolean hasDuplicate = false;

		if (pieces != null) {
			// Scans from the end so that the topmost piece wins. Only locked pieces are tested
			// when `findLockedItem` is true, and only unlocked ones otherwise. A type-1 hit
			// returns at once; a type-2 hit is only reported as -2 when no piece gives type 1.
			for (int i = pieces.size() - 1; i >= 0; i--) {
				if (i == skipIndex) continue;
				if ((!((PuzzlePiece) pieces.get(i)).isLocked() && !findLockedItem) ||
						(((PuzzlePiece) pieces.get(i)).isLocked() && findLockedItem)) {

					int hitResult = ((PuzzlePiece) pieces.get(i)).hitTestType(touchX, touchY, dragContainer.getScaleFactor(), zoomEnabled);
					if (hitResult == 1) return i;
					if (hitResult == 2) {
						hasDuplicate = true;
					}
				}
			}
		}
		return hasDuplicate ? -2 : -1;
	}

	/**
	 * True only between the start and end of the fade; false before the first fade has been
	 * created.
	 */
	private boolean isFading() {
		if (fadeTransform == null || fadeAnimation == null) return false;
		return fadeAnimation.hasStarted() && !fadeAnimation.hasEnded();
	}

	private boolean isFadingOut() {
		if (fadeOutTransform == null || fadeOutAnimation == null) return false;
		return fadeOutAnimation.hasStarted() && !fadeOutAnimation.hasEnded();
	}

	/**
	 * True only when the file exists, is not empty, parses as JSON and has an itemCount above 0.
	 * Any read or parse error is logged and gives false.
	 */
	public static boolean hasSavedState(Context context, String puzzleName, boolean rotating, String variantName) {
		String jsonData  = "";
		String dataFile = stateFilePath(context,puzzleName, rotating, variantName);
		try {

			File checkFile = new File(dataFile);
			if (checkFile.exists()) {
				jsonData = AppUtility.readFileText(dataFile);
				if (jsonData != null && jsonData.length()>0) {
					JSONObject jsonObject = new JSONObject(jsonData);
					if (jsonObject.getInt("itemCount") > 0) return true;
				}
			}
		} catch (Exception e) {			AppUtility.logDebug(_tag, "hasSavedState (static) -> " + jsonData);
			AppUtility.logException(e);
		}
		return false;
	}


	/**
	 * Writes itemCount, rotating, pieceList and playDuration when there are pieces and unsaved
	 * changes. When the list exists but is empty, it deletes the save file instead and returns
	 * false.
	 */
	public boolean saveCurrentState() {
		if (getItemCount() > 0 && isModified()) {
			try {
				JSONObject gameJSONObject = new JSONObject();

				gameJSONObject.put("itemCount", pieces.size());
				gameJSONObject.put("rotating", rotating);
				gameJSONObject.put("pieceList", PuzzlePieceBuilder.piecesToJson(pieces));
				// `getGamePlayDuration` also moves the start of the current stretch forward, so
				// the saved time is up to date.
				gameJSONObject.put("playDuration", getGamePlayDuration());
				String gameJSON = gameJSONObject.toString();
				if (gameJSON != null && gameJSON.length() > 0)
				AppUtility.writeTextFile(getStateHistoryFilePath(), gameJSON);

				return true;
			} catch (Exception e) {
				AppUtility.logException(e);
				return false;
			}
		}
		else if(pieces!=null && getItemCount()==0)		 {
			AppUtility.logDebug(_tag, "saveCurrentState -> deleteSavedState" );
			deleteSavedState();
		}

		return false;
	}

	public void deleteSavedState() {
		AppUtility.deleteFileOrFolder(getStateHistoryFilePath());
	}

	public static void deleteStateFile(Context context, String puzzleName, boolean rotating, String variantName) {
		AppUtility.deleteFileOrFolder(stateFilePath(context,puzzleName, rotating, variantName));
	}

	public long getGamePlayDuration() {

		updatePlayDuration();

		return playDuration;
	}

	/**
	 * Adds the time since `playStartTime` and restarts the stretch there, so repeated calls never
	 * count the same time twice. For example, a start at 10000 and a call at 25000 add 15000 and
	 * move the start to 25000. A paused clock (0) adds nothing.
	 */
	private void updatePlayDuration() {
		if (this.playStartTime > 0 && playStartTime < new Date().getTime()) {
			playDuration += new Date().getTime() - this.playStartTime;
			playStartTime = new Date().getTime();
		}
	}

	/**
	 * Always starts from an empty list, then restores rotation, play time and pieces from the save
	 * file. The pieces are rebuilt from the prototype list inside `boardRect`. On any error the
	 * board is left empty. Returns {piece count, total id count}; for example, pieces holding 1, 4
	 * and 2 ids give {3, 7}.
	 */
	public int[] loadSavedPieces(ArrayList prototypePuzzlePieceList) {
		pieces = new ArrayList();
		if (hasStateFile()) {
			String jsonData  = "";
			try {
				// Marks the restored board as changed so that the next `saveCurrentState` writes
				// it again.
				modified = true;
				String dataFile = getStateHistoryFilePath();

				jsonData = AppUtility.readFileText(dataFile);

					JSONObject jsonObject = new JSONObject(jsonData);
					rotating = jsonObject.getBoolean("rotating");
					playDuration = jsonObject.optLong("playDuration");
					pieces = PuzzlePieceBuilder.readPuzzlePieceListFromJSON(getContext(), jsonObject.getJSONArray("pieceList"), prototypePuzzlePieceList, boardRect);
					// The load may run off the UI thread, so the redraw is posted in that case.
					if (isMainThread())
						invalidate();
					else
						postInvalidate();

			} catch (Exception e) {
				AppUtility.logException(e);
				pieces = new ArrayList();
			}
		}
		int itemCount =  pieces.size();
		int innerItemCount = 0;
		for(PuzzlePiece p : (ArrayList<PuzzlePiece>) pieces)		innerItemCount += p.countIds();


		return new int[]{itemCount,innerItemCount};
	}




	/**
	 * Fades the preview to fully transparent; a duration of 0 recycles it at once.
	 */
	public void fadeOutBoardBitmap(long fadeDuration) {
		if (hasBoardBitmap()) {
			if (fadeDuration > 0)
				fadeOut(fadeDuration);
			else {
				boardBitmap.recycle();
				boardBitmap = null;
			}
			invalidate();
		}
	}

	public void highlightLoosePieces() {
		try {
			// Runs only with 2 to 5 pieces left and more than 2 s since the last highlight. All
			// unlocked pieces glow, including ones near home, and the timer restarts only if
			// something was highlighted. Any error is printed and ignored.
			if (pieces != null && pieces.size() > 1 && pieces.size() <= 5 && (new Date().getTime() - lastHighlightTime) > 2000) {
				ArrayList loosePiece = collectLoosePieces(true);
				if (loosePiece.size() > 0) {
					for (PuzzlePiece currentPuzzlePiece : (ArrayList<PuzzlePiece>) loosePiece) {
						currentPuzzlePiece.fadeInHighlighted(200, currentPuzzlePiece);
					}
					lastHighlightTime = new Date().getTime();
					AppUtility.logInfo(_tag, "highlightLoosePiece");
					invalidate();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Candidate when a single locked piece remains, or when 2 to 9 pieces remain and all are
	 * locked. For example, 4 locked pieces give true, 12 locked pieces give false, and any
	 * unlocked piece gives false.
	 */
	public boolean isCompletionCandidate() {
		boolean mayComplete = false;
		if (pieces != null) {
			if (pieces.size() == 1 && ((PuzzlePiece) pieces.get(0)).isLocked()) {// trigger completion
				mayComplete = true;

			} else {
					 boolean hasMultipleLockedItems = pieces.size() > 1 && pieces.size() < 10 && !hasUnlockedPiece();
					if (hasMultipleLockedItems) {
						AppUtility.logDebug(_tag, "isPuzzleCompletionCandidate -> hasMultipleLockedItems -> " + pieces.size());
						mayComplete = true;

					}
			}
		}
		AppUtility.logDebug(_tag, "isPuzzleCompletionCandidate -> itemsLeftOnBoard -> " + pieces.size());
		return mayComplete;
	}

	/**
	 * Joins the piece with neighbours it fits. A non-null result means a correct placement to
	 * every caller; null means nothing joined. The piece is expected to already be in `pieces`.
	 */
	final PuzzlePiece  mergePieces(PuzzlePiece activePuzzlePiece) {
		if (pieces == null) return null;

		PuzzlePiece mergedPuzzlePiece = null;
		// Taken before any reordering; moving a piece to the front keeps the size, so the index
		// stays valid.
		int lastItem = pieces.size() -1;

		// Near home: the piece snaps into place, and an edge piece is locked and moved to the
		// front so it draws underneath. Pieces that fit, locked ones included, are snapped home
		// and merged in. If none fit, the snapped piece itself is returned, so a move near home
		// always counts as correct.
		if (activePuzzlePiece.isNearHome()) {
			activePuzzlePiece.snapToHome();
			if (activePuzzlePiece.isEdge()) {
				activePuzzlePiece.setLocked(true);
				pieces.remove(activePuzzlePiece);
				pieces.add(0, activePuzzlePiece);
			}

			// Walks downward so that `pieces.remove(i)` never shifts an entry still to be visited.
			for (int i = lastItem; i >= 0; i--) {
				PuzzlePiece currentPuzzlePiece = (PuzzlePiece) pieces.get(i);
				if (currentPuzzlePiece == activePuzzlePiece) continue;
				if (mergedPuzzlePiece == null) {
					if (activePuzzlePiece.canConnectTo(currentPuzzlePiece)) {
						currentPuzzlePiece.snapToHome();
						mergedPuzzlePiece = PuzzlePieceBuilder.mergePuzzlePieces(getContext(), activePuzzlePiece, currentPuzzlePiece, true);
						pieces.remove(i);
					}
				} else {
					if (mergedPuzzlePiece.canConnectTo(currentPuzzlePiece)) {
						currentPuzzlePiece.snapToHome();
						mergedPuzzlePiece = PuzzlePieceBuilder.mergePuzzlePieces(getContext(), mergedPuzzlePiece, currentPuzzlePiece, true);
						pieces.remove(i);
					}
				}
			}
			if (mergedPuzzlePiece == null)
				return activePuzzlePiece;
			else {
				pieces.remove(activePuzzlePiece);
				// A locked result goes to the front, below the loose pieces; an unlocked one goes
				// to the end, on top.
				if (mergedPuzzlePiece.isLocked()) {
					pieces.add(0, mergedPuzzlePiece);
				} else {
					pieces.add(mergedPuzzlePiece);
				}

				return mergedPuzzlePiece;
			}
		} else { // check for merges
			for (int i = pieces.size() -1; i >= 0; i--) {
				PuzzlePiece currentPuzzlePiece = (PuzzlePiece) pieces.get(i);
				if (currentPuzzlePiece.isLocked()) continue;
				if (currentPuzzlePiece == activePuzzlePiece) continue;

				if (mergedPuzzlePiece == null) {
					if (activePuzzlePiece.canConnectTo(currentPuzzlePiece)) {
						activePuzzlePiece.alignTo(currentPuzzlePiece);
						mergedPuzzlePiece = PuzzlePieceBuilder.mergePuzzlePieces(getContext(), activePuzzlePiece, currentPuzzlePiece, true);
						pieces.remove(i);
					}
				} else {
					if (mergedPuzzlePiece.canConnectTo(currentPuzzlePiece)) {
						mergedPuzzlePiece.alignTo(currentPuzzlePiece);
						mergedPuzzlePiece = PuzzlePieceBuilder.mergePuzzlePieces(getContext(), mergedPuzzlePiece, currentPuzzlePiece, true);
						pieces.remove(i);
					}
				}
			}
			if (mergedPuzzlePiece != null) {
				pieces.remove(activePuzzlePiece);
				pieces.add(mergedPuzzlePiece);
			}

			return mergedPuzzlePiece;

		}
	}

	@Override
	public boolean onContainerDrop(DragContainer.DropInfo dropInfo) {
		try {
			final int draggingAction = dropInfo.getAction();

			PuzzlePiece puzzlePiece = dropInfo.getPiece();
			if (puzzlePiece == null) return false;

			switch (draggingAction) {
				case DragEvent.ACTION_DRAG_STARTED:
				case DragEvent.ACTION_DRAG_ENTERED:
				case DragEvent.ACTION_DRAG_LOCATION:
				case DragEvent.ACTION_DRAG_EXITED:
				case DragEvent.ACTION_DRAG_ENDED:
					return true;
				case DragEvent.ACTION_DROP:
					return activePuzzlePieceDragEnd(puzzlePiece);
			}
		} catch (Exception e) {
			AppUtility.logException(e);
		}
		return false;
	}

	public interface MistakeListener {
		boolean onIncorrectPlacement(PuzzlePiece puzzlePiece, int incorrectCount, int correctCount, boolean rotating);

		void onRotationMistakes(int incorrectRotations);
	}

	/**
	 * Must run before the board is used. `random` is stored as the variant name and so becomes
	 * part of the save path. The method also starts the play timer and the background music
	 * through `startGame`.
	 */
	public void initBoard(DragContainer dragContainer, String puzzleName, String imagePath, String random, Rect targetRect, Rect piecesRect, boolean rotating, MistakeListener mistakeListener) {
		AppUtility.logInfo(_tag, "init");

		this.dragContainer = dragContainer;
		this.puzzleName = puzzleName;
		this.imagePath = imagePath;
		this.variantName = random;
		this.modified = false;

		this.rotating = rotating;
		// Converts 5dp to pixels for this screen; at a density of 3 that is 15 px.
		dragSlop = AppUtility.dpToPx(getContext(),5);

		this.mistakeListener = mistakeListener;

		setOnDragListener(this);
		setOnClickListener(this);
		setLongClickable(true);
		setOnLongClickListener(this);
		setBoardRects(targetRect,piecesRect);

		startGame();
	}

	@Override
	public boolean onDrag(View view, DragEvent dragEvent) {
		try {
			final int draggingAction = dragEvent.getAction();
			final Object localState = dragEvent.getLocalState();
			if (!(localState instanceof PuzzlePiece)) return false;
			PuzzlePiece activePuzzlePiece = (PuzzlePiece) localState;

			switch (draggingAction) {

				case DragEvent.ACTION_DRAG_STARTED:
				case DragEvent.ACTION_DRAG_ENTERED:
				case DragEvent.ACTION_DRAG_LOCATION:
				case DragEvent.ACTION_DRAG_EXITED:
				case DragEvent.ACTION_DRAG_ENDED:
					return true;
				case DragEvent.ACTION_DROP:
					return activePuzzlePieceDragEnd(activePuzzlePiece);

			}
		} catch (Exception e) {
			AppUtility.logException(e);
		}
		return false;
	}


	/**
	 * Puts pieces back on the board at spawn points and animates each one in from the given edge
	 * over a random 100 to 450 ms. Nothing happens when the board or the new list is null or
	 * empty.
	 */
	public void importPieces(ArrayList newPieces, Rect spawnRect, LabelSide labelSide) {


		if (pieces == null || newPieces == null || newPieces.size() <= 0) return;


		this.playSound(50, "puzzle_inventory_import");
		Rect targetRect = new Rect(this.targetRect.left, this.targetRect.top, this.targetRect.right, this.targetRect.bottom);
		// Shrinks a copy of the target by 1/20 of its size on each side; for example, 1000x800
		// becomes 900x720.
		targetRect.inset(targetRect.width() / 20, targetRect.height() / 20);
		Rect spawnRectBase, supawnExclusionRect;
		// If the spawn area hides that core of the target, pieces spawn across the whole board
		// around a central exclusion zone inset by 1/6, and the zoom is reset. Otherwise they
		// spawn anywhere inside the spawn area, using an empty exclusion zone.
		if (spawnRect.contains(targetRect)) {
			// board will be covered, use full size
			spawnRectBase = new Rect(0, 0, boardRect.width(), boardRect.height());
			supawnExclusionRect = new Rect(0, 0, boardRect.width(), boardRect.height());
			supawnExclusionRect.inset(boardRect.width()/6, boardRect.height()/6);
			if (zoomLayout != null) zoomLayout.resetZoom(true);

		} else {
			// board visible, use spawn delta
			spawnRectBase = new Rect(spawnRect.left, spawnRect.top, spawnRect.right, spawnRect.bottom);
			supawnExclusionRect = new Rect();

		}
		int ordPos = 0;
		for (Object object : newPieces) {
			// place item
			PuzzlePiece centerPiece = (PuzzlePiece) object;
			int size = Math.max(centerPiece.getWidth2(), centerPiece.getHeight2());
			// Cycles the section number through 1..10: the 10th piece gets 10 and the 11th starts
			// again at 1.
			if (ordPos >= 10)
				ordPos = 1;
			else
				ordPos++;
			Point spawnPoint = computeSpawnPoint(spawnRectBase,supawnExclusionRect, size, ordPos);
			centerPiece.setLeft(spawnPoint.x);
			centerPiece.setTop(spawnPoint.y);
			centerPiece.drop(spawnPoint.x, spawnPoint.y);
			// animate item
			int x =  labelSide == LabelSide.LEFT ? 0 : boardRect.width(); // left or right
			int y = (int) Math.round(Math.random() * boardRect.height());

			if(labelSide == LabelSide.BOTTOM) {
				x= (int) Math.round(Math.random() * boardRect.width());
				y = boardRect.height();
			}

			centerPiece.animateShift((int) (Math.round(Math.random() * 350) + 100), x, y, true);

			pieces.add(centerPiece);
		}

		invalidate();
	}


	/**
	 * Picks a random top-left point for a piece of `size` px in `rect`, outside `exclusionRect`
	 * when that zone is not empty. `spawnLimit` is half the smaller margin. For example, a
	 * 1200x900 rect with an 800x600 zone has margins of 400 and 300, so the limit is 150, and a
	 * 200 px piece is treated as 112.
	 */
	private Point computeSpawnPoint(Rect rect,Rect exclusionRect ,  int size, int section) {
		int spawnLimit = Math.min(rect.width() - exclusionRect.width(), rect.height() - exclusionRect.height())/2 ;
		if (size > spawnLimit)
			size = 3*spawnLimit/4;


		int x = 0;
		int y = 0;
		if(exclusionRect.width()>1) {
			// sections cycle through left, right, top and bottom of the exclusion rect
			switch (section) {
				case 1:
				case 5:
				case 9:
					x = randomInRange(rect.left, exclusionRect.left - size / 2);
					y = randomInRange(rect.top, rect.bottom - size);
					break;
				case 2:
				case 6:
				case 10:
					x = randomInRange(exclusionRect.right - size / 2, rect.right - size);
					y = randomInRange(rect.top, rect.bottom - size);
					break;
				case 3:
				case 7:
					x = randomInRange(exclusionRect.left - size / 2, exclusionRect.right - size / 2);
					y = randomInRange(rect.top, exclusionRect.top - size / 2);
					break;
				case 4:
				case 8:
					x = randomInRange(exclusionRect.left - size / 2, exclusionRect.right - size / 2);
					y = randomInRange(exclusionRect.bottom - size / 2, rect.bottom - size);
					break;
			}
		}else { 	// no target
			x = randomInRange(rect.left, rect.right - size);
			y = randomInRange(rect.top , rect.bottom - size);
		}
		return new Point(x, y);
	}

	/**
	 * Result lies in [min, max), truncated toward min; reversed bounds still give a value between
	 * them.
	 */
	private int randomInRange(int min, int max) {
		return (int) (min + (Math.random() * (max - min)));
	}

	/**
	 * Plays a named sound effect after `delay` ms through the shared SoundManager.
	 */
	private void playSound(long delay, String soundFile) {
		SoundManager.getInstance(getContext()).playEffect(soundFile, delay);
	}

	/**
	 * Clears the record of the last wrong piece, plays the join effect, counts the success, and
	 * resets the wrong-drop streak. In rotating mode it also resets the rotation-mistake count.
	 */
	final void acknowledgeCorrectlyPlacedPiece(PuzzlePiece mergedItem, PuzzlePiece activePuzzlePiece) {
		lastIncorrectIds = "";
		AppUtility.logDebug(_tag, "acknowledgeCorrectlyPlacedPiece " + describePiece(mergedItem));
		mergedItem.fadeInPlain(400, activePuzzlePiece);

		this.playSound(50, "puzzle_piece_connect_1");
		correctCount += 1;
		incorrectStreak = 0;
		if (rotating) incorrectRotations = 0;

	}

	private boolean isValidPosition(int x, int y) {
		if (x < 0 || y < 0) return false;
		return true;
	}

	/**
	 * True if the drop is accepted, false to decline it.
	 */
	private boolean activePuzzlePieceDragEnd(PuzzlePiece activePuzzlePiece) {
		boolean droppedIn = true;
		int x = activePuzzlePiece.getLeft();
		int y = activePuzzlePiece.getTop();

		if (pieces == null || !isValidPosition(x, y)) {
			// dropped outside of the board
			AppUtility.logDebug(_tag, "activePuzzlePieceDragEnd OUT");
			droppedIn = false;

		} else {
			PuzzlePieceBuilder.initCanvasDensity(activePuzzlePiece);
			AppUtility.logDebug(_tag, "activePuzzlePieceDragEnd IN " + describePiece(activePuzzlePiece));
			modified = true;
			if (containsDuplicate(activePuzzlePiece)) {
				AppUtility.logDebug(_tag, "activePuzzlePieceDragEnd ignored duplicated item");
				return true;
			}
			pieces.add(activePuzzlePiece);
			activePuzzlePiece.drop(x, y);
			PuzzlePiece mergedPuzzlePiece = this.mergePieces(activePuzzlePiece);


			if (mergedPuzzlePiece != null) {
				acknowledgeCorrectlyPlacedPiece(mergedPuzzlePiece, activePuzzlePiece);
				checkCompletion();
			} else {
				acknowledgeIncorrectlyPlacedPiece(activePuzzlePiece);
			}
			lastHighlightTime = new Date().getTime();

			maybeRequestSave(10);


		}
		this.invalidate();
	return droppedIn;	
		}

	final void checkCompletion() {
		if(completeListener!=null && isCompletionCandidate()) completeListener.onCompletionCandidate();
	}

	/**
	 * The counter is shared by all callers, even though each passes its own period (10 for drops,
	 * 250 for random moves). A save is requested when the count reaches a multiple of the period
	 * while pieces remain, and the count then restarts.
	 */
	private void maybeRequestSave(int saveEvery) {
		if (saveRequestListener == null) return;
		if (pieces == null) return;
		moveCounter += 1;

		if (pieces.size() > 0 && moveCounter % saveEvery == 0) {
			moveCounter = 0;
			saveRequestListener.onSaveRequested();

		}
	}

	/**
	 * Remembers the ids of the wrong piece and extends the streak. In rotating mode, a piece that
	 * is still turned counts as a rotation mistake. If that mistake triggers the rotation help,
	 * the general help is skipped this time.
	 */
	private void acknowledgeIncorrectlyPlacedPiece(PuzzlePiece activePuzzlePiece) {
		lastIncorrectIds = activePuzzlePiece.getIds();
		long sec = new Date().getTime();
		this.playSound(0, "puzzle_piece_put");
		AppUtility.logDebug(_tag, "acknowledgeIncorrectlyPlacedPiece " + String.valueOf((new Date().getTime() - sec)));
		incorrectStreak++;
		if (rotating) {
			if (activePuzzlePiece.getAngle() != 0) {

				incorrectRotations++;
				if( maybeShowRotationHelp()) return;

			}
		}
		maybeShowMistakeHelp(activePuzzlePiece);
	}

	private void maybeShowMistakeHelp(PuzzlePiece activePuzzlePiece) {
		long now = new Date().getTime();
		// Needs at least 3 wrong drops in a row and more than 10 s since the last help. The
		// listener's return value says whether help was shown; only then do the timer and streak
		// reset, so a declined offer is made again on the next miss.
		if (incorrectStreak >= 3 && (now - lastHelpTime) > 10000) {
			if (mistakeListener == null) return;

			if(mistakeListener.onIncorrectPlacement(activePuzzlePiece, incorrectStreak, correctCount, rotating)) {
				lastHelpTime = new Date().getTime();
				incorrectStreak = 0;
			}
		}
	}

	private boolean maybeShowRotationHelp() {
		// Fires at most once, because `mistakeHelpShown` is never cleared here. It needs 9
		// rotation mistakes and no rotation done by `rotatePiece`.
		if (rotating && !mistakeHelpShown && incorrectRotations >= 9 && !justRotated) {
			if (mistakeListener == null) return false;
			mistakeHelpShown = true;
			mistakeListener.onRotationMistakes(incorrectRotations);
			return true;
		}
		return false;
	}

	/**
	 * Drawing and touch handling need both rectangles and the list.
	 */
	private boolean isReady() {
		return (boardRect != null) & (targetRect != null) & (pieces != null);
	}

	/**
	 * Draws the border, then the preview image, then the pieces in list order, so later entries
	 * appear on top. It keeps calling `invalidate` while any fade or shift is running, which
	 * drives those animations frame by frame.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);


			if (isReady()) {

				if (borderPaint != null) canvas.drawRect(targetRect, borderPaint);

				boolean dataModified = false;


				if (hasBoardBitmap()) {
					dataModified = isFadingOut() || isFading() ;
					drawFade(canvas);
				}

				for (int i = 0; i < pieces.size(); i++) {
					PuzzlePiece currentPuzzlePiece = (PuzzlePiece) pieces.get(i);

					// The flag builds up across the loop, so once any earlier piece is animating,
					// later locked pieces keep their alpha bitmaps for this frame.
					dataModified |= (currentPuzzlePiece.isShifting()) | currentPuzzlePiece.isFadingIn() | currentPuzzlePiece.isFadingOut();
					if(currentPuzzlePiece.isLocked() && !dataModified)
						currentPuzzlePiece.releaseAlphaBitmap(true);
					currentPuzzlePiece.draw(canvas, currentPuzzlePiece.getLeft(), currentPuzzlePiece.getTop());

				}
				if (dataModified) invalidate();
			}
		} catch (Exception e) {
			AppUtility.logException(e);
		}
	}

	/**
	 * Random-move helper for `runRandomMoves`. It ignores bad indices, locked pieces and nested
	 * calls. It drops the piece, then tries to merge it; if nothing joins in rotating mode, the
	 * piece is turned a quarter without sound.
	 */
	private void movePieceTo(int index, int targetX,int targetY) {
		if (index < 0 || index >= pieces.size()) return;
		PuzzlePiece targetPiece = ((PuzzlePiece) pieces.get(index));
		if (targetPiece.isLocked() || placingPiece) return;
		placingPiece = true;
		modified = true;

		targetPiece.setLeft(targetY);
		targetPiece.setTop(targetX);
		targetPiece.drop(targetX, targetY);
		PuzzlePiece mergedPuzzlePiece = this.mergePieces(targetPiece);


		if (mergedPuzzlePiece != null) {
			acknowledgeCorrectlyPlacedPiece(mergedPuzzlePiece, targetPiece);
			checkCompletion();
		} else {
			if (rotating) this.rotatePiece(((PuzzlePiece) pieces.get(index)), false);
		}
		maybeRequestSave(250);
		invalidate();
		placingPiece = false;
	}

	/**
	 * Fades from fully opaque to `targetAlpha` over `delay` ms. Sampling once right after `start`
	 * records the start time and fills the transformation before the first draw.
	 */
	private void fadeTo(long delay, float targetAlpha) {
		if (fadeTransform == null) fadeTransform = new Transformation();

		fadeAnimation = new AlphaAnimation(1f, targetAlpha);
		fadeAnimation.setDuration(delay);
		fadeAnimation.start();
		fadeAnimation.getTransformation(java.lang.System.currentTimeMillis(), fadeTransform);
	}

	private void fadeOut(long delay) {
		if (fadeOutTransform == null) fadeOutTransform = new Transformation();

		float targetAlpha = 0;
		fadeOutAnimation = new AlphaAnimation(1f, targetAlpha);
		fadeOutAnimation.setDuration(delay);
		fadeOutAnimation.start();
		fadeOutAnimation.getTransformation(java.lang.System.currentTimeMillis(), fadeOutTransform);
	}

	/**
	 * Draws the preview at the current alpha of the running fade. Values below 50 (fade-out) or
	 * below 20 (fade) become 0, values above 225 are capped at 225, and 0 cancels the animation.
	 * For example, a fade-out at 0.18 gives 45, which becomes 0, so the preview is recycled after
	 * this draw. With no fade running, the alpha last set on `previewPaint` is used.
	 */
	private void drawFade(Canvas canvas) {
		if (boardBitmap == null || boardBitmap.isRecycled()) return;
		if (isFadingOut()) {
			fadeOutAnimation.getTransformation(java.lang.System.currentTimeMillis(), fadeOutTransform);

			int alpha = (int) (fadeOutTransform.getAlpha() * 255);
			if (alpha < 50) alpha = 0;
			if (alpha > 225) alpha = 225;
			if (alpha == 0) fadeOutAnimation.cancel();
			previewPaint.setAlpha(alpha);
		} else if (isFading()) {
			fadeAnimation.getTransformation(java.lang.System.currentTimeMillis(), fadeTransform);

			int alpha = (int) (fadeTransform.getAlpha() * 255);
			if (alpha < 20) alpha = 0;
			if (alpha > 225) alpha = 225;
			if (alpha == 0) fadeAnimation.cancel();
			previewPaint.setAlpha(alpha);
		}
		canvas.drawBitmap(boardBitmap, bitmapSrcRect, bitmapDstRect, previewPaint);
		if(previewPaint.getAlpha()==0) 
			fadeOutBoardBitmap(0);
		
	}

	public boolean hasBoardBitmap() {
		return boardBitmap != null ;
	}

	/**
	 * Makes sure a laid-out view has a list, so that `isReady` can pass before any pieces are
	 * loaded.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		if (pieces == null) pieces = new ArrayList();
	}

	@Override
	public boolean onLongClick(View v) {
		if (pressedIndex > -1 && pieces != null) {
			int x = (int) touchX;
			int y = (int) touchY;
			int idx = findPieceAt(x, y, pressedIndex, false);
			if (idx > -1) {
				AppUtility.logDebug(_tag, "onLongClick");
				pieces.add(pieces.remove(idx));
				pressedIndex = this.pieces.size() - 1;
				playSound(0, "puzzle_piece_put");
				invalidate();
				return true;
			}
		}
		return false;

	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Calling the base class keeps click and long-click detection working, which `onClick`
			// and `onLongClick` need.
			super.onTouchEvent(event);
			if (!isReady()) return false;

			float moveX, moveY;
			// Distance from the previous touch point, measured before the touch point is updated
			// below.
			moveX = event.getX() - touchX;
			moveY = event.getY() - touchY;


			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
				case MotionEvent.ACTION_DOWN:

					// A second touch-down within 3 slops of the last one and within 300 ms counts
					// as a double tap. It flashes a locked piece and returns without updating the
					// stored touch point or time.
					if (Math.max(Math.abs(moveX), Math.abs(moveY)) < dragSlop * 3) {
						if ((new Date().getTime() - lastTapTime) < 300) {
							onTapFlash();
							return false;
						}
					}

					touchX = event.getX();
					touchY = event.getY();

					dragging = false;
					lastTapTime = new Date().getTime();
					activePointerId = event.getPointerId(0);
					pressedIndex = findPieceAt((int) touchX, (int) touchY, -1, false);

					// -2 means only a type-2 hit was found; it toggles the zoom instead of picking
					// up a piece.
					if (pressedIndex == -2) {
						pressedIndex = -1;
						if (zoomEnabled && zoomLayout != null) {
							zoomLayout.toggleZoom();
						}
						return false;
					}
					// Claims the gesture only when a loose piece is under the finger, so later
					// move events arrive only in that case.
					return pressedIndex > -1;
				case MotionEvent.ACTION_UP:
					activePointerId = MotionEvent.INVALID_POINTER_ID;
					return false;
				case MotionEvent.ACTION_CANCEL:
					activePointerId = MotionEvent.INVALID_POINTER_ID;
					return false;
				case MotionEvent.ACTION_MOVE:
					if (!dragging) { // press and slide
						if (pressedIndex > -1 && pressedIndex < pieces.size()) {

							// A drag starts once the finger moves more than the slop along either
							// axis.
							this.dragging |= Math.abs(moveX) > dragSlop;

							this.dragging |= Math.abs(moveY) > dragSlop;
							if (dragging) {
								final PuzzlePiece progress = ((PuzzlePiece) pieces.get(pressedIndex) );
								int oldX = progress.getDragOffsetX();
								int oldY = progress.getDragOffsetY();


								// The drag offset is set to the touch-down point before the piece
								// is handed to the drag container. If the container refuses, the
								// old offset is restored. If it accepts, the piece leaves the list
								// until a drop adds it back.
								progress.setDragOffset((int) touchX, (int) touchY);
								if (dragContainer.startPieceDrag(this, null, progress, 0, "b", activePointerId)) {
									this.pieces.remove(pressedIndex);
									pressedIndex = -1;
									AppUtility.logDebug(_tag, "item drag start");
									invalidate();
									return true;
								} else {
									progress.setDragOffset(oldX, oldY);
								}
							}
						}
						break;
					}
					return false;
			}
		} catch (Exception e) {
			AppUtility.logException(e);
		}
		return false;
	}


	/**
	 * Double-tap action: flashes the locked piece under the finger unless hints were turned off
	 * with `disableHints`.
	 */
	private void onTapFlash() {
		// tap to flash
		if (hintEnabled)
			flashLockedPiece(1000);
	}

	@Override
	public void onClick(View v) {
		if (pressedIndex <= -1 || !rotating) return;
		if(pieces == null || pressedIndex>=pieces.size()) return;

			PuzzlePiece currentPuzzlePiece = (PuzzlePiece) pieces.get(pressedIndex);
		if (currentPuzzlePiece.isLocked()) return;

			AppUtility.logDebug(_tag, "onClick");
			rotatePiece(currentPuzzlePiece, true);

	}

	/**
	 * Turns an unlocked piece a quarter and tries to merge it at the new angle. A failed merge
	 * after a turn is not counted as a mistake.
	 */
	private void rotatePiece(PuzzlePiece targetPuzzlePiece, boolean userAction) {
		if (targetPuzzlePiece == null) return;
		if (!rotating) return;
		if (targetPuzzlePiece.isLocked()) return;

		justRotated = true;
		targetPuzzlePiece.rotateQuarter();
			this.playSound(0, userAction ? "puzzle_piece_rotate" : "no_sound");
		PuzzlePiece mergedPuzzlePiece = this.mergePieces(targetPuzzlePiece);
		if (mergedPuzzlePiece != null) {
			acknowledgeCorrectlyPlacedPiece(mergedPuzzlePiece, targetPuzzlePiece);
			checkCompletion();
		}
		this.invalidate();
	}

	public String getLastIncorrectlyPlacedPuzzlePieceIds() {
		return lastIncorrectIds;
	}

	/**
	 * Finds the board piece whose ids match the last wrong drop. It is returned only while it is
	 * still loose and not near home; the first match ends the search either way.
	 */
	public PuzzlePiece getLastIncorrectlyPlacedPuzzlePiece() {
		if (pieces == null || lastIncorrectIds == null || lastIncorrectIds == "") return null;
		AppUtility.logInfo(_tag, "getLastIncorrectPuzzlePiece");
		for (Object object : pieces) {

			PuzzlePiece puzzlePiece = ((PuzzlePiece) object);
			if (puzzlePiece.getIds().equalsIgnoreCase(lastIncorrectIds)) {
				if (puzzlePiece.isLocked() || puzzlePiece.isNearHome()) {
					AppUtility.logInfo(_tag, "lastIncorrectPuzzlePiece is in place");
				} else {
					AppUtility.logInfo(_tag, "lastIncorrectPuzzlePiece found");
					return puzzlePiece;
				}
				return null;
			}
		}
		return null;
	}
	/**
	 * Returns the topmost piece that is loose and not near home. With `inVisibleArea` set and a
	 * zoom layout present, the piece's extent center must also be visible.
	 */
	private PuzzlePiece findLastLoosePiece(boolean inVisibleArea) {
		if (pieces != null) {
			AppUtility.logInfo(_tag, "getLastLoosePuzzlePieceInRect");
			for (int i = pieces.size() - 1; i >= 0; i--) {

				PuzzlePiece puzzlePiece = ((PuzzlePiece) pieces.get(i));
				if (puzzlePiece.isLocked() || puzzlePiece.isNearHome()) continue;
				if (!inVisibleArea || zoomLayout == null) {
					AppUtility.logInfo(_tag, "lastLoosePuzzlePiece found " + inVisibleArea);
					return puzzlePiece;
				}
				Rect extent = puzzlePiece.getExtent();
				if (extent != null && zoomLayout.isPointVisible(extent.centerX(), extent.centerY())) {
					AppUtility.logInfo(_tag, "lastLoosePuzzlePiece found " + inVisibleArea);
					return puzzlePiece;
				}

			}
		}
		return null;
	}
	public PuzzlePiece getLastLoosePuzzlePieceInPlayArea( ) {
		AppUtility.logInfo(_tag, "getLastLoosePuzzlePieceInPlayArea");
		return findLastLoosePiece(false);
	}
	public PuzzlePiece getLastLoosePuzzlePieceInVisibleArea( ) {
		AppUtility.logInfo(_tag, "getLastLoosePuzzlePieceInVisibleArea");
		return findLastLoosePiece(true);
	}
	
	/**
	 * Moves a loose piece that is on the board to its home position, animating the shift from
	 * where it was. The callback gets TRUE when `mergePieces` returns a piece 50 ms after the
	 * animation ends, and FALSE in every other case, including locked, unknown or null pieces.
	 */
	public void placePieceInCorrectPlace(PuzzlePiece item, final int moveDelay, boolean adjustZoom, final ValueCallback callback) {
		if (pieces == null || item==null) {
			if (callback != null) callback.onValue(Boolean.FALSE);
			return;
		}

		AppUtility.logInfo(_tag, "placePuzzlePieceInCorrectPlace");
		for (Object piece : pieces) {
			if (!piece.equals(item)) continue;
			if (item.isLocked()) break;
			Rect extent = item.getExtent();
			if (extent == null) {
				if (callback != null) callback.onValue(Boolean.FALSE);
				return;
			}
			final PuzzlePiece currentItem = item;
			int duration = moveDelay;
			// When the piece is off screen, the view zooms out and the move takes 150 ms longer.
			if (adjustZoom && zoomLayout != null) {
				if (!zoomLayout.isRectVisible(extent)) {
		    	   zoomLayout.zoomOut(true);
				   duration += 150;
		    	}
	
			}

			final float fromX = currentItem.getLeft();
			final float fromY = currentItem.getTop();

			currentItem.resetRotation();
			final int toX = currentItem.getHomeLeft();
			final int toY = currentItem.getHomeTop();

			// The piece's position changes to home at once; the animation only shows the trip from
			// the old spot.
			currentItem.setLeft(toX);
			currentItem.setTop(toY);
			currentItem.drop(toX, toY);

			int xDelt = Math.abs((int) fromX - toX);
			int yDelt = Math.abs((int) fromY - toY);
			int distance = (int) Math.sqrt((xDelt * xDelt) + (yDelt * yDelt));
			// Scales the duration by distance against a third of the target's geometric-mean side.
			// For example, a 900x400 target gives 200; with a duration of 300, a 100 px trip gives
			// 150, which is raised to 300, and a 500 px trip gives 750, which is capped at 600.
			int maxDiag = (int) (Math.sqrt((targetRect.width() * targetRect.height())) / 3);
			int adjDistance = Math.round(distance * duration / maxDiag);
			int max = 2 * duration;
			int min = duration;

			adjDistance = Math.min(adjDistance, max); // cap max delay between shifts
			adjDistance = Math.max(adjDistance, min); // min delay

			currentItem.animateShiftWithListener(adjDistance, fromX, fromY, true, new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					postDelayed(new Runnable() {

						@Override
						public void run() {
							PuzzlePiece mergedPuzzlePiece = mergePieces(currentItem);
							if (mergedPuzzlePiece != null) {
								lastHighlightTime = new Date().getTime();
								acknowledgeCorrectlyPlacedPiece(mergedPuzzlePiece, currentItem);
								checkCompletion();
								invalidate();
								if (callback != null) callback.onValue(Boolean.TRUE);
							} else {
								invalidate();
								if (callback != null) callback.onValue(Boolean.FALSE);
							}
						}
					}, 50);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {

				}
			});

			invalidate();
			return;
		}
		if (callback != null) callback.onValue(Boolean.FALSE);
	}

	/**
	 * A piece already on the board is placed directly. A new piece first enters from the given
	 * edge, then is added and animated home.
	 */
	public void placeNewPieceInCorrectPlace(PuzzlePiece item, LabelSide toLeft, final int moveDelay, final ValueCallback callback) {
		if (pieces == null || item==null) {
			if (callback != null) callback.onValue(Boolean.FALSE);
			return;
		}

		AppUtility.logInfo(_tag, "placeNewPuzzlePieceInCorrectPlace");
		for (Object piece : pieces) {
			if (!piece.equals(item)) continue;
			placePieceInCorrectPlace(item, moveDelay, true, callback);
			return;
		}
		// x is 0 for LEFT and the right edge otherwise. y is random in the top quarter unless the
		// piece's own top already lies inside the board. BOTTOM instead uses the bottom edge and a
		// random x in the left quarter, keeping the piece's own left when it lies inside the
		// board.
		int fromX = toLeft==LabelSide.LEFT ? 0 : boardRect.width(); // left or right
		int fromY = (int) Math.round(Math.random() * boardRect.height() / 4.0);


		if (item.getTop() > 0 && item.getTop() < boardRect.height())
			fromY = item.getTop();

		if(toLeft==LabelSide.BOTTOM) {
			fromX = (int) Math.round(Math.random() * boardRect.width() / 4.0);
			fromY = boardRect.height();

			if (item.getLeft() > 0 && item.getLeft() < boardRect.width())
				fromX= item.getLeft();
		}

		item.setLeft(fromX);
		item.setTop(fromY);
		item.drop(fromX, fromY);
		pieces.add(item);
		placePieceInCorrectPlace(item, moveDelay, true, callback);

	}
	
	/**
	 * Sets the view background from an image file, optionally tiled. Errors are only logged and
	 * leave the background unchanged.
	 */
	public void setBoardBackgroundImage(String path, boolean tiled) {
		BitmapDrawable bitmapDrawable;
		try {
			int[] wh = AppUtility.getImageSizeAndSample(getContext(), path, targetRect.width(), targetRect.height());
			int sampleSize = wh[0];

			// Heavier downsampling on weaker devices. On low memory, sample sizes under 8 become
			// max(s*4, 8), so 1 gives 8 and 3 gives 12. On mid memory, sizes under 4 become
			// max(s*2, 4), so 3 gives 6. On other devices only tiled images are raised to at least
			// 4.
			if (AppUtility.isLowMemoryDevice())
				sampleSize = sampleSize < 8 ? Math.max(sampleSize * 4, 8) : sampleSize;
			else if (AppUtility.isMidMemoryDevice())
				sampleSize = sampleSize < 4 ? Math.max(sampleSize * 2, 4) : sampleSize;
			else {
				if (tiled) sampleSize = Math.max(sampleSize, 4);
			}
			if (tiled) {
				bitmapDrawable = new BitmapDrawable(getResources(), AppUtility.loadBitmap(getContext(), path, sampleSize, Bitmap.Config.ARGB_8888));
				bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			} else
				bitmapDrawable = new BitmapDrawable(getResources(), AppUtility.loadBitmap(getContext(), path, sampleSize, Bitmap.Config.ARGB_8888));


			setBackground(bitmapDrawable);

		} catch (Exception e) {
			AppUtility.logDebug(_tag, "setBoardBackgroundImage -> " + e.getMessage());
		}
	}
	
	/**
	 * Keeps the given Rect objects themselves. A border paint (a 4dp, semi-transparent white
	 * stroke) is created only when the board and target sizes differ.
	 */
	private void setBoardRects(Rect boardRecArea, Rect targetRectArea) {
	    boardRect = boardRecArea;
	    targetRect = targetRectArea;

		if ( (boardRect.width() != targetRect.width()) || (boardRect.height() != targetRect.height())) {
			int borderWidth = AppUtility.dpToPx(getContext(), 4);
			borderPaint = new Paint();
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(Color.argb(100, 255, 255, 255));
			borderPaint.setAntiAlias(false);
			borderPaint.setStyle(Paint.Style.STROKE);
		}
		updateScreenWidthType();

	}

	/**
	 * Classifies the screen width only while the stored setting is still UNKNOWN, then saves that
	 * class; later calls just report the stored class to analytics. The extra board width as a
	 * percentage gives WIDEST at 60 or more, WIDER at 40, WIDE at 20 and OKAY below that. With no
	 * extra width the class is COMPACT.
	 */
	private void updateScreenWidthType() {
		// set screen type
		try {

			SettingManager settingManager = SettingManager.getInstance(getContext());

			ScreenWidthClass lastScreenWidthType = ScreenWidthClass.UNKNOWN;
			ScreenWidthClass widthType = ScreenWidthClass.parseOrUnknown(settingManager.getString("currentScreenWidthType", lastScreenWidthType.toString()));
			if (widthType.equalsLabel(lastScreenWidthType)) {

				if (boardRect.width() > targetRect.width()) {
					int overPCT = AppUtility.pxToPercent(getContext(), boardRect.width() - targetRect.width());
					if (overPCT >= 60)
						widthType = ScreenWidthClass.WIDEST;
					else if (overPCT >= 40)
						widthType = ScreenWidthClass.WIDER;
					else if (overPCT >= 20)
						widthType = ScreenWidthClass.WIDE;
					else
						widthType = ScreenWidthClass.OKAY;
				} else {
					widthType = ScreenWidthClass.COMPACT;
				}

       			SettingManager.getInstance(getContext()).putValue("currentScreenWidthType", widthType.toString());
				AppUtility.setAnalyticsProperty(getContext(), "SCREEN_WIDTH_TYPE", widthType.toString());
			} else {
				AppUtility.setAnalyticsProperty(getContext(), "SCREEN_WIDTH_TYPE", widthType.toString());
			}

		} catch (Exception e) {
			AppUtility.logException(e);
		}

	}

	/**
	 * Releases every piece and the preview, drops the listener, background and zoom layout, and
	 * resets the shared canvas density. Afterwards the list is null, so `isReady` fails and
	 * nothing is drawn.
	 */
	public void dispose() {
		AppUtility.logInfo(_tag, "dispose");
		if (pieces != null) {
			for (int i = 0; i < pieces.size(); i++) {
				((PuzzlePiece) pieces.get(i)).release(true);
			}
			pieces.clear();
			pieces = null;
		}


		if (boardBitmap != null) {
			boardBitmap.recycle();
			boardBitmap = null;
		}
		mistakeListener = null;
		this.setBackground(null);
		zoomLayout = null;
		PuzzlePieceBuilder.resetCanvasDensity();
	}

	public void disableHints() {
		this.hintEnabled = false;
	}
	
	/**
	 * Banks the elapsed play time before zeroing the start, stops the music, and ends any
	 * random-move loop; `startGame` resumes the clock.
	 */
	public void pauseGame()	{
		stopBackgroundMusic(null);
		updatePlayDuration();
		playStartTime = 0;
		stopRequested = true;
	}

	/**
	 * Posts one random move to `rHandler` every 20 ms until a single piece remains or `pauseGame`
	 * sets the stop flag. The loop reads the list size on the calling thread while the moves run
	 * on the handler's thread. The move log is written before and after the loop.
	 */
	public void runRandomMoves(Handler rHandler, final boolean saveMoves) throws InterruptedException {
		if (pieces == null || pieces.size() <= 0) return;
		stopRequested = false;
		placingPiece = false;
		saveRandomMovesToPrefs();
		while (pieces.size() > 1){
			if(stopRequested) break;
			rHandler.post(new Runnable() {
				@Override
				public void run() {
					if (pieces == null) return;
					// Rounding random*(n-1) gives an index in 0..n-1.
					int index = (int) Math.round(Math.random() * (pieces.size() - 1));
					int rX = (int) Math.round(Math.random() * boardRect.width());
					int rY = (int) Math.round(Math.random() * boardRect.height());
					try {
						if (saveMoves) {
							JSONObject data = new JSONObject();
							data.put("randomPieceIndex", index);
							data.put("randomX", rX);
							data.put("randomY", rY);
							randomMoveLog.put(data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					movePieceTo(index, rX,rY);

				}
			});
			Thread.sleep(20);
		}
		saveRandomMovesToPrefs();
	}
	
	/**
	 * Starts the music and restarts the current play stretch at now.
	 */
	public void startGame() {

			startBackgroundMusic();
			playStartTime = new Date().getTime();
	}
	
	/**
	 * Releases the player through SoundManager and clears the field inside its callback. When no
	 * music is playing, the callback is never called.
	 */
	public void stopBackgroundMusic(final ValueCallback callback)
	{
		try {
			if (backgroundMusic != null ) {
				 SoundManager.getInstance(getContext()).releasePlayer(backgroundMusic,new ValueCallback(){
					@Override
					public void onValue(Object result) {
				PuzzleBoardView.this.backgroundMusic = null;
						if(callback!=null)
							callback.onValue(result);

					}
				});
			}
		}catch (Exception e) {
			AppUtility.logInfo(_tag, "turnBackgroundMusicOff Error");
			backgroundMusic = null;
			if(callback!=null)
				callback.onValue(Boolean.FALSE);
		}
		
		
	}

	

	/**
	 * Does nothing when music is already set or the in-game music setting is off. In synchronous
	 * mode the player is stored at once; otherwise it is stored when preparation finishes.
	 */
	public void startBackgroundMusic() {
 try {
	 if (backgroundMusic == null && SettingManager.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn", true)) {
		 String selectedMusic = SettingManager.getInstance(getContext()).getString("board_background_music_path", "music_game_background_1");

		 if (!SettingManager.getInstance(getContext()).getBoolean("allowAsyncMusic", true))
		 {

			 backgroundMusic = SoundManager.getInstance(getContext()).playMusic(selectedMusic, true);
		 } else {
		 	SoundManager.getInstance(getContext()).prepareMusic(selectedMusic, true, new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						backgroundMusic = mp;

					}
				});
		 }


	 }
	 if (backgroundMusic == null)	 backgroundMusic= null;
 }catch (Exception e) {
		 AppUtility.logInfo(_tag, "turnBackgroundMusicOn Error");
		 backgroundMusic = null;
	 }
 }

	public void setOnPuzzleBoardCompleteListener(CompletionListener listener) {
		this.completeListener = listener;

	}
	public void setOnPuzzleBoardSaveRequestListener(SaveRequestListener listener) {
		this.saveRequestListener = listener;

	}

/**
 * `enableZoom` allows zoom toggling on a type-2 hit, and the layout is also used for visibility
 * checks during hints.
 */
public  void setZoomLayout(ZoomLayout zlayout, boolean enableZoom) {
	this.zoomEnabled = enableZoom;
	this.zoomLayout = zlayout;
}
		
	private String getStateHistoryFilePath() {
		return stateFilePath (getContext(), puzzleName, rotating, variantName);
	}


	/**
	 * Returns the saved JSON, or defaults (no pieces, current rotation, playDuration 1) when no
	 * file exists. It returns an empty object if reading fails.
	 */
	private JSONObject getSavedStateJSONObject() {
		JSONObject gameJSONObject = new JSONObject();
		try {
			if (hasStateFile()) {
				String dataFile = getStateHistoryFilePath();
				String jsonData = AppUtility.readFileText(dataFile);
				gameJSONObject = new JSONObject(jsonData);
			} else {
				gameJSONObject.put("itemCount", 0);
				gameJSONObject.put("pieceList", new JSONArray());
				gameJSONObject.put("rotating", rotating);
				gameJSONObject.put("playDuration", 1);
			}
		} catch (Exception e) {
			AppUtility.logDebug(_tag, "Error in getSavedStateJSONObject");
			gameJSONObject = new JSONObject();
		}
		return gameJSONObject;
	}


	/**
	 * The saved piece list as raw JSON; empty when there is no save or it cannot be read.
	 */
	public JSONArray getRawPuzzlePiecesFromSavedState() {
		JSONArray jsonArray = new JSONArray();
		if (hasStateFile()) {
			try {
				String dataFile = getStateHistoryFilePath();
				String jsonData = AppUtility.readFileText(dataFile);
				JSONObject jsonObject = new JSONObject(jsonData);
				jsonArray = jsonObject.getJSONArray("pieceList");
			} catch (Exception e) {
				AppUtility.logException(e);
				jsonArray = new JSONArray();
			}
		}
		return jsonArray;
	}

	/**
	 * Rewrites only itemCount and pieceList, keeping the other saved keys, or the defaults when no
	 * save exists.
	 */
	public void setFixedPuzzlePiecesAndSaveState(JSONArray pieceList) {
		if (pieceList == null) return;
		try {
			JSONObject gameJSONObject = getSavedStateJSONObject();
			gameJSONObject.put("itemCount", pieceList.length());
			gameJSONObject.put("pieceList", pieceList);
			String gameJSON = gameJSONObject.toString();
			if (gameJSON != null && gameJSON.length() > 0)
				AppUtility.writeTextFile(getStateHistoryFilePath(), gameJSON);
		} catch (Exception e) {
			AppUtility.logException(e);
		}
	}
	

	public void importPiecesFromSide(ArrayList newItems, Rect spawnRect, boolean toLeft) {
		importPieces (newItems, spawnRect, toLeft ? LabelSide.LEFT : LabelSide.RIGHT);


	}

	/**
	 * Replaces the board list with the caller's list itself.
	 */
	public void setItems(ArrayList<PuzzlePiece> items) {
		pieces = items;

	}

	/**
	 * Debug text with the piece size and its bitmap's density, byte counts and scale; "NA" when
	 * there is no piece or bitmap.
	 */
	private String describePiece(PuzzlePiece puzzlePiece) {
		String jsonString = "NA";
		if (puzzlePiece == null) return jsonString;
		try {
			if (puzzlePiece.getBitmap() != null)
				jsonString = "w: " +
						puzzlePiece.getWidth2() +
						" h: " +
						puzzlePiece.getHeight2() +
						" d: " +
						puzzlePiece.getBitmap().getDensity() +
						" bc: " +
						puzzlePiece.getBitmap().getByteCount() +
						" bca: " +
						puzzlePiece.getBitmap().getAllocationByteCount() +
						" bxs: " +
						(float) puzzlePiece.getBitmap().getWidth() / (float) puzzlePiece.getWidth2() +
						" bys: " +
						(float) puzzlePiece.getBitmap().getHeight() / (float) puzzlePiece.getHeight2();

		} catch (Exception e) {
			AppUtility.logException(e);
		}
		return jsonString;
	}

	/**
	 * Synchronized because it is called from `runRandomMoves`; `commit` writes the preference
	 * synchronously.
	 */
	private synchronized void saveRandomMovesToPrefs() {
		SharedPreferences prefs = getContext().getSharedPreferences("tek.games.net.jigsawpuzzle", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("RandomPuzzleMoves", randomMoveLog.toString());
		editor.commit();
	}

	public int getItemCount() {
	   if(pieces==null) 	 return 0;
return pieces.size();
	}

	/**
	 * Sums the ids in every piece, so a merged piece counts once for each original piece it
	 * contains.
	 */
	public int getItemInnerCount() {
		if(pieces==null) 	 return 0;
		int count = 0;
		for(PuzzlePiece p : (ArrayList<PuzzlePiece>)pieces)
			count += p.countIds();
return count;
	}

	public Rect getPuzzleTargetArea() {
		return targetRect;
	}

	/**
	 * Accepts only 1..255 and replaces the paint used for the preview.
	 */
	public void setBackgroundPreviewAlpha(int alpha) {
		if (alpha > 0 && alpha < 256) {
			try {
				previewPaint = new Paint();
				previewPaint.setAlpha(alpha);
				invalidate();
			} catch (Exception e) {
				AppUtility.logException(e);
			}
		}
	}

	public void showBackgroundPreview(int alpha, int divisor ) {
		// -1 selects the default alpha of 95. The preview is loaded at target size divided by
		// `divisor` and drawn stretched over the whole target.
		alpha = alpha==-1 ? 95 : alpha;
		previewPaint = new Paint();
		previewPaint.setAlpha(alpha);
		boardBitmap = createSizedBitmap(divisor);
		bitmapDstRect = new Rect(targetRect.left, targetRect.top, targetRect.right, targetRect.bottom);
		bitmapSrcRect = new Rect(0, 0, boardBitmap.getWidth(), boardBitmap.getHeight());
		invalidate();
	}
}
