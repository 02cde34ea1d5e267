/*
 * Tests ActivityStack.finishActivitiesUntil with three activities pushed in order: finishing until
 * a class stops below the first activity of that class and leaves it on top, and passing null
 * finishes every one left. It runs under AppTestRunner directly, and the activities are only
 * created, not started.
 */
package com.calnelin.miyuan.activity.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.calnelin.miyuan.AppTestRunner;

@RunWith(AppTestRunner.class)
public class ActivityStackTest {
    /**
     * A class of its own, so the stack can tell the bottom activity from the two plain
     * FragmentActivity entries above it.
     */
    public static class Home extends FragmentActivity {
    }

    @Test
    public void finishActivitiesUntilStopsAtTheGivenClass() {
        ActivityStack stack = ActivityStack.getInstance();
        FragmentActivity home = Robolectric.buildActivity(Home.class).create().get();
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).create().get();
        FragmentActivity b = Robolectric.buildActivity(FragmentActivity.class).create().get();
        stack.pushActivity(home);
        stack.pushActivity(a);
        stack.pushActivity(b);

        // Finishes from the top down and stops at the Home entry.
        stack.finishActivitiesUntil(Home.class);

        assertTrue(a.isFinishing());
        assertTrue(b.isFinishing());
        assertFalse(home.isFinishing());
        assertSame(home, stack.getTopActivity());

        // With no class to stop at, the rest of the stack is finished too.
        stack.finishActivitiesUntil(null);
        assertTrue(home.isFinishing());
    }
}
