/*
 * Holds one purchasable coin pack for the shop list, with display data fixed at construction and
 * store details filled in later through setDetails. The shown price is the store's local price
 * when present, else the fixed price text.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;

import tek.games.net.jigsawpuzzle.R;

public class ProductItem
{
    private boolean selected;

    private String title;
    private String description;
    private boolean purchased;
    private String localPrice;

    private String key;
    private String coinsText;
    private int coins;

    private boolean featured;

    private int iconRes;
    private int discountIconRes;
    private String priceText;
    private SkuDetails skuDetails;


    /**
     * Title, description and local price start empty, purchased starts false and the discount icon
     * starts at 0.
     */
    public ProductItem(@NonNull String key, String coinsText,  int coins, boolean featured, int iconRes, int discountPercent, String priceText, boolean selected){
        title="";
        description="";
        purchased=false;
        localPrice ="";
        discountIconRes =0;
        this.key=key;
        this.coinsText = coinsText;
        this.coins = coins;
        this.featured = featured;
        this.iconRes = iconRes;
        this.priceText = priceText;
        this.selected = selected;

        // Only 10, 15, 20, 40 and 100 pick an icon; any other percent leaves 0, which
        // ProductViewHolder treats as having no discount badge.
        if(discountPercent==10)
            discountIconRes= R.drawable.ic_discount_10_percent_white_48dp;
        if(discountPercent==15)
            discountIconRes= R.drawable.ic_discount_15_percent_white_48dp;

        if(discountPercent==20)
            discountIconRes= R.drawable.ic_discount_20_percent_white_48dp;

        if(discountPercent==40)
            discountIconRes= R.drawable.ic_sale_2_48dp;
        if(discountPercent==100)
            discountIconRes= R.drawable.ic_whatshot_white_48dp;
    }

    public String getPriceLabel(){
        // A null or empty local price, as before setDetails runs, falls back to priceText.
        return getLocalPrice()!=null && getLocalPrice().length()>0?getLocalPrice(): getPriceText();
    }

    public int getCoins(){
        return coins;
    }
    public int getIconRes(){
        return iconRes;
    }
    public String getCoinsText(){
        return coinsText;
    }
    public int getDiscountIconRes(){
        return discountIconRes;
    }
    public String getLocalPrice(){
        return localPrice;
    }
    public String getPriceText(){
        return priceText;
    }

    public String getKey(){
        return key;
    }
    public SkuDetails getSkuDetails(){
        return skuDetails;
    }


    public long getId(){
        // The key's String hash widened to long, so two different keys can share an id.
        return key.hashCode();
    }

    public boolean isSelected(){
        return selected;
    }

    public boolean isFeatured(){
        return featured;
    }
    public boolean isPurchased(){
        return purchased;
    }

    /**
     * Replaces all store fields at once; a null or empty localPrice makes getPriceLabel fall back
     * to priceText.
     */
    public void setDetails(String title, String description, boolean purchased, String localPrice, SkuDetails skuDetails){
        this.title=title;
        this.description=description;
        this.purchased=purchased;
        this.localPrice =localPrice;
        this.skuDetails=skuDetails;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }
}
