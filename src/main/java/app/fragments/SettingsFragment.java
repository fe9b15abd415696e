/*
 * Shows three settings switches. The autoplay and live-meter switches save their state to the
 * default SharedPreferences, and the notification switch only mirrors the system setting and sends
 * the user to the system notification screen. onCreateView looks up the switches, hides rows the
 * app does not support, tints them with applySwitchColors, loads the autoplay and meter states
 * from the host's RadioXdevelInterface and then attaches listeners. Turning the meter switch on or
 * off also starts or stops meter updates through that callback. onResume calls
 * refreshOneSignalSwitch, which reads MyOneSignal.areNotificationsEnabled() after a short delay,
 * so the switch follows any change made on the system screen.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.core.graphics.drawable.DrawableCompat;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyOneSignal;

import contracts.RadioXdevelInterface;

public class SettingsFragment extends Fragment {
    public static final String TAG = SettingsFragment.class.getSimpleName();
    private String param1;
    private String param2;
    private RadioXdevelInterface callback;
    private View rootView;

    /**
     * Assigned in onCreateView. applySwitchColors and the delayed refresh both dereference them,
     * so neither may run before that point.
     */
    private SwitchCompat autoplaySwitch;
    private SwitchCompat meterSwitch;
    private SwitchCompat oneSignalSwitch;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            callback = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    /**
     * Only in TV mode: the focused switch's parent gets a rounded focus background, and resource 0
     * clears it when focus leaves. The parent must be a View for the cast to succeed.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (MainActivity.isTvMode()) {
                ((View) view.getParent()).setBackgroundResource(hasFocus ? com.telvenia.app906.R.drawable.focus_background_rounded : 0);
            }
        }
    };

    /**
     * Called from onResume on the main thread, so Looper.myLooper() is the main looper. It waits
     * 250 ms before reading the system state, then sets both the checked state and the on/off
     * label. This switch has no checked-change listener, so setChecked here triggers nothing else.
     */
    private void refreshOneSignalSwitch() {
        Log.d(TAG, "OneSignal oneSignalSwitchCheck 1 " + MyOneSignal.areNotificationsEnabled());
        if (oneSignalSwitch != null) {
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean oneSignalSwitchCheck = MyOneSignal.areNotificationsEnabled();
                    Log.d(TAG, "OneSignal oneSignalSwitchCheck 2 " + oneSignalSwitchCheck);
                    oneSignalSwitch.setChecked(oneSignalSwitchCheck);
                    oneSignalSwitch.setText(oneSignalSwitchCheck ? com.telvenia.app906.R.string.settings_onesignal_on : com.telvenia.app906.R.string.settings_onesignal_off);
                }
            }, 250);
        }
    }

    /**
     * All three switches are dereferenced, so this must run after onCreateView looks them up.
     */
    private void applySwitchColors() {
        // Android uses the first state row that matches. A negative attribute means the state must
        // be absent, so row 0 applies when the switch is unchecked and row 1 when it is checked,
        // and index 0 of each colour array pairs with unchecked.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] {  android.R.attr.state_checked }  // checked
        };
        // Thumb is white when off and playbarBaseColor when on; the track below is light grey when
        // off and playbarLightColor when on.
        int[] thumbColors = new int[] {
                Color.WHITE,
                MainActivity.playbarBaseColor
        };
        int[] trackColors = new int[] {
                Color.LTGRAY,
                MainActivity.playbarLightColor
        };

        // The same pair of state lists goes to the thumb and the track of each switch, with a new
        // ColorStateList for every call.
        DrawableCompat.setTintList(
                DrawableCompat.wrap(autoplaySwitch.getThumbDrawable()),
                new ColorStateList(states, thumbColors)
        );

        DrawableCompat.setTintList(
                DrawableCompat.wrap(autoplaySwitch.getTrackDrawable()),
                new ColorStateList(states, trackColors)
        );

        DrawableCompat.setTintList(
                DrawableCompat.wrap(meterSwitch.getThumbDrawable()),
                new ColorStateList(states, thumbColors)
        );

        DrawableCompat.setTintList(
                DrawableCompat.wrap(meterSwitch.getTrackDrawable()),
                new ColorStateList(states, trackColors)
        );

        DrawableCompat.setTintList(
                DrawableCompat.wrap(oneSignalSwitch.getThumbDrawable()),
                new ColorStateList(states, thumbColors)
        );

        DrawableCompat.setTintList(
                DrawableCompat.wrap(oneSignalSwitch.getTrackDrawable()),
                new ColorStateList(states, trackColors)
        );

        autoplaySwitch.setTextColor(MainActivity.tabTextColor);
        meterSwitch.setTextColor(MainActivity.tabTextColor);
        oneSignalSwitch.setTextColor(MainActivity.tabTextColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(com.telvenia.app906.R.layout.fragment_settings, container, false);

        ((TextView) requireActivity().findViewById(com.telvenia.app906.R.id.main_textview_title)).setText(com.telvenia.app906.R.string.settings_main_title);

        ((ImageView) rootView.findViewById(com.telvenia.app906.R.id.settings_autoplay_image)).setColorFilter(MainActivity.playbarBaseColor, PorterDuff.Mode.SRC_IN);
        ((ImageView) rootView.findViewById(com.telvenia.app906.R.id.settings_meter_image)).setColorFilter(MainActivity.playbarBaseColor, PorterDuff.Mode.SRC_IN);
        ((ImageView) rootView.findViewById(com.telvenia.app906.R.id.settings_onesignal_image)).setColorFilter(MainActivity.playbarBaseColor, PorterDuff.Mode.SRC_IN);

        autoplaySwitch = (SwitchCompat) rootView.findViewById(com.telvenia.app906.R.id.settings_autoplay_switch);
        meterSwitch = (SwitchCompat) rootView.findViewById(com.telvenia.app906.R.id.settings_meter_switch);
        oneSignalSwitch = (SwitchCompat) rootView.findViewById(com.telvenia.app906.R.id.settings_onesignal_switch);

        // Hidden rows use GONE and take no space. Their switches are still tinted and given
        // listeners below, which is why they must exist in the layout.
        if (!RadioTelveniaApplication.getAppState().hasLiveMeter()) rootView.findViewById(com.telvenia.app906.R.id.settings_meter_layout).setVisibility(View.GONE);
        if (!MyOneSignal.isEnabled()) rootView.findViewById(com.telvenia.app906.R.id.settings_onesignal_layout).setVisibility(View.GONE);

        applySwitchColors();

        // Both Boolean values are unboxed by setChecked, so they must not be null. callback is
        // non-null here because onAttach runs before onCreateView.
        Boolean autoplay = callback.isAutoplayEnabled();
        Boolean live_meter = callback.isMeterEnabled();

        // The initial states are set before the listeners are attached, so loading them writes no
        // preferences, logs no events and does not start the meter.
        autoplaySwitch.setChecked(autoplay);
        meterSwitch.setChecked(live_meter);

        autoplaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RadioTelveniaApplication.logEvent(isChecked ? "SETTINGS_autoplay_enable" : "SETTINGS_autoplay_disable");
                // apply() updates the in-memory preferences at once and writes them to disk in the
                // background.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putBoolean(getString(com.telvenia.app906.R.string.sp_key_settings_autoplay), isChecked);
                editor.apply();
            }
        });

        autoplaySwitch.setOnFocusChangeListener(focusListener);

        meterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is saved before the meter is started or stopped, so the stored
                // value already matches when the callback runs.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putBoolean(getString(com.telvenia.app906.R.string.sp_key_settings_meter), isChecked);
                editor.apply();
                if (isChecked) {
                    RadioTelveniaApplication.logEvent("SETTINGS_live_meter_enable");
                    callback.startMeterUpdates();
                } else {
                    RadioTelveniaApplication.logEvent("SETTINGS_live_meter_disable");
                    callback.stopMeter();
                }
            }
        });

        meterSwitch.setOnFocusChangeListener(focusListener);

        // Opens the system notification settings on finger down and returns false, so the switch
        // still receives the touch and may flip its own check; the refresh on resume then sets it
        // back to the real system state. Both a uid extra and a package extra are put so the
        // settings screen can identify this app.
        oneSignalSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    Log.d(TAG, "OneSignal onTouch: action " + action);
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getActivity().getPackageName());
                    startActivity(intent);
                }
                return false;
            }
        });

        // The remote's select key opens the same settings, in place of the switch's own toggle.
        oneSignalSwitch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Other keys return false, so directional focus navigation still reaches other
                // views.
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                // The screen opens on key up only, but true is returned for both down and up, so
                // neither event reaches the switch's own handling.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getActivity().getPackageName());
                    startActivity(intent);
                }
                return true;
            }
        });

        oneSignalSwitch.setOnFocusChangeListener(focusListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rereads the system notification state, including the return from the
        // settings screen opened above.
        refreshOneSignalSwitch();
    }
}
