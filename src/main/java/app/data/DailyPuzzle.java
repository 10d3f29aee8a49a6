/*
 * Holds one daily puzzle: a calendar date and the StoreItem played on it, with the date also fixed
 * as a millisecond timestamp used for equality and hashing. fromJson and toJson map it to and from
 * an object with the keys yearInt, monthInt, dayInt and puzzleItem. fromJson returns null when the
 * item or the date is unusable. The int[] matchers compare against {year, month, day} arrays.
 */
package app.data;

import java.util.GregorianCalendar;

import org.json.JSONObject;

import app.util.AppUtility;

public class DailyPuzzle {
    private int month;
    private int day;
    private int year;
    private long timeMillis;
    private StoreItem puzzleItem;

    public DailyPuzzle(int year, int month, int day, StoreItem puzzleItem) {

        this.year = year;
        this.month = month;
        this.day = day;
        // Calendar months are zero-based, so month 3 becomes 2; (2020, 3, 15) gives midnight of 15
        // March 2020 in the default time zone.
        this.timeMillis = new GregorianCalendar(year,month-1,day).getTime().getTime();
        this.puzzleItem = puzzleItem;
    }

    public static DailyPuzzle fromJson(JSONObject jsonObject) {

        DailyPuzzle puzzle = null;

        if (jsonObject != null) {

            try {

                int year = jsonObject.optInt("yearInt",0);
                int month = jsonObject.optInt("monthInt",0);
                int day = jsonObject.optInt("dayInt",0);

                StoreItem newStoreItem = StoreItem.fromJson(jsonObject.optJSONObject("puzzleItem"));

                if (newStoreItem != null) {

                    // Missing keys default to 0 and fail here; years 2016 to 2039, months 1 to 12
                    // and days 1 to 31 pass.
                    if (year > 2015 && year < 2040 && month > 0 && month < 13 && day > 0 && day < 32) {
                        puzzle = new DailyPuzzle(year,month,day,newStoreItem);
                    }
                }
            } catch (Exception ex) {
                AppUtility.logException(ex);
            }
        }

        return puzzle;
    }

    public JSONObject toJson() {

        JSONObject obj = null;

        try {

            obj = new JSONObject();

            obj.put("yearInt",this.year);
            obj.put("monthInt",this.month);
            obj.put("dayInt",this.day);

            // A null puzzleItem throws here, and the catch below turns that into a null result.
            obj.put("puzzleItem",puzzleItem.toJson(false));

        } catch (Exception ex) {
            AppUtility.logException(ex);
            obj = null;
        }

        return obj;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public StoreItem getPuzzleItem() {
        return puzzleItem;
    }

    public boolean matchesMonthDay(int[] dateInfo) {
        return (dateInfo != null && dateInfo.length == 3 && this.month == dateInfo[1] && this.day == dateInfo[2]);
    }

    public boolean matchesDate(int[] dateInfo) {
        return (dateInfo != null && dateInfo.length == 3 && this.year == dateInfo[0] && this.month == dateInfo[1] && this.day == dateInfo[2]);
    }

    @Override
    public boolean equals(Object o) {

        boolean ret = false;

        if (o instanceof DailyPuzzle) {

            if (o != null) {
                DailyPuzzle si = (DailyPuzzle) o;
                if (si.getTimeMillis() == this.getTimeMillis()) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    @Override
    public int hashCode() {
        // Hashes the decimal text of timeMillis, so puzzles that are equal by timestamp share a
        // hash.
        String hashable = String.valueOf(this.timeMillis);
        return hashable.hashCode();
    }
}
