/*
 * Models one catalog entry: either a single puzzle or a bundle that holds StoreItem sub-items.
 * Static factories build entries from JSON, a local file, a saved game state or a completed
 * puzzle, and toJson writes them back, omitting any value equal to its default. Per-entry lookups
 * against PuzzleListDatabase are cached in tri-state ints and fields until a forceRefresh or
 * reset. The image and thumbnail getters try a bundled asset, then a local file, then a remote
 * URL, and cache the first hit until clearCache or a forced refresh. assignFreeSubItems rewrites a
 * bundle's sub-item flags once, and later calls return an empty list.
 */
package app.data;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ads.AdManager;
import app.network.RemoteHttpMethods;
import app.util.AppUtility;
import app.util.SettingManager;

public class StoreItem {

  /**
   * Identity of the entry: equals compares it case-insensitively, and getUuid turns null into "".
   */
  private String uuid;
  private String name;
  private boolean nameVisibility;
  private boolean visibility;
  private boolean gamePaused;
  private boolean gameRotation;
  private int gameProgress;
  private String gameCut;
  private boolean hidePrice;
  private String thumbnail;
  /**
   * isThumbnailAnimated treats any value above 500 as animated.
   */
  private int animateThumbnail;
  private String image;
  private String assetImage;
  private String badge;
  private String recommendedCut;
  private int price;
  private String callToAction;
  private boolean deletable;
  private long serverTimestamp;
  private int index;
  /**
   * Not serialized, so a clone always starts with false.
   */
  private boolean promptShown = false;
  private String artist;
  private String desc;
  private String keyWords;
  /**
   * Raw list of StoreItem; a non-empty list makes this entry a bundle. It is stored as passed, not
   * copied, and addSubItems and replaceSubItems change it in place.
   */
  private List subItems;
  /**
   * -1 is the default that toJson omits and fromJson restores.
   */
  private int genAI;
  /**
   * Holds "", or a subscription tag such as SUB_FREE or SUB_MYSTERY_OWN that assignFreeSubItems
   * and upgradeSubscription set; serialized under the key "dataTAG".
   */
  private String dataTag;
  /**
   * Not serialized; a clone or re-parsed entry is enabled again.
   */
  private boolean enabled = true;
  private boolean mystery;
  private boolean playVideo;
  private boolean playSkippableVideo;
  private boolean showPromotion;
  private boolean limitHistory;

  public List getSubItems() {
    return subItems;
  }

  //cached fields
  private PuzzleProgress cachedEntitlement = null;
  /**
   * Result of findChildPuzzles for bundles; null means not yet loaded, and reset clears it.
   */
  private List cachedItems = null;
  /**
   * The four string caches use "" or null to mean not yet resolved, so a getter that finds nothing
   * retries on its next call.
   */
  private String cachedLocalImage;
  private String cachedThumbnailAsset;
  private String cachedImage;
  private String cachedThumbnail;

  /**
   * Comma-joined pair of identifiers that isBundleMissing splits; it only acts when exactly two
   * non-empty parts are present.
   */
  private String dependantUuids;

  /**
   * Replaces any existing pair rather than appending, and leaves the old value alone when either
   * argument is empty.
   */
  public void addDependantUuids(String uuid1, String uuid2) {
    if (uuid1.length() == 0) {
      return;
    }
    if (uuid2.length() == 0) {
      return;
    }
    dependantUuids = uuid1 + "," + uuid2;
  }

  /**
   * Duplicates are detected through equals, so identifiers that differ only in case, such as "abc"
   * and "ABC", count as the same item and only the first is kept.
   */
  public void addSubItems(List subitems) {
    if (subitems == null) {
      return;
    }
    StoreItem item = null;
    for (int i = 0; i < subitems.size(); i++) {
      item = (StoreItem) subitems.get(i);
      if (!subItems.contains(item)) {
        subItems.add(item);
      }
    }
  }

  /**
   * Each following default aliases the one before it, so all six are false, and changing this one
   * changes them all.
   */
  private static final Boolean DEFAULT_DELETABLE = false;
  private static final Boolean DEFAULT_MYSTERY = DEFAULT_DELETABLE;
  private static final Boolean DEFAULT_PLAY_VIDEO = DEFAULT_MYSTERY;
  private static final Boolean DEFAULT_PLAY_SKIPPABLE = DEFAULT_PLAY_VIDEO;
  private static final Boolean DEFAULT_SHOW_PROMOTION = DEFAULT_PLAY_SKIPPABLE;
  private static final Boolean DEFAULT_LIMIT_HISTORY = DEFAULT_SHOW_PROMOTION;

  /**
   * Each state is -1 when not yet queried, 0 for false and 1 for true; forceRefresh or forceReset
   * arguments trigger a fresh query.
   */
  private int bundleState = -1, ownedState = -1, savedBundleState = -1, savedState = -1;
  private boolean unlocked = false;
  /**
   * 0 means unknown, 1 means access denied and 2 means access granted, as set by
   * resolveGroupAccess.
   */
  private int groupAccessState = 0;
  /**
   * Read from settings once, on the first isUpsellDue call that passes its guards; reset does not
   * clear it.
   */
  private int usageCount = -1;

  /**
   * Makes assignFreeSubItems a one-shot operation, including when it fails.
   */
  private boolean subItemsGenerated = false;

  /**
   * Private, so every instance comes from a factory method. Every factory passes a non-null items
   * list, which the bundle-related methods rely on.
   */
  private StoreItem(
      String uid,
      String name,
      boolean nameVisibility,
      boolean visibility,
      boolean gamePaused,
      boolean gameRotation,
      int gameProgress,
      String gameCut,
      boolean hidePrice,
      String thumbnail,
      int animateThumbnail,
      String image,
      String assetImage,
      String badge,
      String recommendedCut,
      int price,
      String callToAction,
      boolean deletable,
      long serverTimestamp,
      int index,
      String artist,
      String desc,
      String keyWords,
      int genAI,
      String dataTag,
      boolean mystery,
      boolean playVideo,
      boolean playSkippableVideo,
      boolean showPromotion,
      boolean limitHistory,
      String deps,
      List items) {
    this.uuid = uid;
    this.name = name;
    this.nameVisibility = nameVisibility;
    this.visibility = visibility;
    this.gamePaused = gamePaused;
    this.gameRotation = gameRotation;
    this.gameProgress = gameProgress;
    this.gameCut = gameCut;
    this.hidePrice = hidePrice;
    this.thumbnail = thumbnail;
    this.animateThumbnail = animateThumbnail;
    this.image = image;
    this.assetImage = assetImage;
    this.badge = badge;
    this.recommendedCut = recommendedCut;
    this.price = price;
    this.callToAction = callToAction;
    this.deletable = deletable;
    this.serverTimestamp = serverTimestamp;
    this.index = index;
    this.artist = artist;
    this.desc = desc;
    this.keyWords = keyWords;
    this.genAI = genAI;
    this.dataTag = dataTag;
    this.mystery = mystery;
    this.limitHistory = limitHistory;
    dependantUuids = deps;
    this.playVideo = playVideo;
    this.playSkippableVideo = playSkippableVideo;
    this.showPromotion = showPromotion;
    subItems = items;
  }

  /**
   * Writes only values that differ from the default. fromJson uses the same defaults, so omitted
   * keys read back unchanged and the JSON stays small.
   */
  private void putIntIfChanged(JSONObject obj, String key, int val, int def) throws JSONException {
    if (obj == null || key == null || key.length() == 0) {
      return;
    }
    if (val != def) {
      obj.put(key, val);
    }
  }

  private void putLongIfChanged(JSONObject obj, String key, long val, long def)
      throws JSONException {
    if (obj == null || key == null || key.length() == 0) {
      return;
    }
    if (val != def) {
      obj.put(key, val);
    }
  }

  /**
   * A null value or default writes nothing, so a null field reads back as "". The comparison
   * ignores case, so a value that equals the default up to case is also skipped.
   */
  private void putStringIfChanged(JSONObject obj, String key, String val, String def)
      throws JSONException {
    if (obj == null || key == null || key.length() == 0) {
      return;
    }
    if (val == null || def == null) {
      return;
    }
    if (!val.equalsIgnoreCase(def)) {
      obj.put(key, val);
    }
  }

  private void putBooleanIfChanged(JSONObject obj, String key, boolean val, boolean def)
      throws JSONException {
    if (obj == null || key == null || key.length() == 0) {
      return;
    }
    if (val != def) {
      obj.put(key, val);
    }
  }

  /**
   * Builds a visible, named bundle around the given list, with every other field at its default. A
   * null list yields null instead of an empty bundle.
   */
  public static StoreItem createWithItems(
      String uuid, String name, String thumbnail, String image, String badge, int animateThumbnail, List items) {
    if (items == null) {
      return null;
    }
    StoreItem item = null;
    try {
      item =
          new StoreItem(
              uuid,
              name,
              true,
              true,
              false,
              false,
              0,
              "",
              false,
              thumbnail,
              animateThumbnail,
              image,
              "",
              badge,
              "",
              0,
              "",
              false,
              0,
              0,
              "",
              "",
              "",
              -1,
              "",
              false,
              false,
              false,
              false,
              false,
              "",
              items);
    } catch (Exception e) {
      AppUtility.logException(e);
    }
    return item;
  }

  /**
   * Returns null unless name is non-empty and path names an existing file. The path fills
   * thumbnail, image and assetImage, the price is hidden, the name shows only for a non-empty
   * uuid, and isSub sets the deletable flag.
   */
  public static StoreItem fromFile(String uuid, String name, String path, boolean isSub) {
    if (uuid == null || name == null) {
      return null;
    }
    StoreItem item = null;
    try {
      if (name.length() > 0 && path != null && path.length() > 0 && new File(path).exists()) {
        item =
            new StoreItem(
                name,
                uuid,
                uuid.length() > 0,
                true,
                false,
                false,
                0,
                "",
                true,
                path,
                0,
                path,
                path,
                "",
                "",
                0,
                "",
                isSub,
                0,
                0,
                "",
                "",
                "",
                -1,
                "",
                false,
                false,
                false,
                false,
                false,
                "",
                new ArrayList());
      }
    } catch (Exception e) {
      AppUtility.logException(e);
    }
    return item;
  }

  /**
   * Overlays the game flags on the parsed JSON and resets display fields such as name, badge and
   * price before handing it to fromJson. Keys not overwritten, such as uuid, image and subItems,
   * carry over from the input. Empty input or invalid JSON gives null.
   */
  public static StoreItem fromGameState(
      String json,
      boolean gamePaused,
      boolean gameRotation,
      String cut,
      int cutProgress) {
    if (json == null) {
      return null;
    }
    StoreItem item = null;
    try {
      if (json.length() > 0) {
        JSONObject jObj = new JSONObject(json);
        jObj.put("gamePaused", gamePaused);
        jObj.put("gameRotation", gameRotation);
        jObj.put("gameCut", cut);
        jObj.put("gameProgress", cutProgress);
        jObj.put("name", "");
        jObj.put("recommendedCut", "");
        jObj.put("nameVisibility", false);
        jObj.put("visibility", true);
        jObj.put("badge", "");
        jObj.put("hidePrice", true);
        jObj.put("price", 0);
        jObj.put("animateThumbnail", 0);
        jObj.put("deletable", false);
        jObj.put("serverTimestamp", 0);
        item = fromJson(jObj);
      }

    } catch (Exception e) {
      AppUtility.logException(e);
    }
    return item;
  }

  /**
   * Parses recursively, with each missing key falling back to the same default that toJson omits.
   * Three keys differ from the field names ("dataTAG", "isMystery", "dependantUUIDS") and must
   * stay in step with toJson.
   */
  public static StoreItem fromJson(JSONObject jObj) {
    if (jObj == null) {
      return null;
    }
    try {
      String uid = jObj.optString("uuid", "");
      String name = jObj.optString("name", "");
      boolean nameVisibility = jObj.optBoolean("nameVisibility", false);
      boolean visibility = jObj.optBoolean("visibility", true);
      boolean gamePaused = jObj.optBoolean("gamePaused", false);
      boolean gameRotation = jObj.optBoolean("gameRotation", false);
      int gameProgress = jObj.optInt("gameProgress", 0);
      String gameCut = jObj.optString("gameCut", "");
      boolean hidePrice = jObj.optBoolean("hidePrice", false);
      String thumbnail = jObj.optString("thumbnail", "");
      int animateThumbnail = jObj.optInt("animateThumbnail", 0);
      String image = jObj.optString("image", "");
      String assetImage = jObj.optString("assetImage", "");
      String badge = jObj.optString("badge", "");
      String recommendedCut = jObj.optString("recommendedCut", "");
      String callToAction = jObj.optString("callToAction", "");
      Boolean deletable = jObj.optBoolean("deletable", DEFAULT_DELETABLE);
      long serverTimestamp = jObj.optLong("serverTimestamp", 0);
      int index = jObj.optInt("index", 0);
      String artist = jObj.optString("artist", "");
      String desc = jObj.optString("desc", "");
      String keyWords = jObj.optString("keyWords", "");
      int genAI = jObj.optInt("genAI", -1);
      int price = jObj.optInt("price", 0);
      String dataTag = jObj.optString("dataTAG", "");
      boolean mystery = jObj.optBoolean("isMystery", DEFAULT_MYSTERY);
      boolean playVideo = jObj.optBoolean("playVideo", DEFAULT_PLAY_VIDEO);
      boolean playSkippableVideo =
          jObj.optBoolean("playSkippableVideo", DEFAULT_PLAY_SKIPPABLE);
      boolean showPromotion = jObj.optBoolean("showPromotion", DEFAULT_SHOW_PROMOTION);
      boolean limitHistory = jObj.optBoolean("limitHistory", DEFAULT_LIMIT_HISTORY);
      String deps = jObj.optString("dependantUUIDS", "");

      List items = new ArrayList();
      JSONArray subs = jObj.optJSONArray("subItems");
      if (subs == null) {
        subs = new JSONArray();
      }
      // Stops at the first sub-item that fails to parse. For example, with 3 sub-items where the
      // second fails, items ends with 1 entry.
      for (int n = 0; n < subs.length(); n++) {
        StoreItem pItem = fromJson(subs.getJSONObject(n));
        if (pItem == null) {
          break;
        }
        items.add(pItem);
      }
      // A count mismatch rejects the whole entry, so one bad sub-item makes the parent null rather
      // than a partial bundle.
      if (subs.length() != items.size()) {
        return null;
      }
      StoreItem item =
          new StoreItem(
              uid,
              name,
              nameVisibility,
              visibility,
              gamePaused,
              gameRotation,
              gameProgress,
              gameCut,
              hidePrice,
              thumbnail,
              animateThumbnail,
              image,
              assetImage,
              badge,
              recommendedCut,
              price,
              callToAction,
              deletable,
              serverTimestamp,
              index,
              artist,
              desc,
              keyWords,
              genAI,
              dataTag,
              mystery,
              playVideo,
              playSkippableVideo,
              showPromotion,
              limitHistory,
              deps,
              items);
      return item;

    } catch (Exception e) {
      AppUtility.logException(e);
      return null;
    }
  }

  /**
   * Builds remote URLs from the image base URL, the folder, the puzzle id and ".jpg". A non-empty
   * local image path replaces both URLs, so getThumbnail and getImage resolve to the file.
   */
  public static StoreItem fromResource(CompletedPuzzle res, Context context) {
    if (res == null) {
      return null;
    }
    StoreItem item = null;
    try {
      String thumbnail = RemoteHttpMethods.getImageBaseUrl() + "thumbnails/" + res.getPuzzleUuid() + ".jpg";
      String image = RemoteHttpMethods.getImageBaseUrl() + "images/" + res.getPuzzleUuid() + ".jpg";
      String imagePath = res.getPuzzleImage(context);
      List items = new ArrayList();
      if (imagePath != null && imagePath.length() > 0) { // priority to local file
        image = imagePath;
        thumbnail = imagePath;
      }
      item =
          new StoreItem(
              res.getPuzzleUuid(),
              "",
              false,
              true,
              false,
              false,
              0,
              "",
              true,
              thumbnail,
              0,
              image,
              imagePath,
              "",
              "",
              0,
              "",
              false,
              0,
              0,
              "",
              "",
              "",
              -1,
              "",
              false,
              false,
              false,
              false,
              false,
              "",
              items);

    } catch (Exception e) {
      AppUtility.logException(e);
    }
    return item;
  }

  private void removeKey(JSONObject obj, String key) {
    if (obj == null || key == null || key.length() == 0) {
      return;
    }
    obj.remove(key);
  }

  /**
   * With shallow set, the state fields (visibility, game state, assetImage, recommendedCut,
   * callToAction, deletable, timestamp, tag, the promotion flags and dependants) are left out and
   * remote URLs are rewritten to the ROOT/ form. The full form is what clone and toJsonString
   * round-trip through fromJson.
   */
  public JSONObject toJson(boolean shallow) {
    JSONObject json = null;
    try {
      json = new JSONObject();
      putStringIfChanged(json, "uuid", uuid, "");
      putStringIfChanged(json, "name", name, "");
      putBooleanIfChanged(json, "nameVisibility", nameVisibility, false);
      if (!shallow) {
        putBooleanIfChanged(json, "visibility", visibility, true);
      }
      if (!shallow) {
        putBooleanIfChanged(json, "gamePaused", gamePaused, false);
      }
      if (!shallow) {
        putBooleanIfChanged(json, "gameRotation", gameRotation, false);
      }
      if (!shallow) {
        putIntIfChanged(json, "gameProgress", gameProgress, 0);
      }
      if (!shallow) {
        putStringIfChanged(json, "gameCut", gameCut, "");
      }
      putBooleanIfChanged(json, "hidePrice", hidePrice, false);
      putStringIfChanged(json, "thumbnail", thumbnail, "");
      putIntIfChanged(json, "animateThumbnail", animateThumbnail, 0);
      putStringIfChanged(json, "image", image, "");
      if (!shallow) {
        putStringIfChanged(json, "assetImage", assetImage, "");
      }
      putStringIfChanged(json, "badge", badge, "");
      if (!shallow) {
        putStringIfChanged(json, "recommendedCut", recommendedCut, "");
      }
      putIntIfChanged(json, "price", price, 0);
      if (!shallow) {
        putStringIfChanged(json, "callToAction", callToAction, "");
      }
      if (!shallow) {
        putBooleanIfChanged(json, "deletable", deletable, DEFAULT_DELETABLE);
      }
      putIntIfChanged(json, "index", index, 0);
      putStringIfChanged(json, "artist", artist, "");
      putStringIfChanged(json, "desc", desc, "");
      // Clears the field on this object itself, so keyWords is never written and later reads of
      // this entry also see "".
      keyWords = "";
      putStringIfChanged(json, "keyWords", keyWords, "");
      putIntIfChanged(json, "genAI", genAI, -1);
      if (!shallow) {
        putLongIfChanged(json, "serverTimestamp", serverTimestamp, 0L);
      }
      if (!shallow) {
        putStringIfChanged(json, "dataTAG", dataTag, "");
      }
      if (!shallow) {
        putBooleanIfChanged(json, "isMystery", mystery, DEFAULT_MYSTERY);
      }
      if (!shallow) {
        putBooleanIfChanged(json, "playVideo", playVideo, DEFAULT_PLAY_VIDEO);
      }
      if (!shallow) {
        putBooleanIfChanged(json, "playSkippableVideo", playSkippableVideo, DEFAULT_PLAY_SKIPPABLE);
      }
      if (!shallow) {
        putBooleanIfChanged(json, "showPromotion", showPromotion, DEFAULT_SHOW_PROMOTION);
      }
      if (!shallow) {
        putBooleanIfChanged(json, "limitHistory", limitHistory, DEFAULT_LIMIT_HISTORY);
      }
      if (!shallow) {
        putStringIfChanged(json, "dependantUUIDS", dependantUuids, "");
      }

      if (shallow) {
        if (thumbnail.indexOf("http://IMAGE_HOST_BASE_URL/") > -1) {
          putStringIfChanged(
              json,
              "thumbnail",
              thumbnail
                  .replace("http://IMAGE_HOST_BASE_URL/", "ROOT/")
                  .replace("thumbnailsLarge/", "")
                  .replace("thumbnailsXLarge/", "")
                  .replace("thumbnails/", ""),
              "");
        }
        if (image.indexOf("http://IMAGE_HOST_BASE_URL/") > -1) {
          putStringIfChanged(
              json,
              "image",
              image
                  .replace("http://IMAGE_HOST_BASE_URL/", "ROOT/")
                  .replace("imagesLarge/", "")
                  .replace("imagesXLarge/", "")
                  .replace("imagesXXLarge", "")
                  .replace("images/", ""),
              "");
        }
      }

      // The non-shallow branch skipped isMystery, so a mystery bundle needs it added back for
      // shallow output.
      if (shallow && subItems.size() > 0) {
        if (mystery) {
          putBooleanIfChanged(json, "isMystery", mystery, DEFAULT_MYSTERY);
        }
      }
      // For a shallow leaf whose price shows and that is a mystery or video item, the output drops
      // the badge and forces hidePrice to true. The object's own fields stay unchanged.
      if (shallow && subItems.size() == 0) {
        if (!hidePrice && (mystery || playVideo)) {
          removeKey(json, "badge");
          removeKey(json, "hidePrice");
          putBooleanIfChanged(json, "hidePrice", true, false);
        }
      }

      // Sub-items are serialized with the same shallow flag, and any that return null are left
      // out. "subItems" is always written, even when empty.
      JSONArray subs = new JSONArray();
      JSONObject subJson = null;
      for (int i = 0; i < subItems.size(); i++) {
        subJson = ((StoreItem) subItems.get(i)).toJson(shallow);
        if (subJson != null) {
          subs.put(subJson);
        }
      }
      json.put("subItems", subs);

    } catch (Exception e) {
      AppUtility.logException(e);
      json = null;
    }
    return json;
  }

  /**
   * Rewrites the sub-items of a bundle with 10 or more entries into free, mystery and locked
   * slots, and returns upsell copies of the free ones. Example with count 16 and price 700:
   * freeRef is [14, 5, 9] and ref is [3, 12, 9]. Slot 5 becomes SUB_FREE, slot 9 SUB_MYSTERY_FREE,
   * slot 14 free but with its video flags off, and slots 3 and 12 locked mysteries. The price then
   * becomes (16 − 3) × 140 = 1820.
   */
  public List assignFreeSubItems() {
    List list = new ArrayList();
    try {
      if (subItemsGenerated) {
        return list;
      }
      // Without settings the bundle is still marked generated, so it never gets free slots later.
      if(!SettingManager.isInitialized()) {
        subItemsGenerated = true;
        return list;
      }
      int count = getSubItemCount();
      if (count >= 10) {
        int price = getPrice();
        ArrayList freeRef = new ArrayList();

        // Free slots exist only at a price of 600 or more, while the repricing further down needs
        // more than 600, so a price of exactly 600 gets free slots but keeps its price.
        if (price >= 600) {
          freeRef.add(count - 2);
          freeRef.add(5);
        }
        ArrayList ref = new ArrayList();
        ref.add(3);
        ref.add((count - 4));

        // The extra free slot is added only when the 600-price slots already exist. The extra
        // mystery slot is added regardless.
        if (count >= 15) {
          if (freeRef.size() > 0) {
            freeRef.add(9);
          }
          ref.add(9);
        }

        // For a mystery bundle every index becomes a mystery slot, so each free slot gets
        // SUB_MYSTERY_FREE and every other slot becomes a locked mystery.
        if (mystery) {
          ref.clear();
          for (int i = 0; i < count; i++) {
            ref.add(i);
          }
        }

        // The first free slot, count − 2, is the one whose video flags are put back to their
        // defaults.
        int videoIndex = -1;
        if (freeRef.size() > 0) {
          videoIndex = (int) freeRef.get(0);
        }
        StoreItem sItem;
        int freeCount = 0;
        for (int idx = 0; idx < subItems.size(); idx++) {
          sItem = (StoreItem) subItems.get(idx);
          if (freeRef.contains(idx)) {
            sItem.badge = "free";
            sItem.hidePrice = false;
            sItem.playVideo = true;
            sItem.playSkippableVideo = true;
            if (videoIndex == idx) {
              sItem.playVideo = DEFAULT_PLAY_VIDEO;
              sItem.playSkippableVideo = DEFAULT_PLAY_SKIPPABLE;
            }
            sItem.showPromotion = true;
            sItem.mystery = false;
            sItem.dataTag = "SUB_FREE";
            freeCount++;
            if (ref.contains(idx)) {
              sItem.mystery = true;
              sItem.dataTag = "SUB_MYSTERY_FREE";
            }

            // The copy is taken after the free flags are set, so it keeps them except for
            // promotion and badge. It goes through the full JSON round trip.
            StoreItem upsellItem = sItem.clone();
            upsellItem.showPromotion = false;
            upsellItem.badge = "";
            list.add(upsellItem);
          } else {
            if (ref.contains(idx)) {
              sItem.badge = "";
              sItem.hidePrice = true;
              sItem.playVideo = DEFAULT_PLAY_VIDEO;
              sItem.playSkippableVideo = DEFAULT_PLAY_SKIPPABLE;
              sItem.mystery = true;
              sItem.dataTag = "";
            } else {
              sItem.badge = "";
              sItem.hidePrice = true;
              sItem.playVideo = DEFAULT_PLAY_VIDEO;
              sItem.playSkippableVideo = DEFAULT_PLAY_SKIPPABLE;
              sItem.showPromotion = DEFAULT_SHOW_PROMOTION;
              sItem.mystery = DEFAULT_MYSTERY;
              sItem.dataTag = "";
            }
          }
        }
        // The price becomes 140 per non-free slot. For example, count 12 with 2 free slots gives
        // 10 × 140 = 1400.
        if (getPrice() > 600 && freeCount > 0) {
          setPrice((count - freeCount) * 140);
        }
      }
    } catch (Exception e) {
      AppUtility.logException(e);
    }
    // Set even after an exception, so a failed run is not retried.
    subItemsGenerated = true;
    return list;
  }

  public String getName() {
    if (name == null) {
      return "";
    }
    return name;
  }

  /**
   * Null is ignored, so the name can never be null through this setter.
   */
  public void setName(String val) {
    if (val == null) {
      return;
    }
    name = val;
  }

  public boolean isNameVisible() {
    return nameVisibility;
  }

  private int groupIndex = 0;

  public void setGroupIndex(int value) {
    groupIndex = value;
  }

  public int getGroupIndex() {
    return groupIndex;
  }

  public void markUnlocked() {
    unlocked = true;
  }

  public boolean isUnlocked() {
    return unlocked;
  }

  public int getPrice() {
    return price;
  }

  public void setPrice(int value) {
    price = value;
  }

  public boolean isPriceShown() {
    return !hidePrice;
  }

  public void setPriceShown(boolean val) {
    hidePrice = !val;
  }

  public void setServerTimestamp(long val) {
    serverTimestamp = val;
  }

  /**
   * Seeds from the clock, so the order differs on each call. It reorders the list in place, which
   * changes which items assignFreeSubItems picks if called first.
   */
  public void shuffleSubItems() {
    if (subItems == null || subItems.size() <= 0) {
      return;
    }
    long seed = System.nanoTime();
    Collections.shuffle(subItems, new Random(seed));
  }

  public String getRecommendedCut() {
    return recommendedCut;
  }

  public void setDataTag(String val) {
    dataTag = val;
  }

  public long getServerTimestamp() {
    return serverTimestamp;
  }

  public void setThumbnail(String val) {
    if (val == null || val.length() == 0) {
      return;
    }
    thumbnail = val;
  }

  /**
   * Hashes the uuid, the cut ("NA" when null) and the rotation flag, so two entries collide when
   * those three match. The value is an int hash widened to long.
   */
  public long getCacheKey() {
    return ((getUuid() != null ? getUuid() : "NOT CORRECT")
            + (getGameCut() != null ? getGameCut() : "NA")
            + String.valueOf(isGameRotation()))
        .hashCode();
  }

  /**
   * upgradeSubscription returns false whenever unlocked is true, so canEdit true always hides the
   * price. With false, the price is hidden unless playVideo is set.
   */
  public void setPending(boolean canEdit) {
    badge = "";
    unlocked = canEdit;
    if (!upgradeSubscription()) {
      setPriceShown(false);
    }
  }

  public int getSubItemCount() {
    if (subItems == null) {
      return 0;
    }
    return subItems.size();
  }

  public void setPlayVideo(boolean video, boolean skippableVideo) {
    playVideo = video;
    playSkippableVideo = skippableVideo;
  }

  /**
   * Uses the full, non-shallow form and returns "" when serialization fails.
   */
  public String toJsonString() {
    JSONObject obj = toJson(false);
    if (obj != null) {
      return obj.toString();
    } else {
      return "";
    }
  }

  public String getDataTagOrDefault() {
    if (dataTag == null || dataTag.length() == 0) {
      return "NA";
    }
    return dataTag;
  }

  public String getThumbnailUrl() {
    String url = thumbnail;
    if (url == null || url.length() <= 0) {
      return url;
    }
    if (image.indexOf("http://IMAGE_HOST_BASE_URL/") > -1 || image.indexOf("ROOT/") > -1) {
      if (RemoteHttpMethods.getImageBaseUrl() == null
          || RemoteHttpMethods.getImageBaseUrl().indexOf("http") <= -1) {
        return url;
      }
      if (image.indexOf("http://IMAGE_HOST_BASE_URL/") > -1) {
        return url.replace("http://IMAGE_HOST_BASE_URL/", RemoteHttpMethods.getImageBaseUrl());
      }
      return url.replace("thumbnailsLarge/", "")
          .replace("thumbnailsXLarge/", "")
          .replace("thumbnails/", "")
          .replace("ROOT/", RemoteHttpMethods.getImageBaseUrl() + "thumbnails/");
    }
    return url;
  }

  public String getUuid() {
    if (uuid == null) {
      return "";
    }
    return uuid;
  }

  public boolean isVisible() {
    return visibility;
  }

  /**
   * True only when this entry has no puzzle record and at least one of its two dependants lacks
   * one. For example, with pair "a,b", only a recorded and no record for this entry, it returns
   * true. A missing database or a malformed pair gives false.
   */
  public boolean isBundleMissing() {
    if (dependantUuids == null || dependantUuids.length() == 0) {
      return false;
    }
    String[] uuids = this.dependantUuids.split(",");
    if (uuids == null || uuids.length != 2) {
      return false;
    }

    if (!PuzzleListDatabase.hasInstance()) {
      return false;
    }

    if (uuids[0].length() == 0 || uuids[1].length() == 0) {
      return false;
    }

    boolean bundleUnlocked = (PuzzleListDatabase.getInstance().getPuzzleRecord(getUuid()) != null);
    if (bundleUnlocked) return false;

    boolean bundlesUnlocked =
        PuzzleListDatabase.getInstance().getPuzzleRecord(uuids[0]) != null
            && PuzzleListDatabase.getInstance().getPuzzleRecord(uuids[1]) != null;
    if (bundlesUnlocked) return false;

    return true;
  }

  /**
   * Leaf-only: bundles have no entitlement, so this is always false for them.
   */
  public boolean hasEntitlementFlag(int days) {
    PuzzleProgress progress = getEntitlement(false);
    return progress != null && progress.hasHistoryOlderThanDays(days);
  }

  public boolean isDeletable() {
    return deletable;
  }

  public int getAnimateThumbnail() {
    return animateThumbnail;
  }

  /**
   * Resets only the four image strings; cachedEntitlement and cachedItems are cleared by reset
   * instead.
   */
  public void clearCache() {
    cachedLocalImage = "";
    cachedThumbnailAsset = "";
    cachedImage = "";
    cachedThumbnail = "";
  }

  /**
   * upgradeSubscription runs first and can clear the promotion state of an unlocked entry as a
   * side effect.
   */
  public boolean canPlaySkippableVideo() {
    if (upgradeSubscription()) {
      return playSkippableVideo;
    }
    return false;
  }

  /**
   * Clears ownership, collection, download and group-access caches and the unlocked flag, then
   * recurses into every sub-item. bundleState, usageCount and the image caches are kept.
   */
  public void reset() {
    int i = 0;
    unlocked = false;
    ownedState = -1;
    savedBundleState = -1;
    savedState = -1;
    cachedEntitlement = null;
    cachedItems = null;
    groupAccessState = 0;

    if (subItems == null || subItems.size() <= 0) {
      return;
    }
    for (i = 0; i < subItems.size(); i++) {
      ((StoreItem) subItems.get(i)).reset();
    }
  }

  public String getAssetImage() {
    return assetImage;
  }

  // Accessor for image asset in assets folder - for locally cached items
  public String getLocalImage(Context context, boolean forceRefresh) {
    if (cachedLocalImage == null || cachedLocalImage.length() == 0 || forceRefresh) {
      cachedLocalImage = "";

      if (getAssetImage().length() > 0 && AppUtility.assetOrFileExists(context, getAssetImage())) {
        cachedLocalImage = getAssetImage().replace("assets/", "file:///android_asset/");
        return cachedLocalImage;
      }
      if (getUuid().length() > 0) {
        String imageFile = AppUtility.getPuzzleImagesDir(context) + "/" + getUuid() + ".jpg";
        if (new File(imageFile).exists()) {
          cachedLocalImage = imageFile;
          return cachedLocalImage;
        }
      }
    }
    return cachedLocalImage;
  }

  /**
   * Prefers the local image over the remote URL. The second getLocalImage call passes false and so
   * reuses the value the first call just cached.
   */
  public String getImage(Context context, boolean forceRefresh) {
    if (cachedImage == null || cachedImage.length() == 0 || forceRefresh) {
      cachedImage = "";
      if (getLocalImage(context, forceRefresh).length() > 0) {
        cachedImage = getLocalImage(context, false);
        return cachedImage;
      }
      if (getImageUrl().length() > 0) {
        cachedImage = getImageUrl();
        return cachedImage;
      }
    }
    return cachedImage;
  }

  /**
   * Always forces a refresh, so calling it also updates the cached local image path.
   */
  public Boolean hasImage(Context context) {
    String png = getLocalImage(context, true);
    return (png.length() > 0);
  }

  /**
   * Tries, in order, a bundled thumbnail asset (skipped when asset is true), the local image, the
   * thumbnail URL, and finally the full image.
   */
  public String getThumbnail(Context context, boolean forceRefresh, boolean asset) {
    if (cachedThumbnail == null || cachedThumbnail.length() == 0 || forceRefresh) {
      cachedThumbnail = "";
      if (getThumbnailAsset(context, forceRefresh).length() > 0 && !asset) {
        cachedThumbnail = getThumbnailAsset(context, false);
        return cachedThumbnail;
      }
      if (getLocalImage(context, forceRefresh).length() > 0) {
        cachedThumbnail = getLocalImage(context, false);
        return cachedThumbnail;
      }
      if (getThumbnailUrl().length() > 0) {
        cachedThumbnail = getThumbnailUrl();
        return cachedThumbnail;
      }
      if (getImageUrl().length() > 0) {
        cachedThumbnail = getImage(context, forceRefresh);
        return cachedThumbnail;
      }
    }
    return cachedThumbnail;
  }

  /**
   * Empties the old list before swapping in the caller's list by reference, so anyone holding the
   * old list sees it cleared. Null or empty input keeps the current items.
   */
  public void replaceSubItems(List items) {
    if (items != null && items.size() > 0) {
      subItems.clear();
      subItems = items;
    }
  }

  private String getThumbnailAsset(Context context, boolean forceReset) {
    if (cachedThumbnailAsset == null
        || cachedThumbnailAsset.length() == 0
        || forceReset) {
      cachedThumbnailAsset = "";
      if (thumbnail != null && thumbnail.length() > 0) {
        if (image.indexOf("http://IMAGE_HOST_BASE_URL/") > -1 || image.indexOf("ROOT/") > -1) {
          if (getSubItemCount() > 0) {
            int lidx = thumbnail.lastIndexOf("/");
            if (lidx > -1 && thumbnail.toLowerCase().indexOf(".jpg", lidx) > -1) {
              String assetPath = "assets/thumbnails/" + thumbnail.substring(lidx + 1);
              if (AppUtility.assetOrFileExists(context, assetPath)) {
                cachedThumbnailAsset = assetPath.replace("assets/", "file:///android_asset/");
                return cachedThumbnailAsset;
              }
            }
          }
        }
      }
    }
    return cachedThumbnailAsset;
  }

  public String getImageUrl() {
    String url = image;
    if (url == null || url.length() == 0) {
      return url;
    }
    if (image.indexOf("http://IMAGE_HOST_BASE_URL/") > -1 || image.indexOf("ROOT/") > -1) {
      if (RemoteHttpMethods.getImageBaseUrl() == null
          || RemoteHttpMethods.getImageBaseUrl().indexOf("http") <= -1) {
        return url;
      }
      if (image.indexOf("http://IMAGE_HOST_BASE_URL/") > -1) {
        return url.replace("http://IMAGE_HOST_BASE_URL/", RemoteHttpMethods.getImageBaseUrl());
      }
      return url.replace("imagesLarge/", "")
          .replace("imagesXLarge/", "")
          .replace("imagesXXLarge", "")
          .replace("images/", "")
          .replace("ROOT/", RemoteHttpMethods.getImageBaseUrl() + "images/");
    }
    return url;
  }

  public String getCallToAction() {
    if (callToAction == null) callToAction = "";
    return callToAction;
  }

  public void setAnimateThumbnail(int value) {
    animateThumbnail = value;
  }

  /**
   * The mystery is cleared only once an entitlement record exists, and the caches are dropped so
   * images resolve again. The result is true while the entry is still a mystery.
   */
  public boolean revealMystery() {
    if (mystery) {
      PuzzleProgress progress = getEntitlement(false);
      if (progress != null) {
        badge = "";
        mystery = false;
        clearCache();
      }
    }
    return mystery;
  }

  public boolean isPromptShown() {
    return promptShown;
  }

  public void setBadge(String value) {
    badge = value;
  }

  public void setPromptShown(boolean value) {
    promptShown = value;
  }

  public String getDesc() {
    return desc;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setDeletable(boolean value) {
    deletable = value;
  }

  public void setEnabled(boolean value) {
    enabled = value;
  }

  public String getGameCut() {
    return gameCut;
  }

  public void setImage(String value) {
    if (value == null || value.length() == 0) {
      return;
    }
    image = value;
  }

  public int getGenAI() {
    return genAI;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setLimitHistory(boolean value) {
    limitHistory = value;
  }

  public int getIndex() {
    return index;
  }

  public void setMystery(boolean value) {
    mystery = value;
  }

  public boolean isGamePaused() {
    return gamePaused;
  }

  public boolean isShowPromotion() {
    return showPromotion;
  }

  /**
   * Only locked leaf items qualify, and only with the database and settings ready and no pending
   * sync. The stored usage count, loaded once, must reach the value returned by
   * AdManager.getAdVersion. upgradeSubscription is evaluated first and can change the entry's
   * flags.
   */
  public boolean isUpsellDue() {
    if (upgradeSubscription()
        && PuzzleListDatabase.hasInstance()
        && SettingManager.isInitialized()
        && getSubItemCount() == 0
        && !unlocked
        && !PuzzleListDatabase.getInstance().hasPendingSync()) {
      if (usageCount == -1) {
        usageCount =
            SettingManager.getInstance(null).getInt("appUsageCounter", 0);
      }
      if (usageCount >= AdManager.getAdVersion()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the four tags SUB_FREE, SUB_OWN, SUB_MYSTERY_FREE and SUB_MYSTERY_OWN, compared without
   * case, count as subscriptions.
   */
  public boolean isSubscription() {
    return (dataTag != null
        && dataTag.length() > 0
        && !dataTag.equalsIgnoreCase("")
        && !dataTag.equalsIgnoreCase("NA")
        && (dataTag.equalsIgnoreCase("SUB_FREE")
            || dataTag.equalsIgnoreCase("SUB_OWN")
            || dataTag.equalsIgnoreCase("SUB_MYSTERY_FREE")
            || dataTag.equalsIgnoreCase("SUB_MYSTERY_OWN")));
  }

  /**
   * Leaves only; bundles get null. With limitHistory set, the record is fetched again on every
   * call and dropped unless it has history within 30 days. Without a database, the previous cache
   * is returned unchanged.
   */
  public PuzzleProgress getEntitlement(boolean forceRefresh) {
    if (getSubItemCount() == 0) {
      if (cachedEntitlement == null || forceRefresh || limitHistory) {
        if (!PuzzleListDatabase.hasInstance()) {
          return cachedEntitlement;
        }
        cachedEntitlement = PuzzleListDatabase.getInstance().getPuzzleRecord(getUuid());
        if (cachedEntitlement != null) {
          if (limitHistory) {
            if (!cachedEntitlement.hasHistoryWithinDays(30)) {
              cachedEntitlement = null;
            }
          }
        }
      }
      return cachedEntitlement;
    }
    return null;
  }

  /**
   * Bundles only; leaves get null. Without a database the previous cache, possibly null, is
   * returned.
   */
  public List getAvailableItems(boolean forceRefresh) {
    if (getSubItemCount() > 0) {
      if (cachedItems == null || forceRefresh) {
        if (!PuzzleListDatabase.hasInstance()) {
          return cachedItems;
        }
        cachedItems = PuzzleListDatabase.getInstance().findChildPuzzles(getUuid());
      }
      return cachedItems;
    }
    return null;
  }

  /**
   * The condition reduces to playVideo or showPromotion. For an unlocked entry it clears the
   * promotional flags and turns FREE tags into OWN tags. It returns playVideo after that change,
   * so an unlocked entry always yields false.
   */
  public boolean upgradeSubscription() {
    if (playVideo || (!playVideo && showPromotion)) {
      if (unlocked) {
        badge = "";
        hidePrice = true;
        playVideo = DEFAULT_PLAY_VIDEO;
        showPromotion = DEFAULT_SHOW_PROMOTION;
        if (dataTag.equalsIgnoreCase("SUB_FREE")) {
          dataTag = "SUB_OWN";
        } else if (dataTag.equalsIgnoreCase("SUB_MYSTERY_FREE")) {
          dataTag = "SUB_MYSTERY_OWN";
        }
      }
    }
    return playVideo;
  }

  /**
   * Deep copy through a full JSON round trip. Fields that are not serialized, such as unlocked,
   * enabled, promptShown, groupIndex and the caches, start at their defaults in the copy. keyWords
   * is cleared on both objects.
   */
  @Override
  public StoreItem clone() {
    StoreItem item = null;
    try {
      item = StoreItem.fromJson(toJson(false));
    } catch (Exception e) {
      AppUtility.logException(e);
      return this;
    }
    return item;
  }

  /**
   * A purchase also marks every sub-item unlocked. Without a database the state stays -1 and the
   * result is false.
   */
  public boolean isPurchased(boolean forceRefresh) {
    if ((ownedState == -1 || forceRefresh) && PuzzleListDatabase.hasInstance()) {
      boolean result = PuzzleListDatabase.getInstance().isPurchased(getUuid());
      if (result) {
        ownedState = 1;
        if (subItems != null && subItems.size() > 0) {
          for (int i = 0; i < subItems.size(); i++) {
            ((StoreItem) subItems.get(i)).markUnlocked();
          }
        }
      } else {
        ownedState = 0;
      }
    }
    return (ownedState == 1);
  }

  /**
   * A granted result is kept even when forceReset is true. Only a denied result is re-queried, and
   * only when forceReset is true. Leaves always get false.
   */
  public boolean resolveGroupAccess(boolean forceReset) {
    if (getSubItemCount() > 0) {
      if (groupAccessState == 2) return true;
      if (!forceReset && groupAccessState == 1) return false;
      if (PuzzleListDatabase.hasInstance()) {
        boolean access =
            PuzzleListDatabase.getInstance().canUnlockPuzzles(this.getUuid(), this.subItems);
        if (access) {
          groupAccessState = 2;
        } else {
          groupAccessState = 1;
        }
        return access;
      }
    }
    return false;
  }

  /**
   * Caches the favourite lookup from the database for this uuid.
   */
  public boolean isInCollection(boolean forceReset) {
    if ((savedBundleState == -1 || forceReset) && PuzzleListDatabase.hasInstance()) {
      boolean result = PuzzleListDatabase.getInstance().isFavourite(getUuid());
      if (result) {
        savedBundleState = 1;
      } else {
        savedBundleState = 0;
      }
    }
    return (savedBundleState == 1);
  }

  /**
   * Caches the downloaded lookup from the database for this uuid.
   */
  public boolean isSaved(boolean forceReset) {
    if ((savedState == -1 || forceReset) && PuzzleListDatabase.hasInstance()) {
      boolean result = PuzzleListDatabase.getInstance().isDownloaded(getUuid());
      if (result) {
        savedState = 1;
      } else {
        savedState = 0;
      }
    }
    return (savedState == 1);
  }

  public boolean isBundleOwned(boolean forceReset) {
    if ((bundleState == -1 || forceReset) && PuzzleListDatabase.hasInstance()) {
      if (subItems != null) {
        subItems.size();
      }
    }
    return (bundleState == 1);
  }

  /**
   * addSubItems relies on this case-insensitive uuid comparison when it checks for duplicates.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof StoreItem) {
      return ((StoreItem) obj).getUuid().equalsIgnoreCase(getUuid());
    }
    return false;
  }

  /**
   * The threshold is strict: 500 is not animated, 501 is.
   */
  public boolean isThumbnailAnimated() {
    return (animateThumbnail > 500);
  }

  public boolean isGameRotation() {
    return gameRotation;
  }

  public int getGameProgress() {
    return gameProgress;
  }

  /**
   * Compares the identifying and display fields, strings without case. It ignores the flags, the
   * tag and sub-item contents, and checks only that both have the same number of sub-items.
   */
  public boolean isEquivalentTo(StoreItem item) {
    return (uuid.equalsIgnoreCase(item.uuid)
        && name.equalsIgnoreCase(item.name)
        && index == item.index
        && nameVisibility == item.nameVisibility
        && visibility == item.visibility
        && animateThumbnail == item.animateThumbnail
        && thumbnail.equalsIgnoreCase(item.thumbnail)
        && image.equalsIgnoreCase(item.image)
        && assetImage.equalsIgnoreCase(item.assetImage)
        && badge.equalsIgnoreCase(item.badge)
        && price == item.price
        && getSubItemCount() == item.getSubItemCount());
  }

  public String getArtist() {
    return artist;
  }

  public String getBadge() {
    if (badge == null) {
      return "";
    }
    return badge;
  }
}
