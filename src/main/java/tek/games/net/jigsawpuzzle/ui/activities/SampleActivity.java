/*
 * A debug screen that, 50 ms after creation, binds two buttons and a spinner, but only for the
 * single account that isAuthorized accepts. One button fetches a legacy puzzle list and fills the
 * spinner with each entry's "name"; the other sends the selected name to fetch legacy user data
 * and shows the returned JSON as a toast. Each action runs isAuthorized again and finishes the
 * activity when the check fails.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.base.GameActivityBase;
import app.data.PuzzleListDatabase;
import app.network.RemoteHttpMethods;
import app.util.AppUtility;
import app.util.UserAccount;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;

public class SampleActivity extends GameActivityBase {

    private CompositeButton getItemsButton;
    private CompositeButton setItemButton;
    private Spinner itemSpinner;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this check fails, onCreate returns before the layout is set and nothing is
        // scheduled.
        if (!isSplashAllowed()) return;

        setContentView(R.layout.activity_sample);
        super.setTitleTextRes(R.string.app_name);
        super.setTitleIcon(R.drawable.ic_all_out_white_48dp);
        super.setBackStackVisibility(View.VISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bindViews2();
            }
        }, 50L);
    }//onCreate

    /**
     * Returns an empty string when no account is ready or the database has no account object, so
     * the id comparison in isAuthorized fails.
     */
    private String getAccountUserId(){
        String userName="";
        if(isLoggedIn()){
            UserAccount userAccount= PuzzleListDatabase.getInstance().getAccount();
            if(userAccount!=null)
                userName=userAccount.getAccountId();
        }
        return userName;
    }

    /**
     * False when no database instance exists; otherwise it reports whether the database has its
     * account ready.
     */
    private boolean isLoggedIn(){
        boolean isLoggedIn=false;
        if(PuzzleListDatabase.hasInstance())
            isLoggedIn=PuzzleListDatabase.getInstance().isAccountReady();
        return isLoggedIn;
    }

    /**
     * An empty or null result shows "no item found". Otherwise, after 500 ms, a spinner adapter is
     * built from each entry's "name"; optString gives an empty string for entries that lack one.
     * Any error in that step shows "unable to bind all items".
     */
    private void fetchItems(){
        try {
            if(isAuthorized()) {
                super.showToast("please wait ..");
                RemoteHttpMethods.fetchPuzzleListLegacy(new RemoteHttpMethods.JsonArrayCallback() {
                    @Override
                    public void onSuccess(final JSONArray items) {
                        if(items!=null && items.length()>0){
                            // Posted to the main-thread handler, so the spinner is set on the UI
                            // thread whatever thread delivers onSuccess.
                            handler.postDelayed( new Runnable(){
                                @Override
                                public void run(){
                                    try{
                                        ArrayList<String> categoryNames = new ArrayList<>();
                                        for(int i = 0; i < items.length(); i++){
                                            categoryNames.add(items.getJSONObject(i).optString("name").toString());
                                        }
                                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SampleActivity.this,android.R.layout.simple_list_item_1, categoryNames);
                                        itemSpinner.setAdapter(adapter);
                                    } catch( Exception e){
                                        AppUtility.logException(e);
                                        showToast("unable to bind all items");
                                    }
                                }//run
                            }, 500L );

                        } else
                            showToast("no item found");
                    }
                    @Override
                    public void onError(Exception Err){
                        showToast("onError getItems");
                    }
                });
            }
            else
                finish();
        } catch (Exception e) {
            AppUtility.logException(e);
            showToast("unexpected error getItems");
        }
    }

    /**
     * Needs a spinner with a selected entry, whose text becomes the request argument. The JSON
     * response is shown as text through showToastOnUi, and an error response shows "onError
     * setItem".
     */
    private void setSelectedItem(){
        try {
            if(isAuthorized()) {
                super.showToast("please wait ..");
                if(itemSpinner!=null && itemSpinner.getSelectedItem()!=null){
                    RemoteHttpMethods.fetchLegacyUserData(itemSpinner.getSelectedItem().toString(), new RemoteHttpMethods.JsonObjectCallback(){
                        @Override
                        public void onSuccess(final JSONObject items) {
                            showToastOnUi(items.toString(), 6500L);
                        }
                        @Override
                        public void onError(Exception Err){
                            showToast("onError setItem");
                        }
                    });
                }
                else
                    showToast("no item selected");
            }
            else
                finish();
        } catch (Exception e) {
            AppUtility.logException(e);
            showToast("unexpected error setItem");
        }
    }

    /**
     * The views are found and the listeners attached only for an authorized user; otherwise, or
     * when anything throws, the activity finishes.
     */
    private void bindViews2(){
        try {
            if(isAuthorized()) {
                getItemsButton = findViewById(R.id.btnGetItems);
                setItemButton = findViewById(R.id.btnSetItem);
                itemSpinner = findViewById(R.id.drpItems);
                getItemsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fetchItems();
                    }
                });
                setItemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSelectedItem();
                    }
                });
            }
            else
                finish();
        }
        catch (Exception e){
            AppUtility.logDebug("SampleActivity", e.getMessage());
            AppUtility.logException(e);
            finish();
        }
    }

    private boolean isAuthorized(){
        // The conditions short-circuit left to right, so getAccountUserId is only reached on a
        // debug device with a ready account, and only one fixed account id passes.
        return (
                AppUtility.isDebugDevice() &&
                isLoggedIn() &&
                getAccountUserId().equalsIgnoreCase("google_000000000000000000001")
        );
    }

}
