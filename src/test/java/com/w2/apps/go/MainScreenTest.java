/*
 * Exercises the main screen through its drawer under Robolectric. It checks that the drawer opens
 * by itself until the user has used it, that each drawer item puts its fragment in the container,
 * and that web pages load with working back and forward arrows. It also checks that About shows
 * the version and connected robots, and that links open pages, the store or a no-internet dialog.
 * Each test launches the activity, and open(item) drives the drawer with taps, waiting for it to
 * open and close.
 */
package com.w2.apps.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.w2.apps.go.fragments.AboutFragment;
import com.w2.apps.go.fragments.AppFragment;
import com.w2.apps.go.fragments.ControlFragment;
import com.w2.apps.go.fragments.PlayIdeasFragment;
import com.w2.apps.go.fragments.StoryFragment;
import com.w2.apps.go.settings.Preferences;
import com.w2.impl.engine.robots.StandInTestBase;
import com.w2.libraries.chrome.utils.WWConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.StandInRobot;

/**
 * The main screen: the drawer and its screens, the web pages with the upper bar's arrows, About with its links and
 * close button, the referral banners and the privacy link.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StandInTestBase {
    private ActivityController<MainScreenActivity> main;

    @Before
    public void host() {
        AppHost.setUp();
        WWConfiguration.initialize(app);
        WWConfiguration.getInstance().setFirstUserExperience(false, app);
    }

    @After
    public void closeTheApp() {
        // Every test calls launch, so main is set by the time this runs.
        main.pause().stop().destroy();
    }

    private void launch() {
        main = Robolectric.buildActivity(MainScreenActivity.class).setup();
        // Half a second of real time lets start-up work and the drawer animation run.
        AppHost.idle(500);
    }

    /** Opens the drawer with the screen's menu icon and taps the item; waits for the drawer to close. */
    private void open(int item) {
        if (!drawer().isDrawerOpen(Gravity.START)) {
            View menu = AppHost.find("menu_icon");
            // Screens without menu_icon show menu_story_icon to open the drawer instead.
            AppHost.tap(menu != null ? menu : AppHost.shown("menu_story_icon"));
            AppHost.idleUntil(() -> drawer().isDrawerOpen(Gravity.START));
        }
        // find counts from 1 while items count from 0, so item 0 is the first menuItem_image.
        AppHost.tap(AppHost.shown("menuItem_image:" + (item + 1)));
        // Waiting for the drawer to close means the next check sees the screen once the drawer has
        // shut.
        AppHost.idleUntil(() -> !drawer().isDrawerOpen(Gravity.START));
    }

    private DrawerLayout drawer() {
        return (DrawerLayout) main.get().findViewById(R.id.drawer_layout);
    }

    private Class<?> screen() {
        return main.get().getSupportFragmentManager().findFragmentById(R.id.container).getClass();
    }

    @Test
    public void theDrawerOpensByItselfUntilLearnedAndEachItemOpensItsScreen() {
        launch();
        // This test never marks the drawer learned, so it is open right after launch.
        assertTrue(drawer().isDrawerOpen(Gravity.START));
        Class<?>[] screens = {ControlFragment.class, StoryFragment.class, PlayIdeasFragment.class,
                AppFragment.class, AboutFragment.class};
        // Items go from About back to Control, so the loop ends on the first screen.
        for (int item = screens.length - 1; item >= 0; item--) {
            open(item);
            assertEquals(screens[item], screen());
        }
        // Using the drawer must mark it learned.
        assertTrue(Preferences.getIsLearnedDrawer(app));
    }

    @Test
    public void thePagesLoadInTheirWebViewsAndTheArrowsGoBackAndForward() {
        Preferences.setIsUserLearnedDrawer(app, true);
        launch();
        String[] pages = {"https://www.robot-ideas.example/webview/android/ideas",
                "https://www.robot-maker.example/webview/android/apps"};
        // Items 2 and 3 are the play ideas and apps screens, matched with pages[0] and pages[1].
        for (int item = 2; item <= 3; item++) {
            open(item);
            WebView web = AppHost.shown("apps_webView");
            String page = pages[item - 2];
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            shadowOf(web).pushEntryToHistory(page);   // the web's part: the page, then a link followed in it
            shadowOf(web).pushEntryToHistory(page + "/more");
            // Reports the followed page as finished, as the web view would after loading the link.
            shadowOf(web).getWebViewClient().onPageFinished(web, page + "/more");
            AppHost.tap(AppHost.shown("web_back_arrow"));
            AppHost.tap(AppHost.shown("web_forward_arrow"));
            // Each arrow tap must reach the web view exactly once.
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            assertEquals(1, shadowOf(web).getGoForwardInvocations());
        }
    }

    @Test
    public void aboutShowsTheVersionAndRobotsItsLinksOpenThePagesOrTheNoInternetDialogAndCloseReturns()
            throws Exception {
        StandInRobot dash = standIn(true, "Dash");
        Host.connect(dash);
        Preferences.setIsUserLearnedDrawer(app, true);
        launch();
        open(4);
        assertEquals("Go Version: 1.0", AppHost.<TextView>shown("version").getText().toString());
        // The connected Dash must be listed by name.
        assertTrue(AppHost.views(AppHost.shown("middle_frame")).stream()
                .anyMatch(v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Dash")));

        AppHost.tap(AppHost.shown("terms_of_service"));
        waitUntil(() -> AppHost.find("apps_webView") != null);
        // Terms of service must open the web screen on the address held in that string resource.
        assertEquals(app.getString(R.string.url_terms_of_service),
                shadowOf(AppHost.<WebView>shown("apps_webView")).getLastLoadedUrl());
        AppHost.tap(AppHost.shown("close_button_image"));
        AppHost.idle(300);
        assertNull(AppHost.find("apps_webView"));
        AppHost.shown("version");

        // With no active network, the privacy policy link must show a dialog instead of the web
        // screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHost.tap(AppHost.shown("privacy_policy"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(AppHost.find("apps_webView"));
    }

    @Test
    public void theMiniBannerOpensTheBigOneAndThePrivacyLinkShowsThePageOrTheNoInternetDialog() {
        Preferences.setIsUserLearnedDrawer(app, true);
        launch();
        assertNull(AppHost.find("big_banner"));
        AppHost.tap(AppHost.shown("clickable"));
        // Tapping the Blockly section must start the store page for its package.
        AppHost.tap(AppHost.shown("blockly_section"));   // not installed: its store page
        assertEquals("market://details?id=com.renvitix.blockly",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(AppHost.find("big_banner"));

        AppHost.tap(AppHost.shown("privacy_link"));
        AppHost.idle(100);
        // With a network, the privacy link starts a view of the privacy page; without one, a
        // dialog must show.
        assertEquals("https://www.company.example/privacy", shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHost.tap(AppHost.shown("privacy_link"));
        AppHost.idle(100);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
