/*
 * Checks and repairs two saved lists of puzzle pieces against the set of single pieces in items.
 * Each saved piece is a group of joined ids, a position, an angle and a lock flag. The constructor
 * indexes items into neighbourMap and parses both JSON arrays. checkAndFix then runs a fixed chain
 * of repairs on the two PieceLists and confirms the result with needsSanityCheck. Callers read the
 * repaired lists through the getters and PieceList.toJson. secondList wins over firstList: any id
 * it holds is stripped from firstList, and missing ids are added to firstList.
 */
package puzzle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtility;

public class PuzzleSanityChecker {

	/**
	 * Becomes true only when the constructor finishes indexing and parsing with data present.
	 */
	private boolean valid = false;
	
	/**
	 * Keys are the Integer ids of the single freshly cut pieces (PuzzlePiece.getIds()), values
	 * their getNeighborIds(). Later code casts keys to Integer and values to ArrayList.
	 */
	private Map neighbourMap = null;
	
	private PieceList firstList;
	private PieceList secondList;
	
	public PuzzleSanityChecker(ArrayList items, JSONArray firstArray, JSONArray secondArray) {
		// The map is created outside the try, so it exists even when parsing fails.
		neighbourMap = new HashMap();
		
		try {
			// With no items, or with both arrays empty, nothing is parsed: valid stays false and
			// both lists stay null.
			if(items.size() > 0 && (firstArray.length() > 0 || secondArray.length() > 0) ) {
				indexItems(items);
				
				firstList = new PieceList(firstArray);
				secondList = new PieceList(secondArray);
				
				valid = true;
			}
		}
		catch(Exception ex) {
			// A missing JSON key, a non-numeric id or a non-PuzzlePiece item lands here. firstList
			// may already be set while secondList stays null.
			AppUtility.logException(ex);
			valid = false;
		}
	}

	
	/**
	 * Returns false at the first neighbourMap key that is found in neither list. contains boxes
	 * the int, so it matches the Integer entries by value.
	 */
	private boolean allItemsPresent() {
		boolean result = true;
		
		ArrayList firstIds = firstList.getAllIds();
		ArrayList secondIds = secondList.getAllIds();
		Iterator iterator = neighbourMap.keySet().iterator();
		while(iterator.hasNext()) {
			int id = (Integer)iterator.next();
			if(!firstIds.contains(id) && !secondIds.contains(id)) {
				AppUtility.logDebug("PuzzleHistorySanityChecker", "missing item id: " + id);
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * A later item with the same id replaces the earlier entry, so the map holds each id once.
	 */
	private void indexItems(ArrayList items) {
		Iterator iterator = items.iterator();
		while(iterator.hasNext()) {
			PuzzlePiece block = (PuzzlePiece)iterator.next();
			neighbourMap.put(Integer.valueOf(block.getIds()), block.getNeighborIds());
		}
	}
	
	
	/**
	 * Returns true only if the repaired lists pass needsSanityCheck. Any exception, including the
	 * NullPointerException from null lists after a failed constructor, is logged and gives false.
	 */
	public boolean checkAndFix(int maxWidth, int maxHeight, boolean forceAngle) {
		boolean success = false;
		
		try {
			
			// remove duplicates in items
			firstList.dedupeAll();
			secondList.dedupeAll();
			
			// Settles ids held by several pieces of the same list. Clashes between the two lists
			// are handled by removeIds below.
			firstList.fixDuplicates();
			secondList.fixDuplicates();
			
			// remove duplicates and not-necessary ids
			firstList.removeIds(secondList.getAllIds());
			// Drops ids that share no neighbour with the rest of their own group.
			firstList.removeWrongNeighbours(neighbourMap);
			
			secondList.removeWrongNeighbours(neighbourMap);
			
			// add missing items
			firstList.addMissingPieces(secondList, neighbourMap, forceAngle);
			// Sets each firstList piece back to position 0,0, unlocked; angles are kept.
			firstList.resetAll();
			
			// Only secondList is clamped, because firstList was just reset to 0,0.
			secondList.clampPositions(maxWidth, maxHeight);

			secondList.sortLockedFirst();
			
			
			// The final verdict comes from the same check that callers can run before repairing.
			success = !needsSanityCheck();
		}
		catch(Exception ex) {
			AppUtility.logException(ex);
			success = false;
		}
		
		return success;
	}
	
	
	public PieceList getSecondList() {
		return secondList;
	}
	
	public PieceList getFirstList() {
		return firstList;
	}
	
	public boolean isValid() {
		return valid;
	}

	
	/**
	 * Runs three checks in order and logs the first that fails. Example: 10 items with 4 ids in
	 * firstList and 5 in secondList gives 10 != 9, so a check is needed. An id present in both
	 * lists also breaks the count, unless another id is missing.
	 */
	public boolean needsSanityCheck() {
		boolean needsCheck = false;
		
		int totalItems = neighbourMap.keySet().size();
		int firstCount = firstList.getAllIds().size();
		int secondCount = secondList.getAllIds().size();
		
		if(totalItems != firstCount + secondCount) {
			AppUtility.logDebug("PuzzleHistorySanityChecker", "sanity check needed, numbers don't match" + totalItems + " !=" + firstCount + " + " + secondCount);
			needsCheck = true;
		}
		else if(firstList.hasDuplicates() || secondList.hasDuplicates()) {
			AppUtility.logDebug("PuzzleHistorySanityChecker", "sanity check needed, list has duplicated items " + totalItems + " !=" + firstCount + " + " + secondCount);
			needsCheck = true;
		}
		else {
			boolean isPresent = allItemsPresent();
			if(!isPresent) {
				AppUtility.logDebug("PuzzleHistorySanityChecker", "sanity check needed, some items are missing!");
				needsCheck = true;
			}
		}
		
		return needsCheck;
	}
	
	
	public class PieceList {
		
		/**
		 * Raw list of Piece in JSON order, until sortLockedFirst reorders it.
		 */
		ArrayList pieces = new ArrayList();
		
		/**
		 * Any JSONException from a malformed entry leaves the constructor and aborts the whole
		 * parse.
		 */
		public PieceList(JSONArray array) throws JSONException {
			for(int i = 0; i<array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				Piece piece = new Piece(obj);
				pieces.add(piece);
			}
		}
		
		/**
		 * Returns each id that appears more than once, listed once. Example: [3,5,3,7,5] gives
		 * [3,5]. Each id is counted over the whole list, so the cost grows with the square of the
		 * id count.
		 */
		private ArrayList findDuplicates() {
			ArrayList duplicates = new ArrayList();
			ArrayList allIds = getAllIds();
			Iterator iterator = allIds.iterator();
			while(iterator.hasNext()) {
				int id = (Integer)iterator.next();
				
				int count = countOccurrences(id, allIds);
				if(count == 0) {
					AppUtility.logDebug("PuzzleHistorySanityChecker", "item has zeo occurrence");
				}
				else if(count > 1 && !duplicates.contains(id)) {
					duplicates.add(id);
				}
			}
			
			return duplicates;
		}
		
		private int countOccurrences(int id, ArrayList ids) {
			int count = 0;
			
			if(ids != null && ids.size() > 0) {
				Iterator iterator = ids.iterator();
				while(iterator.hasNext()) {
					int currentId = (Integer)iterator.next();
					if(currentId == id) {
						count++;
					}
				}
			}
			
			return count;
		}
		
		
		/**
		 * The map holds the piece that currently keeps the id. Another holder with at least as
		 * many ids takes it over, so ties go to the later piece; a smaller holder loses the id.
		 * Example: A{4} and B{4,9} leave A empty and B{4,9}.
		 */
		private void resolveDuplicate(int duplicatedItem) {
			Map map = new HashMap();
			Iterator iterator = pieces.iterator();
			while(iterator.hasNext()) {
				Piece piece = (Piece)iterator.next();
				
				if(piece.ids.contains(duplicatedItem)) {
					Piece existingPiece = (Piece)map.get(duplicatedItem);
					if(existingPiece == null) {
						map.put(duplicatedItem, piece);
					}
					else {
						if(piece.ids.size() >= existingPiece.ids.size()) {
							map.put(duplicatedItem, piece);
							existingPiece.removeId(duplicatedItem);
							AppUtility.logDebug("PuzzleHistorySanityChecker", "duplicatedItem: " + duplicatedItem);
						}
						else {
							piece.removeId(duplicatedItem);
							AppUtility.logDebug("PuzzleHistorySanityChecker", "duplicatedItem: " + duplicatedItem);
						}
					}
				}
			}
		}
		
		
		/**
		 * Walks backwards so that removals do not shift unvisited indexes. remove(Object) matches
		 * by identity, since Piece has no equals.
		 */
		private void removeEmptyPieces() {
			for (int i=pieces.size()-1; i>=0; i--) {
				Piece piece = (Piece)pieces.get(i);
				if(piece.ids.size() == 0) {
					pieces.remove(piece);
				}
			}
		}
		
		/**
		 * Both id lists are taken once before the loop. neighbourMap keys are unique, so no id is
		 * added twice.
		 */
		public void addMissingPieces(PieceList otherList, Map neighbourMap, boolean forceAngle) {
			ArrayList items = getAllIds();
			ArrayList otherItems = otherList.getAllIds();
			Iterator iterator = neighbourMap.keySet().iterator();
			while(iterator.hasNext()) {
				int id = (Integer)iterator.next();
				
				if(!items.contains(id) && !otherItems.contains(id)) {
					AppUtility.logDebug("PuzzleHistorySanityChecker", "missingItem: " + id);
					Piece piece = new Piece(id, forceAngle);
					pieces.add(piece);
				}
			}
		}
		
		public void clampPositions(int width, int height) {
			Iterator iterator = pieces.iterator();
			while(iterator.hasNext()) {
				Piece piece = (Piece)iterator.next();
				piece.clampPosition(width, height);
			}
		}
		
		
		/**
		 * Concatenates the ids of all pieces and keeps repeats, which the duplicate and count
		 * checks need.
		 */
		public ArrayList getAllIds() {
			ArrayList all = new ArrayList();
			
			Iterator iterator = pieces.iterator();
			while(iterator.hasNext()) {
				Piece block = (Piece)iterator.next();
				all.addAll(block.ids);
			}
			
			return all;
		}
		
		public boolean hasDuplicates() {
			ArrayList duplicates = findDuplicates();
			return (duplicates.size() > 0);
		}
		
		public void dedupeAll() {
			Iterator iterator = pieces.iterator();
			while(iterator.hasNext()) {
				Piece piece = (Piece)iterator.next();
				piece.dedupeIds();
			}
		}	
		
		/**
		 * removeEmptyPieces runs only when some id was resolved, because resolving is the only
		 * step here that can empty a piece.
		 */
		public void fixDuplicates() {
			ArrayList duplicates = findDuplicates();
			if (duplicates.size() > 0) {
				Iterator iterator = duplicates.iterator();
				while(iterator.hasNext()) {
					int duplicateId = (Integer)iterator.next();
					resolveDuplicate(duplicateId);
				}
			
				removeEmptyPieces();
			}
		}
		
		/**
		 * Single-id pieces are skipped, because a lone id shares no neighbour with itself and
		 * would always be removed.
		 */
		public void removeWrongNeighbours(Map neighborMap) {
			Iterator iterator = pieces.iterator();
			while(iterator.hasNext()) {
				Piece piece = (Piece)iterator.next();
				if(piece.ids.size() > 1) {
					piece.removeWrongNeighbours(neighborMap);
				}
			}
			
			removeEmptyPieces();
		}

		/**
		 * removeId drops one occurrence per call; after dedupeIds that clears the id from the
		 * piece.
		 */
		public void removeIds(ArrayList idsToBeRemoved) {
			if(idsToBeRemoved.size() > 0 && pieces.size() > 0) {
				Iterator iterator = pieces.iterator();
				while(iterator.hasNext()) {
					Piece piece = (Piece)iterator.next();
					Iterator idIterator = idsToBeRemoved.iterator();
					while(idIterator.hasNext()) {
						int id = (Integer)idIterator.next();
						piece.removeId(id);
					}
				}
				
				removeEmptyPieces();
			}
		}
		
		public void resetAll() {
			Iterator iterator = pieces.iterator();
			while(iterator.hasNext()) {
				Piece block = (Piece)iterator.next();
				block.reset();
			}
		}
		
		/**
		 * Collections.sort is stable, so locked pieces come first and the order within each group
		 * is kept.
		 */
		public void sortLockedFirst() {
			Collections.sort(pieces, new Comparator<Piece>() {
				
				public int comparePieces(Piece piece1, Piece piece2) {
					int result = 0;
				    
				    if(piece1.locked && !piece2.locked) {
				        result = -1;
				    }
				    else if(!piece1.locked && piece2.locked) {
				        result = 1;
				    }
				    
				    return result;
				}

				@Override
				public int compare(Piece piece1, Piece piece2) {
					return comparePieces(piece1, piece2);
				}
				
			});		
		}
		
		
		/**
		 * Returns null when any piece fails to serialize, so callers must check for null.
		 */
		public JSONArray toJson() {
			JSONArray json = null;
			
			try {
				
				json = new JSONArray();
				Iterator iterator = pieces.iterator();
				while(iterator.hasNext()) {
					Piece piece = (Piece)iterator.next();
					JSONObject obj = piece.toJson();
					json.put(obj);
				}
			}
			catch(Exception ex) {
				AppUtility.logException(ex);
				json = null;
			}
			
			return json;
		}
	}
	
	public class Piece {
		
		private boolean locked;
		private int left;
		private int top;
		private int angle;
		/**
		 * Integer ids joined into this piece; an empty list means the piece is removed at the next
		 * removeEmptyPieces.
		 */
		private ArrayList ids;
		

		/**
		 * "ids" is split on '|' and empty segments are skipped: "12||13" gives [12,13] and ""
		 * gives no ids. A non-numeric segment throws NumberFormatException.
		 */
		public Piece(JSONObject json) throws JSONException {
			locked = json.getBoolean("locked");
			left = json.getInt("left");
			top = json.getInt("top");
			angle = json.getInt("angle");
			
			ids = new ArrayList();
			String encodedIds = json.getString("ids");
			String[] array = encodedIds.split("\\|");
			for(int i=0; i<array.length; i++) {
				String stringId = array[i];
				if(stringId != null && stringId.length() > 0) {
					int id = Integer.valueOf(stringId).intValue();
					ids.add(id);
				}
			}
		}
		
		/**
		 * A recreated piece is unlocked at 0,0. With forceAngle its angle is 0, 90, 180 or 270.
		 */
		public Piece(int id, boolean forceAngle) {
			locked = false;
			left = 0;
			top = 0;
			angle = 0;
			
			if(forceAngle) {
				angle = (new Random(System.nanoTime())).nextInt(4) * 90;
			}
			
			ids = new ArrayList();
			ids.add(id);
		}
		
		/**
		 * True if any id of the first list equals any id of the second. A null first list throws
		 * NullPointerException.
		 */
		private boolean sharesId(ArrayList itemAIds, ArrayList itemBIds) {
			boolean yes = false;
			
			Iterator iterator1 = itemAIds.iterator();
			while(iterator1.hasNext()) {
				int idA = (Integer)iterator1.next();
				Iterator iterator2 = itemBIds.iterator();
				while(iterator2.hasNext()) {
					int idB = (Integer)iterator2.next();
					if(idA == idB) {
						yes = true;
						break;
					}
				}
			}
			
			return yes;
		}
		
		/**
		 * Locked pieces go to 0,0. Otherwise a negative coordinate, or one at or past its maximum,
		 * becomes half the maximum; -1 turns off the upper bound. Example with width 800: -5
		 * becomes 400, 900 becomes 400 and 300 stays. With width -1, -5 becomes 0 through integer
		 * division.
		 */
		public void clampPosition(int maxWidth, int maxHeight) {
			if(locked) {
				left = 0;
				top = 0;
			}
			else {
				int currentLeft = left;
				int currentTop = top;
				
				if(currentLeft < 0) {
					currentLeft = maxWidth / 2;
				}
				left = currentLeft;
				
				if(currentTop < 0) {
					currentTop = maxHeight / 2;
				}
				top = currentTop;
				
				if(maxWidth != -1) {
					if(currentLeft >= maxWidth) {
						left = maxWidth / 2;
					}
				}
				
				if(maxHeight != -1) {
					if(currentTop >= maxHeight) {
						top = maxHeight / 2;
					}
				}
			}
		}
		
		/**
		 * Keeps the first occurrence of each id in order: [4,4,7] becomes [4,7].
		 */
		public void dedupeIds() {
			if(ids.size() > 0) {
				ArrayList dedupedIds = new ArrayList();
				Iterator iterator = ids.iterator();
				while(iterator.hasNext()) {
					int id = (Integer)iterator.next();
					if(!dedupedIds.contains(id)) {
						dedupedIds.add(id);	
					}
				}
				
				if(ids.size() != dedupedIds.size()) {
					ids = dedupedIds;
				}
			}
		}
		
		public void removeId(int id) {
			// Boxing selects remove(Object) rather than remove(int index), so the call deletes the
			// id and not the entry at that position.
			ids.remove(Integer.valueOf(id));
		}
		
		/**
		 * Walks backwards because removeId shrinks the list. Each id is tested against the group
		 * as it stands after the removals so far. Example: [1,2,9] where 9's neighbours are [8]
		 * loses 9. An id missing from neighborMap yields null, and sharesId then throws.
		 */
		public void removeWrongNeighbours(Map neighborMap) {
			for (int i=ids.size()-1; i>=0; i--) {
				int currentId = (Integer)ids.get(i);
				ArrayList neighborIds = (ArrayList)neighborMap.get(currentId);
				
				if(!sharesId(neighborIds, ids)) { 
					AppUtility.logDebug("PuzzleHistorySanityChecker", "IncorrectNeighbour: " + currentId);
					removeId(currentId);
				}
			}
		}

		
		/**
		 * Ids and angle are kept; only the position and the lock are cleared.
		 */
		public void reset() {
			left = 0;
			top = 0;
			locked = false;
		}
		
		/**
		 * Writes the same keys that the JSON constructor reads, with ids joined by '|': [12,13]
		 * becomes "12|13" and no ids becomes "".
		 */
		public JSONObject toJson() throws JSONException {
			JSONObject obj = new JSONObject();
			// ids, locked, left, top, angle
			
			String encodedIds = "";
			Iterator iterator = ids.iterator();
			while(iterator.hasNext()) {
				int id = (Integer)iterator.next();
				if(encodedIds.length() == 0) {
					encodedIds = String.valueOf(id);
				}
				else {
					encodedIds = encodedIds + "|" + String.valueOf(id);
				}
			}
			
			obj.put("ids", encodedIds);
			obj.put("locked", locked);
			obj.put("left", left);
			obj.put("top", top);
			obj.put("angle", angle);			
			
			return obj;
		}

	}
	
}
