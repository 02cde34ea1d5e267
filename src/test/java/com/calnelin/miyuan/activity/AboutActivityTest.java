/*
 * Checks that the version row of AboutActivity, opened from the Me tab's about entry, shows the
 * app's version name with its version code in brackets.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;

import org.junit.Test;

public class AboutActivityTest extends AppTestCase {

    @Test
    public void theMeTabOpensAboutWithTheVersion() {
        logIn("13800000004");
        AboutActivity about = fromMeTab(R.id.about_lay, AboutActivity.class);
        assertEquals("Version 1.0 (1)", text(about, R.id.version));
    }
}
