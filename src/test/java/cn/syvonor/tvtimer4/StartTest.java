/*
 * Checks the first screen with no server: the pair pane shown, the board gone, and the window set
 * to keep the screen on.
 */
package cn.syvonor.tvtimer4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensWithPairPaneShownBoardHiddenAndScreenKeptOn() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pairPane).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.board).getVisibility());
        int flags = a.getWindow().getAttributes().flags;
        // FLAG_KEEP_SCREEN_ON is one bit among the window flags, so it is masked rather than
        // compared with the whole value.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
