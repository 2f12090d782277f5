package com.zalvadex.Goalify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The app's start in its host, Robolectric (see README): starts the app, prints the page's base
 * URL and filled placeholders, then plays the page's part: each line of the calls file (-Dcalls,
 * default src/test/resources/calls.txt) is a bridge call such as storageGetItem("k"), or
 * "wait 2000" to let the app run. It prints what each call returned and the JavaScript that
 * native code sent back to the page. Excluded from the test run; run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        AppHarness app = AppHarness.start();
        System.out.println("page base URL: " + app.page().baseUrl);
        try (InputStream in = app.activity.getAssets().open("basic.html")) {
            printPlaceholders(in, app.page().data);
        }
        String file = System.getProperty("calls", "src/test/resources/calls.txt");
        int seen = app.scripts().size();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("wait ")) {
                app.run(Long.parseLong(line.substring(5).trim()));
            } else {
                System.out.println("> " + line);
                try {
                    Object result = app.call(line);
                    if (result != null) System.out.println("= " + result);
                } catch (IllegalArgumentException e) {
                    Throwable cause = e.getCause() != null && e.getCause().getCause() != null ? e.getCause().getCause() : e;
                    System.out.println("! " + cause);
                }
                app.run(500);
            }
            List<String> scripts = app.scripts();
            for (String s : scripts.subList(seen, scripts.size())) System.out.println("  js: " + s);
            seen = scripts.size();
        }
    }

    /** The asset's lines with a __PLACEHOLDER__, as the page got them. */
    private static void printPlaceholders(InputStream asset, String loaded) throws Exception {
        List<String> original = new BufferedReader(new InputStreamReader(asset, StandardCharsets.UTF_8)).lines().toList();
        String[] page = loaded.split("\n");
        for (int i = 0; i < original.size() && i < page.length; i++) {
            if (original.get(i).matches(".*__[A-Z_]+__.*")) System.out.println("page: " + page[i].trim());
        }
    }
}
