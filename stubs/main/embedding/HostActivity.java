// Stand-in for Flutter's host activity: holds the engine's messenger and a plain View, with its own
// id, where the Flutter view would be.
package embedding;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import engine.PlatformMessenger;

public class HostActivity extends Activity {
    public final PlatformMessenger messenger = new PlatformMessenger();
    public final int flutterViewId = View.generateViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View flutterView = new View(this);
        flutterView.setId(flutterViewId);
        setContentView(flutterView);
    }
}
