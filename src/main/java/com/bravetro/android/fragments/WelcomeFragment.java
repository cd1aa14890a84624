/*
 * Runs an onboarding pager of four welcome pages, each built from the same index in three parallel
 * resource arrays, and sends the user to the plan-choice screen when they leave it. onCreateView
 * lets the parent build the view, then bindViews wires the pager, a fling detector and the
 * buttons, after which the fields used by the page listener and setupFonts are looked up.
 * Onboarding can end from the login, sign-up or skip buttons or from a forward fling on the last
 * page, and each of these goes through completeOnboarding, which starts the plan screen and logs
 * the exit reason.
 */
package com.bravetro.android.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravetro.android.AppSettings;
import com.bravetro.android.adapters.WelcomePagerAdapter;
import com.bravetro.android.utils.ChooseScreenLauncher;
import com.bravetro.android.utils.CirclePageIndicator;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.views.ColorButton;
import com.webroot.mobile.wifisecurity.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class WelcomeFragment extends WelcomePageFragment implements View.OnClickListener{

    private int[] titleIds;
    private int[] descIds;
    private TextView wifiText;
    private LinearLayout skipLayout;
    private ColorButton loginButton;

    /**
     * Writes true into ViewPager's declared field mFirstLayout and 1 into mCurItem by reflection
     * (R and P in a minified ViewPager). These names must exist on the ViewPager in use, or
     * getDeclaredField throws.
     */
    private static void resetPagerState(ViewPager viewPager) {
        Field firstLayout = null;
        Field currentItem = null;
        try {
            firstLayout = ViewPager.class.getDeclaredField("mFirstLayout");
            currentItem = ViewPager.class.getDeclaredField("mCurItem");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        try {
            firstLayout.setAccessible(true);
            currentItem.setAccessible(true);
            firstLayout.set(viewPager, true);
            currentItem.set(viewPager, 1);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the fonts before applying them, and needs wifiText and loginButton, so onCreateView
     * calls it after assigning both.
     */
    private void setupFonts() {
        FontManager.loadFonts(this.getActivity());

        wifiText.setTypeface(FontManager.titilliumSemibold);

        loginButton.setTypeface(FontManager.titilliumBold);

    }

    /**
     * Scales by the screen's horizontal dots per inch over 160, not by the density bucket: with an
     * xdpi of 320, 200 dp becomes 400 px.
     */
    private static int dpToPx(Context context, int dp) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().xdpi/ 160;
        // Convert the dps to pixels, based on density scale
        return Math.round(dp * scale);
    }

    private void bindViews(final View view) {

        // pager and indicator are inherited fields, assigned here before the reflection reset and
        // the touch listener use the pager.
        pager = (ViewPager) view.findViewById(R.id.view_pager);
        indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

        resetPagerState(pager);

        final GestureDetector gesture = new GestureDetector(new SwipeListener());

        // Returning the detector's result consumes each event it reports as handled, so such
        // events do not reach the pager's own touch handling.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                return gesture.onTouchEvent(me);
            }
        });

        // This local shadows the loginButton field, which onCreateView assigns to the same view
        // later.
        ColorButton loginButton = (ColorButton) view.findViewById(R.id.welcome_login);
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                completeOnboarding(true, "login_btn");
            }
        });

        Button signUp = (Button) view.findViewById(R.id.welcome_signup);
        signUp.setTypeface(FontManager.openSansBold);
        signUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                completeOnboarding(false, "signup_btn");
            }
        });

        Button skipButton = (Button) view.findViewById(R.id.skipColorButton);
        // onCreateView later sets the fragment as this button's click listener, which replaces
        // this one; both make the same call.
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                completeOnboarding(false, "signup_btn");
            }
        });
    }

    @Override
    public void initPages() {
        // The three arrays are parallel and must keep the same length, since page i shows entry i
        // of each; the fixed index 3 in refreshPages is the last of these four pages.
        pageIds = new int[]{R.drawable.welcome_01,
                R.drawable.welcome_02,
                R.drawable.welcome_03,
                R.drawable.welcome_04};

        titleIds = new int[]{R.string.welcome_title_01,
                R.string.welcome_title_02,
                R.string.welcome_title_03,
                R.string.welcome_title_04};

        descIds = new int[]{R.string.welcome_desc_01,
                R.string.welcome_desc_02,
                R.string.welcome_desc_03,
                R.string.welcome_desc_04};
    }

    @Override
    protected void refreshPages() {
        ArrayList<Typeface> typefaces = new ArrayList<>();
        typefaces.add(FontManager.titilliumBold);
        typefaces.add(FontManager.titilliumRegular);

        pager.setAdapter(new WelcomePagerAdapter(getActivity(), pageIds, titleIds, descIds, typefaces));

        // Runs on every resume: the listeners of the last one go, and the indicator adds its own
        // again after this.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Index 3 is the last page: there the skip row hides and the login button shows,
                // otherwise the reverse.
                if (position == 3) {
                    skipLayout.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                } else {
                    skipLayout.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.GONE);
                }
            }
        });
    }

    void completeOnboarding(boolean isCameFromLogin, String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("onboarding_exit_intent",reason);

        // Starts the plan-choice screen, then logs onboarding_complete with the reason under
        // onboarding_exit_intent, for example scroll2end after a forward fling on the last page.
        ChooseScreenLauncher.startChoosePlanActivity(getActivity(), false, false, false);

        FirebaseAnalytics.getInstance(getActivity()).logEvent("onboarding_complete", bundle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Clears the first-launch flag as soon as the fragment is attached, before the user ends
        // onboarding.
        AppSettings.setFirstLaunch(false);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.skipColorButton:
                completeOnboarding(false, "signup_btn");
                break;
            case R.id.nextPageButton:
                // On the last page this asks for index 4, which ViewPager clamps to the last
                // index, so the page stays.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                break;
            default:
                break;
        }
    }

    class SwipeListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Thresholds are in pixels from dpToPx; with an xdpi of 320 the minimum distance is 2
            // px, the vertical limit 400 px and the speed limit 2 px per second.
            int SWIPE_MIN_DISTANCE = dpToPx(getActivity(), 1);
            int SWIPE_MAX_OFF_PATH = dpToPx(getActivity(), 200);
            int SWIPE_THRESHOLD_VELOCITY = dpToPx(getActivity(), 1);
            // Any exception in these checks, such as from a null start event, is swallowed and the
            // method returns false.
            try {
                // A fling that drifts more vertically than the limit is ignored, whatever its
                // horizontal travel.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // e1.x above e2.x means the finger moved left, toward the next page; a 300 px left
                // fling with 50 px vertical drift on the last page ends onboarding and consumes
                // the event.
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (pager.getCurrentItem() == pageIds.length - 1) {
                        completeOnboarding(false, "scroll2end");
                        return true;
                    }
                }

            }catch(Exception ignored) {

            }
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // bindViews runs before the skip listener below is set, so this fragment's listener is the
        // one the button keeps.
        bindViews(view);

        wifiText = (TextView) view.findViewById(R.id.wifiTextView);
        skipLayout = (LinearLayout) view.findViewById(R.id.skipLinearLayout);
        Button skipButton = (Button) view.findViewById(R.id.skipColorButton);
        Button nextButton = (Button) view.findViewById(R.id.nextPageButton);
        loginButton = (ColorButton) view.findViewById(R.id.welcome_login);

        skipButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        setupFonts();

        // The gap between indicator circles equals one circle's diameter.
        indicator.setSpaceBetweenCircles(2 * indicator.getRadius());

        ImageView backImageView = (ImageView) view.findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back stack entry at once rather than scheduling the pop.
                getFragmentManager().popBackStackImmediate();
            }
        });

        return view;
    }
}
