/*
 * Shows a horizontal list of eight app languages in a top-anchored dialog, with the listener
 * passed to the list adapter. The constructor resolves the current language code before setupList
 * runs, so every LanguageItem receives it. The stored user choice comes first, then the device
 * language; an unsupported code becomes English. Closing by cancel or dismiss reports null to the
 * listener.
 */
package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util.AppUtility;
import app.util.SettingManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LanguageAdapter;
import tek.games.net.jigsawpuzzle.ui.components.LanguageItem;

public class LocaleDialog extends SlideDownDialog {

    public interface Listener {
        void onLanguageSelected(LanguageItem languageItem);
    }

    /**
     * The "en" initializer is always overwritten in the constructor by the device language.
     */
    private String defaultLanguage = "en", selectedLanguage;
    private RecyclerView languageList;
    private LanguageAdapter adapter;
    private Listener listener;
    private LinearLayoutManager layoutManager;

    public LocaleDialog(Context context, Listener listener) {
        super(context, R.layout.dialog_app_language_selection, 250L, true, false, false, true);

        defaultLanguage = Locale.getDefault().getLanguage().toLowerCase();
        // The device language is also the default for a missing setting; a stored empty string is
        // caught on the next line.
        selectedLanguage = SettingManager.getInstance(context).getString("userSelectedAppLanguage", defaultLanguage);
        if (selectedLanguage.length() == 0) {
            selectedLanguage = defaultLanguage;
        }

        // Any code outside the eight supported ones collapses to English; for example a device
        // language of "nl" with no stored choice ends up as "en".
        if (!(selectedLanguage.equalsIgnoreCase("en") || selectedLanguage.equalsIgnoreCase("fr")
                || selectedLanguage.equalsIgnoreCase("de") || selectedLanguage.equalsIgnoreCase("it")
                || selectedLanguage.equalsIgnoreCase("pt") || selectedLanguage.equalsIgnoreCase("tr")
                || selectedLanguage.equalsIgnoreCase("ja") || selectedLanguage.equalsIgnoreCase("es"))
        ) {
            selectedLanguage = "en";
        }

        this.listener = listener;
        // Must run after selectedLanguage and listener are set, because buildAdapter hands both to
        // the items and the adapter.
        this.setupList();
    }

    private void setupList() {

        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        windowParams.width = (int)(getContext().getResources().getDimension(R.dimen.puzzle_config_dialog_width_dp));
        getWindow().setAttributes(windowParams);

        adapter = this.buildAdapter();
        // Horizontal, not reversed: languages scroll left to right in the order buildAdapter adds
        // them.
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        languageList = (RecyclerView)findViewById(R.id.languageSelectionList);
        languageList.setHasFixedSize(true);
        languageList.setLayoutManager(layoutManager);
        languageList.setAdapter(adapter);
    }

    private LanguageAdapter buildAdapter() {
        List<LanguageItem> languageItems = new ArrayList<>();

        int countryEnglishIcon = R.drawable.ic_app_language_english_alt_48dp;
        // Both two-letter and full-name forms are compared; US or Canada gets the American English
        // icon, any other country the generic English one.
        String countryCode = AppUtility.getCountryCode(getContext()).toLowerCase();
        if (countryCode.equalsIgnoreCase("us")
            || countryCode.equalsIgnoreCase("usa")
            || countryCode.equalsIgnoreCase("ca")
            || countryCode.equalsIgnoreCase("canada"))
        {
            countryEnglishIcon = R.drawable.ic_app_language_american_alt_48dp;
        }

        // Every item gets the resolved selection next to its own code; the add order here fixes
        // the display order: en, fr, de, es, it, ja, tr, pt.
        languageItems.add(new LanguageItem(selectedLanguage, "en", getContext().getResources().getString(R.string.app_language_english), countryEnglishIcon));
        languageItems.add(new LanguageItem(selectedLanguage, "fr", getContext().getResources().getString(R.string.app_language_french), R.drawable.ic_app_language_french_alt_48dp));
        languageItems.add(new LanguageItem(selectedLanguage, "de", getContext().getResources().getString(R.string.app_language_german), R.drawable.ic_app_language_german_alt_48dp));
        languageItems.add(new LanguageItem(selectedLanguage, "es", getContext().getResources().getString(R.string.app_language_spanish), R.drawable.ic_app_language_spanish_alt_48dp));
        languageItems.add(new LanguageItem(selectedLanguage, "it", getContext().getResources().getString(R.string.app_language_italian), R.drawable.ic_app_language_italian_alt_48dp));
        languageItems.add(new LanguageItem(selectedLanguage, "ja", getContext().getResources().getString(R.string.app_language_japanese), R.drawable.ic_app_language_japanese_alt_48dp));
        languageItems.add(new LanguageItem(selectedLanguage, "tr", getContext().getResources().getString(R.string.app_language_turkish), R.drawable.ic_app_language_turkish_alt_48dp));
        languageItems.add(new LanguageItem(selectedLanguage, "pt", getContext().getResources().getString(R.string.app_language_portuguese), R.drawable.ic_app_language_portuguese_alt_48dp));

        // The raw cast holds because the list was created as an ArrayList.
        return new LanguageAdapter((ArrayList) languageItems, getContext(), this.listener);
    }

    @Override
    public void cancel() {
        // Calls super.dismiss directly so the dismiss override does not also run and report null a
        // second time.
        super.dismiss();
        if (listener != null) {
            listener.onLanguageSelected(null);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onLanguageSelected(null);
        }
    }
}
