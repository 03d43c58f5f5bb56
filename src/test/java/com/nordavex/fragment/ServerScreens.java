/*
 * Base class for the Robolectric screen tests that use the server. Before each test it starts a
 * VendorServer and points the app at it through the nordavex.server property and the JVM http and
 * https proxy settings. After each test it clears those properties and stops the server.
 * Subclasses call openMain first, because screen, text(int), rows and tapRow all read from main.
 * tap and show settle the host after acting, so asserts see the finished result.
 */
package com.nordavex.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordavex.Host;
import com.nordavex.R;
import com.nordavex.activities.MainActivity;
import com.nordavex.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the screens that talk to the server share in their tests: the server stand-in on a
 * loopback port, the network switch, MainActivity and its side menu.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerScreens {

    @Rule
    public final Host host = new Host();
    protected VendorServer server;
    protected MainActivity main;

    @Before
    public void startServer() throws IOException {
        server = new VendorServer().start();
        System.setProperty("nordavex.server", server.baseUrl());
        // Links the app builds itself (video thumbnails) or bundles go to the stand-in too.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            // The proxy port is the server's own port, taken from its base url, so a request to
            // any host reaches it over loopback.
            System.setProperty(scheme + ".proxyPort", "" + URI.create(server.baseUrl()).getPort());
        }
    }

    @After
    public void stopServer() {
        // Cleared so no later test inherits settings that point at a port which no longer answers.
        System.clearProperty("nordavex.server");
        for (String scheme : new String[]{"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        server.stop();
    }

    protected void offline() {
        // A null active network is what makes the app see no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected MainActivity openMain() {
        main = host.start(MainActivity.class);
        return main;
    }

    protected Fragment screen() {
        // Needs openMain to have run first, as main is null until then.
        return main.getFragment();
    }

    protected void show(Fragment fragment) {
        // A fragment commit is asynchronous, so the settle is needed before the screen is checked.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).commit();
        host.settle();
    }

    protected void tap(View view) {
        // The settle lets the work or requests started by the click listener finish.
        view.performClick();
        host.settle();
    }

    protected String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        // A missing id or a view that is not a TextView throws, which fails the test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The titles of the side menu's rows. */
    protected List<String> rows() {
        RecyclerView menu = main.findViewById(R.id.recyclerView);
        List<String> titles = new ArrayList<>();
        // Lists only the rows the RecyclerView has laid out as children, not every adapter item.
        for (int i = 0; i < menu.getChildCount(); i++) {
            titles.add(text(menu.getChildAt(i), R.id.tv_parentName));
        }
        return titles;
    }

    /** Taps the menu row with this title, or the sub-page of that title under an opened row. */
    protected void tapRow(String title) {
        RecyclerView menu = main.findViewById(R.id.recyclerView);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (text(row, R.id.tv_parentName).equals(title)) {
                tap(row.findViewById(R.id.tv_parentName));
                return;
            }
            // A row whose title does not match has its sub-pages searched, with no visibility
            // check; the first match in row order wins.
            ViewGroup children = row.findViewById(R.id.ll_child_items);
            for (int j = 0; j < children.getChildCount(); j++) {
                if (((TextView) children.getChildAt(j)).getText().toString().equals(title)) {
                    tap(children.getChildAt(j));
                    return;
                }
            }
        }
        // Listing the rows in the message shows what the menu held when the title was not found.
        throw new AssertionError("no menu row " + title + " in " + rows());
    }
}
