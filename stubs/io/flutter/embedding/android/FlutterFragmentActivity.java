// Stand-in for Flutter's FlutterFragmentActivity: creates the engine in onCreate and hands it to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
    public FlutterEngine engine;
    /** The hosted FlutterFragment; this activity hosts the engine itself, so there is none. */
    public FlutterFragment flutterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine(this);
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager();
    }
}
