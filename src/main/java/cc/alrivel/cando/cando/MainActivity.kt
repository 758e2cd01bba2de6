/*
 * Launcher activity that the widgets open on tap; it adds nothing to FlutterActivity.
 */
package cc.alrivel.cando.cando

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
