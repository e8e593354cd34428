/*
 * Edits the language and the UTC offset of a GoGpsLocale taken from the fragment arguments. Each
 * choice is written straight into that same object, which getLocale later returns. onCreateView
 * reads the arguments before init, because init displays the current values from the locale. The
 * time-zone list offers whole-hour offsets from -11 to +14, and the language list comes from a
 * resource array of codes.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsLocale;

public class SetLocaleFragment extends Fragment {

    private Logger logger = LoggerFactory.getLogger(SetLocaleFragment.class);

    View langContainer;
    View timeContainer;
    TextView langView;
    TextView timeView;

    /**
     * Replaced in init by the available_lang resource array; both dialogs index into this array by
     * list position.
     */
    String[] availableLang = {"en"};

    public static final String DATA_KEY = "data";
    GoGpsLocale locale;

    public static SetLocaleFragment getNewInstance(GoGpsLocale data) {
        SetLocaleFragment fragment = new SetLocaleFragment();
        Bundle args = new Bundle();
        args.putParcelable(DATA_KEY, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_locale_set, container, false);
        // The locale must be present in the arguments, because init and both dialogs call its
        // methods directly.
        locale = getArguments().getParcelable(DATA_KEY);
        findViews(view);
        init();
        return view;
    }

    private void findViews(View view) {
        langContainer = view.findViewById(R.id.lang_container);
        timeContainer = view.findViewById(R.id.timezone_container);
        langView = view.findViewById(R.id.lang_tv);
        timeView = view.findViewById(R.id.timezone_tv);
    }

    private void init() {
        availableLang = getContext().getResources().getStringArray(R.array.available_lang);

        timeView.setText(getZone(locale.getTimezone()));
        timeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectTimeDialog();
            }
        });

        langView.setText(getLang(locale.getLang()));
        langContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectLang();
            }
        });
    }

    private void showSelectTimeDialog() {
        Integer[] offsets = new Integer[26];
        String[] zoneNames = new String[26];
        // Position i maps to offset i - 11, so the 26 items run from -11 (index 0) to +14 (index
        // 25).
        for (int i = 0; i < offsets.length; i++) {
            int offset = i - 11;
            offsets[i] = offset;
            zoneNames[i] = getDisplayTimeZone(offset * 3600 * 1000);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.settings_locale_timezone);
        builder.setItems(zoneNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                int offset = offsets[which];
                timeView.setText(getDisplayTimeZone(offset * 3600 * 1000));
                // Stores the offset as a signed whole-hour string, for example "+3", "-5" or "+0"
                // for UTC.
                locale.setTimezone((offset >= 0 ? "+" : "") + String.valueOf(offset));
            }
        });
        builder.show();
    }

    private void showSelectLang() {
        String[] langNames = new String[availableLang.length];
        for (int i = 0; i < langNames.length; i++) {
            langNames[i] = getLang(availableLang[i]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.settings_locale_lang);
        builder.setItems(langNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String code = availableLang[which];
                langView.setText(langNames[which]);
                // The stored code is lowercased, while the label shows the display name built by
                // getLang.
                locale.setLang(code.toLowerCase());
            }
        });
        builder.show();
    }

    /**
     * Takes an offset in milliseconds and splits it into hours and the remaining minutes. For
     * negative hours the sign comes from %d, so -5 h gives "UTC-5:00", while +3 h gives
     * "UTC+3:00".
     */
    private String getDisplayTimeZone(int offset) {
        long hours = TimeUnit.MILLISECONDS.toHours(offset);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(offset) - TimeUnit.HOURS.toMinutes(hours);

        return hours < 0 ? String.format("UTC%d:%02d", hours, Math.abs(minutes)) : String.format("UTC+%d:%02d", hours, minutes);
    }

    public GoGpsLocale getLocale() {
        return locale;
    }

    /**
     * Any string Integer.valueOf cannot parse, including null, falls back to offset 0 and is shown
     * as UTC+0:00.
     */
    private String getZone(String zone) {
        int offset = 0;
        try {
            offset = Integer.valueOf(zone);
        } catch (Exception ignored) {
        }
        return getDisplayTimeZone(offset * 3600 * 1000);
    }

    private String getLang(String langCode) {
        // Only the first two characters of the code are used, so the code must have at least two.
        // The name is given in the device's default language and its first letter is capitalized,
        // for example "en" gives "English".
        String lang = new Locale(langCode.substring(0, 2)).getDisplayLanguage();
        return lang.substring(0, 1).toUpperCase() + lang.substring(1);
    }

}
