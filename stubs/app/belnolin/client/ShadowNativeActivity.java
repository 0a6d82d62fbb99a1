// Stand-in for the native game: the real NativeActivity finds the game's native library
// and starts it, which a JVM cannot do. This shadow runs the plain Activity.onCreate and
// loads nothing, so that the Java side runs under Robolectric.
package app.belnolin.client;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
  @RealObject private NativeActivity real;

  /**
   * Unlike NativeActivity, this takes neither the window's surface nor input queue, and sets no
   * content view.
   */
  @Implementation protected void onCreate(Bundle saved) {
    reflector(PlainActivity.class, real).onCreate(saved);
  }

  @ForType(Activity.class)
  interface PlainActivity {
    @Direct void onCreate(Bundle saved);
  }
}
