/*
 * Checks the reminder time for a programme whose slot began at today's midnight. It opens the
 * schedule through the helpers in PlanningListFragmentTest and taps the first row of today's tab.
 * It then compares the alarm set from the details screen with that midnight moved one week on.
 */
package app.fragments;

import static app.fragments.PlanningListFragmentTest.DAYS;
import static app.fragments.PlanningListFragmentTest.menuScreen;
import static app.fragments.PlanningListFragmentTest.openSchedule;
import static app.fragments.PlanningListFragmentTest.remind;
import static app.fragments.PlanningListFragmentTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.StationTestBase;

import java.util.Calendar;

import org.junit.Test;

public class PlanningDetailsFragmentTest extends StationTestBase {
    // Today's midnight programme has passed this week: its reminder falls a week on.
    @Test
    public void aProgrammeThatHasPassedIsRemindedAWeekOn() {
        MainActivity main = launch();
        View schedule = openSchedule(main);
        // The index comes from the tab layout, which openSchedule has already waited to match the
        // calendar day, so DAYS[today] names the weekday the details screen prints.
        int today = ((TabLayout) schedule.findViewById(R.id.planning_tab_layout)).getSelectedTabPosition();
        row(schedule.findViewById(R.id.planning_list_recycler_view), 0).performClick();
        waitFor(() -> menuScreen(main) instanceof PlanningDetailsFragment);
        View details = menuScreen(main).getView();
        assertEquals(DAYS[today] + " 00:00 - 08:59", text(details, R.id.planning_details_date_range_textview));

        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // The 7L keeps the product in long arithmetic, so a midnight of T ms expects T +
        // 604800000. The 00:00 start has already been reached whenever the test runs, so the next
        // occurrence is a week on.
        assertEquals(midnight.getTimeInMillis() + 7L * 24 * 60 * 60 * 1000, remind(main, details).getTriggerAtMs());
    }
}
