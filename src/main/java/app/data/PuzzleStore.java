/*
 * Keeps an ordered list of StoreItems saved as an encrypted JSON file named after the list, and
 * the list name is also the encryption key. The constructor builds the path and loads the file at
 * once. Changes made through add, clear and the remove methods stay in memory until save rewrites
 * the whole file. Every lookup and removal matches items by uuid, compared without regard to case.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtility;

public class PuzzleStore {

    private Context context = null;
    private String filePath = "";
    /**
     * Raw list of StoreItem; items loaded from the file keep file order, and items added through
     * add go to index 0.
     */
    private ArrayList items = null;
    private String listName = "";

    public PuzzleStore(Context context, String listName) {
        this.context = context;
        this.listName = listName;
        filePath = AppUtility.getPuzzleListDataDir(this.context) + "/" + listName + ".data";
        load();
    }

    private JSONArray buildItemsArray() {

        JSONArray jsonArray = new JSONArray();

        JSONObject jsonStoreItem = null;

        for (int i=0; i < this.items.size(); i++) {

            jsonStoreItem = ((StoreItem) this.items.get(i)).toJson(false);

            if (jsonStoreItem != null ) {
                jsonArray.put(jsonStoreItem);
            }
        }

        return jsonArray;
    }

    private void load() {

        // Reset before reading, so a missing, unreadable or malformed file leaves an empty list
        // rather than null.
        this.items = new ArrayList();

        try {

            if (AppUtility.assetOrFileExists(this.context, filePath)) {

                String text = AppUtility.readAssetText(this.context, filePath);
                if (text != null && text.length() > 0) {

                    // Decryption uses the list name as the key, matching encryptData in save.
                    text = AppUtility.decryptWithKey(this.listName, text);

                    if (text != null && text.length() > 0) {

                        JSONObject jObj = new JSONObject(text);
                        // getJSONArray throws when "items" is absent; the catch below then leaves
                        // the list empty.
                        JSONArray itemsArray = jObj.getJSONArray("items");

                        if (itemsArray != null) {
                            StoreItem newStoreItem = null;

                            for (int i = 0; i < itemsArray.length(); i++) {

                                newStoreItem = StoreItem.fromJson(itemsArray.getJSONObject(i));

                                if (newStoreItem != null) {

                                    // Only items with sub-items get an index, set to their 1-based
                                    // position at load: with two items already added, the next one
                                    // gets 3.
                                    if ( newStoreItem.getSubItemCount() > 0 ) {
                                        newStoreItem.setIndex( this.items.size() + 1 );
                                    }

                                    this.items.add(newStoreItem);
                                }
                            }
                        }
                    } else {
                        // A file whose decryption yields nothing is deleted, and this load still
                        // ends with an empty list.
                        AppUtility.deleteFileOrFolder(filePath);
                    }
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    public void add(StoreItem clip, boolean ensureUniqness) {

        // Removing every uuid match first, ignoring case, leaves at most one copy of this uuid
        // after the insert.
        if (ensureUniqness) {
            //remove any potential duplicates (by uuid)
            removeByName(clip.getUuid(), true);
        }

        //add this to the front / start of the items list.
        this.items.add(0, clip);
    }

    public JSONObject toJson() throws JSONException {

        JSONObject jObj = new JSONObject();

        jObj.put("items", buildItemsArray());

        return jObj;
    }

    /**
     * Returns the live list, so changes made by callers alter the store and are written by the
     * next save.
     */
    public ArrayList getItems() {
        return this.items;
    }

    /**
     * Matches on uuid, ignoring case; with findAll false at most one item is returned, and no
     * match gives an empty list.
     */
    public List findByName(String uuid, boolean findAll) {

        List findings = new ArrayList();

        for(int i = 0; i < this.items.size(); i++) {
            if( ((StoreItem)this.items.get(i)).getUuid().equalsIgnoreCase(uuid)) {
                findings.add((StoreItem) this.items.get(i));
                if (!findAll) {
                    break;
                }
            }
        }

        return findings;
    }

    public List findInSubItems(String uuid, boolean findAll) {

        List findings = new ArrayList();
        List subItems = null;
        StoreItem subItem = null;

        for(StoreItem si : (ArrayList<StoreItem>) this.items) {

            subItems = si.getSubItems();

            if (subItems != null) {

                for(int i = 0; i < subItems.size(); i++) {
                    subItem = (StoreItem) subItems.get(i);
                    if( subItem.getUuid().equalsIgnoreCase(uuid)) {
                        findings.add(subItem);
                        if (!findAll) {
                            // With findAll false this break only leaves the inner loop, so one
                            // match per top-level item can still be collected.
                            break;
                        }
                    }
                }
            }
        }

        return findings;
    }

    public void clear() {
        this.items.clear();
    }

    public boolean removeMatching(String uuid, String gameCut, boolean gameRotation, boolean removeAll) {

        boolean removed = false;

        Iterator<StoreItem> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            StoreItem storeItem = iterator.next();
            // All three must match: uuid and gameCut ignoring case, and the same gameRotation
            // flag.
            if ( storeItem.getUuid().equalsIgnoreCase(uuid) && storeItem.getGameCut().equalsIgnoreCase(gameCut) && storeItem.isGameRotation() == gameRotation ) {
                // Removing through the iterator avoids ConcurrentModificationException during the
                // scan.
                iterator.remove();
                removed = true;
                if (!removeAll) {
                    break;
                }
            }
        }

        return removed;
    }

    public boolean removeByName(String uuid, boolean removeAll) {

        boolean removed = false;

        for(Iterator<StoreItem> iterator = items.iterator(); iterator.hasNext();) {
            StoreItem storeItem = iterator.next();
            if ( storeItem.getUuid().equalsIgnoreCase(uuid)) {
                iterator.remove();
                removed = true;
                if (!removeAll) {
                    break;
                }
            }
        }

        return removed;
    }

    public boolean save() {

        boolean ret = false;

        JSONObject jsonList = null;

        try {

            jsonList = toJson();

            if (jsonList != null) {

                String stringJson = jsonList.toString();
                // Returns true once encryptData and writeTextFile complete without throwing; any
                // exception is logged and gives false.
                AppUtility.writeTextFile(this.filePath, AppUtility.encryptData(this.listName, stringJson));
                ret = true;
            }

        } catch (Exception ex) {
            AppUtility.logException(ex);
        }

        return ret;
    }
}
