// Stand-in for the Flutter embedding's FlutterActivity: the real engine cannot run here. It makes
// one FlutterEngine whose Dart side is the plain DartExecutor stand-in, and hands it to
// configureFlutterEngine once, in onPostCreate, after the subclass's onCreate has run.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private final FlutterEngine flutterEngine = new FlutterEngine();
    private boolean configured;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!configured) {
            configured = true;
            configureFlutterEngine(flutterEngine);
        }
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
