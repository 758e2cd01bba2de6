// Stand-in for Flutter's FlutterActivity, the host of the app's Flutter screens, which is not
// rebuilt here: a plain Activity, nothing more, so that MainActivity can be started.
package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Unlike Flutter's class, it starts no engine or Dart code.
 */
public class FlutterActivity extends Activity {
}
