/*
 * Holds one finished puzzle run (uuid, coins, stars, piece count, rotation flag, duration and
 * completion time) and converts it to and from JSON using the same key names, so the output of
 * toJson can be read back by the JSONObject constructor. Image lookups try the bundled assets
 * first, then the local puzzle images directory. getThumbnail falls back to a remote URL built
 * from the image base URL. serverTimestamp starts at 0 for locally created results and is set
 * later through setServerTimestamp.
 */
package app.data;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

import app.network.RemoteHttpMethods;
import app.util.AppUtility;

public class CompletedPuzzle
{
    private String puzzleUuid;
    private String metadata;
    private int coins;
    private int stars;
    private int pieceCount;
    private long duration;
    private long completedDateTime;
    /**
     * Zero marks a result that has no server timestamp yet; the store treats such entries as
     * pending.
     */
    private long serverTimestamp;
    private boolean rotating;

    private String cachedThumbnailPath = "";
    private String cachedThumbnailUrl = "";

    public CompletedPuzzle(String puzzleUuid, int coins, int stars, String metadata, int pieceCount, boolean rotating, long duration, long completedDateTime)
    {
        this.puzzleUuid = puzzleUuid;
        this.metadata = metadata;
        this.coins = coins;
        this.stars = stars;
        this.pieceCount = pieceCount;
        this.duration = duration;
        this.completedDateTime = completedDateTime;
        this.serverTimestamp = 0;
        this.rotating = rotating;
    }

    private String findThumbnail(Context context)
    {
        // The search runs only while nothing is cached and the uuid is non-empty; once an asset or
        // local file is found, later calls return it without touching storage.
        if ((cachedThumbnailUrl == null || cachedThumbnailUrl.length() == 0) && getPuzzleUuid().length() > 0)
        {
            String assetsPath = "assets/thumbnails/" + getPuzzleUuid() + ".jpg";
            if (AppUtility.assetOrFileExists(context, assetsPath))
            {
                cachedThumbnailUrl = assetsPath.replace("assets/", "file:///android_asset/");
                return cachedThumbnailUrl;
            }

            // check if the files are cached
            String imagesDir = AppUtility.getPuzzleImagesDir(context);
            String imagePath = imagesDir + "/" + getPuzzleUuid() + ".jpg";
            if (new File(imagePath).exists())
            {
                cachedThumbnailUrl = imagePath;
                return cachedThumbnailUrl;
            }

            // Neither source had the file, so the empty cache is returned and the next call
            // searches again.
            return cachedThumbnailUrl;
        }
        else
            return cachedThumbnailUrl;
    }

    private String buildDefaultThumbnailPath()
    {
        // The path is built once per object; later calls reuse the stored string even if the base
        // URL changes.
        if (cachedThumbnailPath == null || cachedThumbnailPath.length() == 0)
            cachedThumbnailPath = RemoteHttpMethods.getImageBaseUrl() + "thumbnails/" + getPuzzleUuid() + ".jpg";
        return cachedThumbnailPath;
    }

    public String getThumbnail(Context context)
    {
        // The remote default is built before the local search, so it is ready as the fallback
        // whenever findThumbnail returns empty.
        String defaultPath = buildDefaultThumbnailPath();
        String thumbnail = findThumbnail(context);
        if (thumbnail != null && thumbnail.length() > 0)
            return thumbnail;
        else
            return defaultPath;
    }

    public int getCoins()
    {
        return coins;
    }

    public long getCompletedDateTime()
    {
        return completedDateTime;
    }

    public long getDuration()
    {
        return duration;
    }

    /**
     * Treats duration as seconds: a stored 95 gives 95000.
     */
    public long getDurationMillis()
    {
        return duration * 1000;
    }

    /**
     * Uses the same asset-then-local-file order as findThumbnail, but for the full image under
     * "puzzles/" and with no caching. An empty string means neither copy exists or the uuid is
     * empty.
     */
    public String getPuzzleImage(Context context)
    {
        if (getPuzzleUuid().length() > 0)
        {
            // check the assets
            String assetsPath = "assets/puzzles/" + getPuzzleUuid() + ".jpg";
            if (AppUtility.assetOrFileExists(context, assetsPath))
            {
                return assetsPath.replace("assets/", "file:///android_asset/");
            }

            // check if the files are cached
            String imagesDir = AppUtility.getPuzzleImagesDir(context);
            String imagePath = imagesDir + "/" + getPuzzleUuid() + ".jpg";
            if (new File(imagePath).exists())
            {
                return imagePath;
            }
        }

        return "";
    }

    public JSONObject toJson()
    {
        JSONObject objectJson = new JSONObject();
        try
        {
            objectJson.put("puzzleUuid", puzzleUuid);
            objectJson.put("metadata", metadata);
            objectJson.put("coins", coins);
            objectJson.put("stars", stars);
            objectJson.put("pieceCount", this.pieceCount);
            objectJson.put("duration", duration);
            objectJson.put("completedDateTime", completedDateTime);
            objectJson.put("serverTimestamp", serverTimestamp);
            objectJson.put("rotating", rotating);
        }
        catch (Exception ex)
        {
            // A failed put is only logged and the object built so far is still returned, so
            // callers may get a partial record.
            AppUtility.logException(ex);
        }
        return objectJson;
    }

    public String getMetadata()
    {
        return metadata;
    }

    public int getPieceCount()
    {
        return pieceCount;
    }

    public boolean isRotating()
    {
        return rotating;
    }

    public long getServerTimestamp()
    {
        return serverTimestamp;
    }

    /**
     * Joins uuid and completion time so repeated runs of one puzzle get different keys, e.g. "abc"
     * with 123 hashes "abc123". The int hash is widened to long, so different runs can still
     * collide.
     */
    public long getHashKey()
    {
        return (getPuzzleUuid() + String.valueOf(getCompletedDateTime())).hashCode();
    }

    public int getStars()
    {
        return stars;
    }

    public String getPuzzleUuid()
    {
        return puzzleUuid;
    }

    public void setServerTimestamp(long serverTimestamp)
    {
        this.serverTimestamp = serverTimestamp;
    }

    /**
     * Every field is first reset to a default, so a null argument or missing keys leave a usable
     * object with an empty uuid and zero values. The opt getters below replace a default only when
     * their key is present.
     */
    public CompletedPuzzle(JSONObject objectJson)
    {
        puzzleUuid = "";
        metadata = "";
        coins = 0;
        stars = 0;
        pieceCount = 0;
        duration = 0;
        completedDateTime = 0;
        serverTimestamp = 0;
        rotating = false;

        cachedThumbnailPath = "";
        cachedThumbnailUrl = "";

        if (objectJson != null)
        {
            try
            {
                puzzleUuid = objectJson.optString("puzzleUuid", "");
                metadata = objectJson.optString("metadata", metadata);
                coins = objectJson.optInt("coins", coins);
                stars = objectJson.optInt("stars", stars);

                pieceCount = objectJson.optInt("pieceCount", pieceCount);
                duration = objectJson.optLong("duration", duration);
                completedDateTime = objectJson.optLong("completedDateTime", completedDateTime);
                serverTimestamp = objectJson.optLong("serverTimestamp", serverTimestamp);
                rotating = objectJson.optBoolean("rotating", rotating);
            }
            catch (Exception ex)
            {
                AppUtility.logException(ex);
            }
        }
    }
}
