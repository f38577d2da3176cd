/*
 * Base for the app's Robolectric tests. Before each test it starts a StandInServer on a free port,
 * saves its URL under ServerUrlInfo and registers a MediaStore provider; after the test it stops
 * the server. The helpers drive screens as a user does: they log in, open a menu entry, tap dialog
 * items and answer a scan or camera request, and they read list rows through the list's adapter.
 * Most helpers wait through waitFor, which idles the main looper while the app's network answers
 * arrive on other threads. A test that needs an answer held back takes the lock of server.state().
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.crystal.stub.StandInServer;
import com.crystal.util.SharedUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the stand-in server, started in-process on a free port; the app is pointed
 * at it through the saved ServerUrl, as the settings screen saves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A new server for each test, created in startServer and stopped in stopServer.
     */
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        // Port 0 lets the system pick a free port, so url() is read only after start.
        server.start(0);
        // Saved before any screen is built, so every screen the test opens sends its requests to
        // this server.
        SharedUtil.saveMessage("ServerUrlInfo", Collections.singletonMap("ServerUrl", server.url()));
    }

    /**
     * The device's media provider: with targetSdk 22 a camera request's file Uri is replaced by what
     * MediaStore.scanFile answers for that file; here that is the file's own Uri.
     */
    @Before
    public void mediaProvider() {
        ContentProvider media = new ContentProvider() {
            public boolean onCreate() { return true; }
            public Bundle call(String method, String arg, Bundle extras) {
                Bundle out = new Bundle();
                // Every call answers with the path in arg turned into a file Uri, whatever the
                // method; query, insert and the rest answer nothing.
                out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
                return out;
            }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // attachInfo gives the provider its context and authority and runs its onCreate; the
        // provider is then registered with the resolver under that same authority.
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The 10 s deadline is wall-clock time, while each pass also moves the looper's clock on
        // by 50 ms, so delayed posts fire sooner in looper time than the wait takes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // idleFor runs the tasks due within the next 50 ms of looper time; the short sleep
            // lets the server and the app's network threads progress before the condition is
            // checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs tasks already due, so posts queued while the condition came true finish
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts a refresh while the stand-in holds its answer: until the answer lands, the list's
     * adapter must still hold the rows the list was told of (else ListView throws on its next layout).
     * Then waits until the answer has reached the list: its adapter told of a change, or replaced.
     */
    protected void refreshWhileTheAnswerIsHeld(ListView list, Runnable refresh) {
        // Kept so that a replaced adapter can be told apart from a notified one.
        ListAdapter before = list.getAdapter();
        // A one-element array, because the anonymous observer can only capture effectively final
        // locals.
        boolean[] changed = new boolean[1];
        before.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        // Holding the state lock keeps the server's answer back through the 300 ms sleep, so the
        // assertion sees the list while the refresh is in flight.
        synchronized (server.state()) {
            refresh.run();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // list.getCount() is the count the ListView was last told; the adapter's count must
            // still match it while the answer is held.
            assertEquals(list.getCount(), list.getAdapter().getCount());
        }
        // Either way the screen may show the answer ends the wait: notifyDataSetChanged on the
        // same adapter, or a new adapter set.
        waitFor("the refreshed list", () -> changed[0] || list.getAdapter() != before);
    }

    /** Waits for a toast with that text. */
    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in on the login screen as a user does; returns the intent it started (the menu). */
    protected Intent login(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtaccounts)).setText(account);
        ((EditText) login.findViewById(R.id.txtpassword)).setText(password);
        login.findViewById(R.id.btnlogin).performClick();
        // The menu intent is awaited first; the device-code wait then lets the login screen's
        // other request finish so it does not touch a later test.
        Intent menu = waitForStarted(login, MenuActivity.class);
        waitForDeviceCode(login);
        return menu;
    }

    /** Waits for what the login screen's device-code fetch shows (its line or its toast), so it shows nothing after the test. */
    protected static void waitForDeviceCode(LoginActivity login) {
        // Either outcome counts: the info line's prefix when the code was fetched, or the failure
        // toast.
        waitFor("device code", () -> ((TextView) login.findViewById(R.id.tvIMEIInfo)).getText().toString().startsWith("设备号：")
                || "没有获取到设备号！".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the activity starts that screen; returns the intent. */
    protected static Intent waitForStarted(Activity from, Class<? extends Activity> screen) {
        Intent[] started = new Intent[1];
        waitFor(screen.getSimpleName(), () -> {
            // getNextStartedActivity removes each intent it returns, so intents for other screens
            // are dropped while this waits.
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && screen.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Logs in, opens the menu and taps the entry with that title; returns the screen it opened. */
    protected <T extends Activity> T openFromMenu(String account, String title, Class<T> screen) {
        // Every account logs in with the same password; the menu is built with the intent the
        // login started.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, login(account, "123456")).setup().get();
        ListView list = (ListView) menu.findViewById(R.id.menu_list);
        waitFor("the menu entries", () -> list.getAdapter() != null);
        int position = -1;
        // Rows are made fresh with getView(i, null, list), so every entry is checked and not only
        // those laid out; with duplicate titles the last one wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.item_title)).getText().toString())) {
                position = i;
            }
        }
        if (position < 0) {
            fail("no menu entry " + title);
        }
        // A null view is passed; the position doubles as the row id.
        list.performItemClick(null, position, position);
        // The menu must start the screen within the click, since there is no wait here; otherwise
        // next is null and the next line throws.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Taps the item with that text in the latest list dialog (e.g. the row's operation menu). */
    protected static void chooseInDialog(String item) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared through String.valueOf, so the dialog's adapter items must print
            // as their text.
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                // Idles so the dialog's click handler, and what it posts, run before this returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no dialog item " + item);
    }

    // ---- a list's rows, as its adapter makes them ----

    /** The text of the view with that id in the row at that position. */
    protected static String cell(ListView list, int position, int id) {
        // A new row view on each call (convertView null), so it shows the adapter's data and not
        // what is laid out on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The cell of every row. */
    protected static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(cell(list, i, id));
        }
        return texts;
    }

    /** The position of the row whose record has that "Code"; -1 when it is not listed. */
    @SuppressWarnings("unchecked")
    protected static int position(ListView list, String code) {
        // No adapter means the screen has not loaded its list yet, which counts as not listed.
        if (list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are read as maps keyed by field name; the first matching row
            // wins.
            if (code.equals(((Map<String, String>) list.getAdapter().getItem(i)).get("Code"))) {
                return i;
            }
        }
        return -1;
    }

    /** The cell of the row with that Code; null when it is not listed. */
    protected static String field(ListView list, String code, int id) {
        int i = position(list, code);
        return i < 0 ? null : cell(list, i, id);
    }

    /** Answers the screen's barcode scan (CaptureActivity) with that text. */
    protected static void scanned(Activity screen, String barcode) {
        Intent scan = shadowOf(screen).getNextStartedActivity();
        // The scan must be the screen's oldest pending start; the result comes back as
        // CaptureActivity sends it, with the text in the extra "result".
        assertEquals("com.zxing.activity.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", barcode));
    }

    /** Turns GPS on (or off) for the screens' LocationManager. */
    protected static void gps(boolean on) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the provider's enabled state changes; a fix comes from gpsFix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Gives the GPS a fix at that place. */
    protected static void gpsFix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Listeners registered on the GPS provider receive this fix.
        shadowOf(manager).simulateLocation(location);
    }

    /** Plays the camera app: writes a photo where the screen asked for it and returns RESULT_OK. */
    protected static void photoTaken(Activity screen) throws Exception {
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The path of EXTRA_OUTPUT is written directly, so the screen must ask with a file Uri;
        // mediaProvider keeps it one.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(output.getPath());
        file.getParentFile().mkdirs();
        // A plain 64x48 image saved as JPEG at quality 90 gives the screen a real file to load.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // No data intent: with EXTRA_OUTPUT the result is only the file written.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
    }
}
