/*
 * Builds a Volley queue on the Robolectric application context, passes it to HttpDownloader
 * through the generated factory's provider and prints what one blocking get call returns.
 */
package com.brivatix.mulib;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * Example, not part of the test run: GETs the URL given as -Durl and prints the body ("" on failure).
 * Runs under Robolectric for the Android classes; the test thread is kept off Volley's main thread.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FetchExample {
    @Test
    public void fetch() {
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        // The lambda hands back the same queue whenever the factory's provider is asked.
        HttpDownloader downloader = HttpDownloader_Factory.create(() -> queue).get();
        System.out.println("body: " + downloader.get(System.getProperty("url")));
    }
}
