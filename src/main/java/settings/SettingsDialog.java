/*
 * Builds a settings dialog that shows version, device and box id details and lets the user change
 * playback, display, lock, VPN and key-mapping options, all kept in AppPrefs. onCreate picks a
 * light or dark layout, fills the fixed text, wires the change-PIN button and then registers
 * SettingsShowListener. Each time the dialog appears, SettingsShowListener.onShow rebuilds every
 * spinner from the stored preferences. Each spinner has its own selection listener that writes its
 * value through AppPrefs.editor and commits at once. Changing the theme or saving the PIN asks for
 * confirmation first, then restarts the app by scheduling the main activity through AlarmManager
 * and exiting the process.
 */
package settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrira.iptvauth.AppPrefs;
import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.R;
import com.pelrira.vodauth.PinDialog;

/**
 * Callers should open the dialog through showWithLock, so that the pglock spinner's enabled state
 * follows the lock state they pass in.
 */
public class SettingsDialog extends Dialog {

    /**
     * Used for string lookups, adapters, alert builders and restart intents. The adapters in
     * onShow cast it to Activity, so any other Context type fails with a ClassCastException there.
     */
    Context context;
    /**
     * These spinners are looked up and filled in onShow, not in onCreate, so they stay null until
     * the dialog is first shown. Several selection listeners read their spinner's position in
     * their constructors.
     */
    Spinner thumbnailSpinner;
    Spinner themeSpinner;
    Spinner pglockSpinner;
    Spinner chlistTransSpinner;
    Spinner playbackBufferSpinner;
    Spinner playerSpinner;
    Spinner decoderSpinner;
    Spinner vpnSpinner;
    Spinner keymapSpinner;
    /**
     * Read by onShow to enable or disable the pglock spinner. It starts false, so a plain show()
     * leaves that spinner disabled unless an earlier showWithLock call set it to true.
     */
    boolean unlocked = false;
    final String tag = SettingsDialog.class.getSimpleName();

    /**
     * Created once in onCreate and reused on every press of the change-PIN button.
     */
    PinDialog pinDialog;
    Button changePinButton;

    /**
     * Applies the SettingDialog style and keeps the given context for the dialog's whole life.
     */
    public SettingsDialog(Context _context) {
        super(_context, R.style.SettingDialog);
        context = _context;
    }

    /**
     * The flag must be set before super.show(), because show dispatches the show event and onShow
     * reads unlocked to decide whether the pglock spinner is editable.
     */
    public void showWithLock(boolean isLocked) {
        unlocked = !isLocked;
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is chosen once, on first creation. A later theme change only takes effect
        // after the restart that ThemeSelectListener triggers.
        if (AppPrefs.isDarkTheme()) {
            setContentView(R.layout.dialog_notice_dark);
        }
        else {
            setContentView(R.layout.dialog_notice);
        }

        // Stays empty on non-mobile devices, so the version line then ends right after the device
        // label.
        String apicon = "";

        if (MyApplicationMain.isMobileDevice) {
            apicon = MyApplicationMain.deviceLicenseExpire;
            if (apicon != null && !apicon.equals("")) {
                // only the first 8 characters are shown
                int len = apicon.length();
                if (len > 8) len = 8;
                // For example, a 10-character value abcdefghij becomes " / abcdefgh", while a
                // shorter value is shown whole after the separator.
                if (len > 0) apicon = " / " + apicon.substring(0, len);
            }
        }

        // Each dot is followed by an added space, so a string like 1.2 shows as "1. 2". Then " / "
        // and the localized device label are appended.
        String aver = "1.10.6".replace(".", ". ") + " / ";
        if (MyApplicationMain.isMobileDevice) {
            aver = aver + context.getString(R.string.device_mobile) + apicon;
        } else {
            aver = aver + context.getString(R.string.device_stb) + apicon;
        }

        TextView vver = ((TextView)this.findViewById(R.id.tvVersion));
        vver.setText(aver);

        pinDialog = new PinDialog(context, new PinDialog.PinDialogListener() {
            @Override
            public void onResult(int result) {
            }
        });

        TextView tmac = (TextView)this.findViewById(R.id.stbid);
        tmac.setText(MyApplicationMain.getIptvAuth().getStbId());

        changePinButton = (Button) this.findViewById(R.id.btnChangePin);
        changePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the shared PinDialog; its result callback does nothing, so this dialog
                // does not react to the outcome.
                pinDialog.show();
            }
        });
        changePinButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The highlight follows focus: the selector drawable while focused, the plain
                // border otherwise.
                v.setBackgroundResource(hasFocus ? R.drawable.rectangle_selector : R.drawable.button_border);
            }
        });


        // Registering here still covers the first show, because Dialog.show runs onCreate before
        // it dispatches the show event. The listener then runs again on every later show.
        this.setOnShowListener(new SettingsShowListener(this));
    }

    /**
     * Holds the dialog reference that every nested listener reaches through
     * showListener.settingsDialog.
     */
    class SettingsShowListener implements OnShowListener {

        final SettingsDialog settingsDialog;
        SettingsShowListener(SettingsDialog sett) {
            this.settingsDialog = sett;
        }
        @Override
        public void onShow(DialogInterface dialog) {

            String[] thumbnailItems = new String[] {
                    context.getString(R.string.screenshot),
                    context.getString(R.string.picons)
            };
            settingsDialog.thumbnailSpinner = settingsDialog.findViewById(R.id.option_thumbnail_spinner);
            // Every adapter picks the dark or light item layout from the current theme, and the
            // cast requires context to be an Activity.
            ArrayAdapter spinnerArrayAdapter = (AppPrefs.isDarkTheme()) ? new ArrayAdapter(((Activity) context), R.layout.spinner_style_dark, thumbnailItems)
                    : new ArrayAdapter(((Activity) context), R.layout.spinner_style, thumbnailItems);
            settingsDialog.thumbnailSpinner.setAdapter(spinnerArrayAdapter);
            // The default picon selects position 1. A stored value that is neither string leaves
            // the spinner on its first item. If the spinner then reports that initial selection,
            // ThumbnailSelectListener stores screenshot.
            String thumbnail = AppPrefs.prefs.getString("thumbnail", "picon");
            if (thumbnail.equals("screenshot")) {
                settingsDialog.thumbnailSpinner.setSelection(0);
            }
            else if (thumbnail.equals("picon")) {
                settingsDialog.thumbnailSpinner.setSelection(1);
            }
            settingsDialog.thumbnailSpinner.setOnItemSelectedListener(new ThumbnailSelectListener(this));


            String[] playerItems = new String[] {
                    context.getString(R.string.player_internal),
                    context.getString(R.string.player_external)
            };
            settingsDialog.playerSpinner = settingsDialog.findViewById(R.id.option_player_spinner);
            ArrayAdapter playerArrayAdapter = (AppPrefs.isDarkTheme()) ? new ArrayAdapter(((Activity) context), R.layout.spinner_style_dark, playerItems)
                    : new ArrayAdapter(((Activity) context), R.layout.spinner_style, playerItems);
            settingsDialog.playerSpinner.setAdapter(playerArrayAdapter);
            // Only the exact string internal selects position 0; any other stored value shows
            // external.
            String tplayer = AppPrefs.prefs.getString("player_iptv", "internal");
            if (tplayer.equals("internal")) {
                settingsDialog.playerSpinner.setSelection(0);
            }
            else {
                settingsDialog.playerSpinner.setSelection(1);
            }
            settingsDialog.playerSpinner.setOnItemSelectedListener(new PlayerSelectListener(this));


            String[] decoderItems = new String[] {
                    "HW",
                    "SW"
            };
            settingsDialog.decoderSpinner = settingsDialog.findViewById(R.id.option_decoder_spinner);
            ArrayAdapter decoderArrayAdapter = (AppPrefs.isDarkTheme()) ? new ArrayAdapter(((Activity) context), R.layout.spinner_style_dark, decoderItems)
                    : new ArrayAdapter(((Activity) context), R.layout.spinner_style,decoderItems);
            settingsDialog.decoderSpinner.setAdapter(decoderArrayAdapter);
            // hw maps to position 0, and any other stored value selects SW.
            String renderer = AppPrefs.prefs.getString("player_renderer", "hw");
            if (renderer.equals("hw"))
                settingsDialog.decoderSpinner.setSelection(0);
            else
                settingsDialog.decoderSpinner.setSelection(1);

            // This listener has no change guard, so every callback stores the value again,
            // including one for the initial selection. Position 0 stores hw and position 1 stores
            // sw.
            settingsDialog.decoderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String ren = "hw";
                    if (position == 0)
                        ren = "hw";
                    else if (position == 1)
                        ren = "sw";

                    AppPrefs.editor.putString("player_renderer", ren);
                    AppPrefs.editor.commit();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });


            String[] playbackbufferItems = new String[] {
                    "Off",
                    "On"
            };
            settingsDialog.playbackBufferSpinner = settingsDialog.findViewById(R.id.option_playbackbuffer_spinner);
            ArrayAdapter playbackBufferArrayAdapter = (AppPrefs.isDarkTheme()) ? new ArrayAdapter(((Activity) context), R.layout.spinner_style_dark, playbackbufferItems)
                    : new ArrayAdapter(((Activity) context), R.layout.spinner_style,playbackbufferItems);
            settingsDialog.playbackBufferSpinner.setAdapter(playbackBufferArrayAdapter);
            // The boolean maps straight to an index: false is Off at 0 and true is On at 1.
            boolean pbbuf = AppPrefs.prefs.getBoolean("playback_buffer", false);
            if (pbbuf)
                settingsDialog.playbackBufferSpinner.setSelection(1);
            else
                settingsDialog.playbackBufferSpinner.setSelection(0);
            settingsDialog.playbackBufferSpinner.setOnItemSelectedListener(new PlaybackBufferListener(this));


            String[] chlistTransItems = new String[] {
                    "10%",
                    "20%",
                    "30%",
                    "40%",
                    "50%",
                    "60%",
                    "70%",
                    "80%",
                    "90%",
                    "100%"
            };
            settingsDialog.chlistTransSpinner = settingsDialog.findViewById(R.id.option_chlisttrans_spinner);

            ArrayAdapter chlistTransArrayAdapter = (AppPrefs.isDarkTheme()) ? new ArrayAdapter(((Activity) context), R.layout.spinner_style_dark, chlistTransItems) :
                    new ArrayAdapter(((Activity) context), R.layout.spinner_style, chlistTransItems);
            settingsDialog.chlistTransSpinner.setAdapter(chlistTransArrayAdapter);
            // Stored as a percentage in steps of ten. With 60, (60 / 10) - 1 = 5 selects the 60%
            // item, and ChlistTransListener maps index 5 back to (5 + 1) * 10 = 60.
            int trans = AppPrefs.prefs.getInt("chlist_trans", 60);
            trans = (trans / 10) - 1;
            settingsDialog.chlistTransSpinner.setSelection(trans);
            settingsDialog.chlistTransSpinner.setOnItemSelectedListener(new ChlistTransListener(this));


            String[] pModes = new String[] {
                    context.getString(R.string.by_cateogry),
                    context.getString(R.string.by_channel)
            };
            settingsDialog.pglockSpinner = settingsDialog.findViewById(R.id.option_pglock_spinner);

            ArrayAdapter pglockSpinnerArrayAdapter = (AppPrefs.isDarkTheme()) ? new ArrayAdapter(((Activity) context), R.layout.spinner_style_dark, pModes) :
                    new ArrayAdapter(((Activity) context), R.layout.spinner_style, pModes);
            settingsDialog.pglockSpinner.setAdapter(pglockSpinnerArrayAdapter);
            // Any value other than category selects the second mode.
            String pType = AppPrefs.prefs.getString("pglock_type", "category");
            if (pType.equals("category")) settingsDialog.pglockSpinner.setSelection(0);
            else settingsDialog.pglockSpinner.setSelection(1);
            // When disabled, the spinner still shows the stored mode but the user cannot change
            // it.
            settingsDialog.pglockSpinner.setEnabled(settingsDialog.unlocked);
            settingsDialog.pglockSpinner.setOnItemSelectedListener(new PglockSelectListener(this));


            String[] themeItems = new String[] {
                    context.getString(R.string.theme_bright),
                    context.getString(R.string.theme_dark)
            };
            settingsDialog.themeSpinner = settingsDialog.findViewById(R.id.option_theme_spinner);
            ArrayAdapter themeSpinnerArrayAdapter = (AppPrefs.isDarkTheme()) ? new ArrayAdapter(((Activity)context), R.layout.spinner_style_dark, themeItems) :
                    new ArrayAdapter(((Activity) context), R.layout.spinner_style, themeItems);
            settingsDialog.themeSpinner.setAdapter(themeSpinnerArrayAdapter);
            // The default is dark. Anything other than bright selects index 1, which matches the
            // dark theme branch in the apply listeners.
            String theme = AppPrefs.prefs.getString("theme", "dark");
            if (theme.equals("bright"))
                settingsDialog.themeSpinner.setSelection(0);
            else
                settingsDialog.themeSpinner.setSelection(1);
            settingsDialog.themeSpinner.setOnItemSelectedListener(new ThemeSelectListener(this));


            String[] vpnItem = new String[] {
                    context.getString(R.string.yes),
                    context.getString(R.string.no)
            };
            settingsDialog.vpnSpinner = settingsDialog.findViewById(R.id.option_vpn_spinner);
            
            ArrayAdapter vpnSpinnerArrayAdapter = (AppPrefs.isDarkTheme()) ? new ArrayAdapter(((Activity) context), R.layout.spinner_style_dark, vpnItem) :
                    new ArrayAdapter(((Activity) context), R.layout.spinner_style, vpnItem);
            settingsDialog.vpnSpinner.setAdapter(vpnSpinnerArrayAdapter);
            // True maps to the first item (yes) and false to the second (no). VpnSelectListener
            // writes position == 0 back, so the mapping round-trips.
            boolean ovpn = AppPrefs.prefs.getBoolean("vpn_stop", true);
            if (ovpn) settingsDialog.vpnSpinner.setSelection(0);
            else settingsDialog.vpnSpinner.setSelection(1);
            settingsDialog.vpnSpinner.setOnItemSelectedListener(new VpnSelectListener(this));


            String[] keymapItem = new String[] {
                    context.getString(R.string.keymap_set1),
                    context.getString(R.string.keymap_set2)
            };
            settingsDialog.keymapSpinner = settingsDialog.findViewById(R.id.option_keymap_spinner);

            ArrayAdapter keymapSpinnerArrayAdapter = new ArrayAdapter(((Activity) context), R.layout.spinner_style_dark, keymapItem);
            settingsDialog.keymapSpinner.setAdapter(keymapSpinnerArrayAdapter);
            // The stored int is used directly as the index. The description text is set here to
            // match, because KeymapSelectListener only rewrites it when the position changes.
            int iptvKeymap = AppPrefs.prefs.getInt("keymap", 0);
            settingsDialog.keymapSpinner.setSelection(iptvKeymap);
            if (iptvKeymap == 0) ((TextView)settingsDialog.findViewById(R.id.keymap_descr))
                    .setText(context.getString(R.string.iptv_keymap_set1));
            else ((TextView)settingsDialog.findViewById(R.id.keymap_descr))
                    .setText(context.getString(R.string.iptv_keymap_set2));
            settingsDialog.keymapSpinner.setOnItemSelectedListener(new KeymapSelectListener(this));


            // Pre-filled with the current PIN. The text is read only when the save is confirmed,
            // so edits made before pressing save are what get stored.
            EditText pinView = ((EditText)settingsDialog.findViewById(R.id.pin));
            pinView.setText(MyApplicationMain.getIptvAuth().getPin());

            Button okBtn = (Button) settingsDialog.findViewById(R.id.btnSave);
            // The listener keeps pinView so that the confirm step reads the field's text as it is
            // at that moment.
            okBtn.setOnClickListener(new SaveClickListener(this, pinView));
            okBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    v.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
                }
            });

            settingsDialog.chlistTransSpinner.requestFocus();
        }


        /**
         * Tracks the last applied position, so a callback for the position already in place,
         * including the initial one, changes nothing.
         */
        class KeymapSelectListener implements AdapterView.OnItemSelectedListener {
            final SettingsShowListener showListener;
            int selectedPosition;
            KeymapSelectListener(SettingsShowListener listener) {
                showListener = listener;
                selectedPosition = showListener.settingsDialog.keymapSpinner.getSelectedItemPosition();
            }
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {

                // Example: the dialog opens on set 1 (position 0) and the user picks set 2.
                // Position 1 is stored and the description switches to the second text.
                if (selectedPosition != position) {
                    AppPrefs.editor.putInt("keymap", position);
                    AppPrefs.editor.commit();
                    if (position == 0) ((TextView)showListener.settingsDialog.findViewById(R.id.keymap_descr))
                            .setText(showListener.settingsDialog.context.getString(R.string.iptv_keymap_set1));
                    else if (position == 1) ((TextView)showListener.settingsDialog.findViewById(R.id.keymap_descr))
                            .setText(showListener.settingsDialog.context.getString(R.string.iptv_keymap_set2));

                    // Updated last, so a later pick of the same item is ignored.
                    selectedPosition = position;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        }

        /**
         * Writes vpn_stop and calls reconnect only on a real change, so opening the dialog on the
         * stored value does not cause a reconnect.
         */
        class VpnSelectListener implements AdapterView.OnItemSelectedListener {
            final SettingsShowListener showListener;
            int selectedPosition;
            VpnSelectListener(SettingsShowListener listener) {
                showListener = listener;
                selectedPosition = showListener.settingsDialog.vpnSpinner.getSelectedItemPosition();
            }
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {

                if (selectedPosition != position) {
                    AppPrefs.editor.putBoolean("vpn_stop", position == 0);
                    AppPrefs.editor.commit();
                    // Called after commit, so the new vpn_stop value is already stored when
                    // reconnect runs.
                    MyApplicationMain.getIptvAuth().reconnect();
                    selectedPosition = position;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        }

        /**
         * A theme change is not stored straight away. It opens a non-cancelable confirm alert
         * whose yes button stores the theme and restarts, and whose no button puts the spinner
         * back to selectedPosition.
         */
        class ThemeSelectListener implements AdapterView.OnItemSelectedListener {
            final SettingsShowListener showListener;
            int selectedPosition;
            ThemeSelectListener(SettingsShowListener listener) {
                showListener = listener;
                // Captures the selection onShow just set from the stored theme; a revert returns
                // to this position.
                selectedPosition = showListener.settingsDialog.themeSpinner.getSelectedItemPosition();
            }
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {

                // Only a real change opens the alert. The callback caused by a revert arrives with
                // the same position and stops here.
                if (selectedPosition != position) {
                    // Both branches ask the same restart question with equivalent apply and revert
                    // listeners. They differ only in how the alert is coloured to suit the current
                    // theme.
                    if (AppPrefs.isDarkTheme()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(showListener.settingsDialog.context);
                        builder.setMessage(showListener.settingsDialog.context.getString(R.string.app_restart)).setCancelable(false)
                                .setPositiveButton(showListener.settingsDialog.context.getString(R.string.yes), new ThemeApplyDarkListener(this, position))
                                .setNegativeButton(showListener.settingsDialog.context.getString(R.string.no), new ThemeRevertDarkListener(this));
                        AlertDialog alert = builder.create();
                        // The alert's buttons and message view are available only after show, so
                        // all the styling below has to come after this call.
                        alert.show();
                        alert.getWindow().setBackgroundDrawableResource(R.color.alert_background_dark);
                        ((TextView) alert.findViewById(android.R.id.message)).setTextColor(0xb0ffffff);
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xb0ffffff);
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xb0ffffff);
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                view.setBackgroundResource(b ? R.drawable.rectangle_selector : R.color.transparent);
                            }
                        });
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                view.setBackgroundResource(b ? R.drawable.rectangle_selector : R.color.transparent);
                            }
                        });
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(showListener.settingsDialog.context);
                        builder.setMessage(showListener.settingsDialog.context.getString(R.string.app_restart)).setCancelable(false)
                                .setPositiveButton(showListener.settingsDialog.context.getString(R.string.yes), new ThemeApplyListener(this, position))
                                .setNegativeButton(showListener.settingsDialog.context.getString(R.string.no), new ThemeRevertListener(this));
                        // As in the dark branch, show must come before the buttons are looked up
                        // and styled.
                        AlertDialog alert = builder.create();
                        alert.show();
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(showListener.settingsDialog.context.getColor(R.color.default_text));
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(showListener.settingsDialog.context.getColor(R.color.default_text));
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                view.setBackgroundResource(b ? R.drawable.rectangle_selector : R.color.transparent);
                            }
                        });
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                view.setBackgroundResource(b ? R.drawable.rectangle_selector : R.color.transparent);
                            }
                        });
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}

            /**
             * Performs exactly the steps of ThemeApplyListener and is used from the dark-styled
             * alert.
             */
            class ThemeApplyDarkListener implements DialogInterface.OnClickListener {
                final ThemeSelectListener themeListener;
                final int position;
                ThemeApplyDarkListener(ThemeSelectListener listener, int pos) {
                    themeListener = listener;
                    position = pos;
                }
                public void onClick(DialogInterface dialog, int id) {
                    // Records the accepted position before the process ends, keeping the listener
                    // consistent with the spinner.
                    themeListener.selectedPosition = position;
                    // Position 0 stores bright and 1 stores dark, matching the order of themeItems
                    // in onShow.
                    switch (position) {
                        case 0: AppPrefs.editor.putString("theme", "bright"); break;
                        case 1: AppPrefs.editor.putString("theme", "dark"); break;
                    }
                    // commit writes synchronously, so the theme is saved before System.exit ends
                    // the process. An asynchronous apply could be lost.
                    AppPrefs.editor.commit();
                    Intent mStartActivity = new Intent(themeListener.showListener.settingsDialog.context, com.pelrira.vodauth.MainActivity.class);
                    int mPendingIntentId = 44782;
                    // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code.
                    // All three restart paths in this class use the same code, so only the newest
                    // launch stays scheduled.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(themeListener.showListener.settingsDialog.context, mPendingIntentId, mStartActivity,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) themeListener.showListener.settingsDialog.context.getSystemService(Context.ALARM_SERVICE);
                    // The alarm is due at the current time. It starts the main activity in a new
                    // process after System.exit has ended this one.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 0, mPendingIntent);
                    System.exit(0);
                }
            }

            /**
             * Used when the user declines the change in the dark-styled alert.
             */
            class ThemeRevertDarkListener implements DialogInterface.OnClickListener {
                final ThemeSelectListener themeListener;
                ThemeRevertDarkListener(ThemeSelectListener listener) {
                    themeListener = listener;
                }
                public void onClick(DialogInterface dialog, int id) {
                    // setSelection fires onItemSelected with the old position, which equals
                    // selectedPosition, so the guard prevents a second confirm alert.
                    themeListener.showListener.settingsDialog.themeSpinner.setSelection(themeListener.selectedPosition);
                }
            }

            /**
             * Used from the light-styled alert. It stores the theme, schedules the main activity
             * and exits, the same steps as ThemeApplyDarkListener.
             */
            class ThemeApplyListener implements DialogInterface.OnClickListener {
                final ThemeSelectListener themeListener;
                final int position;
                ThemeApplyListener(ThemeSelectListener listener, int pos) {
                    themeListener = listener;
                    position = pos;
                }
                public void onClick(DialogInterface dialog, int id) {
                    themeListener.selectedPosition = position;
                    switch (position) {
                        case 0: AppPrefs.editor.putString("theme", "bright"); break;
                        case 1: AppPrefs.editor.putString("theme", "dark"); break;
                    }
                    // As in the dark variant, the synchronous commit must finish before
                    // System.exit.
                    AppPrefs.editor.commit();
                    Intent mStartActivity = new Intent(themeListener.showListener.settingsDialog.context, com.pelrira.vodauth.MainActivity.class);
                    int mPendingIntentId = 44782;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(themeListener.showListener.settingsDialog.context, mPendingIntentId, mStartActivity,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) themeListener.showListener.settingsDialog.context.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 0, mPendingIntent);
                    System.exit(0);
                }
            }

            /**
             * Used when the user declines in the light-styled alert; it restores the previous
             * position without reopening the alert, for the same reason as the dark variant.
             */
            class ThemeRevertListener implements DialogInterface.OnClickListener {
                final ThemeSelectListener themeListener;
                ThemeRevertListener(ThemeSelectListener listener) {
                    themeListener = listener;
                }
                public void onClick(DialogInterface dialog, int id) {
                    themeListener.showListener.settingsDialog.themeSpinner.setSelection(themeListener.selectedPosition);
                }
            }
        }

        /**
         * No change guard: every callback, including one for the initial selection, stores the
         * mode for the current position. Position 0 stores category and 1 stores channel.
         */
        class PglockSelectListener implements AdapterView.OnItemSelectedListener {
            final SettingsShowListener showListener;
            PglockSelectListener(SettingsShowListener listener) {
                showListener = listener;
            }
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                switch (position) {
                    case 0: AppPrefs.editor.putString("pglock_type", "category"); break;
                    case 1: AppPrefs.editor.putString("pglock_type", "channel"); break;
                }
                AppPrefs.editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        }

        /**
         * Maps indices 0 to 9 to 10 to 100 in steps of ten; for example, index 3 stores 40. This
         * is the inverse of the division in onShow.
         */
        class ChlistTransListener implements AdapterView.OnItemSelectedListener {
            final SettingsShowListener showListener;

            ChlistTransListener(SettingsShowListener listener) {
                showListener = listener;
            }
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                AppPrefs.editor.putInt("chlist_trans", (position + 1) * 10);
                AppPrefs.editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        }

        /**
         * Position 1 stores true and position 0 stores false, the same mapping onShow uses when it
         * reads playback_buffer.
         */
        class PlaybackBufferListener implements AdapterView.OnItemSelectedListener {
            final SettingsShowListener showListener;
            PlaybackBufferListener(SettingsShowListener listener) {
                showListener = listener;
            }
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                boolean bufferOn = false;
                if (position == 0)
                    bufferOn = false;
                else if (position == 1)
                    bufferOn = true;

                AppPrefs.editor.putBoolean("playback_buffer", bufferOn);
                AppPrefs.editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        }

        /**
         * Position 0 stores internal and 1 stores external. onShow reads any value other than
         * internal as external.
         */
        class PlayerSelectListener implements AdapterView.OnItemSelectedListener {
            final SettingsShowListener showListener;
            PlayerSelectListener(SettingsShowListener listener) {
                showListener = listener;
            }
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                String pl = "internal";
                if (position == 0)
                    pl = "internal";
                else if (position == 1)
                    pl = "external";

                AppPrefs.editor.putString("player_iptv", pl);
                AppPrefs.editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        }

        /**
         * Save does not store anything directly. It asks for confirmation, and only the yes path
         * reads pinView and restarts.
         */
        class SaveClickListener implements View.OnClickListener {
            final SettingsShowListener showListener;
            final EditText pinView;
            SaveClickListener(SettingsShowListener listener, EditText pview) {
                showListener = listener;
                pinView = pview;
            }
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(showListener.settingsDialog.context);
                builder.setMessage(showListener.settingsDialog.context.getString(R.string.save_id_and_app_restart)).setCancelable(false)
                        .setPositiveButton(showListener.settingsDialog.context.getString(R.string.yes), new ConfirmRestartListener(this))
                        .setNegativeButton(showListener.settingsDialog.context.getString(R.string.no), new CancelSaveListener(this));
                AlertDialog alert = builder.create();
                // Styling comes after show because the buttons and message view exist only then.
                // Unlike the theme alert, this one always uses the dark colours, whatever the
                // current theme.
                alert.show();

                alert.getWindow().setBackgroundDrawableResource(R.color.black);
                ((TextView) alert.findViewById(android.R.id.message)).setTextColor(showListener.settingsDialog.context
                        .getColor(R.color.default_text_dark));
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(showListener.settingsDialog.context
                        .getColor(R.color.default_text_dark));
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(showListener.settingsDialog.context
                        .getColor(R.color.default_text_dark));
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        v.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
                    }
                });
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        v.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
                    }
                });
                // Focus starts on the no button, so pressing select straight away cancels rather
                // than restarting.
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
            }

            /**
             * Applies the new PIN through the auth object, clears the stored password, marks the
             * VOD side unauthorized and then restarts the same way as a theme change.
             */
            class ConfirmRestartListener implements DialogInterface.OnClickListener {
                final SaveClickListener saveListener;
                ConfirmRestartListener(SaveClickListener listener) { saveListener = listener; }
                public void onClick(DialogInterface dialog, int id) {
                    // The text is read at confirm time, so edits made while the alert is open are
                    // not possible and the value is the one present when save was pressed.
                    MyApplicationMain.getIptvAuth().setPin(saveListener.pinView.getText().toString());
                    MyApplicationMain.getIptvAuth().setPassword("");
                    MyApplicationMain.getVodAuth().setAuthorized(false);
                    Intent mStartActivity = new Intent(saveListener.showListener.settingsDialog.context, com.pelrira.vodauth.MainActivity.class);
                    int mPendingIntentId = 44782;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(saveListener.showListener.settingsDialog.context, mPendingIntentId, mStartActivity,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) saveListener.showListener.settingsDialog.context.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 0, mPendingIntent);
                    System.exit(0);
                }
            }
            /**
             * Declining closes the whole settings dialog, not just the alert. Options changed
             * through the spinners stay stored, because each was committed when it was selected.
             */
            class CancelSaveListener implements DialogInterface.OnClickListener {
                final SaveClickListener saveListener;
                CancelSaveListener(SaveClickListener listener) { saveListener = listener; }
                public void onClick(DialogInterface dialog, int id) { saveListener.showListener.settingsDialog.dismiss();}
            }
        }

        /**
         * selectedPosition is set once in the constructor and never updated. thumbnailreload is
         * therefore set on any callback whose position differs from the one the dialog opened
         * with, while thumbnail itself is written on every callback.
         */
        class ThumbnailSelectListener implements AdapterView.OnItemSelectedListener {
            final SettingsShowListener showListener;
            int selectedPosition;
            ThumbnailSelectListener(SettingsShowListener listener) {
                showListener = listener;
                selectedPosition = showListener.settingsDialog.thumbnailSpinner.getSelectedItemPosition();
            }
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                // Example: the dialog opens on picon (1) and the user picks screenshot (0). The
                // reload flag is set and screenshot is stored.
                if (selectedPosition != position) {
                    AppPrefs.editor.putBoolean("thumbnailreload", true);
                    AppPrefs.editor.commit();
                }
                // Positions 0 and 1 map to screenshot and picon, the two strings onShow checks
                // when it restores the selection.
                String toption = "";
                if (position == 0)
                    toption = "screenshot";
                else if (position == 1)
                    toption = "picon";

                AppPrefs.editor.putString("thumbnail", toption);
                AppPrefs.editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        }

    }
}
