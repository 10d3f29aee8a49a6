/*
 * Shows a centred settings dialog where the player picks one of four background music tracks and
 * turns music, sound effects and vibration on or off, saving each choice through SettingManager.
 * Each option group is a list of SelectionItem pairs, each pairing a view with the string value it
 * stands for. highlightSelection marks the saved value in gold and wires every view through
 * bindClickListener, which recolours the group on a click and hands the item to that group's
 * SelectionListener. Only clicks, not the first highlight, write settings and notify the
 * MusicSoundCallback. The music on/off group also dims and enables the track group through
 * setMusicEnabled, and closing the dialog reports a null track.
 */
package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.util.SettingManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class MusicSoundDialog extends SlideDownDialog {
    /**
     * Receives a track value when the player taps a track, null whenever the dialog closes, and a
     * signal each time the stored music flag actually flips.
     */
    public interface MusicSoundCallback {
        void onMusicTrackSelected(String musicPath);

        void onMusicToggled();
    }

    /**
     * Saved track value, read in the constructor before setUpViews so that setUpMusicTracks can
     * highlight the matching item.
     */
    private String selectedMusicPath;
    private CompositeButton closeButton;

    private LinearLayout backgroundMusicHolder;
    private LinearLayout backgroundMusicOnOffHolder;

    private LabelView musicItem1;
    private LabelView musicItem2;
    private LabelView musicItem3;
    private LabelView musicItem4;

    private LabelView musicOnButton;
    private LabelView musicOffButton;

    private LabelView soundEffectsOnButton;
    private LabelView soundEffectsOffButton;

    private LabelView vibrationOnButton;
    private LabelView vibrationOffButton;

    /**
     * Raw lists of SelectionItem, one per option group, each holding its views in layout order;
     * highlightSelection falls back to the first entry when no value matches.
     */
    private List musicTrackItems;
    private List musicToggleItems;
    private List soundEffectItems;
    private List vibrationItems;

    private MusicSoundCallback listener;
    /**
     * Pairs an option view with the string value it writes; the toggle groups use "true" and
     * "false" so they can be compared with String.valueOf of a stored boolean.
     */
    public class SelectionItem{
        private View view;
        private String value;
        SelectionItem(View view, String value){
            this.view = view;
            this.value = value;
        }
        String getValue(){
            return this.value;
        }
        View getView(){
            return this.view;
        }
    }
    /**
     * Track value used when no track has been saved yet; it equals the value of the first track
     * item.
     */
    private String defaultMusicPath = "music_game_background_1";

    /**
     * Reads the saved track before building the views, then wires everything in setUpViews; the
     * fourth superclass argument is fixed at false here.
     */
    public MusicSoundDialog(Context context, MusicSoundCallback callback) {

        super(context, R.layout.dialog_music_and_sound_selection, 250L, false, true, false, false);
        selectedMusicPath = SettingManager.getInstance(context).getString("board_background_music_path", defaultMusicPath);
        listener = callback;
        setUpViews();
    }

    /**
     * Same as the other constructor, but the caller passes the animation flag and can hide the
     * track picker; the last superclass argument is the negation of showMusicSelection. The track
     * items are still built and wired, and only their holder is hidden afterwards.
     */
    public MusicSoundDialog(Context context, boolean animate, boolean showMusicSelection, MusicSoundCallback callback) {

        super(context, R.layout.dialog_music_and_sound_selection, 250L, animate, true, false, !showMusicSelection);
        selectedMusicPath = SettingManager.getInstance(context).getString("board_background_music_path", defaultMusicPath);
        listener = callback;
        setUpViews();
        if (!showMusicSelection) {
            backgroundMusicHolder.setVisibility(View.GONE);
        }

    }

    /**
     * Sizes the window, looks up every option view, builds the four option groups and then
     * highlights each saved setting. The groups must exist before the setUp calls, because
     * setUpMusicToggle calls setMusicEnabled, which walks musicTrackItems and changes
     * backgroundMusicHolder.
     */
    private void setUpViews() {

        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.gravity = Gravity.CENTER;

        // getDimension returns pixels as a float, and the cast drops any fraction before the value
        // becomes the window width.
        int width = (int)getContext().getResources().getDimension(R.dimen.music_sound_dialog_width_dp);
        wlp.width = width;
        getWindow().setAttributes(wlp);

        closeButton = (CompositeButton) findViewById(R.id.btnClose);

        backgroundMusicHolder = (LinearLayout) findViewById(R.id.backgroundMusicSelectionHolder);
        backgroundMusicOnOffHolder = (LinearLayout) findViewById(R.id.backgroundMusicOnOffHolder);

        musicItem1 = (LabelView) findViewById(R.id.btnMusicItem1);
        musicItem2 = (LabelView) findViewById(R.id.btnMusicItem2);
        musicItem3 = (LabelView) findViewById(R.id.btnMusicItem3);
        musicItem4 = (LabelView) findViewById(R.id.btnMusicItem4);

        musicOnButton = (LabelView) findViewById(R.id.btnMusicOn);
        musicOffButton = (LabelView) findViewById(R.id.btnMusicOff);

        soundEffectsOnButton = (LabelView) findViewById(R.id.btnSoundEffectsOn);
        soundEffectsOffButton = (LabelView) findViewById(R.id.btnSoundEffectsOff);

        vibrationOnButton = (LabelView) findViewById(R.id.btnVibrationOn);
        vibrationOffButton = (LabelView) findViewById(R.id.btnVibrationOff);



        //START- ***************Below are the option combination lists for choosing various setting/options***************

        musicTrackItems = new ArrayList();
        musicToggleItems = new ArrayList();
        soundEffectItems = new ArrayList();
        vibrationItems = new ArrayList();

        //START- ***************BACKGROUND MUSIC TRACK SELECTION ***************

        musicTrackItems.add(new SelectionItem(musicItem1, "music_game_background_1"));
        musicTrackItems.add(new SelectionItem(musicItem2, "music_game_background_2"));
        musicTrackItems.add(new SelectionItem(musicItem3, "music_game_background_3"));
        musicTrackItems.add(new SelectionItem(musicItem4, "music_game_background_4"));

        //END- ***************BACKGROUND MUSIC TRACK SELECTION ***************

        //START- ***************BACKGROUND MUSIC  - ON/OFF ***************

        musicToggleItems.add(new SelectionItem(musicOnButton, "true"));
        musicToggleItems.add(new SelectionItem(musicOffButton, "false"));

        //END- ***************BACKGROUND MUSIC  - ON/OFF ***************

        //START- ***************SOUND EFFECTS - ON/OFF ***************

        soundEffectItems.add(new SelectionItem(soundEffectsOnButton, "true"));
        soundEffectItems.add(new SelectionItem(soundEffectsOffButton, "false"));

        //END- ***************SOUND EFFECTS - ON/OFF ***************

        //START- ***************VIBRATION EFFECTS - ON/OFF ***************

        vibrationItems.add(new SelectionItem(vibrationOnButton, "true"));
        vibrationItems.add(new SelectionItem(vibrationOffButton, "false"));

        //END- ***************VIBRATION EFFECTS - ON/OFF ***************

        //END- ***************Below are the option combination lists for choosing various setting/options***************

        //START: ---------------Highlight current choices or enabled ones--------------
        setUpMusicTracks();

        setUpMusicToggle();

        setUpSoundEffects();

        setUpVibration();
        //END: ---------------Highlight current choices or enabled ones--------------


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });


    }

    /**
     * Resets every view in the group to unselected white and binds its click handler. It then
     * marks one item selected in gold and passes it to the listener with clicked set to false. The
     * chosen index is the last item whose value equals defaultItemValue, ignoring case, or 0 if
     * none does. A saved track of music_game_background_3 picks index 2, while an unknown path
     * picks musicItem1 without changing the stored setting. A null or empty list is left alone.
     */
    private void highlightSelection(List selectionItems, SelectionListener selectionListener,
                                    String defaultItemValue){
        if (selectionItems != null && selectionItems.size() > 0){
            int selectedIndex = 0;
            for (int k=0; k< selectionItems.size(); k++){
                ((SelectionItem)selectionItems.get(k)).getView().setSelected(false);
                if (((SelectionItem)selectionItems.get(k)).getValue().equalsIgnoreCase(defaultItemValue)){
                    selectedIndex = k;
                }
                if (((SelectionItem)selectionItems.get(k)).getView() instanceof LabelView){
                    ((LabelView)((SelectionItem)selectionItems.get(k)).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                }
                if (((SelectionItem)selectionItems.get(k)).getView() instanceof CompositeButton){
                    ((CompositeButton)((SelectionItem)selectionItems.get(k)).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                }
                bindClickListener((SelectionItem)selectionItems.get(k), selectionItems, selectionListener);
            }

            ((SelectionItem)selectionItems.get(selectedIndex)).getView().setSelected(true);
            if (((SelectionItem)selectionItems.get(selectedIndex)).getView() instanceof LabelView){
                ((LabelView)((SelectionItem)selectionItems.get(selectedIndex)).getView())
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            }
            if (((SelectionItem)selectionItems.get(selectedIndex)).getView() instanceof CompositeButton){
                ((CompositeButton)((SelectionItem)selectionItems.get(selectedIndex)).getView())
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
            }

            // clicked is false here, and every listener in this class acts only when clicked is
            // true, so opening the dialog never writes settings.
            if (selectionListener != null){
                selectionListener.onSelected((SelectionItem)selectionItems.get(selectedIndex), false);
            }
        }
    }

    /**
     * Builds one click handler per item. It selects that item and colours it gold, and unselects
     * and whitens every other item in the same group, matching items by reference. It then calls
     * the listener with clicked set to true. The recolouring happens even when the listener
     * ignores the click.
     */
    private void bindClickListener(SelectionItem item, List selectionItems, SelectionListener selectionListener){

        View.OnClickListener selectionClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i=0; i< selectionItems.size(); i++){
                    if (selectionItems.get(i) == item){
                        ((SelectionItem)selectionItems.get(i)).getView().setSelected(true);
                        if (((SelectionItem)selectionItems.get(i)).getView() instanceof LabelView){
                            ((LabelView)((SelectionItem)selectionItems.get(i)).getView())
                                    .setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
                        }
                        if (((SelectionItem)selectionItems.get(i)).getView() instanceof CompositeButton){
                            ((CompositeButton)((SelectionItem)selectionItems.get(i)).getView())
                                    .setTextColor(ContextCompat.getColor(getContext(), R.color.colorGold));
                        }
                    }else{
                        ((SelectionItem)selectionItems.get(i)).getView().setSelected(false);
                        if (((SelectionItem)selectionItems.get(i)).getView() instanceof LabelView){
                            ((LabelView)((SelectionItem)selectionItems.get(i)).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                        }
                        if (((SelectionItem)selectionItems.get(i)).getView() instanceof CompositeButton){
                            ((CompositeButton)((SelectionItem)selectionItems.get(i)).getView()).setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                        }
                    }
                }

                if (selectionListener != null){
                    selectionListener.onSelected(item, true);
                }
            }
        };

        //Wrap-content composite buttons also take clicks on their parent layout
        if ((item.getView() instanceof CompositeButton) && item.getView().getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT){
            // Only a LinearLayout parent receives the handler; any other parent type is skipped,
            // and the button itself is still bound below.
            if (item.getView().getParent() != null
                    && item.getView().getParent() instanceof LinearLayout){
                ((LinearLayout)item.getView().getParent()).setOnClickListener(selectionClick);
            }
        }
        item.getView().setOnClickListener(selectionClick);
    }

    /**
     * Highlights the stored music flag, default true, and dims or enables the track list to match.
     * On a click the listener rereads the flag. Only when the tapped value differs does it store
     * the opposite, log the event, tell the callback and update the track list, so tapping the
     * button that is already active does nothing. Example: the stored value is true and the user
     * taps Off; "false" differs from "true", so "false" is stored and the tracks drop to 0.7 alpha
     * and are disabled.
     */
    private void setUpMusicToggle(){

        SelectionListener selectionListener = new SelectionListener() {
            @Override
            public void onSelected(SelectionItem item, boolean clicked) {
                if (clicked){
                    // With no callback a tap only changes the highlight, and the setting is not
                    // written; the sound and vibration groups follow the same rule.
                    if (listener != null){
                        boolean isMusicOn = SettingManager.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn",  true);
                        if (!item.getValue().equalsIgnoreCase(String.valueOf(isMusicOn))){
                            //Music option toggling will be making it opposite of what it's initial state is or value is
                            SettingManager.getInstance(getContext()).putValue("isInGameBackgroundMusicOn", String.valueOf(!isMusicOn));
                            trackEvent(25L, "button_click");
                            listener.onMusicToggled();
                            setMusicEnabled(!isMusicOn);

                        }
                    }
                }
            }
        };

        // Read here for the first highlight; the listener reads it again on each click, so it
        // compares against the latest stored value.
        boolean isMusicOn = SettingManager.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn",  true);
        highlightSelection(musicToggleItems,selectionListener, String.valueOf(isMusicOn));
        setMusicEnabled(isMusicOn);
    }

    /**
     * Highlights the saved track. A click stores the chosen value under
     * board_background_music_path, logs the event and passes the value to the callback, even when
     * the same track is tapped again.
     */
    private void setUpMusicTracks(){
        SelectionListener selectionListener = new SelectionListener() {
            @Override
            public void onSelected(SelectionItem item, boolean clicked) {
                if (clicked) {
                    if (listener != null){
                        SettingManager.getInstance(getContext()).putValue("board_background_music_path", item.getValue());
                        trackEvent(25L, "button_click");
                        listener.onMusicTrackSelected(item.getValue());
                    }
                }
            }
        };
        highlightSelection(musicTrackItems,selectionListener, selectedMusicPath);
    }

    /**
     * Works like the music toggle without notifying the callback. A click writes the opposite of
     * the stored sound-effects flag, default true, only when the tapped value differs, and logs
     * the event; nothing else in the dialog reacts.
     */
    private void setUpSoundEffects(){
        SelectionListener selectionListener = new SelectionListener() {
            @Override
            public void onSelected(SelectionItem item, boolean clicked) {
                if (clicked){
                    if (listener != null){

                        boolean isSoundEffectsOn = SettingManager.getInstance(getContext()).getBoolean("isInGameSoundEffectsOn",  true);
                        if (!item.getValue().equalsIgnoreCase(String.valueOf(isSoundEffectsOn))){

                            //Sound effect will be making it opposite of what it's initial state is or value is
                            SettingManager.getInstance(getContext()).putValue("isInGameSoundEffectsOn", String.valueOf(!isSoundEffectsOn));
                            trackEvent(25L, "button_click");
                        }

                    }
                }
            }
        };
        boolean isSoundEffectsOn = SettingManager.getInstance(getContext()).getBoolean("isInGameSoundEffectsOn",  true);
        highlightSelection(soundEffectItems,selectionListener, String.valueOf(isSoundEffectsOn));
    }

    /**
     * Same pattern for the vibration flag, default true: only a tap on the value that is not
     * stored flips the flag and logs the event.
     */
    private void setUpVibration(){
        SelectionListener selectionListener = new SelectionListener() {
            @Override
            public void onSelected(SelectionItem item, boolean clicked) {
                if (clicked){
                    if (listener != null){
                        boolean isVibrationEffectsOn = SettingManager.getInstance(getContext()).getBoolean("isInGameVibrationEffectsOn",  true);
                        if (!item.getValue().equalsIgnoreCase(String.valueOf(isVibrationEffectsOn))){

                            //Vibration option will be making it opposite of what it's initial state is or value is
                            SettingManager.getInstance(getContext()).putValue("isInGameVibrationEffectsOn", String.valueOf(!isVibrationEffectsOn));
                            trackEvent(25L, "button_click");
                        }
                    }
                }
            }
        };
        boolean isVibrationEffectsOn = SettingManager.getInstance(getContext()).getBoolean("isInGameVibrationEffectsOn",  true);

        highlightSelection(vibrationItems,selectionListener, String.valueOf(isVibrationEffectsOn));
    }

    /**
     * Sets full opacity when music is on and 0.7 when it is off, and sets every track view's
     * enabled state to match. It changes the track views even when their holder is hidden.
     */
    private void setMusicEnabled(boolean enabled){
        if (enabled) {
            backgroundMusicHolder.setAlpha(1f);
        }else{
            backgroundMusicHolder.setAlpha(0.7f);
        }

        for (Object soundItem : musicTrackItems)
        {
            ((SelectionItem)soundItem).getView().setEnabled(enabled);
        }
    }


    /**
     * Called once per group with clicked false after the first highlight, and with clicked true on
     * each tap.
     */
    public interface SelectionListener {
        void onSelected(SelectionItem item, boolean clicked);
    }


    /**
     * Calls the superclass dismiss directly instead of this class's dismiss, so the callback
     * receives the null track once instead of twice.
     */
    @Override
    public void cancel() {
        super.dismiss();
        if (listener != null){
            listener.onMusicTrackSelected(null);
        }
    }

    /**
     * Every dismissal, including one started from outside the dialog, reports a null track so the
     * caller learns that the dialog has closed.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null){
            listener.onMusicTrackSelected(null);
        }
    }

    public void dismissWindow() {


    }
}
