/*
 * Starts the app from its launcher entry and checks that the first screen is the splash. After
 * 2000 ms of advanced time, the splash hands over to the login screen, whose top bar carries the
 * login title. Each screen's visible texts and hints are printed along the way by walking its view
 * tree.
 */
package com.alvavel.oaclient.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.reglogin.LoginActivity;
import com.alvavel.oaclient.activity.reglogin.SplashActivity;

import org.junit.Test;

/** The README's start command: the app comes up from its launcher against the server stand-in. */
public class StartAppTest extends AppTestBase {

    @Test
    public void firstStartShowsSplashThenLoginWithItsTitle() throws Exception {
        Activity splash = launch();
        assertTrue(splash instanceof SplashActivity);
        show(splash);

        // Time moves forward 2000 ms before the next started activity is taken, so login must
        // appear only after that delay.
        advance(2000);
        Activity login = next(splash);
        assertTrue(login instanceof LoginActivity);
        show(login);
        // The search starts at the decor view and passes null as its last argument; the cast
        // assumes the match is a TopBar.
        TopBar bar = (TopBar) find(login.getWindow().getDecorView(), TopBar.class, null);
        assertEquals(login.getString(R.string.login_title), bar.title.getText().toString());
    }

    /** Prints what the screen shows: its class and the texts and hints on it. */
    private static void show(Activity a) {
        StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName() + " ==");
        texts(a.getWindow().getDecorView(), sb);
        System.out.println(sb);
    }

    /**
     * Walks the tree depth-first, parent before children. A view that is not VISIBLE returns
     * before the child loop, so its whole subtree is skipped. A TextView adds its text, or its
     * hint in brackets when the text is empty, so an empty EditText shows as [hint].
     */
    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) sb.append("\n  ").append(t.getText());
            else if (t.getHint() != null) sb.append("\n  [").append(t.getHint()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
