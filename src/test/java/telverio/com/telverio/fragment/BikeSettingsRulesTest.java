/*
 * Checks the angle rules of the bike settings panel by inflating the quick control layout in a
 * bare Robolectric activity and clicking its plus and minus buttons. A delegate set in the set-up
 * records every angle update as "start-end" and every press of the X button. The tests then
 * compare that recorded sequence with the texts the panel shows. Angles set through the setters
 * are not reported, which is why the lists hold only the button presses.
 */
package telverio.com.telverio.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import telverio.com.telverio.R;
import telverio.com.telverio.custom.BikePedalsView;
import telverio.com.telverio.custom.BikeSettingsView;

/**
 * The angle rules of the bike settings panel (Q11, M12): angles in 5 degree steps, shown 90
 * degrees on from the pedals' frame, and a start-to-end span kept within 50 to 310 degrees.
 */
@RunWith(RobolectricTestRunner.class)
public class BikeSettingsRulesTest {

    private View screen;
    private BikeSettingsView panel;
    /**
     * One entry per delegate call, in call order: either the angles rounded to whole degrees as
     * "start-end", or "x". The start and end flags passed to the delegate are not recorded.
     */
    private final List<String> reported = new ArrayList<>();

    @Before
    public void inflate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = LayoutInflater.from(activity).inflate(R.layout.quick_control, null);
        panel = screen.findViewById(R.id.bike_settings_view);
        panel.delegate = new BikeSettingsView.BikeSettingsViewDelegate() {
            @Override
            public void bikeSettingsViewDidUpdateAngles(BikeSettingsView view, boolean start, boolean end) {
                // %.0f turns 105.0 into "105", so entries compare as plain text.
                reported.add(String.format("%.0f-%.0f", view.getStartAngle(), view.getEndAngle()));
            }

            @Override
            public void bikeSettingsViewXButtonPressed(BikeSettingsView view) {
                reported.add("x");
            }
        };
    }

    @Test
    public void spanIsKeptBetween50And310Degrees() {
        // The span starts at 60 degrees. The first two presses narrow it to 55 and 50 and leave
        // the end alone; the third would make it 45, so the end moves to 155 to keep 50.
        panel.setStartAngle(90);
        panel.setEndAngle(150);
        // start up to a 50 degree span, then past it: the end is pushed along
        press(R.id.start_angle_increment_button, 3);
        assertEquals("[95-150, 100-150, 105-155]", reported.toString());
        assertEquals("105°", text(R.id.start_angle_text_view));
        assertEquals("155°", text(R.id.end_angle_text_view));
        // the end brought down pushes the start back
        press(R.id.end_angle_decrement_button, 1);
        assertEquals("100°", text(R.id.start_angle_text_view));
        assertEquals("150°", text(R.id.end_angle_text_view));

        // End 40 after start 90 counts forward across 0, giving 40 + 360 - 90 = 310, the widest
        // span allowed. reported is cleared so only the next two presses are compared.
        panel.setStartAngle(90);
        panel.setEndAngle(40);
        reported.clear();
        // at the widest span (310) either button that widens it drags the other angle along
        press(R.id.start_angle_decrement_button, 1);
        press(R.id.end_angle_increment_button, 1);
        // Start down to 85 takes the end to 35, then end up to 40 brings the start back to 90,
        // each step keeping the span at 310.
        assertEquals("[85-35, 90-40]", reported.toString());
    }

    @Test
    public void anglesSnapTo5DegreesAndWrapAtAFullTurn() {
        // 93.7 shows as 90 and 357 as 355, so a set angle lands on the 5 degree step below it
        // rather than on the nearest one.
        panel.setStartAngle(93.7f);
        panel.setEndAngle(357f);
        assertEquals("90°", text(R.id.start_angle_text_view));
        assertEquals("355°", text(R.id.end_angle_text_view));
        // One step up from 355 would give 360, which the panel holds as 0.
        press(R.id.end_angle_increment_button, 1);
        assertEquals("0°", text(R.id.end_angle_text_view));
        assertEquals(0f, panel.getEndAngle(), 0f);
        // the pedals are drawn in their own frame, 90 degrees back from the shown angles
        BikePedalsView pedals = screen.findViewById(R.id.bike_pedals_view);
        // Shown 90 becomes 0 and shown 0 becomes 270 in the pedals' frame: 90 is taken off, and a
        // result below 0 is lifted by 360.
        assertEquals(0f, pedals.getStartAngle(), 0f);
        assertEquals(270f, pedals.getEndAngle(), 0f);

        screen.findViewById(R.id.x_button).performClick();
        // Only the end increment and the X press reach the delegate; the two setter calls above
        // add nothing.
        assertEquals("[90-0, x]", reported.toString());
    }

    /**
     * Each click goes through the view's own listener, as a user tap would, so the panel's rules
     * run once per press.
     */
    private void press(int button, int times) {
        for (int i = 0; i < times; i++) {
            screen.findViewById(button).performClick();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
