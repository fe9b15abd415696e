/*
 * Displays one planning entry (title, day and time range, description, cover image) and lets the
 * user ask for a reminder about it. onCreate unpacks the item and day key from the arguments and
 * registers the notification channel. onCreateView inflates a layout chosen by the app's menu
 * type, starts two Picasso loads (the cover into the image view, the thumbnail into coverBitmap)
 * and wires the note card. Tapping the card opens a confirm dialog whose OK button builds a
 * notification from the item and coverBitmap. It then hands that notification to AlarmManager as a
 * broadcast to PlanningNotificationPublisher, timed for the item's start hour on the chosen
 * weekday.
 */
package app.fragments;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.google.android.material.snackbar.Snackbar;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.NotificationPlayerActivity;
import com.telvenia.radioxdevel.PlanningNotificationPublisher;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import contracts.RadioXdevelInterface;
import model.PlanningItem;
import utils.PackageUtils;

import java.util.Calendar;

/**
 * Shows one PlanningItem for a day key and lets the user schedule a weekly reminder notification
 * for its start hour. Build it through newInstance, because onCreateView uses planningItem and
 * dayKey without null checks.
 */
public class PlanningDetailsFragment extends Fragment {
    /**
     * Fragment argument
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle key for the day key string; ARG_PARAM1 carries the serialized PlanningItem.
     */
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = PlanningDetailsFragment.class.getSimpleName();

    private View rootView;

    /**
     * Child views
     */
    private AppCompatImageView coverImageView;
    private AppCompatTextView titleTextView;
    private AppCompatTextView dateRangeTextView;
    private AppCompatTextView descriptionTextView;
    private CardView noteCardView;
    private AppCompatTextView noteTextView;

    /**
     * Filled from the arguments in onCreate and read by onCreateView and the dialog's OK handler,
     * so it must be non-null before the view is built.
     */
    private PlanningItem planningItem;
    /**
     * Weekday key such as "mon" or "sat", used both for the displayed day name and to pick the
     * alarm's weekday in scheduleNotification.
     */
    private String dayKey;

    /**
     * Menu type from the app config, captured in onCreateView to choose the layout.
     */
    Integer layoutType;

    /**
     * Parent activity interface
     */
    private RadioXdevelInterface mainInterface;

    /**
     * Thumbnail used as the notification's large icon. It stays null until the thumbnail load
     * succeeds, or holds the launcher icon if that load throws, and buildNotification leaves the
     * large icon out while it is null.
     */
    Bitmap coverBitmap;

    /**
     * Registers the channel that buildNotification posts to; it must exist before any reminder is
     * shown, which is why onCreate calls this. Registering an existing id again does not create a
     * second channel.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel channel =
                    new NotificationChannel("planning_notification_608",
                            name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("");
            // Register the channel with the system
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the reminder notification but does not post it; tapping it opens
     * NotificationPlayerActivity. The title wraps content_title in double quotes and then appends
     * a localized suffix, so a title Morning Show gives "Morning Show" followed by the
     * planning_content_title text.
     */
    private Notification buildNotification(String content_title, String content_text,
                                           Bitmap largeIcon) {
        // Must equal the id registered in createNotificationChannel. On API 26+ the channel's low
        // importance, not the builder's high priority, decides how the notification is presented.
        String CHANNEL_ID = "planning_notification_608";

        Intent notificationIntent = new Intent(getContext(), NotificationPlayerActivity.class);

        // FLAG_MUTABLE states the mutability that API 31+ requires of every PendingIntent.
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent (same activity, request code 0) and
        // replaces its extras.
        int mutableFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0,
                notificationIntent, mutableFlag);

        // build the notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getContext(), CHANNEL_ID)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setColor(MainActivity.toolbarColor)
                        .setContentIntent(contentIntent)
                        .setContentTitle("\"" + content_title + "\" " +
                                getString(R.string.planning_content_title))
                        .setContentText(content_text)
                        .setSmallIcon(R.drawable.ic_notifications_black_24dp);

        // The large icon is optional: without a loaded thumbnail only the small icon shows;
        // otherwise the bitmap is resized to 128 by 128 pixels.
        if (largeIcon != null) {
            mBuilder.setLargeIcon(PackageUtils.resizeBitmap(largeIcon, 128, 128));
        }

        return mBuilder.build();
    }

    /**
     * Shows a confirm dialog that names titleText. Only the OK button schedules anything; Cancel
     * just closes the dialog.
     */
    private void showNotifyDialog(String titleText) {
        String message = getString(R.string.get_notified_dialog_msg, titleText);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads planningItem, dayKey and coverBitmap at click time, so a thumbnail
                        // that finished loading after the dialog opened is still used.
                        Notification notification = buildNotification(planningItem.title,
                                planningItem.description, coverBitmap);
                        // startTime must be colon-separated hour and minute text, because
                        // scheduleNotification splits it on the colon.
                        scheduleNotification(notification, planningItem.startTime, dayKey);
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Packs the item (as Serializable) and the day key into the arguments, so they survive the
     * system recreating the fragment and are restored in onCreate.
     */
    public static PlanningDetailsFragment newInstance(PlanningItem planningItem, String dayKey) {
        PlanningDetailsFragment fragment = new PlanningDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, planningItem);
        args.putString(ARG_PARAM2, dayKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Arms one RTC_WAKEUP alarm that, when it fires, sends notificationIntent as a broadcast to
     * PlanningNotificationPublisher with the built notification as an extra. The target time is
     * startHour on the dayKey weekday of the current Sunday-started week, pushed one week ahead if
     * that moment has passed. The fragment must be attached, since getActivity() is dereferenced
     * for the alarm service and the snackbar anchor.
     */
    private void scheduleNotification(Notification notification, String startHour,
                                      String dayKey) {
        Intent notificationIntent = new Intent(getContext(), PlanningNotificationPublisher.class);
        // Sent with the notification under "notification-id"; it is 1 for every item.
        int notificationId = 1;

        notificationIntent.putExtra("notification-id", notificationId);
        notificationIntent.putExtra("notification", notification);
        int mutableFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        // Request code 0 and the same target class mean every call yields the same PendingIntent,
        // with FLAG_UPDATE_CURRENT swapping in the newest notification. AlarmManager.set also
        // cancels an earlier alarm for an equal PendingIntent, so only the latest scheduled
        // reminder stays armed.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(getContext(), 0, notificationIntent, mutableFlag);

        // offset from the current day of week to the planned day
        Integer dayOffset;
        // The date becomes the Saturday just before the current Sunday-started week, plus k days:
        // sun 1, mon 2 … fri 6, sat 7. For example, if today is Wednesday (4) and the key is "mon"
        // (-2), the date moves -(4 - 2) = -2 days, to Monday. Unknown keys act as "mon".
        switch (dayKey) {
            case "fri":
                dayOffset = -6;
                break;
            case "sat":
                dayOffset = -7;
                break;
            case "sun":
                dayOffset = -1;
                break;
            case "mon":
                dayOffset = -2;
                break;
            case "tue":
                dayOffset = -3;
                break;
            case "wed":
                dayOffset = -4;
                break;
            case "thu":
                dayOffset = -5;
                break;
            default:
                dayOffset = -2;
                break;
        }

        Log.d(TAG, "scheduleNotification daykey " + dayKey + " dayOffset " + dayOffset);

        // startHour needs a colon with digits on both sides, so "21:30" gives hour 21 and minute
        // 30. Text without a colon throws ArrayIndexOutOfBoundsException in the log call below,
        // and non-digits make Integer.valueOf throw NumberFormatException.
        String[] separatedHour = startHour.split(":");

        Log.d(TAG, "scheduleNotification separatedHour " + separatedHour[0] + " " +
                separatedHour[1]);

        // schedule for next week if the hour is past today
        Calendar c = Calendar.getInstance();
        int thisWeekDay = c.get(Calendar.DAY_OF_WEEK);
        // Adding to DAY_OF_WEEK moves by whole days and rolls the month or year as needed; the
        // time of day is kept until the next lines overwrite it.
        c.add(Calendar.DAY_OF_WEEK, -(thisWeekDay + dayOffset));
        c.set(Calendar.HOUR_OF_DAY, Integer.valueOf(separatedHour[0]));
        c.set(Calendar.MINUTE, Integer.valueOf(separatedHour[1]));
        // Zeroing seconds and milliseconds puts the alarm exactly on the minute.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Long time = c.getTimeInMillis();
        // Example: on Friday (6) at 10:00 with key "mon" and start "09:00", the date moves -(6 -
        // 2) = -4 days to Monday 09:00. That moment is already past, so diff is negative and a
        // week is added, giving next Monday 09:00.
        Long diff = time - System.currentTimeMillis();
        if (diff < 0) {
            Log.d(TAG, "scheduleNotification add timer " + time);
            // 1000*60*60*24*7 = 604,800,000 ms, which stays within int range before being added to
            // the Long time.
            time += 1000 * 60 * 60 * 24 * 7;
        }

        Log.d(TAG, "scheduleNotification " + time);
        Log.d(TAG, "scheduleNotification current " + System.currentTimeMillis());
        Log.d(TAG, "scheduleNotification diff " + (time - System.currentTimeMillis()));

        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // set is one-shot and, from API 19, inexact, so the system may deliver the broadcast
        // somewhat after time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        // Confirms with a snackbar anchored to the activity's menu_wrapper_anchor view; with a
        // null listener the "Action" button is not shown.
        Snackbar.make(
                getActivity().findViewById(R.id.menu_wrapper_anchor),
                R.string.get_notified_snackbar_msg,
                Snackbar.LENGTH_SHORT
        ).setAction("Action", null).show();
    }

    /**
     * Needs planningItem and dayKey already set by onCreate, and planningItem.longDescription
     * non-null, because equals is called on it below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        layoutType = RadioTelveniaApplication.getInstance().getAppConfig().menuType;
        Integer layout;

        // Menu types 2 and 5 use the second layout, while 1 and every other value use the first.
        // Both layouts must contain all six view ids looked up below.
        switch (layoutType) {
            case 1:
                layout = R.layout.fragment_planning_details;
                break;
            case 2:
            case 5:
                layout = R.layout.fragment_planning_details_2;
                break;
            default:
                layout = R.layout.fragment_planning_details;
                break;
        }

        Log.d(TAG, "mLayoutType " + layoutType);

        rootView = inflater.inflate(layout, container, false);

        coverImageView = rootView.findViewById(R.id.planning_details_cover_imageview);
        titleTextView = rootView.findViewById(R.id.planning_details_title_textview);
        dateRangeTextView = rootView.findViewById(R.id.planning_details_date_range_textview);
        descriptionTextView = rootView.findViewById(R.id.planning_details_description_textview);
        noteCardView = rootView.findViewById(R.id.planning_details_note_cardview);
        noteTextView = rootView.findViewById(R.id.planning_details_note_textview);

        // Receives the thumbnail only to keep it in coverBitmap for the notification. The failure
        // and placeholder callbacks do nothing, so coverBitmap keeps its previous value.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                coverBitmap = bitmap;
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        // If Picasso rejects the cover URL with IllegalArgumentException, the app's default bitmap
        // is shown instead.
        try {
            Picasso.with(getContext()).load(planningItem.imageUrl)
                    .transform(PackageUtils.getTransformation())
                    .into(coverImageView);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            coverImageView.setImageBitmap(RadioTelveniaApplication.getInstance().getDefaultBitmap());
        }

        try {
            Picasso.with(getContext()).load(planningItem.thumbnailUrl)
                    .transform(PackageUtils.getTransformation())
                    .into(target);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            // When the thumbnail URL is rejected, the launcher icon becomes the notification's
            // large icon.
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        titleTextView.setText(planningItem.title);
        // The day name comes from PackageUtils.getDayName for dayKey and is formatted with the
        // start and end times into the planning_details_date_range string.
        dateRangeTextView.setText(getString(R.string.planning_details_date_range,
                PackageUtils.getDayName(getContext(), dayKey), planningItem.startTime, planningItem.endTime));
        // The long description is used unless it equals the empty string, in which case the short
        // description is shown.
        descriptionTextView.setText(!planningItem.longDescription.equals("") ?
                planningItem.longDescription : planningItem.description);

        // Colors are read from static fields of MainActivity when the view is created.
        titleTextView.setTextColor(MainActivity.tabTextColor);
        dateRangeTextView.setTextColor(MainActivity.tabTextColor);
        descriptionTextView.setTextColor(MainActivity.tabTextColor);
        noteTextView.setBackgroundColor(MainActivity.menuBaseColor);
        noteTextView.setTextColor(MainActivity.selectedTabColor);

        noteCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the analytics event before the dialog opens, so the tap is counted even if
                // the user cancels.
                RadioTelveniaApplication.logEvent("PLANNING_push_notification");
                showNotifyDialog(planningItem.title);
            }
        });

        // the note card is hidden in TV mode
        noteCardView.setVisibility(MainActivity.isTvMode() ? View.INVISIBLE : View.VISIBLE);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference taken in onAttach, so a detached fragment holds no activity.
        mainInterface = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the host's back button and sets the host title to the planning label on every
        // resume; the host layout must contain both ids.
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
        AppCompatTextView title = getActivity().findViewById(R.id.main_textview_title);
        title.setText(R.string.planning);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement RadioXdevelInterface; attaching to any other context
        // throws immediately.
        if (context instanceof RadioXdevelInterface) {
            mainInterface = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, planningItem and dayKey stay null and onCreateView would throw.
        if (getArguments() != null) {
            planningItem = (PlanningItem) getArguments().getSerializable(ARG_PARAM1);
            dayKey = getArguments().getString(ARG_PARAM2);
        }
        // Runs on every creation, including recreation, so the channel exists before any reminder
        // is built.
        createNotificationChannel();
    }
}
