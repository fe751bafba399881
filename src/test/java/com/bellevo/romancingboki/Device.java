/*
 * Drives the app the way a finger and the system would, keeping the activity now in front in
 * current. Every action ends in settle, which advances the main looper in 200 ms steps until no
 * view animation in the window runs, then builds any activity the current one started and settles
 * again for that one. Taps and screen reads look only at shown views with non-empty text, inside
 * the latest showing dialog if there is one, else in the current activity.
 */
package com.bellevo.romancingboki;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's part of a run: starts the launcher, taps what shows a text, presses back, lets the
 * clock run, and starts each activity that the app asks for.
 */
class Device {

    /**
     * Only the newest activity is held; earlier ones are not tracked here, so back and taps always
     * go to this one.
     */
    Activity current;

    Device() {
        // setup runs the activity through create, start, resume and visible, so the launcher's
        // layout exists before the first settle.
        current = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /** The texts on the screen. */
    List<String> screen() {
        List<String> texts = new ArrayList<>();
        for (TextView view : shown()) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Taps the first shown view whose text holds this text. */
    void tap(String text) {
        // The first view in tree order whose text contains the string wins, so a shorter string
        // can match a longer label that comes earlier.
        View view = null;
        for (TextView shown : shown()) {
            if (shown.getText().toString().contains(text)) {
                view = shown;
                break;
            }
        }
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on the screen: " + screen());
        }
        // Rows of an adapter view react through the item click listener rather than their own
        // click, so the click goes through the parent with the row's position and id.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    void back() {
        // Down then up, as a real press arrives; the back action reacts to the pair.
        current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Runs the clock until no animation is left, then opens the activity that was started. */
    void settle() {
        do {
            // At least one 200 ms step runs even when nothing animates, so posted and delayed work
            // gets its turn.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        } while (animating(current.getWindow().getDecorView()));
        Intent next = shadowOf(current).getNextStartedActivity();
        // An intent without a component is left unopened; the recursive settle follows an activity
        // that starts another as soon as it opens.
        if (next != null && next.getComponent() != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    private View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only while it is showing; otherwise the activity's window is searched.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : current.getWindow().getDecorView();
    }

    private static boolean animating(View view) {
        if (view.getAnimation() != null && !view.getAnimation().hasEnded()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (animating(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The shown views with a text: a showing dialog's, else the activity's. */
    private List<TextView> shown() {
        List<TextView> views = new ArrayList<>();
        collect(top(), views);
        return views;
    }

    private static void collect(View view, List<TextView> views) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            views.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }
}
