/*
 * Drives MainActivity's side menu against the local VendorServer from ServerScreens. The tests
 * check the rows built from the server's pages, the page HTML kept in preferences, and where taps
 * lead: HomeFragment, FaqFragment with a WebView, BootFragment, or a contact dialog. Offline runs
 * show the fallbacks: stored HTML first, then the bundled asset file, and the bundled menu when
 * nothing is stored or the menu request fails. The contact dialog is checked both with apps that
 * take mail and dial intents and with none.
 */
package com.nordavex.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nordavex.App;
import com.nordavex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu, content pages, contact us and the way back home. */
public class MenuAndPagesTest extends ServerScreens {

    private String page(String name) {
        // Built on the server's base url, these are the same strings the app uses as preference
        // keys, so they can look up what it saved.
        return server.baseUrl() + "/pages/" + name + ".html";
    }

    private String loaded() {
        // The url last given through loadUrl, as distinct from HTML passed with
        // loadDataWithBaseURL.
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void menuListsTheServersPagesStoresThemAndOpensSubPages() throws Exception {
        openMain();
        assertEquals(Arrays.asList("My usage", "About", "Pad care", "Questions and answers", "Contact us", "Check for update"), rows());
        // The storage sub-page is in the stored menu list, so sub-pages are kept as well as top
        // rows.
        assertTrue(main.preferenceHelper.getMenuList().contains(page("pad_storage")));
        // Every page's HTML is fetched and stored when the menu loads, before any row is tapped.
        for (String name : new String[]{"about", "pad_care", "pad_cleaning", "pad_storage", "faq"}) {
            assertTrue(name, main.preferenceHelper.getWebViewData(page(name)).contains("<body>"));
        }

        // A row with sub-pages stays on HomeFragment when tapped; its sub-page row then opens
        // FaqFragment with that title and url.
        tapRow("Pad care");
        assertTrue(screen() instanceof HomeFragment);
        tapRow("Storing the pads");
        assertTrue(screen() instanceof FaqFragment);
        assertEquals("Storing the pads", text(R.id.tvPageTitle));
        assertEquals(page("pad_storage"), loaded());

        tapRow("Check for update");
        assertTrue(screen() instanceof BootFragment);
        // Tapping llleft leads from BootFragment back to HomeFragment.
        tap(main.llleft);
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void offlineTheMenuAndPagesComeFromWhatWasStoredElseFromTheBundle() throws Exception {
        openMain();
        // The first, online run stores the menu and pages. Closing it before going offline means
        // the second start has only what was stored.
        main.finish();
        host.settle();
        offline();
        openMain();
        tapRow("About");
        assertEquals("About", text(R.id.tvPageTitle));
        // Offline, the stored HTML is handed to the WebView as data rather than loaded by url.
        assertTrue(shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("<h1>About</h1>"));
        // Once the stored HTML is blanked, the page falls back to the bundled asset of the same
        // name.
        main.preferenceHelper.putWebviewOffline(page("about"), "");
        tapRow("About");
        assertEquals("file:///android_asset/about.html", loaded());
        // Back from a page returns to HomeFragment instead of leaving the activity.
        main.onBackPressed();
        host.settle();
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void withNothingStoredOfflineTheBundledMenuShowsAndProceedAnywayEndsItAtContactUs() {
        offline();
        // Unlike the failed-request test below, this run is offline with proceedAnyWay set, and
        // its bundled menu ends at Contact us with no "Check for update".
        App.getInstance().proceedAnyWay = true;
        openMain();
        assertEquals(Arrays.asList("My usage", "About", "Pad care", "Questions and answers", "Contact us"), rows());
        tapRow("Contact us");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedMenuRequestShowsTheBundledMenu() {
        // Stopping the server before the start makes the menu request fail while the device still
        // reports a network.
        server.stop();
        openMain();
        assertEquals(Arrays.asList("My usage", "About", "Pad care", "Questions and answers", "Contact us", "Check for update"), rows());
    }

    @Test
    public void aMenuRowReboundToAPageWithSubPagesShowsAndOpensThem() {
        openMain();
        RecyclerView menu = main.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = menu.getAdapter();
        // A holder made and bound by hand, outside the RecyclerView's own layout, checks that
        // rebinding replaces the row's title, click target and sub-pages.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(menu, 0);
        // Position 1 is About in the row order above.
        adapter.bindViewHolder(holder, 1);
        tap(holder.itemView.findViewById(R.id.tv_parentName));
        assertEquals("About", text(R.id.tvPageTitle));
        // Position 2 is Pad care; its second sub-page is "Storing the pads", so the binding must
        // reset what position 1 set.
        adapter.bindViewHolder(holder, 2);
        ViewGroup children = holder.itemView.findViewById(R.id.ll_child_items);
        assertEquals(View.VISIBLE, children.getChildAt(1).getVisibility());
        tap(children.getChildAt(1));
        assertEquals("Storing the pads", text(R.id.tvPageTitle));
    }

    @Test
    public void contactUsOffersMailAndCall() {
        openMain();
        tapRow("Contact us");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("info@support.example", text(dialog.getWindow().getDecorView(), R.id.tvEmail));
        assertEquals("1-555-010-0199", text(dialog.getWindow().getDecorView(), R.id.tvContact));
        tap(dialog.findViewById(R.id.llEmail));
        // Tapping mail closes the dialog and leaves a SENDTO intent as the last entry in
        // host.external.
        assertFalse(dialog.isShowing());
        Intent mail = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto address carries empty subject and body parameters.
        assertEquals("mailto:info@support.example?subject=&body=", mail.getDataString());

        tapRow("Contact us");
        View call = ShadowDialog.getLatestDialog().findViewById(R.id.llCall);
        tap(call);
        Intent dial = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1-555-010-0199", dial.getDataString());

        // a phone with no dialer and no mail app: the taps do nothing, the app goes on
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric throws when an intent has no receiving activity;
        // the asserts show the app carries on.
        tapRow("Contact us");
        dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.llCall));
        // The dialog closes even though no app took the dial intent.
        assertFalse(dialog.isShowing());
        tapRow("About");
        WebView page = main.findViewById(R.id.webview);
        for (String link : new String[]{"mailto:info@support.example", "tel:1-555-010-0199"}) {
            // Mail and phone links in a page are taken over by the WebViewClient (it returns true)
            // instead of loading, even with no app to handle them.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        }
    }
}
