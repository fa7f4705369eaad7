/*
 * Runs as a JUnit test so Robolectric can host the app. It turns system properties into a launch
 * intent and a script of Dart calls, and echoes all traffic to standard output. After each call it
 * waits for the reply, then prints only the calls to Dart that arrived since the last print. It
 * uses printed as a per-channel count of what has already been shown.
 */
package com.obvivia.obvivia_app;

import android.content.Intent;
import android.net.Uri;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): launches MainActivity with the intent that -Dintent gives (a link,
 * share:TEXT or chat:ID), sends the calls that -Dcalls gives ("channel method {json}", separated
 * by ";") as Dart would, and prints each call the app makes to Dart and each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Per channel, how many received calls have already been printed.
     */
    final Map<String, Integer> printed = new HashMap<>();

    @Test
    public void start() throws Exception {
        String given = System.getProperty("intent", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // share: drops its six-character prefix and chat: its five; a chat id that is not an
        // integer makes parseInt throw and fails the run.
        if (given.startsWith("share:")) {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, given.substring(6));
        } else if (given.startsWith("chat:")) {
            intent.putExtra("openChat", Integer.parseInt(given.substring(5)));
        } else if (!given.isEmpty()) {
            // Any other non-empty value is taken as a link; an empty property leaves the plain
            // launch intent.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(given));
        }
        App app = new App(intent);
        printCallsToDart(app.dart);
        for (String line : System.getProperty("calls", "").split(";")) {
            // Splitting into at most three parts lets the JSON contain spaces; a blank segment
            // yields an empty first part and is skipped, while a segment with only a channel fails
            // on parts[1].
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty()) {
                continue;
            }
            Map<String, Object> arguments = null;
            if (parts.length > 2) {
                JSONObject json = new JSONObject(parts[2]);
                arguments = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // JSON null becomes Java null so it reaches the app as a null argument; nested
                    // objects stay as org.json objects.
                    arguments.put(key, json.isNull(key) ? null : json.get(key));
                }
            }
            System.out.println("dart -> app  obvivia/" + parts[0] + "  " + parts[1] + " " + arguments);
            DartExecutor.Reply reply = app.call(parts[0], parts[1], arguments);
            // Waits until the reply is answered or waitUntil gives up, then prints calls this one
            // caused before the reply itself.
            app.waitUntil(() -> reply.answered);
            printCallsToDart(app.dart);
            System.out.println("reply        " + reply);
        }
    }

    void printCallsToDart(DartExecutor dart) {
        for (Map.Entry<String, List<MethodCall>> channel : dart.received.entrySet()) {
            List<MethodCall> calls = channel.getValue();
            for (int i = printed.getOrDefault(channel.getKey(), 0); i < calls.size(); i++) {
                System.out.println("app -> dart  " + channel.getKey() + "  " + calls.get(i));
            }
            printed.put(channel.getKey(), calls.size());
        }
    }
}
