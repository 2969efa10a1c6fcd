package com.alvavel.oaclient.work;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.bpa.ui.widget.PopMenu;
import com.alvavel.oaclient.AppTestBase;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

/** Helpers of the work, location and score tests: storage, the title's drop-down menu. */
abstract class WorkTestBase extends AppTestBase {

    @Before
    public void storage() {
        mountStorage();
    }

    /** Taps the title, then entry {@code position} of the drop-down it opens (the screen's PopMenu). */
    static void pickFromTitleMenu(Activity screen, TextView title, int position) {
        title.performClick();
        PopMenu menu = ReflectionHelpers.getField(screen, "popMenu");
        ListView items = ReflectionHelpers.getField(menu, "listView");
        items.performItemClick(null, position, position);
    }
}
