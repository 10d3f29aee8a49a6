/*
 * Describes one group of store items shown together: its title, visibility rules, display limit
 * and StoreItem list. parseCategory builds a category from JSON and skips hidden items. On request
 * it pools the free sub-items of the regular items into a highlighted entry with a random picture,
 * placed first. Both parseCategory and create go through the private constructor, which chooses
 * the width weight from the uuid. Later calls work on the same items list in place: putItem
 * inserts or replaces by uuid, numberItems and the sort methods renumber or reorder it, and toJson
 * writes it back in the format parseCategory reads.
 */
package app.data;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtility;

public class PuzzleCategory
{
    private int index;
    private String uuid;
    private String title;
    private String titleImage;
    private boolean titleVisibility;
    private boolean visibility;
    private int itemsWidthWeight;
    private int displayLimit;
    private int visibleAfterNumberOfUsage;
    /**
     * Raw list of StoreItem, stored and returned by reference, so changes made through getItems or
     * setItems act on this category directly.
     */
    private List items;

    private PuzzleCategory(int index, String uuid, String title, String titleImage, boolean titleVisibility, boolean visibility, int itemsWidthWeight, int displayLimit, int visibleAfterNumberOfUsage, List items)
    {
        this.index = index;
        this.uuid = uuid;
        this.title = title;
        this.titleImage = titleImage;
        this.titleVisibility = titleVisibility;
        this.visibility = visibility;

        // the width weight is chosen by the category uuid; the passed value is ignored
        if (uuid.equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1"))
            this.itemsWidthWeight = 2;
        else if (uuid.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B"))
            this.itemsWidthWeight = 3;
        else if (uuid.equalsIgnoreCase("463A187A-030A-461E-AC81-04654C980685") || uuid.equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B") || uuid.equalsIgnoreCase("750BF63D-EE94-4505-AA5F-BB6684AC43D4") || uuid.equalsIgnoreCase("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810") || uuid.equalsIgnoreCase("C539B220-95C1-4251-9737-4FB1B9D314FD"))
            this.itemsWidthWeight = 4;
        else
            this.itemsWidthWeight = 5;

        this.displayLimit = displayLimit;
        this.visibleAfterNumberOfUsage = visibleAfterNumberOfUsage;
        this.items = items;
    }

    public static PuzzleCategory create(String uuid, String title, String titleImage, int itemsWidthWeight, List items)
    {
        // Returns null unless all three strings are non-empty and there is at least one item. The
        // new category is visible, shows its title, has index 0 and has no display limit.
        if (uuid != null && title != null && titleImage != null && items != null &&
            uuid.length() > 0 && title.length() > 0 && titleImage.length() > 0 && items.size() > 0)
        {
            return new PuzzleCategory(0, uuid, title, titleImage, true, true, itemsWidthWeight, 0, 0, items);
        }
        else
            return null;
    }

    public static PuzzleCategory fromJson(JSONObject objectJson)
    {
        // Plain parse: no free items are collected and no highlight is built, so any "highlights_"
        // item in the JSON is dropped.
        return parseCategory(objectJson, false, false);
    }

    public static PuzzleCategory parseCategory(JSONObject categoryJson, boolean shuffleFreeItems, boolean randomizeHighlight)
    {
        PuzzleCategory category = null;
        if (categoryJson != null)
        {
            try
            {
                int index = categoryJson.optInt("index", 0);
                // getString throws when "uuid" or "title" is missing; the catch below then logs it
                // and the method returns null.
                String uuid = categoryJson.getString("uuid");
                String title = categoryJson.getString("title");
                String titleImage = categoryJson.optString("titleImage");
                // With no default given, a missing "titleVisibility" reads as false, while
                // "visibility" defaults to true.
                boolean titleVisibility = categoryJson.optBoolean("titleVisibility");
                boolean visibility = categoryJson.optBoolean("visibility", true);
                // Only passed along; the constructor replaces it with a weight chosen from the
                // uuid.
                int itemsWidthWeight = categoryJson.optInt("itemsWidthWeight", 2);
                int displayLimit = categoryJson.optInt("displayLimit", 0);
                int visibleAfterNumberOfUsage = categoryJson.optInt("visibleAfterNumberOfUsage", 0);

                List items = new ArrayList();

                // check if a highlighted item exists and add free items if needed
                StoreItem highlightedItem = null;
                List freeItems = new ArrayList();

                JSONArray itemsArray = categoryJson.optJSONArray("items");
                if (itemsArray != null)
                {
                    for (int ii = 0; ii < itemsArray.length(); ii++)
                    {
                        StoreItem item = StoreItem.fromJson(itemsArray.getJSONObject(ii));
                        // Items that fail to parse or are not visible are left out entirely.
                        if (item != null && item.isVisible())
                        {
                            // Regular items go straight into the list. An item whose uuid starts
                            // with "highlights_" is held aside and kept only if a highlight is
                            // built below; if there are several, the last one wins.
                            if (!item.getUuid().startsWith("highlights_"))
                            {
                                // optionally collect the free sub-items of this item
                                if (shuffleFreeItems)
                                {
                                    // Free sub-items from every regular item are pooled, so the
                                    // highlight can draw on the whole category.
                                    List subItems = item.assignFreeSubItems();
                                    if (subItems.size() > 0)
                                    {
                                        for (int ss = 0; ss < subItems.size(); ss++)
                                            freeItems.add(subItems.get(ss));
                                    }
                                }

                                // add item as is
                                if (randomizeHighlight)
                                    item.setAnimateThumbnail(0);
                                items.add(item);
                            }
                            else
                                highlightedItem = item;
                        }
                    }
                }

                // highlighted item is added only when there are free items in the category
                if (randomizeHighlight && freeItems.size() > 0)
                {
                    // NOTE highlight item takes a random free item as picture, or re-use the previous highlight item
                    StoreItem randomFreeItem = (StoreItem)freeItems.get(new SecureRandom().nextInt(freeItems.size()));
                    // The highlight's picture comes from one free item chosen at random. With no
                    // highlight in the JSON, a new one is made holding all free items. Its animate
                    // value is 3000 plus 300 times a random 0 to 4, so one of 3000, 3300, 3600,
                    // 3900 or 4200.
                    if (highlightedItem == null)
                    {
                        highlightedItem = StoreItem.createWithItems(
                                "highlights_" + uuid,
                                "top_picks_str",
                                randomFreeItem.getThumbnailUrl(),
                                randomFreeItem.getImageUrl(),
                                "highlight_str",
                                3000 + (new SecureRandom().nextInt(5) * 300),
                                freeItems);
                    }
                    else
                    {
                        // An existing highlight keeps its uuid but gets the same name, badge,
                        // random picture and animate value as a newly built one.
                        highlightedItem.setName("top_picks_str");
                        highlightedItem.setBadge("highlight_str");
                        highlightedItem.setImage(randomFreeItem.getImageUrl());
                        highlightedItem.setThumbnail(randomFreeItem.getThumbnailUrl());
                        highlightedItem.setAnimateThumbnail(3000 + (new SecureRandom().nextInt(5) * 300));

                        // these categories replace the sub-items instead of adding to them
                        if (uuid.equalsIgnoreCase("38EF3D7D-15EB-469E-AC97-9529BB836538") ||
                            uuid.equalsIgnoreCase("463A187A-030A-461E-AC81-04654C980685"))
                        {
                            // For the two listed uuids the free items replace the highlight's
                            // sub-items; for every other uuid they are added to those already
                            // there.
                            highlightedItem.replaceSubItems(freeItems);
                        }
                        else
                            highlightedItem.addSubItems(freeItems);
                    }

                    // randomize sub-items collection
                    highlightedItem.shuffleSubItems();

                    // put the highlighted item first
                    items.add(0, highlightedItem);
                }

                // Built whether or not a highlight was added; the items list passed here becomes
                // the category's own list.
                category = new PuzzleCategory(index, uuid, title, titleImage, titleVisibility, visibility, itemsWidthWeight, displayLimit, visibleAfterNumberOfUsage, items);
            }
            catch (Exception ex)
            {
                AppUtility.logException(ex);
            }
        }
        return category;
    }

    /**
     * Makes a new category with the same settings and a fresh list: category1's items followed by
     * newItems, with the item objects shared. It uses the empty constructor, so itemsWidthWeight
     * is copied as is rather than chosen again. Both arguments must be non-null.
     */
    public static PuzzleCategory appendItems(PuzzleCategory category1, List newItems)
    {
        PuzzleCategory newCategory = new PuzzleCategory();
        newCategory.index = category1.index;
        newCategory.uuid = category1.getUuid();
        newCategory.title = category1.title;
        newCategory.titleImage = category1.titleImage;
        newCategory.titleVisibility = category1.titleVisibility;
        newCategory.visibility = category1.visibility;
        newCategory.itemsWidthWeight = category1.itemsWidthWeight;
        newCategory.displayLimit = category1.displayLimit;
        newCategory.visibleAfterNumberOfUsage = category1.visibleAfterNumberOfUsage;
        newCategory.items = new ArrayList();

        List items1 = category1.getItems();
        for (Iterator i = items1.iterator(); i.hasNext();)
        {
            StoreItem item = (StoreItem) i.next();
            newCategory.items.add(item);
        }

        for (Iterator i = newItems.iterator(); i.hasNext(); )
        {
            StoreItem item = (StoreItem) i.next();
            newCategory.items.add(item);
        }

        return newCategory;
    }

    @Override
    public PuzzleCategory clone()
    {
        try
        {
            // Copies by writing the full list (no display limit) and parsing it again. The clone's
            // items are rebuilt from their JSON, and hidden items and any "highlights_" item are
            // lost, since the plain parse drops them. If writing fails, toJson returns null and
            // the parse then returns null.
            return PuzzleCategory.fromJson(this.toJson(false, false));
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }

        // Reached only if something above throws; the original itself is returned.
        return this;
    }

    /**
     * Matches by uuid, ignoring case. A match is replaced in place, and the result is true only if
     * the new item is not equivalent. An unknown item is inserted at index, which must be between
     * 0 and the list size, and always counts as an update.
     */
    public boolean putItem(int index, StoreItem newItem)
    {
        boolean isUpdated = false;
        boolean isFound = false;
        for (int i = 0; i < items.size(); i++)
        {
            StoreItem item = (StoreItem)items.get(i);
            if (item.getUuid().equalsIgnoreCase(newItem.getUuid()))
            {
                isFound = true;
                isUpdated = !item.isEquivalentTo(newItem);
                items.set(i, newItem);
                break;
            }
        }

        if (!isFound)
        {
            items.add(index, newItem);
            isUpdated = true;
        }

        return isUpdated;
    }
    
    public void updateItems()
    {
        if (items != null && items.size() > 0)
        {
            for (int i = 0; i < items.size(); i++)
            {
                StoreItem item = (StoreItem)items.get(i);
                // reset is called on every item, in list order.
                item.reset();
            }
        }
    }
    
    /**
     * Numbers only the items that have sub-items, from 1 in list order. Items A (2 sub-items), B
     * (none) and C (5) get A=1 and C=2, and B keeps its old index.
     */
    public void numberItems()
    {
        if (items != null && items.size() > 0)
        {
            int index = 1;
            for (Iterator iItem = items.iterator(); iItem.hasNext();)
            {
                StoreItem item = (StoreItem)iItem.next();
                if (item.getSubItemCount() > 0) // items without sub-items are not numbered
                {
                    item.setIndex(index);
                    index++;
                }
            }
        }
    }

    public void adjustIndex(int totalPuzzlesCompleted)
    {
        // Only this one category is moved: once 3 or more puzzles are completed its index becomes
        // 25. Otherwise, and for any other uuid, the index is unchanged.
        if (this.uuid.equalsIgnoreCase("E4F0444F-313E-4648-8C85-D2334ED9DA62"))
        {
            if (totalPuzzlesCompleted >= 3)
                this.index = 25;
        }
    }

    public int getIndex()
    {
        return index;
    }

    public List getItems()
    {
        return items;
    }

    public int getItemsWidthWeight()
    {
        return itemsWidthWeight;
    }

    public JSONObject toJson(boolean scrollSide, boolean mini)
    {
        JSONObject objectJson = null;
        try
        {
            objectJson = new JSONObject();
            objectJson.put("index", index);
            objectJson.put("uuid", uuid);
            objectJson.put("title", title);
            objectJson.put("titleImage", titleImage);
            objectJson.put("titleVisibility", titleVisibility);
            objectJson.put("visibility", visibility);
            objectJson.put("itemsWidthWeight", itemsWidthWeight);
            objectJson.put("displayLimit", displayLimit);
            objectJson.put("visibleAfterNumberOfUsage", visibleAfterNumberOfUsage);

            JSONArray itemsArray = new JSONArray();
            for (int i = 0; i < items.size(); i++)
            {
                StoreItem item = (StoreItem) items.get(i);
                JSONObject itemJson = item.toJson(mini);
                if (itemJson != null)
                    itemsArray.put(itemJson);

                // In scroll-side mode a positive displayLimit caps the output, e.g. a limit of 4
                // writes at most the first 4 items that serialize. A limit of 0, or full mode,
                // writes all items.
                if (scrollSide && displayLimit > 0 && itemsArray.length() >= displayLimit)
                    break;
            }

            objectJson.put("items", itemsArray);
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
            // A null result means the category could not be written at all; clone then gets null
            // back from fromJson.
            objectJson = null;
        }

        return objectJson;
    }

    public long getHashKey()
    {
        // Depends only on the uuid, so two categories with the same uuid share a key; a null uuid
        // hashes a fixed placeholder string instead.
        return (uuid != null ? uuid : "NOT CORRECT").hashCode();
    }

    public String getTitle()
    {
        return title;
    }

    public String getTitleImage()
    {
        return titleImage;
    }

    public boolean isTitleVisible()
    {
        return titleVisibility;
    }

    public String getUuid()
    {
        return uuid;
    }

    public boolean isVisibleForUsage(int totalPuzzlesCompleted)
    {
        // A threshold of 0 means only the visibility flag counts. Otherwise the completed count
        // must exceed the threshold, so a threshold of 3 needs 4 completed puzzles.
        if (visibleAfterNumberOfUsage == 0)
            return visibility;
        else
            return visibility && totalPuzzlesCompleted > visibleAfterNumberOfUsage;
    }

    public void setItems(List items)
    {
        this.items = items;
    }

    private PuzzleCategory()
    {
    }

    public void sortByIndex()
    {
        if (items != null && items.size() > 0)
        {
            // Sorts by item index, ascending, computed by subtraction.
            Collections.sort(items, new Comparator<StoreItem>()
            {
                @Override
                public int compare(StoreItem lhs, StoreItem rhs)
                {
                    int compareResult = 0;
                    compareResult = lhs.getIndex() - rhs.getIndex();

                    return compareResult;
                }
            });
        }
    }

    public void sortByPriority()
    {
        if (items != null && items.size() > 0)
        {
            Collections.sort(items, new Comparator<StoreItem>()
            {
                @Override
                public int compare(StoreItem lhs, StoreItem rhs)
                {
                    // items with a shown prompt, then purchased items, go after the others
                    int compareResult = 0;
                    // The prompt and purchase flags matter only when both items have sub-items; if
                    // either has none, plain index order decides.
                    if (lhs.getSubItemCount() > 0 && rhs.getSubItemCount() > 0)
                    {
                        if (lhs.isPromptShown() && rhs.isPromptShown())
                        {
                            compareResult = lhs.getIndex() - rhs.getIndex();
                        }
                        else if (lhs.isPromptShown())
                        {
                            compareResult = 1;
                        }
                        else if (rhs.isPromptShown())
                        {
                            compareResult = -1;
                        }
                        else
                        {
                            // Between two items whose prompt is not shown, an unpurchased one
                            // sorts before a purchased one, e.g. indexes 1 (purchased), 2, 3 come
                            // out as 2, 3, 1.
                            if (lhs.isPurchased(false) && rhs.isPurchased(false))
                                compareResult = lhs.getIndex() - rhs.getIndex();
                            else if (lhs.isPurchased(false))
                                compareResult = 1;
                            else if (rhs.isPurchased(false))
                                compareResult = -1;
                            else
                            {
                                compareResult = lhs.getIndex() - rhs.getIndex();
                            }
                        }
                    }
                    else
                    {
                        compareResult = lhs.getIndex() - rhs.getIndex();
                    }

                    return compareResult;
                }
            });
        }
    }
}
