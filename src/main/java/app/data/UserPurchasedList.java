/*
 * Keeps a user's purchased store items in a local PuzzleStore and reconciles them with the backend
 * through RemoteHttpMethods. An item whose server timestamp is 0 counts as unsynced:
 * toUnsyncedJson serializes just those, and syncTimestamps and fetchFromServer upload them. After
 * a successful upload, every zero-stamped item gets the timestamp the server returns.
 * fetchFromServer also sends the newest known timestamp and merges whatever array the server
 * replies with. Every remote call first checks that the session account is ready, and callers
 * receive results as a Boolean through ValueCallback.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.RemoteHttpMethods;
import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

/**
 * This is an abstraction layer around the local purchased item store
 * which provides higher-level interaction and synchronization
 * with the remote web backend.
 */
public class UserPurchasedList {

    private Context context;

    private String userId;

    /**
     * Local store for this user that every read and write here goes through; the methods below
     * call save() after changing it.
     */
    private PuzzleStore cache;

    /**
     * Supplies the account readiness check and the session key sent with each backend request.
     */
    private PuzzleListDatabase session;

    public UserPurchasedList(Context context, String userId, PuzzleListDatabase session) {
        this.context = context;
        this.userId = userId;
        this.cache = new PuzzleStore(context, userId);
        this.session = session;
    }

    /**
     * Returns the largest server timestamp among cached items, or 0 when the store is empty or
     * nothing has synced yet; for example, items stamped 0, 1500 and 1200 give 1500.
     */
    private long latestTimestamp() {
        long result = 0;
        for (StoreItem item : (ArrayList<StoreItem>) getItems()) {
            if (item.getServerTimestamp() > result) {
                result = item.getServerTimestamp();
            }
        }
        return result;
    }

    /**
     * Builds a JSON array string of the items still stamped 0, each written with toJson(false);
     * with no such items the result is "[]", and if serialization throws, the exception is logged
     * and an empty string comes back.
     */
    private String toUnsyncedJson() {
        String result = "";
        try {
            JSONArray list = new JSONArray();
            for (StoreItem item : (ArrayList<StoreItem>) getItems()) {
                if (item.getServerTimestamp() == 0) {
                    list.put(item.toJson(false));
                }
            }
            result = list.toString();
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return result;
    }

    /**
     * Asks the backend to remove the named item for the signed-in account and reports the outcome
     * as a Boolean. With no ready account it reports true without contacting the server, so the
     * local removal in registerPurchase still proceeds; request errors and thrown exceptions
     * report false.
     */
    private void queryPurchased(final String name, final ValueCallback callback) {
        try {
            if (session.isAccountReady()) {
                String sessionKey = session.getAccount().getSessionKey();
                RemoteHttpMethods.removeUserPurchasedItem(sessionKey, name, new RemoteHttpMethods.BooleanCallback() {
                    @Override
                    public void onError(Exception error) {
                        if (AppUtility.isDebugDevice()) {
                            AppUtility.logInfo("UserPurchasedList", error.getMessage());
                        }
                        if (callback != null) {callback.onValue(false);}
                    }

                    @Override
                    public void onSuccess(boolean value) {
                        if (callback != null) {callback.onValue(value);}
                    }
                });
            } else {
                if (callback != null) {callback.onValue(true);}
            }
        } catch (Exception e) {
            AppUtility.logInfo("UserPurchasedList", e.getMessage());
            if (callback != null) {callback.onValue(false);}
        }
    }

    /**
     * Uploads the unsynced items; when the reply carries a positive serverTimestamp, every item
     * still at 0 is stamped with it and the store is saved, so toUnsyncedJson stops including
     * them.
     */
    private void syncTimestamps(final ValueCallback callback) {
        try {
            if (session.isAccountReady()) {
                String sessionKey = session.getAccount().getSessionKey();
                String payload = toUnsyncedJson();
                RemoteHttpMethods.addUserPurchasedItems(sessionKey, payload, new RemoteHttpMethods.JsonObjectCallback() {
                    @Override
                    public void onError(Exception error) {
                        if (AppUtility.isDebugDevice()) {
                            AppUtility.logInfo("UserPurchasedList", error.getMessage());
                        }
                        if (callback != null) {callback.onValue(false);}
                    }

                    @Override
                    public void onSuccess(JSONObject value) {
                        try {
                            if (value != null && value.has("serverTimestamp")) {
                                long serverUpdatedTimestamp = value.optLong("serverTimestamp", 0);
                                // A reply of {"serverTimestamp": 1700} marks the zero-stamped
                                // items with 1700; a missing, zero or negative value reports false
                                // and leaves them pending.
                                if (serverUpdatedTimestamp > 0) {
                                    for(StoreItem item : (ArrayList<StoreItem>) getItems()) {
                                        if (item.getServerTimestamp() == 0) {item.setServerTimestamp(serverUpdatedTimestamp);}
                                    }
                                    cache.save();
                                    if (callback != null) {callback.onValue(true);}
                                } else {
                                    if (callback != null) {callback.onValue(false);}
                                }
                            } else {
                                if (callback != null) {callback.onValue(false);}
                            }
                        } catch (Exception error) {
                            if (callback != null) {callback.onValue(false);}
                            AppUtility.logInfo("UserPurchasedList", error.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            AppUtility.logInfo("UserPurchasedList", e.getMessage());
        }
    }

    /**
     * Saves locally before the upload attempt so the item is kept even if the request fails; no
     * callback is passed, and an item stamped 0 stays pending until a later upload succeeds.
     */
    public void addItem(StoreItem item) {
        this.cache.add(item, true);
        this.cache.save();
        syncTimestamps(null);
    }

    /**
     * Returns the store's list as a raw ArrayList; the loops in this class cast it to
     * ArrayList<StoreItem>.
     */
    public ArrayList getItems() {
        return this.cache.getItems();
    }

    public List findItems(String name, boolean includeDeleted) {
        return this.cache.findByName(name, includeDeleted);
    }

    /**
     * Same query shape as findItems, but answered by the store's findInSubItems lookup.
     */
    public List findItemsFiltered(String name, boolean includeDeleted) {
        return this.cache.findInSubItems(name, includeDeleted);
    }

    /**
     * Clears and saves only the local store; the next fetchFromServer then sends timestamp 0 and
     * an empty unsynced list.
     */
    public void clear() {
        this.cache.clear();
        this.cache.save();
    }

    /**
     * Removes the item on the backend first (skipped when no account is ready) and removes it
     * locally only when that step answers true, saving only if something was removed. The callback
     * gets the local removal result, or false when the server step fails or its answer is not a
     * Boolean.
     */
    public void registerPurchase(final String name, final boolean includeDeleted, final ValueCallback callback) {
        queryPurchased(name, new ValueCallback() {
            @Override
            public void onValue(Object value) {
                if (value instanceof Boolean) {
                    if ((Boolean)value && cache != null) {
                        boolean result = cache.removeByName(name, includeDeleted);
                        if (result) {
                            cache.save();
                        }
                        if (callback != null) callback.onValue(result);
                    } else {
                        if (callback != null) callback.onValue(false);
                    }
                } else {
                    if (callback != null) callback.onValue(false);
                }
            }
        });
    }

    /**
     * Sends the unsynced items with the newest known timestamp and merges each returned item into
     * the store. The callback reports true only if the item count changed: 10 items before and 12
     * after gives true, while a reply that leaves the count at 10 gives false. A missing account
     * also reports false.
     */
    public void fetchFromServer(final ValueCallback callback) {
        try {
            if (session.isAccountReady()) {
                long timestamp = latestTimestamp();
                String payload = toUnsyncedJson();
                String sessionKey = session.getAccount().getSessionKey();
                RemoteHttpMethods.syncUserPurchasedItems(sessionKey, payload, timestamp, new RemoteHttpMethods.JsonArrayCallback() {
                    @Override
                    public void onError(Exception error) {
                        AppUtility.logInfo("UserPurchasedList", error.getMessage());
                        if (callback != null) callback.onValue(false);
                    }

                    @Override
                    public void onSuccess(JSONArray value) {
                        try {
                            if (value != null) {
                                int initial = getItems().size();
                                for (int i = 0; i < value.length(); i++) {
                                    JSONObject jsonObj = value.getJSONObject(i);
                                    if (jsonObj != null) {
                                        // A null from fromJson skips that entry while the rest are
                                        // still merged.
                                        StoreItem item = StoreItem.fromJson(jsonObj);
                                        if (item != null) {
                                            cache.add(item, true);
                                        }
                                    }
                                }
                                // Saves whenever the server returned at least one entry, even if
                                // the count did not change.
                                if (value.length() > 0) { cache.save(); }
                                if (getItems().size() != initial) {
                                    if (callback != null) {
                                        callback.onValue(true);
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onValue(false);
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.onValue(false);
                                }
                            }
                        } catch (Exception error) {
                            if (callback != null) callback.onValue(false);
                            AppUtility.logInfo("UserPurchasedList", error.getMessage());
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.onValue(false);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onValue(false);
            }
            AppUtility.logInfo("UserPurchasedList", e.getMessage());
        }
    }
}
