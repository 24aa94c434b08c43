package com.soldalix.sitesurvey;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's JavaScript engine, which Robolectric does not run: keeps every URL and script
 * that the activity hands to the page, in order.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        scripts.add(url);
    }

    /** The first script holding the fragment, waiting while the app works, doing the steps between; else null. */
    public String await(String fragment, Runnable... steps) {
        List<String> found = new ArrayList<>();
        until(10000, () -> {
            for (Runnable step : steps) {
                step.run();
            }
            scripts.stream().filter(script -> script.contains(fragment)).findFirst().ifPresent(found::add);
            return !found.isEmpty();
        });
        return found.isEmpty() ? null : found.get(0);
    }

    /** Runs the main looper, where the app observes its connection, until the condition holds or the time is up. */
    public static boolean until(long millis, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }
}
