/*
 * Stand-in for the Flutter embedding's FlutterActivity, which no registry serves. It makes a new
 * FlutterEngine (whose Dart side a test or the start command drives), lets the subclass configure it,
 * and shows its initial route plainly instead of rendering Dart UI.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    public static final String EXTRA_ROUTE = "route";
    public static final String EXTRA_BACKGROUND_MODE = "background_mode";
    private FlutterEngine flutterEngine;

    public static class NewEngineIntentBuilder {
        private final Class<? extends FlutterActivity> activityClass;
        private String initialRoute = "/";
        private FlutterActivityLaunchConfigs.BackgroundMode backgroundMode = FlutterActivityLaunchConfigs.BackgroundMode.opaque;

        public NewEngineIntentBuilder(Class<? extends FlutterActivity> activityClass) { this.activityClass = activityClass; }

        public NewEngineIntentBuilder initialRoute(String initialRoute) { this.initialRoute = initialRoute; return this; }

        public NewEngineIntentBuilder backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode backgroundMode) {
            this.backgroundMode = backgroundMode;
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, activityClass)
                    .putExtra(EXTRA_ROUTE, initialRoute)
                    .putExtra(EXTRA_BACKGROUND_MODE, backgroundMode.name());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        TextView page = new TextView(this);
        page.setText(Uri.decode(getInitialRoute()));
        setContentView(page);
    }

    /**
     * Empty in this stub, so no plugin is registered with the engine; Flutter's FlutterActivity
     * registers the app's generated plugins here.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() { return flutterEngine; }

    public String getInitialRoute() {
        String route = getIntent().getStringExtra(EXTRA_ROUTE);
        return route == null ? "/" : route;
    }

    /**
     * Always surface here; Flutter's FlutterActivity gives texture when the background mode is
     * transparent.
     */
    public RenderMode getRenderMode() { return RenderMode.surface; }

    public FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode() {
        String mode = getIntent().getStringExtra(EXTRA_BACKGROUND_MODE);
        return mode == null ? FlutterActivityLaunchConfigs.BackgroundMode.opaque : FlutterActivityLaunchConfigs.BackgroundMode.valueOf(mode);
    }
}
