/*
 * Drives the schedule screen reached from the menu tab and provides helpers that the other
 * schedule and podcast tests import. openSchedule walks from the menu to the planning card to the
 * list, and waits until today's tab and its three rows are shown. text reads a TextView, and
 * remind confirms the reminder dialog and returns Robolectric's next scheduled alarm. The tests
 * check the row contents, that a pause and resume keep the seven day tabs, the details text, the
 * alarm's intent and notification, and that the adapter takes a replacement list.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlanningNotificationPublisher;
import com.telvenia.radioxdevel.StationTestBase;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.ui.list.PlanningAdapter;
import model.PlanningItem;

public class PlanningListFragmentTest extends StationTestBase {
    /**
     * Indexed Monday first, which matches the tab positions: DAYS[0] is Monday and DAYS[6] is
     * Sunday.
     */
    static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    static Fragment menuScreen(MainActivity main) {
        // Returns whatever fragment sits in the menu tab's anchor, so callers test it with
        // instanceof inside a waitFor before they use it.
        return tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // Opens the schedule from the menu card; today's tab (Monday first) is selected with its programmes.
    static View openSchedule(MainActivity main) {
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> menuScreen(main) instanceof MenuFragment);
        menuScreen(main).getView().findViewById(R.id.menu_planning_card_view).performClick();
        waitFor(() -> menuScreen(main) instanceof PlanningListFragment);
        View schedule = menuScreen(main).getView();
        TabLayout days = schedule.findViewById(R.id.planning_tab_layout);
        RecyclerView list = schedule.findViewById(R.id.planning_list_recycler_view);
        // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and adding 5 mod 7 shifts
        // this to Monday = 0. For example, Monday (2) gives 7 % 7 = 0 and Sunday (1) gives 6 % 7 =
        // 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Waiting for both the selected tab and exactly three laid-out rows means the day's
        // programmes are bound before any caller reads a row.
        waitFor(() -> days.getSelectedTabPosition() == today && list.getChildCount() == 3);
        return schedule;
    }

    // Taps "Remind me" on the details screen and OK in its dialog; returns the alarm set.
    static ShadowAlarmManager.ScheduledAlarm remind(MainActivity main, View details) {
        details.findViewById(R.id.planning_details_note_cardview).performClick();
        // The dialog is taken from Robolectric's record of the latest shown dialog, so nothing
        // else may open a dialog between the click and this line.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The alarm is read only after the dialog has closed, once the positive button's handling
        // has finished. peekNextScheduledAlarm leaves the alarm scheduled.
        waitFor(() -> !dialog.isShowing());
        return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    @Test
    public void todaysProgrammeOpensItsDetailsAndSetsAReminder() {
        MainActivity main = launch();
        View schedule = openSchedule(main);
        TabLayout days = schedule.findViewById(R.id.planning_tab_layout);
        int today = days.getSelectedTabPosition();
        RecyclerView list = schedule.findViewById(R.id.planning_list_recycler_view);
        // Row 1 is used here because row 0 holds the midnight programme that
        // PlanningDetailsFragmentTest covers.
        assertEquals("Harbour Mornings", text(row(list, 1), R.id.planning_title_textview));
        assertEquals("09:00", text(row(list, 1), R.id.planning_item_hour_start_textview));

        // Back from another app: the week keeps its seven day tabs.
        mainController.pause().resume();
        // The pause and resume go through the base class's activity controller, and the selection
        // must settle back on today before the tab count is checked.
        waitFor(() -> days.getSelectedTabPosition() == today);
        assertEquals(7, days.getTabCount());

        row(list, 1).performClick();
        waitFor(() -> menuScreen(main) instanceof PlanningDetailsFragment);
        View details = menuScreen(main).getView();
        assertEquals(DAYS[today] + " 09:00 - 17:59", text(details, R.id.planning_details_date_range_textview));
        assertEquals("News, talk and the city's music. Every " + DAYS[today] + ".", text(details, R.id.planning_details_description_textview));

        ShadowAlarmManager.ScheduledAlarm alarm = remind(main, details);
        // getSavedIntent recovers the Intent wrapped in the alarm's PendingIntent, so the receiver
        // class and the notification extra can be checked.
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PlanningNotificationPublisher.class.getName(), reminder.getComponent().getClassName());
        Notification notification = reminder.getParcelableExtra("notification");
        assertEquals("\"Harbour Mornings\" is about to start", notification.extras.getString(Notification.EXTRA_TITLE));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Hour 9 matches the 09:00 start shown in the row. The weekday check and the future check
        // together require the alarm to land on a coming occurrence of today's weekday.
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), at.get(Calendar.DAY_OF_WEEK));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        main.findViewById(R.id.back_imagebutton).performClick();
        // Back rebuilds the list fragment's view, so a fresh TabLayout is looked up instead of
        // reusing the one held from before.
        waitFor(() -> menuScreen(main) instanceof PlanningListFragment && menuScreen(main).getView() != null);
        TabLayout again = menuScreen(main).getView().findViewById(R.id.planning_tab_layout);
        waitFor(() -> again.getSelectedTabPosition() == today);
        assertEquals(7, again.getTabCount());
    }

    @Test
    public void updatedProgrammesReplaceTheRows() {
        MainActivity main = launch();
        View schedule = openSchedule(main);
        RecyclerView list = schedule.findViewById(R.id.planning_list_recycler_view);
        // The private fields are read by reflection, so renaming planningItems or dayKey in the
        // fragment breaks this test at run time, not at compile time.
        ArrayList<PlanningItem> shown = ReflectionHelpers.getField(menuScreen(main), "planningItems");
        String day = ReflectionHelpers.getField(menuScreen(main), "dayKey");
        ((PlanningAdapter) list.getAdapter()).updateItems(new ArrayList<>(shown.subList(1, 3)), day);
        // updateItems is given rows 1 and 2, copied by subList(1, 3) into a new ArrayList. The
        // count must then fall from three to two, and the old second row becomes row 0.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Harbour Mornings", text(row(list, 0), R.id.planning_title_textview));
    }
}
