/*
 * Cuts a puzzle image into pieces using a JSON description and a shared mask image, merges joined
 * pieces, and rebuilds a saved board from JSON. The two build methods load scaled piece masks
 * through loadPieceMasks, cut each piece from the decoded source image with cutPieceFromMask, and
 * wrap it in a PuzzlePiece. piecesToJson saves a board, and readPuzzlePieceListFromJSON restores
 * one, calling mergePuzzlePieces for every group of ids. The static canvasDensity is captured once
 * through initCanvasDensity and applied to every merge canvas until resetCanvasDensity clears it.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import puzzle.PuzzlePiece;

public abstract class PuzzlePieceBuilder {

	/**
	 * Density applied to merge canvases. Zero or less means none has been captured yet, and merges
	 * then keep the canvas's own density.
	 */
	static int canvasDensity = 0;
	/**
	 * Set at the first density mismatch so only that one is logged as an error; later ones are
	 * logged at debug level.
	 */
	static boolean densityWarned = false;

	/*
	 * tw: target width (masked images only)
	 * th: target height (masked images only)
	 */
	public static ArrayList buildPuzzlePiecesAtSize(
		Context context,
		String jsonMaskFile,
		String imageFilePath,
		Rect contentInBounds, /* bounds of piece container e.g. screen area */
		Rect contentMaskBounds, /* bounds of cropped image */
		boolean useBorders,
		boolean randomizeAngle
	) {
		ArrayList puzzlePieces = new ArrayList();
		long sTime = new Date().getTime();
		int tw = contentMaskBounds.width();
		int th = contentMaskBounds.height();
		int twl = contentMaskBounds.left;
		int twt = contentMaskBounds.top;

		// sizes[0] is used as the decode sample size for the source image at the mask bounds'
		// size.
		int[] sizes = AppUtility.getImageSizeAndSample(context, imageFilePath, tw, th);

		int inSampleSize = sizes[0];
		// On low-memory devices a sample size under 4 is raised: 1 becomes max(2, 3) = 3, 2
		// becomes 4 and 3 becomes 6.
		if (AppUtility.isLowMemoryDevice() && inSampleSize < 4) {
			inSampleSize = Math.max((inSampleSize * 2), 3);
		}
		int angle = 0;

		// Masks are scaled to the mask bounds' size, so their x and y are in the same space as the
		// source bitmap loaded next.
		ArrayList pieceMasks = loadPieceMasks(context, jsonMaskFile, tw, th);
		Bitmap sourceBitmap = AppUtility.loadScaledBitmap(context, imageFilePath, tw, th, inSampleSize, Bitmap.Config.ARGB_8888);

		for (int index = 0; index < pieceMasks.size(); index++) {
			PieceMask currMask = (PieceMask) pieceMasks.get(index);
			// Without randomizeAngle the angle stays 0; with it each piece gets 0, 90, 180 or 270.
			if (randomizeAngle) {
				// PUZZLE: Let the ready pieces rotate by a random amount.
				angle = (new Random(System.nanoTime())).nextInt(4) * 90;
			}

			// Each piece gets its own new bitmap, which is why the source bitmap can be recycled
			// once the loop ends.
			Bitmap ppxb = cutPieceFromMask(sourceBitmap, currMask.maskBitmap, currMask.x, currMask.y, currMask.width, currMask.height);

			PuzzlePiece pp = new PuzzlePiece(
				context, String.valueOf(currMask.pieceId),
				contentInBounds.width(),
				contentInBounds.height(),
				ppxb,
				twl,
				twt,
				currMask.x,
				currMask.y,
				angle,
				currMask.neighbourIds
			);
			puzzlePieces.add(pp);
		}

		pieceMasks.clear();

		long eTime = new Date().getTime();
		AppUtility.logInfo("PreBuildAssetHelper", "buildPuzzlePieces - > " + String.valueOf(eTime - sTime));

		// Shuffling happens only when useBorders is set; otherwise pieces keep the mask file's
		// order.
		if (useBorders) {
			long aLong = System.nanoTime();
			Collections.shuffle(puzzlePieces, new Random(aLong));
		}

		if (sourceBitmap != null) {
			sourceBitmap.recycle();
		}

		return puzzlePieces;
	}

	public static ArrayList buildPuzzlePiecesScaled(
		Context context,
		String jsonMaskFile,
		String imageFilePath,
		Rect contentInBounds, /* bounds of piece container e.g. screen area */
		Rect contentMaskBounds, /* bounds of cropped image (maximum render size) */
		boolean useBorders,
		boolean randomizeAngle
	) {
		ArrayList puzzlePieces = new ArrayList();
		long sTime = new Date().getTime();

		// Takes the smaller of the width and height ratios of container to mask bounds. For
		// example, a 1080x1920 container over 900x1200 mask bounds gives min(1.2, 1.6) = 1.2.
		float scaleFactor = Math.min(
			(contentInBounds.width() * 1.0f) / (contentMaskBounds.width() * 1f),
			(contentInBounds.height() * 1.0f) / (contentMaskBounds.height() * 1f)
		);

		// Scale minimum to 1.2 for small rendering sizes
		if (scaleFactor < 1.2) {
			scaleFactor = 1.2f;
		}
		// Scale maximum to 1.4 for large rendering sizes
		if (scaleFactor > 1.4) {
			scaleFactor = 1.4f;
		}

		int[] cmxy = AppUtility.getImageDimensions(context, imageFilePath);
		int angle = 0;

		// The render size is capped at the image's real dimensions. A 1000-wide mask area scaled
		// by 1.3 to 1300 becomes 1200 if the image is only 1200 wide.
		int ztw = Math.min(cmxy[0], Math.round(contentMaskBounds.width() * scaleFactor));
		int zth = Math.min(cmxy[1], Math.round(contentMaskBounds.height() * scaleFactor));

		// PUZZLE: scale transform back to puzzle space.
		float pxs = (float) contentMaskBounds.width() / (float) ztw;
		// These ratios map render space back to puzzle space; for example, 1000 / 1200 gives about
		// 0.833.
		float pys = (float) contentMaskBounds.height() / (float) zth;

		int twl = contentMaskBounds.left;
		int twt = contentMaskBounds.top;

		int[] sizes = AppUtility.getImageSizeAndSample(context, imageFilePath, ztw, zth);

		int inSampleSize = sizes[0];
		// Low-memory devices double a sample size of 1 or 2, giving 2 or 4.
		if (AppUtility.isLowMemoryDevice() && inSampleSize < 3) {
			inSampleSize = (inSampleSize * 2);
		}

		ArrayList pieceMasks = loadPieceMasks(context, jsonMaskFile, ztw, zth);
		Bitmap sourceBitmap = AppUtility.loadScaledBitmap(context, imageFilePath, ztw, zth, inSampleSize, Bitmap.Config.ARGB_8888);

		for (int index = 0; index < pieceMasks.size(); index++) {
			PieceMask currMask = (PieceMask) pieceMasks.get(index);
			if (randomizeAngle) {
				angle = (new Random(System.nanoTime())).nextInt(4) * 90;
			}
			Bitmap ppxb = cutPieceFromMask(sourceBitmap, currMask.maskBitmap, currMask.x, currMask.y, currMask.width, currMask.height);

			int pcx = currMask.x;
			int pcy = currMask.y;
			int pcw = ppxb.getWidth();
			int pch = ppxb.getHeight();

			// Scaling is skipped only when both ratios are exactly 1. Adding 0.5 before rounding
			// pushes sizes up: 120 x 0.833 = 100 becomes round(100.5) = 101.
			if (pxs != pys || pys != 1.0f) {

				pcw = Math.round((pcw * pxs) + 0.5f);
				pch = Math.round((pch * pys) + 0.5f);

				pcx = Math.round(pcx * pxs);
				pcy = Math.round(pcy * pys);
			}

			// These bounds use the mask's unscaled x and y and the cut bitmap's size, offset by
			// the mask bounds' corner. pcx, pcy, pcw and pch carry the scaled values instead.
			Rect boundsInPuzzle = new Rect();
			boundsInPuzzle.left = currMask.x + twl;
			boundsInPuzzle.top = currMask.y + twt;
			boundsInPuzzle.right = boundsInPuzzle.left + ppxb.getWidth();
			boundsInPuzzle.bottom = boundsInPuzzle.top + ppxb.getHeight();

			PuzzlePiece pp = new PuzzlePiece(
				context,
				String.valueOf(currMask.pieceId),
				contentInBounds.width(),
				contentInBounds.height(),
				ppxb,
				twl,
				twt,
				pcx,
				pcy,
				angle,
				currMask.neighbourIds,
				pcw,
				pch,
				boundsInPuzzle
			);
			puzzlePieces.add(pp);
		}

		pieceMasks.clear();

		long eTime = new Date().getTime();
		AppUtility.logInfo("PreBuildAssetHelper", "buildPuzzlePieces - > " + String.valueOf(eTime - sTime));

		if (useBorders) {
			long aLong = System.nanoTime();
			Collections.shuffle(puzzlePieces, new Random(aLong));
		}

		if (sourceBitmap != null) {
			sourceBitmap.recycle();
		}

		return puzzlePieces;
	}

	/**
	 * After this, the next initCanvasDensity call captures a density again.
	 */
	public static void resetCanvasDensity() {
		canvasDensity = 0;
	}

	/**
	 * Copies the image region starting at sx, sy into target row by row, with the mask deciding
	 * each pixel. Rows past the image's bottom are left as target was created.
	 */
	private static Bitmap blendMaskPixels(Bitmap mask, Bitmap image, Bitmap target, int sx, int sy) {

		int tw = target.getWidth();
		int th = target.getHeight();

		if (tw == 0 || th == 0)
			return target;

		int[] src = new int[tw];
		int[] dst = new int[tw];
		for (int i = 0; i < th; i++) {
			mask.getPixels(src, 0, tw, 0, i, tw, 1);

			int sy2 = i + sy;
			if (sy2 < image.getHeight()) {
				// clip the row at the image's right edge
				if ((sx + tw) >= image.getWidth()) {
					tw = image.getWidth() - sx;
				}
				if (tw <= 0)
					return target;
				image.getPixels(dst, 0, tw, sx, sy2, tw, 1);
				for (int j = 0; j < tw; j++) {
					int srcPixel = src[j];
					// these two mask colors keep the image pixel unchanged
					if (srcPixel != 0XFF000000 && srcPixel != 0XFF040707) {
						// A fully zero mask pixel, or one with zero alpha, makes the output pixel
						// transparent.
						if (srcPixel == 0) {
							dst[j] = 0;
						} else {
							int alpha = Color.alpha(srcPixel);
							if (alpha == 0) {
								dst[j] = 0;
								continue;
							}
							int green = Color.green(srcPixel);
							int blue = Color.blue(srcPixel);

							int dstPixel = dst[j];
							int dstRed = Color.red(dstPixel);
							int dstGreen = Color.green(dstPixel);
							int dstBlue = Color.blue(dstPixel);
							// green in the mask lightens, blue darkens
							if (green > blue) {
								int offset = (green / 6);
								dstRed += offset;
								dstGreen += offset;
								dstBlue += offset;
							} else if (blue > green) {
								int offset = (blue / 6);
								dstRed -= offset;
								dstGreen -= offset;
								dstBlue -= offset;
							}
							if (dstRed > 255) dstRed = 255;
							if (dstRed < 0) dstRed = 0;

							if (dstGreen > 255) dstGreen = 255;
							if (dstGreen < 0) dstGreen = 0;

							if (dstBlue > 255) dstBlue = 255;
							if (dstBlue < 0) dstBlue = 0;

							dst[j] = Color.argb(alpha, dstRed, dstGreen, dstBlue);
						}
					}
				}
				target.setPixels(dst, 0, tw, 0, i, tw, 1);
			}
		}
		return target;
	}

	/**
	 * dx and dy set the output size, and the mask must be at least that large because its rows are
	 * read at that width. sx and sy are the piece's corner in the source image.
	 */
	private static Bitmap cutPieceFromMask(Bitmap image, Bitmap mask, int sx, int sy, int dx, int dy) {
		Bitmap output = Bitmap.createBitmap(dx, dy, Bitmap.Config.ARGB_8888);
		long s1 = new Date().getTime();
		output = blendMaskPixels(mask, image, output, sx, sy);
		long s2 = new Date().getTime();
		if (AppUtility.isDebugDevice()) {
			AppUtility.logInfo("PreBuildAssetHelper", "cutImageViaMaskSection -> " + String.valueOf(s2 - s1));
		}
		return output;
	}

	/**
	 * Records a density only on API level 29 or higher, only while none is set, and only from a
	 * piece that has a bitmap. Errors are logged, not thrown.
	 */
	public static void initCanvasDensity(PuzzlePiece ppx) {
		try {
			if (canvasDensity <= 0) {
				if (ppx != null) {
					if (Build.VERSION.SDK_INT >= 29) {
						if (ppx.getBitmap() != null) {
							canvasDensity = ppx.getBitmap().getDensity();
						}
					}
				}
			}
		} catch (Exception e) {
			AppUtility.logException(e);
		}
	}

	/**
	 * Null or empty input gives an empty array; otherwise there is one object per piece, in list
	 * order, from each piece's toJson.
	 */
	public static JSONArray piecesToJson(ArrayList puzzlePieceList) throws JSONException {
		JSONArray jsonArray = new JSONArray();

		if (puzzlePieceList != null && puzzlePieceList.size() > 0) {
			for (PuzzlePiece puzzlePiece : (ArrayList<PuzzlePiece>) puzzlePieceList) {
				JSONObject json = puzzlePiece.toJson();
				jsonArray.put(json);
			}
		}
		return jsonArray;
	}

	/**
	 * Splits on '|', trims, and keeps each number once in first-seen order, dropping parts that
	 * are not integers: '3| 7|x|3' gives {3, 7}. Null or blank input gives an empty set.
	 */
	private static Set parseIdSet(String ids) {
		Set set = new LinkedHashSet();
		if (ids == null || ids.trim().isEmpty()) {
			return set;
		}

		String[] parts = ids.split("\\|");
		for (String part : parts) {
			try {
				set.add(Integer.parseInt(part.trim()));
			} catch (NumberFormatException e) {
				// ignored
			}
		}

		return set;
	}

	/**
	 * Inverse of parseIdSet: {3, 7} becomes '3|7', and a null or empty set becomes an empty
	 * string.
	 */
	private static String joinIdSet(Set set) {
		if (set == null || set.size() == 0) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			builder.append(iterator.next());
			if (iterator.hasNext()) {
				builder.append("|");
			}
		}

		return builder.toString();
	}

	/**
	 * Compares the whole ids string of each piece, ignoring case, so a merged piece with ids '3|7'
	 * does not match key '3'. Returns the first match or -1.
	 */
	private static int indexOfPieceByKey(ArrayList pieces, String key) {
		for (int i = 0; i < pieces.size(); i++) {
			PuzzlePiece piece = (PuzzlePiece) pieces.get(i);
			if (piece.getIds().equalsIgnoreCase(key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Joins both neighbour lists in order, dropping ids in excludedIds and repeats: [2, 7] and [3,
	 * 8, 2] excluding {3, 7} give [2, 8]. excludedIds must not be null.
	 */
	private static ArrayList mergeIdLists(ArrayList first, ArrayList second, Set excludedIds) {
		Set merged = new LinkedHashSet();
		if (first != null) {
			for (int value : (ArrayList<Integer>) first) {
				if (!excludedIds.contains(value)) {
					merged.add(value);
				}
			}
		}
		if (second != null) {
			for (int value : (ArrayList<Integer>) second) {
				if (!excludedIds.contains(value)) {
					merged.add(value);
				}
			}
		}
		return new ArrayList(merged);
	}

	/**
	 * Combines two pieces into one whose ids and bitmap cover both. The union of the home rects
	 * gives the logical size w x h. The union of the clip rects gives the bitmap extent w2 x h2
	 * and the offsets where each input's bitmap is drawn.
	 */
	public static PuzzlePiece mergePuzzlePieces(Context context, PuzzlePiece pp1, PuzzlePiece pp2, boolean isRecursive) {

		int boardWidth = pp1.getBoardWidth();
		int boardHeight = pp1.getBoardHeight();

		Rect homeRectComboBitmap = unionRect(pp1.getHomeRect(), pp2.getHomeRect());
		Rect extentComboBitmap = unionRect(pp1.getClipRect(), pp2.getClipRect());

		int w = homeRectComboBitmap.width();
		int h = homeRectComboBitmap.height();
		int w2 = extentComboBitmap.width();
		int h2 = extentComboBitmap.height();

		int sx1 = pp1.getClipRect().left - extentComboBitmap.left;
		int sx2 = pp2.getClipRect().left - extentComboBitmap.left;
		int sy1 = pp1.getClipRect().top - extentComboBitmap.top;
		int sy2 = pp2.getClipRect().top - extentComboBitmap.top;

		boolean combMasked;
		Bitmap combinedBitmap = null;

		int pl;
		int pt;
		int pl2;
		int pt2;

		// Unlocked pairs take the smaller current left and top. If either piece is locked, the
		// result goes to the corner of the home union.
		if (!(pp1.isLocked() || pp2.isLocked())) {
			pl = Math.min(pp1.getLeft(), pp2.getLeft());
			pt = Math.min(pp1.getTop(), pp2.getTop());
		} else {
			pl = homeRectComboBitmap.left;
			pt = homeRectComboBitmap.top;
		}
		pl2 = Math.min(pp1.getHomeLeft(), pp2.getHomeLeft());
		pt2 = Math.min(pp1.getHomeTop(), pp2.getHomeTop());

		// When one input's home rect already equals the union, its bitmap is reused as the canvas
		// and only the other input is drawn onto it. combMasked true means pp2 owns the canvas, so
		// pp2 is not drawn.
		boolean firstIsPersistentBitmap = pp1.getHomeRect().equals(homeRectComboBitmap);
		if (firstIsPersistentBitmap) {
			if (isRecursive) {
				AppUtility.logDebug("PreBuildAssetHelper", "mergePuzzlePieces reusing pp1 width: " + w + " height: " + h);
			}
			combinedBitmap = pp1.getBitmap();
			combMasked = false;
		} else if (pp2.getHomeRect().equals(homeRectComboBitmap)) {
			if (isRecursive) {
				AppUtility.logDebug("PreBuildAssetHelper", "mergePuzzlePieces reusing pp2 width: " + w + " height: " + h);
			}
			combinedBitmap = pp2.getBitmap();
			combMasked = true;
		} else {
			if (isRecursive) {
				AppUtility.logDebug("PreBuildAssetHelper", "mergePuzzlePieces not reusing width: " + w + " height: " + h);
			}
			combMasked = false;
		}

		// Neither bitmap could be reused, so a new one the size of the clip extent is drawn into.
		if (combinedBitmap == null) {
			combinedBitmap = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
		}

		Canvas c = new Canvas(combinedBitmap);

		// PUZZLE: Draw puzzles in same density (avoid scaling)
		try {
			if (canvasDensity > 0) {
				// For example, a captured density of 480 on a canvas at 420 logs the mismatch and
				// sets the canvas to 480 before any drawing.
				if (canvasDensity != c.getDensity()) {

					String errorMsg = "Invalid canvas density, old: " + c.getDensity() + " new: " + canvasDensity;

					if (densityWarned) {
						AppUtility.logDebug("PreBuildAssetHelper", errorMsg);
					}
					else {
						// report only the first mismatch as an error
						densityWarned = true;
						AppUtility.logError("PreBuildAssetHelper", errorMsg, new Exception("PreBuildAssetHelper -> mergePuzzlePieces"));
					}

					c.setDensity(canvasDensity);
				}
			}

		} catch (Exception e) {
			AppUtility.logException(e);
		}

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setDither(true);

		if (!firstIsPersistentBitmap) {
			c.drawBitmap(pp1.getBitmap(), sx1, sy1, paint);
		}

		if (!combMasked) {
			c.drawBitmap(pp2.getBitmap(), sx2, sy2, paint);
		}

		// The argument is false for a piece whose bitmap became the combined bitmap and true
		// otherwise.
		pp1.release(!firstIsPersistentBitmap);
		pp2.release(!combMasked);

		// Ids are joined and then rebuilt as a set, so '3|7' and '4' give '3|7|4' and repeated ids
		// appear once. The same set removes both inputs' own ids from the merged neighbour list.
		String pids = pp1.getIds() + "|" + pp2.getIds();
		Set idSet = parseIdSet(pids);

		ArrayList adjacentIds = mergeIdLists(pp1.getNeighborIds(), pp2.getNeighborIds(), idSet);
		pids = joinIdSet(idSet);

		PuzzlePiece pp = new PuzzlePiece(context, pids, boardWidth, boardHeight, combinedBitmap, pl, pt, pl2, pt2, w, h, extentComboBitmap, adjacentIds);
		// Edge and locked flags are true if either input had them; the angle comes from pp1 alone.
		pp.extendExtent(pp1.getExtent(), pp2.getExtent());
		pp.setEdge(pp1.isEdge() | pp2.isEdge());
		pp.setLocked(pp1.isLocked() | pp2.isLocked());

		pp.setAngle(pp1.getAngle());
		return pp;
	}

	/**
	 * Each JSON entry names ids, a position, a locked flag and an angle. Matching pieces from
	 * workingPuzzlePieces are reset to home, merged as needed and placed, and workingPuzzlePieces
	 * is changed in place. Null or empty input on either side gives an empty list.
	 */
	public static ArrayList readPuzzlePieceListFromJSON(Context applicationContext, JSONArray jsonarray, ArrayList workingPuzzlePieces, Rect boardBounds) throws JSONException {

		long sTime = new Date().getTime();
		ArrayList puzzlePieces = new ArrayList();

		if (jsonarray != null && jsonarray.length() > 0 && workingPuzzlePieces != null && workingPuzzlePieces.size() > 0) {
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject pieceObject = jsonarray.optJSONObject(i);
				int left = pieceObject.getInt("left");
				int top = pieceObject.getInt("top");
				String ids = pieceObject.getString("ids");
				boolean locked = pieceObject.getBoolean("locked");
				int angle = pieceObject.getInt("angle");

				boolean duplicate = false;
				PuzzlePiece puzzlePiece = null;
				String[] requestedIds = ids.split("\\|");

				// Each id is looked up alone. Ids with no match are skipped, and the first matched
				// piece becomes the base.
				for (int j = 0; j < requestedIds.length; j++) {
					if (requestedIds[j] != null && requestedIds[j].length() > 0) {
						int index = indexOfPieceByKey(workingPuzzlePieces, requestedIds[j]);
						if (index > -1) {
							if (puzzlePiece == null) {
								puzzlePiece = (PuzzlePiece) workingPuzzlePieces.get(index);
								puzzlePiece.setLeft(puzzlePiece.getHomeLeft());
								puzzlePiece.setTop(puzzlePiece.getHomeTop());
							} else {
								PuzzlePiece puzzlePiece2 = (PuzzlePiece) workingPuzzlePieces.get(index);
								puzzlePiece2.setLeft(puzzlePiece2.getHomeLeft());
								puzzlePiece2.setTop(puzzlePiece2.getHomeTop());
								// The matched piece and, if present, the current base leave the
								// working list before merging. The merged piece is not added back,
								// so later lookups cannot find these pieces by single id.
								workingPuzzlePieces.remove(index);
								workingPuzzlePieces.remove(puzzlePiece);
								puzzlePiece = mergePuzzlePieces(applicationContext, puzzlePiece, puzzlePiece2, false);
							}
						}
					}
				}

				// An entry whose ids match nothing is dropped.
				if (puzzlePiece == null) {
					continue;
				}

				if (!locked) {
					int screenWidth;
					int screenHeight;
					int puzzleWidth;
					int puzzleHeight;
					int areaWidth;
					int areaHeight;

					if (boardBounds != null) {
						screenWidth = boardBounds.width();
						screenHeight = boardBounds.height();
						puzzleWidth = puzzlePiece.getWidth2();
						puzzleHeight = puzzlePiece.getHeight2();
						areaWidth = left + puzzleWidth;
						areaHeight = top + puzzleHeight;

						// For example, with a board 1000 wide and a piece with width2 200, a saved
						// left of 900 gives 1100, which is not below 1000, so left becomes 800. A
						// saved left of -50 becomes 0.
						if ((screenWidth > 0) && (screenHeight > 0)) {
							if (left < 0) {
								left = 0;
							}

							if (top < 0) {
								top = 0;
							}

							// keep the piece inside the board
							if (screenWidth == -1 || areaWidth < screenWidth) {
								areaWidth = left;
							} else {
								areaWidth = screenWidth - puzzleWidth;
							}

							if (screenHeight == -1 || areaHeight < screenHeight) {
								areaHeight = top;
							} else {
								areaHeight = screenHeight - puzzleHeight;
							}
							left = areaWidth;
							top = areaHeight;
						}
					} else {
						// Without board bounds, an unlocked piece goes to 0, 0.
						left = 0;
						top = 0;
					}

					// Rotation is applied before the position is set.
					puzzlePiece.applyRotation(angle);

					puzzlePiece.setLeft(left);
					puzzlePiece.setTop(top);
					puzzlePiece.setLocked(false);
				} else {
					// A locked piece keeps the home position set while its ids were matched.
					puzzlePiece.setLocked(true);
				}

				// an earlier piece that this one covers is replaced by it
				PuzzlePiece replacedPiece = null;
				// Only the first accepted piece that matches either way is handled. If it contains
				// the new piece's ids, the new piece is skipped. If the new piece contains its
				// ids, the new piece is added and the old one removed.
				for (PuzzlePiece porder : (ArrayList<PuzzlePiece>) puzzlePieces) {
					if (porder.containsIdsOf(puzzlePiece)) {
						AppUtility.logDebug("PreBuildAssetHelper", "readPuzzlePieceListFromJSONArray -> duplicated item!");
						duplicate = true;
						break;
					}
					if (puzzlePiece.containsIdsOf(porder)) {
						AppUtility.logDebug("PreBuildAssetHelper", "readPuzzlePieceListFromJSONArray -> duplicated item ALT!");
						replacedPiece = porder;
						break;
					}
				}

				if (!duplicate) {
					puzzlePieces.add(puzzlePiece);
				}

				if (replacedPiece != null) {
					puzzlePieces.remove(replacedPiece);
				}
			}
		}

		long eTime = new Date().getTime();
		AppUtility.logInfo("PreBuildAssetHelper", "readPuzzlePieceListFromJSONArray - > " + String.valueOf(eTime - sTime) + " items: " + puzzlePieces.size());
		return puzzlePieces;
	}

	/**
	 * Holds one piece's mask bitmap with its target-space position, size and neighbour ids.
	 * Adjacency entries that are not integers become -1.
	 */
	private static class PieceMask {
		private final int pieceId;
		private final int x, y, width, height;
		private final ArrayList neighbourIds;
		private final int edgePoint;
		private Bitmap maskBitmap = null;

		public PieceMask(int pieceId, int pieceX, int pieceY, int pieceWidth, int pieceHeight, int edge, JSONArray adjacency, Bitmap bitmap) {
			this.pieceId = pieceId;
			this.x = pieceX;
			this.y = pieceY;
			this.width = pieceWidth;
			this.height = pieceHeight;
			this.edgePoint = edge;
			neighbourIds = new ArrayList();
			if (adjacency != null) {
				for (int i = 0; i < adjacency.length(); i++) {
					neighbourIds.add(i, adjacency.optInt(i, -1));
				}
			}
			this.maskBitmap = bitmap;
		}
	}

	/**
	 * Reads the piece list and mask image path from the JSON file and decodes the mask image in
	 * overlapping horizontal strips rather than all at once. Each piece whose rectangle lies fully
	 * inside a strip is cut and scaled to the target size. Any throwable is rethrown unchanged
	 * through sneakyThrow.
	 */
	private static ArrayList loadPieceMasks(final Context applicationContext, final String fileName, final int targetWidth, final int targetHeight) {

		try {
			ArrayList masks = new ArrayList();

			JSONObject reader = AppUtility.readJsonFile(applicationContext, fileName, "b7f667b8-9ed6-11e7-abc4-cec278b6b50a");

			JSONArray jsonarray = reader.getJSONArray("pieces");
			String maskBitmapPath = reader.getString("maskImages");
			int rowCount = reader.getInt("rowCount");
			int maskWidth = reader.getInt("width");
			int maskHeight = reader.getInt("height");
			int rowHeight;

			float scalableX;
			float scalableY;
			int startOffsetY;

			// Ratios of target size to mask-file size; for example, a target of 1000 over a mask
			// width of 2000 gives 0.5.
			scalableX = (float) targetWidth / (float) maskWidth;
			scalableY = (float) targetHeight / (float) maskHeight;

			int[] sizes = AppUtility.getImageSizeAndSample(applicationContext, maskBitmapPath, targetWidth, targetHeight);
			// The decode sizes are multiplied back by the sample size in sizes[0] to give the
			// strip coordinate range.
			int scaledWidth = sizes[1] * sizes[0];
			int scaledHeight = sizes[2] * sizes[0];
			rowHeight = Math.round((float) scaledHeight / (float) rowCount);
			// Strips overlap by startOffsetY. For example, 8 rows over 2000 pixels give rowHeight
			// 250 and offset 12, so strip 0 covers 0 to 262 and strip 1 covers 238 to 500.
			startOffsetY = (rowCount * 3) / 2;

			// On devices not low on memory, more than 10 rows are merged in pairs: 12 rows become
			// 6 of twice the height. startOffsetY keeps the value from the original count.
			if (!AppUtility.isLowMemoryDevice() && rowCount > 10) {
				rowCount = Math.round((float) rowCount / 2f);
				rowHeight = rowHeight * 2;
			}

			AppUtility.logDebug("PreBuildAssetHelper", "loadMasks rc:" + rowCount + " sx:" + scalableX + " tw:" + targetWidth + " mw:" + maskWidth + " msw:" + scaledWidth);

			Rect rv;

			Bitmap maskedBitmap = null;

			// decode the mask image in overlapping horizontal strips
			for (int r = 0; r < rowCount; r++) {
				int iv = 0;
				if (r == 0) {
					iv = 0;
				} else {
					iv = (r * rowHeight) - startOffsetY;
				}

				int jv = iv + rowHeight + startOffsetY;
				if (jv > scaledHeight) jv = scaledHeight;
				rv = new Rect(0, iv, scaledWidth, jv);

				// A strip starting below the scaled height is skipped; jv is already clamped to
				// that height.
				if (iv > scaledHeight) {
					continue;
				}

				maskedBitmap = AppUtility.decodeBitmap(applicationContext, maskBitmapPath, 1, rv, Bitmap.Config.ARGB_8888);

				for (int i = 0; i < jsonarray.length(); i++) {
					int pieceId = ((JSONObject) jsonarray.get(i)).getInt("id");
					int pieceX = ((JSONObject) jsonarray.get(i)).getInt("x");
					int pieceY = ((JSONObject) jsonarray.get(i)).getInt("y");
					int pieceXC = ((JSONObject) jsonarray.get(i)).getInt("xc");
					int pieceYC = ((JSONObject) jsonarray.get(i)).getInt("yc");
					int pieceWidth = ((JSONObject) jsonarray.get(i)).getInt("w");
					int pieceHeight = ((JSONObject) jsonarray.get(i)).getInt("h");
					int edgePoint = ((JSONObject) jsonarray.get(i)).optInt("ep", -1);
					JSONArray adjacency = ((JSONObject) jsonarray.get(i)).optJSONArray("n");

					Rect pieceRect = new Rect(pieceX, pieceY, pieceX + pieceWidth, pieceY + pieceHeight);

					// A piece is cut only from a strip that holds its whole rectangle, and pieceY
					// - iv gives its row inside the strip.
					if (rv.contains(pieceRect)) {
						int pieceMask = pieceY - iv;

						Bitmap pp = Bitmap.createBitmap(maskedBitmap, pieceX, pieceMask, pieceWidth, pieceHeight);

						// With a ratio of 0.5, width 300 becomes round(150.5) = 151 and xc 1900
						// becomes 950. That is then pulled back to 1000 - 151 = 849 so the piece
						// ends at the target's edge. Negative positions become 0.
						if (scalableX != scalableY || scalableY != 1.0f) {

							float f = 0.5f;

							pieceWidth = Math.round((pieceWidth * scalableX) + f);
							pieceHeight = Math.round((pieceHeight * scalableY) + f);

							pieceXC = Math.round(pieceXC * scalableX);
							pieceYC = Math.round(pieceYC * scalableY);

							if (pieceXC < 0) {
								pieceXC = 0;
							}
							if (pieceYC < 0) {
								pieceYC = 0;
							}

							if (pieceXC + pieceWidth > targetWidth && targetWidth > 0) {
								pieceXC = targetWidth - pieceWidth;
							}
							if (pieceYC + pieceHeight > targetHeight && targetHeight > 0) {
								pieceYC = targetHeight - pieceHeight;
							}

							pp = AppUtility.scaleBitmap(pp, pieceWidth, pieceHeight);
						}

						if (r < 2 && i < 4) {
							AppUtility.logDebug("PreBuildAssetHelper", "loadMasks loop cw:" + pieceWidth + " sx:" + scalableX + " tw:" + targetWidth + " mw:" + maskWidth + " ri:" + r);
						}
						// The mask's x and y are the scaled xc and yc; the file's x and y only
						// locate the piece inside the mask image.
						masks.add(new PieceMask(pieceId, pieceXC, pieceYC, pieceWidth, pieceHeight, edgePoint, adjacency, pp));
					}
				}

				// Each strip is recycled before the next one is decoded.
				if (maskedBitmap != null) {
					maskedBitmap.recycle();
				}
			}

			if (maskedBitmap != null) {
				maskedBitmap.recycle();
			}
			return masks;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Returns the smallest rect covering both, leaving the inputs unchanged: (0,0,100,100) and
	 * (80,50,200,120) give (0,0,200,120).
	 */
	private static Rect unionRect(Rect rect1, Rect rect2) {
		Rect rect = new Rect();
		rect.left = Math.min(rect1.left, rect2.left);
		rect.top = Math.min(rect1.top, rect2.top);
		rect.right = Math.max(rect1.right, rect2.right);
		rect.bottom = Math.max(rect1.bottom, rect2.bottom);
		return rect;

	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The RuntimeException return type lets callers write throw sneakyThrow(e), so the
		// compiler sees the calling method end there.
		throw (T) thrown;
	}
}
