/*
 * Checks MainActivity's Java side under Robolectric: window flags on launch, immersive mode and
 * the delayed keyboard request on focus, and the hidden Typing view that turns IME text into key
 * events. It also covers how keyboard inset animations are tracked, and the update flow that goes
 * to the store, goes to the unknown-sources screen, or downloads into a PackageInstaller session.
 * Each test gets a freshly set up activity. Update tests poll the static state from the test
 * thread while the download runs, and a local HttpServer serves the update file.
 */
package app.belnolin.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Insets;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.*;
import android.view.inputmethod.*;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

// The test plays the native game: it calls MainActivity's public methods and reads its
// static fields, which live on across tests, so each test sets what it relies on.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * INSTALL is the action the install status must carry; a status intent with any other action
   * leaves state untouched.
   */
  static final String PACKAGE = "app.belnolin.client", INSTALL = "app.belnolin.client.INSTALL";
  ActivityController<MainActivity> controller;
  MainActivity activity;
  MainActivity.Typing typing;
  HttpServer server;

  @Before public void launch() {
    // The package manager's launch intent carries CATEGORY_LAUNCHER, which launcherStartsTheGame
    // checks; setup() then runs the activity through create, start and resume.
    Intent start = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage(PACKAGE);
    controller = Robolectric.buildActivity(MainActivity.class, start).setup();
    activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Typing is taken as the last child of the content frame, so it must be the view added last
    // there.
    typing = (MainActivity.Typing) content.getChildAt(content.getChildCount() - 1);
    // showKeyboard and update change these, so without the reset a test could start with the
    // keyboard wanted or an update state left over.
    MainActivity.imeWanted = false;
    MainActivity.state = 0;
  }

  @After public void stop() { if (server != null) server.stop(0); }

  /**
   * Posted tasks run only when the test idles the main looper, so a test idles before checking
   * anything that is posted.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  @Test public void launcherStartsTheGame() {
    assertEquals(PACKAGE, activity.getPackageName());
    assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
    WindowManager.LayoutParams at = activity.getWindow().getAttributes();
    assertNotEquals(0, at.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
      at.layoutInDisplayCutoutMode);
    // Typing is laid out one pixel wide and is not focusable until the keyboard is asked for.
    assertEquals(1, typing.getLayoutParams().width);
    assertFalse(typing.isFocusable());
  }

  @Test public void keepAwakeSetsTheFlagAgain() {
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    activity.keepAwake();
    idle();
    assertNotEquals(0, activity.getWindow().getAttributes().flags
      & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Simulates the window gaining focus through the ViewRootImpl shadow, which reaches the
   * activity's onWindowFocusChanged.
   */
  private void focus() {
    ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl()))
      .callWindowFocusChanged(true);
    idle();
  }

  private ShadowInputMethodManager ime() {
    return shadowOf((InputMethodManager) activity.getSystemService(InputMethodManager.class));
  }

  @Test public void focusGoesImmersiveAndAsksForTheKeyboardAgain() {
    MainActivity.imeWanted = true;
    focus();
    int all = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    assertEquals(all, activity.getWindow().getDecorView().getSystemUiVisibility() & all);
    assertFalse(ime().isSoftInputVisible());
    // The keyboard is not shown at once, but only after looper time runs on; 250 ms is enough for
    // the delayed request to fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    assertTrue(ime().isSoftInputVisible());
    assertTrue(typing.isFocused());
  }

  @Test public void showKeyboardRaisesAndHides() {
    activity.showKeyboard(true);
    assertTrue(MainActivity.imeWanted);
    assertTrue(typing.isFocusable() && typing.isFocused());
    assertTrue(ime().isSoftInputVisible());
    activity.showKeyboard(false);
    assertFalse(MainActivity.imeWanted);
    assertFalse(ime().isSoftInputVisible());
    assertFalse(typing.isFocusable());
  }

  @Test public void typingReachesTheGameAsKeys() {
    focus();
    activity.showKeyboard(true);
    // A key down as its code, a key up as its code negated.
    List<Integer> keys = new ArrayList<>();
    typing.setOnKeyListener((v, code, e) ->
      keys.add(e.getAction() == KeyEvent.ACTION_DOWN ? code : -code));
    EditorInfo info = new EditorInfo();
    InputConnection in = typing.onCreateInputConnection(info);
    // A visible-password text field with no suggestions, so the IME sends plain characters rather
    // than predicted words.
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
      | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, info.inputType);
    assertEquals(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
      | EditorInfo.IME_FLAG_NO_EXTRACT_UI, info.imeOptions);
    // "Hi" arrives as a down and an up for each letter, with the plain letter codes, so the
    // capital H gives KEYCODE_H like a lower-case h.
    in.commitText("Hi", 1);
    idle();
    int h = KeyEvent.KEYCODE_H, i = KeyEvent.KEYCODE_I, o = KeyEvent.KEYCODE_O, del = KeyEvent.KEYCODE_DEL;
    assertEquals(List.of(h, -h, i, -i), keys);
    keys.clear();
    // Held back until the word is done: typed now, it would show twice.
    in.setComposingText("o", 1);
    in.finishComposingText();
    idle();
    assertEquals(List.of(o, -o), keys);
    keys.clear();
    // Deleting two characters before the cursor gives two DEL presses, one per character.
    in.deleteSurroundingText(2, 0);
    idle();
    assertEquals(List.of(del, -del, del, -del), keys);
  }

  @Test public void keyboardBarTravelIsFollowed() {
    View decor = activity.getWindow().getDecorView();
    WindowInsets at = new WindowInsets.Builder()
      .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 120)).build();
    WindowInsetsAnimation.Bounds bounds =
      new WindowInsetsAnimation.Bounds(Insets.NONE, Insets.of(0, 0, 0, 300));
    // A status bar animation leaves the keyboard's figures alone.
    MainActivity.imeMoving = false; MainActivity.imeNow = 7; MainActivity.imeEnd = 9;
    WindowInsetsAnimation bars = new WindowInsetsAnimation(WindowInsets.Type.statusBars(), null, 100);
    decor.dispatchWindowInsetsAnimationStart(bars, bounds);
    decor.dispatchWindowInsetsAnimationProgress(at, List.of(bars));
    decor.dispatchWindowInsetsAnimationEnd(bars);
    assertFalse(MainActivity.imeMoving);
    // The figures are floating point, hence the delta of 0.
    assertEquals(7, MainActivity.imeNow, 0);
    assertEquals(9, MainActivity.imeEnd, 0);

    WindowInsetsAnimation anim = new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 100);
    decor.dispatchWindowInsetsAnimationStart(anim, bounds);
    assertTrue(MainActivity.imeMoving);
    decor.dispatchWindowInsetsAnimationProgress(at, List.of(anim));
    // During an ime animation, progress copies the ime inset's bottom (120) into imeNow.
    assertEquals(120, MainActivity.imeNow, 0);
    // Set by hand so that the end event is seen to copy imeEnd into imeNow, moving it from 120 to
    // 300.
    MainActivity.imeEnd = 300;
    decor.dispatchWindowInsetsAnimationEnd(anim);
    assertFalse(MainActivity.imeMoving);
    assertEquals(300, MainActivity.imeNow, 0);
  }

  @Test public void finishGameFinishes() {
    activity.finishGame();
    idle();
    assertTrue(activity.isFinishing());
  }

  // Serves these bytes as the body, with this status and Content-Length.
  private String serve(int code, byte[] body, long length) throws Exception {
    // Port 0 lets the system pick a free port, and the URL below reads it back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      // The length is the declared Content-Length: -1 sends no body, and a figure above
      // body.length makes the answer end short.
      x.sendResponseHeaders(code, length);
      // Closing after fewer bytes than declared can throw; that is swallowed so the connection
      // just ends early.
      try (x) { x.getResponseBody().write(body); } catch (Exception cut) { }
    });
    server.start();
    // The "/" context answers every path, so the file name in the URL only shapes the request.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/moo.apk";
  }

  private void await() throws InterruptedException {
    // Waits while state is 1, at most 200 × 50 ms = 10 s; if the download is still running then,
    // the state asserts that follow fail.
    for (int i = 0; i < 200 && MainActivity.state == 1; i++) Thread.sleep(50);
  }

  @Test public void updateGoesToTheStoreOrTheUnknownSourcesScreen() {
    // With the Play store as installer, update sends the user to the market page and sets state 5.
    activity.getPackageManager().setInstallerPackageName(PACKAGE, "com.android.vending");
    activity.update("http://127.0.0.1:1/none");
    // Asserted straight after the call with no await, so this branch is taken before any
    // connection to the unreachable port 1.
    assertEquals(5, MainActivity.state);
    Intent went = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, went.getAction());
    assertEquals("market://details?id=" + PACKAGE, went.getDataString());

    activity.getPackageManager().setInstallerPackageName(PACKAGE, null);
    // With no store installer and no install permission, update opens this app's unknown-sources
    // settings and sets state 4.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    activity.update("http://127.0.0.1:1/none");
    assertEquals(4, MainActivity.state);
    went = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, went.getAction());
    assertEquals("package:" + PACKAGE, went.getDataString());
  }

  @Test public void updateDownloadsAndCommitsTheInstall() throws Exception {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    byte[] apk = new byte[300_000];
    // The cast wraps, so the bytes repeat 0 to 255 throughout the 300,000.
    for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
    activity.update(serve(200, apk, apk.length));
    await();
    assertEquals(2, MainActivity.state);
    assertEquals(apk.length, MainActivity.done);
    assertEquals(apk.length, MainActivity.total);
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
    assertEquals(1, sessions.size());
    assertEquals(PACKAGE, sessions.get(0).getAppPackageName());
    // The shadow then sends the commit's status intent, which here arrives as an activity start of
    // INSTALL aimed at MainActivity.
    shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
    Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(INSTALL, back.getAction());
    assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
  }

  @Test public void updateFailsOnABadAnswerOrABrokenDownload() throws Exception {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // A 404 with no body ends in state 3, with the status code in the message.
    activity.update(serve(404, new byte[0], -1));
    await();
    assertEquals(3, MainActivity.state);
    assertEquals("the server answered 404", MainActivity.error);
    // The field is about to be replaced, and stop() in @After only stops the last server.
    server.stop(0);

    // 1000 bytes sent against a declared 5000 count as a broken download, and no install session
    // is left behind.
    activity.update(serve(200, new byte[1000], 5000));
    await();
    assertEquals(3, MainActivity.state);
    assertEquals("the download broke off", MainActivity.error);
    assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
  }

  private void installed(String action, int status, String message, Intent asked) {
    // Delivers the status as a new intent to the running activity, the way an install result comes
    // back.
    controller.newIntent(new Intent(action).putExtra(PackageInstaller.EXTRA_STATUS, status)
      .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message).putExtra(Intent.EXTRA_INTENT, asked));
  }

  @Test public void installResultComesBack() {
    // Pending user action starts the confirmation intent carried in EXTRA_INTENT.
    installed(INSTALL, PackageInstaller.STATUS_PENDING_USER_ACTION, null, new Intent("confirm"));
    assertEquals("confirm", shadowOf(activity).getNextStartedActivity().getAction());
    // Success and a status with a foreign action both leave state at 0.
    installed(INSTALL, PackageInstaller.STATUS_SUCCESS, null, null);
    installed("other", PackageInstaller.STATUS_FAILURE, "no", null);
    assertEquals(0, MainActivity.state);
    // An aborted install gets a fixed message and not the status message, while other failures
    // pass the status message through.
    installed(INSTALL, PackageInstaller.STATUS_FAILURE_ABORTED, "no", null);
    assertEquals(3, MainActivity.state);
    assertEquals("the install was cancelled", MainActivity.error);
    installed(INSTALL, PackageInstaller.STATUS_FAILURE_CONFLICT, "a conflict", null);
    assertEquals("a conflict", MainActivity.error);
  }
}
