/*
 * Hosts the native game in a full-screen, always-awake activity and gives it public methods to
 * call for the soft keyboard, quitting and self-updating. While the keyboard bar animates, its
 * height is published through static volatile fields that other threads read without locks.
 * Install progress flows the same way through state, done, total and error. An update is handed to
 * the store, sent to the unknown-sources settings, or downloaded on a worker thread into a
 * PackageInstaller session whose outcome returns through onNewIntent. Typing is a 1x1 view that
 * turns keyboard input into key events.
 */
package app.belnolin.client;

import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends NativeActivity {

  // Install progress, shared with the game thread: 0 nothing, 1 downloading, 2 installing,
  // 3 failed, 4 waiting on the unknown-sources screen, 5 sent to Google Play.
  static volatile int state;
  /**
   * done counts bytes written so far; total is the server's Content-Length, which is -1 when the
   * server gives none, so progress only means something when total > 0.
   */
  static volatile long done, total;
  /**
   * Only meaningful while state is 3; every failure path writes it before setting state, so a
   * reader that sees 3 also sees the message.
   */
  static volatile String error = "";

  /**
   * Action carried by the PendingIntent the installer fires back; onNewIntent ignores every other
   * action.
   */
  private static final String INSTALLED = "app.belnolin.client.INSTALL";
  private Typing typing;

  // The IME bar's travel: the height it is rising or falling toward, where it is now, and
  // whether it is in motion at all.
  static volatile boolean imeMoving;
  /**
   * Bottom IME inset heights in pixels.
   */
  static volatile float imeNow, imeEnd;

  @Override protected void onCreate(Bundle saved) {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Reach past the cutouts instead of fencing the picture to a safe rectangle.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      getWindow().getAttributes().layoutInDisplayCutoutMode =
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    super.onCreate(saved);
    typing = new Typing(this);
    // At 1x1 the view can hold focus and an input connection while covering almost none of the
    // native surface.
    addContentView(typing, new android.view.ViewGroup.LayoutParams(1, 1));
    // Follow the IME's animation step by step.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) watchIme();
  }

  // Follow every move of the keyboard's bar. The callback fires once per frame while it
  // animates; onEnd fires when it settles.
  private void watchIme() {
    View root = getWindow().getDecorView();
    root.setWindowInsetsAnimationCallback(new android.view.WindowInsetsAnimation.Callback(
        android.view.WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
      @Override public android.view.WindowInsetsAnimation.Bounds onStart(WindowInsetsAnimation anim,
          android.view.WindowInsetsAnimation.Bounds bounds) {
        // Root insets at this point already show the target state, so their IME bottom is the
        // height the bar will settle at; a null falls back to 0.
        if ((anim.getTypeMask() & android.view.WindowInsets.Type.ime()) != 0) {
          android.view.WindowInsets at = root.getRootWindowInsets();
          imeEnd = at == null ? 0 : at.getInsets(android.view.WindowInsets.Type.ime()).bottom;
          imeMoving = true;
        }
        return bounds;
      }
      @Override public android.view.WindowInsets onProgress(android.view.WindowInsets insets,
          java.util.List<WindowInsetsAnimation> running) {
        // Only IME animations move imeNow; the insets are returned unchanged so the subtree still
        // receives them.
        for (WindowInsetsAnimation anim : running)
          if ((anim.getTypeMask() & android.view.WindowInsets.Type.ime()) != 0)
            imeNow = insets.getInsets(android.view.WindowInsets.Type.ime()).bottom;
        return insets;
      }
      @Override public void onEnd(WindowInsetsAnimation anim) {
        // Other inset animations end here too.
        if ((anim.getTypeMask() & android.view.WindowInsets.Type.ime()) == 0) return;
        // Snapping to imeEnd gives readers the final height as soon as imeMoving turns false.
        imeNow = imeEnd;
        imeMoving = false;
      }
    });
  }

  public void keepAwake() {
    runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (!hasFocus) return;
    // Re-applied each time focus returns, since leaving the window can bring the system bars back.
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    // If the keyboard was asked for, ask again once focus has settled.
    if (imeWanted) getWindow().getDecorView().postDelayed(() -> {
      // Checked again when it runs, so a hide requested during the 250 ms delay wins.
      if (imeWanted) ime(true);
    }, 250);
  }

  /**
   * Latest request from showKeyboard, written on the caller's thread and read on the UI thread.
   */
  static volatile boolean imeWanted;

  // Raises or hides the keyboard for the game's text fields.
  public void showKeyboard(boolean shown) {
    // Set before posting, so a focus-change retry follows the newest request even if the posted
    // call has not run yet.
    imeWanted = shown;
    runOnUiThread(() -> ime(shown));
  }

  /**
   * Runs only on the UI thread; both callers post to it.
   */
  private void ime(boolean shown) {
    android.view.inputmethod.InputMethodManager in =
      (android.view.inputmethod.InputMethodManager) getSystemService(
        android.content.Context.INPUT_METHOD_SERVICE);
    if (in == null) return;
    if (shown) {
      // Typing is kept unfocusable except while the keyboard is wanted, so it holds focus only
      // while text is expected.
      typing.setFocusable(true);
      typing.setFocusableInTouchMode(true);
      boolean focused = typing.requestFocus();
      boolean accepted = in.showSoftInput(typing, 0);
      // Also ask through the insets controller.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        android.view.WindowInsetsController wic = getWindow().getInsetsController();
        if (wic != null) wic.show(android.view.WindowInsets.Type.ime());
      }
      // Forced toggle as a last resort when showSoftInput refused, for instance because the view
      // had not taken focus.
      if (!accepted) in.toggleSoftInput(android.view.inputmethod.InputMethodManager.SHOW_FORCED, 0);
      android.util.Log.i("moo", "keyboard asked up: focus " + focused + ", shown " + accepted
        + (accepted ? "" : ", forced"));
    } else {
      // Typing shares the activity's window, so its token hides the keyboard for the whole window.
      in.hideSoftInputFromWindow(typing.getWindowToken(), 0);
      typing.setFocusable(false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null)
        getWindow().getInsetsController().hide(android.view.WindowInsets.Type.ime());
    }
  }

  /**
   * Also drops the task from the recent-apps list; posted because callers may be on another
   * thread.
   */
  public void finishGame() { runOnUiThread(this::finishAndRemoveTask); }

  // Stage a download and hand it to the system installer.
  public void update(final String url) {
    // Installed from Google Play: let the store do the update.
    String store = getPackageManager().getInstallerPackageName(getPackageName());
    if ("com.android.vending".equals(store)) {
      state = 5;
      startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("market://details?id=" + getPackageName())));
      return;
    }
    // Returns without downloading; a later call to update is needed once the permission is
    // granted.
    if (!getPackageManager().canRequestPackageInstalls()) {
      // Ask for permission to install unknown apps.
      state = 4;
      startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + getPackageName())));
      return;
    }
    // Reset before the thread starts, so readers never pair state 1 with counts from an earlier
    // attempt.
    done = 0; total = 0; state = 1;
    new Thread(() -> {
      android.content.pm.PackageInstaller.Session session = null;
      try {
        android.content.pm.PackageInstaller installer = getPackageManager().getPackageInstaller();
        android.content.pm.PackageInstaller.SessionParams params =
          new android.content.pm.PackageInstaller.SessionParams(
            android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Only a newer build of this very package may come in; the system then holds it
        // to the signing certificate of the installed app.
        params.setAppPackageName(getPackageName());
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(15000);
        http.setReadTimeout(30000);
        // Any status but 200, e.g. 404, becomes the message "the server answered 404" and ends in
        // state 3.
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
          throw new Exception("the server answered " + http.getResponseCode());
        total = http.getContentLengthLong();
        if (total > 0) params.setSize(total);
        session = installer.openSession(installer.createSession(params));
        // A total of -1 tells openWrite the length is unknown.
        try (InputStream in = http.getInputStream();
             OutputStream out = session.openWrite("moo.apk", 0, total)) {
          // Copies in 256 KiB chunks (1 << 18 = 262144 bytes).
          byte[] buf = new byte[1 << 18];
          // done grows per chunk so progress is visible mid-download; the loop ends when read
          // returns -1.
          for (int n; (n = in.read(buf)) > 0; ) { out.write(buf, 0, n); done += n; }
          // Flushes the staged bytes to storage before the streams close and the session is
          // committed.
          session.fsync(out);
        }
        // A download that ended early must not reach the installer.
        if (total > 0 && done != total) throw new Exception("the download broke off");
        Intent back = new Intent(this, MainActivity.class).setAction(INSTALLED);
        // Mutable so the installer can add its status extras; request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent across attempts.
        PendingIntent then = PendingIntent.getActivity(this, 0, back,
          PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Set before commit because the result arrives later, asynchronously, through onNewIntent.
        state = 2;
        session.commit(then.getIntentSender());
        session.close();
      } catch (Exception e) {
        // Any exception, including one from commit, discards the staged session; a null message
        // becomes the text "null".
        if (session != null) session.abandon();
        error = String.valueOf(e.getMessage());
        state = 3;
      }
    }).start();
  }

  @Override protected void onNewIntent(Intent fresh) {
    super.onNewIntent(fresh);
    if (!INSTALLED.equals(fresh.getAction())) return;
    // A missing status counts as failure, so an intent without extras still ends in state 3.
    int verdict = fresh.getIntExtra(
      android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_FAILURE);
    // On success state is left at 2.
    if (verdict == android.content.pm.PackageInstaller.STATUS_SUCCESS) return;
    if (verdict == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // The installer needs the user's confirmation.
      Intent asked = fresh.getParcelableExtra(Intent.EXTRA_INTENT);
      // state stays 2 while the confirmation screen is shown.
      if (asked != null) startActivity(asked);
      return;
    }
    // An abort gets fixed text; other failures take the installer's message, or "null" if it sent
    // none.
    error = verdict == android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED
      ? "the install was cancelled"
      : String.valueOf(fresh.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE));
    state = 3;
  }

  // A hidden view that gives the native side an input connection for the soft keyboard.
  static class Typing extends View {
    Typing(MainActivity activity) { super(activity); setFocusable(false); }

    // Visible-password text without suggestions, with a Done action key.
    @Override public InputConnection onCreateInputConnection(EditorInfo out) {
      // The visible-password variation with no suggestions commonly keeps keyboards from
      // autocorrecting or composing words.
      out.inputType = InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
      // Never hand the field to the system's fullscreen editor.
      out.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
        | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
      // fullEditor is false, so there is no editable buffer; every edit reaches the game only as
      // key events sent through sendKeyEvent.
      return new BaseInputConnection(this, false) {

        // Type a character as the hardware keys would have produced it. Characters the key
        // map cannot produce are dropped.
        private void type(CharSequence text) {
          // getEvents returns null for characters the virtual keyboard map has no key sequence
          // for, and those are skipped.
          KeyCharacterMap key = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
          for (int i = 0; i < text.length(); i++) {
            KeyEvent[] events = key.getEvents(new char[]{text.charAt(i)});
            if (events != null) for (KeyEvent e : events) sendKeyEvent(e);
          }
        }

        // Replaced whole on each setComposingText: "he" then "hel" leaves only "hel" pending.
        private String composing = "";

        @Override public boolean commitText(CharSequence text, int at) {
          // Committed text replaces any pending composition rather than adding to it: composing
          // "hel" then committing "hello" types "hello" once.
          composing = "";
          type(text);
          return true;
        }

        // Composing text is held back; the characters are typed once the word is done.
        @Override public boolean setComposingText(CharSequence text, int at) {
          composing = text.toString();
          return true;
        }

        @Override public boolean finishComposingText() {
          // Types the held word once; a second call types nothing because composing is cleared.
          type(composing);
          composing = "";
          return true;
        }

        // Each character deleted before the cursor becomes a Backspace press.
        @Override public boolean deleteSurroundingText(int before, int after) {
          // Only characters before the cursor are handled; after is ignored. before = 3 sends
          // three down/up Backspace pairs, each pair sharing one timestamp.
          for (int i = 0; i < before; i++) {
            long now = android.os.SystemClock.uptimeMillis();
            sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
            sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
          }
          return true;
        }
      };
    }

    /**
     * Marks the view as a text editor so the input method manager will show a keyboard for it.
     */
    @Override public boolean onCheckIsTextEditor() { return true; }
  }
}
