package com.belmevex.jobs;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belmevex.AgentTestBase;
import com.belmevex.application.AgentApplicationSettings;
import com.prinolin.belmevex.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the System screen from the side menu. */
public class SystemScreenTest extends AgentTestBase {

    @Test
    public void systemRowListsTheRegistrationAndTheLocationRowFlipsItsSetting() {
        launchRegistered();
        menu(context.getString(R.string.System));
        assertEquals(View.GONE, view(R.id.menuView).getVisibility());

        ListView list = top().findViewById(R.id.listView);
        // Rows with a label show it, a newline and the value, as the app version row does with
        // 1.1.37.
        for (String expected : new String[] {server.companyName, "jane",
                context.getString(R.string.InOutOrg) + "\n" + context.getString(R.string.LabelNo),
                context.getString(R.string.MdmEnrolled) + "\n" + context.getString(R.string.LabelNo),
                app().settings.deviceId, AgentApplicationSettings.convertDate(app().settings.lastReportDate),
                context.getString(R.string.AppVersion) + "\n1.1.37"}) {
            row(list, expected);
        }
        assertEquals(8, list.getCount());

        // Each tap flips both the setting and the row's switch drawable, so two taps bring both
        // back to where they started.
        assertTrue(app().settings.allowReportLocation);
        clickRow(list, context.getString(R.string.LoationInfo));
        assertFalse(app().settings.allowReportLocation);
        assertEquals(R.drawable.switch_off, locationImage(list));
        clickRow(list, context.getString(R.string.LoationInfo));
        assertTrue(app().settings.allowReportLocation);
        assertEquals(R.drawable.switch_on, locationImage(list));
    }

    @Test
    public void renewRowShowsWhileTheRegistrationIsAboutToExpire() {
        server.registrationPeriodMillis = 24 * 60 * 60 * 1000;
        launchRegistered();
        menu(context.getString(R.string.System));

        clickRow(top().findViewById(R.id.listView), context.getString(R.string.RenewRegistration));
        assertEquals(String.format(context.getString(R.string.ProposeReregister), context.getString(R.string.AppName)),
                dialogMessage());
    }

    private int locationImage(ListView list) {
        View row = row(list, context.getString(R.string.LoationInfo));
        // Robolectric's drawable shadow records the resource id the drawable was created from,
        // which is then compared with switch_on or switch_off.
        return shadowOf(((ImageView) row.findViewById(R.id.imageProperty)).getDrawable()).getCreatedFromResId();
    }
}
