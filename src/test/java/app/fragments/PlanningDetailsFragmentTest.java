package app.fragments;

import static app.fragments.PlanningListFragmentTest.DAYS;
import static app.fragments.PlanningListFragmentTest.menuScreen;
import static app.fragments.PlanningListFragmentTest.openSchedule;
import static app.fragments.PlanningListFragmentTest.remind;
import static app.fragments.PlanningListFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.StationTestBase;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class PlanningDetailsFragmentTest extends StationTestBase {
    // Each day tab lists that day's programmes, and a reminder falls on the next such weekday at the
    // start hour (today's midnight show: a week on).
    @Test
    public void eachDayTabRemindsOnItsWeekday() {
        MainActivity main = launch();
        openSchedule(main);
        int[] weekdays = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
        for (int day = 0; day < 7; day++) {
            final int d = day;
            waitFor(() -> menuScreen(main) instanceof PlanningListFragment && menuScreen(main).getView() != null);
            View schedule = menuScreen(main).getView();
            ((TabLayout) schedule.findViewById(R.id.planning_tab_layout)).getTabAt(day).select();
            RecyclerView list = schedule.findViewById(R.id.planning_list_recycler_view);
            waitFor(() -> list.getChildCount() == 3);
            row(list, 0).performClick();
            waitFor(() -> menuScreen(main) instanceof PlanningDetailsFragment);
            View details = menuScreen(main).getView();
            assertEquals(DAYS[day] + " 00:00 - 08:59", text(details, R.id.planning_details_date_range_textview));
            assertEquals("Music through the night. Every " + DAYS[day] + ".", text(details, R.id.planning_details_description_textview));

            ShadowAlarmManager.ScheduledAlarm alarm = remind(main, details);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(weekdays[day], at.get(Calendar.DAY_OF_WEEK));
            assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
            long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
            assertTrue(DAYS[d] + " in " + ahead, ahead > 0 && ahead <= 7L * 24 * 60 * 60 * 1000);
            main.findViewById(R.id.back_imagebutton).performClick();
        }
    }
}
