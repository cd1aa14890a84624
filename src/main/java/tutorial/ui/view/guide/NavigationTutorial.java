/*
 * Lays a full-window overlay over the activity's decor view and walks a four-step state machine,
 * which advances both on taps on the overlay and on the activity's drawer callbacks. A static
 * field names the tutorial on screen: show() removes any earlier one before taking the field, and
 * the overlay's detach listener clears it when the window drops the overlay. The DrawerLayout is
 * found afresh on every tap by a depth-first search of the view tree. Drawer callbacks that arrive
 * before show() do nothing, because the step is still null.
 */
package tutorial.ui.view.guide;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bravetro.android.utils.FontManager;
import com.webroot.mobile.wifisecurity.R;

/**
 * First-run walk through the two drawers, shown over the whole screen: open the locations drawer,
 * look at it, open the settings drawer, look at it. Each tap on the overlay moves it on; the
 * activity reports the drawers opening (onLocationsDrawerOpened / onSettingsDrawerOpened). At the
 * end "hasSeenTutorial" is recorded in the activity's preferences.
 */
public class NavigationTutorial {
    /**
     * Steps run in declaration order: the two OPEN_ steps wait for a drawer to open, or for a tap
     * when no drawer can open, and the other two wait for a tap.
     */
    private enum Step { OPEN_LOCATIONS, LOCATIONS, OPEN_SETTINGS, SETTINGS }

    /** The tutorial on screen; while there is one, the toolbar buttons leave the drawers to it. */
    private static NavigationTutorial active;

    private final Activity activity;
    /**
     * Null until show(), which is why the drawer callbacks ignore calls made before it.
     */
    private Step step;
    private FrameLayout overlay;
    private TextView textView;

    public NavigationTutorial(Activity activity) {
        this.activity = activity;
    }

    public static NavigationTutorial getActive() {
        return active;
    }

    public void show() {
        // Only one overlay at a time: the earlier tutorial's overlay is detached before this one
        // takes over the static field.
        if (active != null) {
            active.remove();
        }
        active = this;

        textView = new TextView(activity);
        textView.setTextColor(activity.getResources().getColor(R.color.tutorial_text));
        textView.setTextSize(18);
        textView.setGravity(Gravity.CENTER);
        if (FontManager.titilliumRegular != null) {
            textView.setTypeface(FontManager.titilliumRegular);
        }
        // 32 dp converted to pixels; at density 2.0 this gives 64 px of padding on every side.
        int padding = (int) (32 * activity.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(activity.getResources().getColor(R.color.tutorial_overlay));
        // The text spans the full width but only its own height, centered vertically in the
        // overlay.
        overlay.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Setting a click listener also makes the overlay clickable, so taps stop at it instead of
        // reaching the views underneath.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap();
            }
        });
        // A tutorial whose screen goes away is no longer the one on screen.
        overlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Compared with this instance, so that a newer tutorial which has already taken
                // the field keeps it.
                if (active == NavigationTutorial.this) {
                    active = null;
                }
            }
        });
        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Comes last because setStep writes into the TextView created above.
        setStep(Step.OPEN_LOCATIONS);
    }

    /** The locations drawer opened. */
    public void onLocationsDrawerOpened() {
        // Ignored in every other step, so a drawer the user opens later, or a second open report,
        // never skips a step.
        if (step == Step.OPEN_LOCATIONS) {
            setStep(Step.LOCATIONS);
        }
    }

    /** The settings drawer opened. */
    public void onSettingsDrawerOpened() {
        if (step == Step.OPEN_SETTINGS) {
            setStep(Step.SETTINGS);
        }
    }

    private void onTap() {
        // Looked up on every tap instead of stored, and null when the window holds no
        // DrawerLayout; the cases below check for that.
        DrawerLayout drawerLayout = findDrawerLayout(activity.getWindow().getDecorView());
        switch (step) {
            case OPEN_LOCATIONS:
                // The drawer's open callback moves the tutorial on; without a drawer (or when it
                // is open already) the tap does.
                if (!openDrawer(drawerLayout, Gravity.LEFT)) {
                    onLocationsDrawerOpened();
                }
                break;
            case LOCATIONS:
                // Closed without the slide so that the screen is clear at once when the text
                // changes to the settings step.
                if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT, false);
                }
                setStep(Step.OPEN_SETTINGS);
                break;
            case OPEN_SETTINGS:
                if (!openDrawer(drawerLayout, Gravity.RIGHT)) {
                    onSettingsDrawerOpened();
                }
                break;
            case SETTINGS:
                // Closed at once, as on the locations step, before the overlay is removed.
                if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT, false);
                }
                // Records the preference first and then takes the overlay away.
                finish();
                break;
        }
    }

    private void setStep(Step step) {
        this.step = step;
        int textId;
        switch (step) {
            case OPEN_LOCATIONS: textId = R.string.tutorial_open_locations; break;
            case LOCATIONS: textId = R.string.tutorial_locations; break;
            case OPEN_SETTINGS: textId = R.string.tutorial_open_settings; break;
            // SETTINGS is the only step left for default, so every step gets a text.
            default: textId = R.string.tutorial_settings; break;
        }
        // In the LOCATIONS step, for example, the text is the locations string, a blank line, and
        // then the tap-to-continue line.
        textView.setText(activity.getString(textId) + "\n\n" + activity.getString(R.string.tutorial_tap_to_continue));
    }

    private void finish() {
        // getPreferences gives a file private to this activity class; commit writes synchronously
        // and its boolean result is not checked.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("hasSeenTutorial", true).commit();
        remove();
    }

    private void remove() {
        // Clears the static field only if this tutorial still owns it.
        if (active == this) {
            active = null;
        }
        // Does nothing before show() or on a second call, when the overlay is null or already
        // detached.
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    /**
     * Starts opening the drawer; false when there is none or it is open already.
     */
    private static boolean openDrawer(DrawerLayout drawerLayout, int gravity) {
        if (drawerLayout == null || drawerLayout.isDrawerOpen(gravity)) {
            return false;
        }
        try {
            // Without the slide, the drawer reports itself open at once.
            drawerLayout.openDrawer(gravity, false);
            return true;
        } catch (IllegalArgumentException noSuchDrawer) {
            return false;
        }
    }

    /**
     * Depth-first, with children in index order, and the given view itself is checked first; the
     * first DrawerLayout met is returned.
     */
    private static DrawerLayout findDrawerLayout(View view) {
        if (view instanceof DrawerLayout) {
            return (DrawerLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                DrawerLayout found = findDrawerLayout(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
