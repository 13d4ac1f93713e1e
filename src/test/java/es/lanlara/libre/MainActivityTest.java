/*
 * Exercises MainActivity under Robolectric as Android would launch it. Each test starts the
 * activity from an intent and takes the JavaScript bridge registered on its WebView. It then
 * drives bridge calls or the WebView clients' callbacks and checks the outcome: the JavaScript
 * evaluated back into the page, the intents started, toasts, or rows in the registered media
 * provider. Bridge work that runs on the activity's pool must be followed by settle() before
 * asserting, because results reach the page only after the pool finishes and the main looper runs.
 * The fields ctl, a and bridge are set by start and shared within one test.
 */
package es.lanlara.libre;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Cada función de la app a través de MainActivity tal como Android la arranca. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by start(); after ctl.recreate() the old activity is gone, so a must be fetched again
     * from ctl, as the back-navigation test does.
     */
    ActivityController<MainActivity> ctl;
    MainActivity a;
    MainActivity.Bridge bridge;

    /**
     * Registers MediaStand under the media authority before every test, so the MediaStore inserts,
     * queries and reads made by backups and downloads land in its SQLite table and temporary
     * folder.
     */
    @Before public void media() { Robolectric.setupContentProvider(MediaStand.class, "media"); }

    void start(Intent i) {
        // setup() runs create, start and resume, so the WebView exists and the page load has been
        // issued before any assertion.
        ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
        a = ctl.get();
        // Looked up under the same name the bundled page calls, window.LanlaraBridge, which the
        // launch test checks in index.html.
        bridge = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("LanlaraBridge");
    }
    void start() {
        // The launcher intent for the package, the same one the system uses to start the app.
        start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("es.lanlara.libre"));
    }
    /** Espera a que el pool acabe lo encargado y ejecuta lo que dejó para el hilo principal. */
    void settle() throws InterruptedException {
        // The cast requires pool to be a ThreadPoolExecutor. Polling every 5 ms ends once every
        // task counted so far has completed. Idling the main looper then delivers what those tasks
        // posted, such as evaluateJavascript calls and toasts.
        ThreadPoolExecutor p = (ThreadPoolExecutor) a.pool;
        while (p.getCompletedTaskCount() < p.getTaskCount()) Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
    }
    /**
     * Only the most recent script is kept, so after several calls an assertion sees just the last
     * one.
     */
    String js() { return shadowOf(a.web).getLastEvaluatedJavascript(); }
    /**
     * NO_WRAP keeps the Base64 on one line, the form the bridge methods receive as file data.
     */
    static String b64(String s) { return Base64.encodeToString(s.getBytes(UTF_8), Base64.NO_WRAP); }
    String read(Uri u) throws Exception {
        try (InputStream in = a.getContentResolver().openInputStream(u)) { return new String(in.readAllBytes(), UTF_8); }
    }
    /** Nombre → contenido de cada fila de la colección que cumple la condición. */
    Map<String, String> files(Uri col, String where, String... args) throws Exception {
        Map<String, String> m = new TreeMap<>();
        // Keys join display name and MIME type with a space, for example "nota.txt text/plain".
        // The TreeMap compares equal to Map.of by contents. Each read goes through
        // MediaStand.openFile, which maps the row id to a file in its temporary folder.
        try (Cursor c = a.getContentResolver().query(col, new String[]{"_id", "_display_name", "mime_type"}, where, args, null)) {
            while (c.moveToNext()) m.put(c.getString(1) + " " + c.getString(2), read(Uri.withAppendedPath(col, c.getString(0))));
        }
        return m;
    }

    @Test public void launchShowsBundledPageFullScreenWithBridge() throws Exception {
        start();
        assertEquals("es.lanlara.libre", a.getPackageName());
        // The WebView is the first child of the content view, so the page fills the screen.
        assertSame(a.web, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(MainActivity.HOME, shadowOf(a.web).getLastLoadedUrl());
        assertTrue(a.web.getSettings().getJavaScriptEnabled() && a.web.getSettings().getDomStorageEnabled());
        assertNotNull(bridge);
        try (InputStream in = a.getAssets().open("www/index.html")) {
            assertTrue(new String(in.readAllBytes(), UTF_8).contains("window.LanlaraBridge"));
        }
    }

    @Test public void deepLinkWaitsForPageThenOpensAjustes() {
        // Nothing is evaluated yet: the deep link is held until the page reports it has finished
        // loading.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("lanlara://strava?code=a\"b")));
        assertNull(js());
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, MainActivity.HOME);
        // The link is escaped as a JSON string, so a"b becomes a\"b and each / becomes \/, inside
        // the call to window.__strava after switching to #ajustes.
        assertEquals("location.hash='#ajustes';window.__strava&&window.__strava(\"lanlara:\\/\\/strava?code=a\\\"b\")", js());
        // Once the page has loaded, a new lanlara link is handled at once.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lanlara://strava?code=2")));
        String now = "location.hash='#ajustes';window.__strava&&window.__strava(\"lanlara:\\/\\/strava?code=2\")";
        assertEquals(now, js());
        // An https link is not the lanlara scheme, so nothing new is evaluated and js() still
        // returns the previous script.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.strava.com/?code=3")));
        assertEquals(now, js());
    }

    @Test public void httpsReachesListedHostsOnly() throws Exception {
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The store named as the JVM truststore is loaded here as the server's key store, so the
        // server presents a certificate the client side already trusts.
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back below.
        HttpsServer srv = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.setHttpsConfigurator(new HttpsConfigurator(ssl));
        List<String> seen = new ArrayList<>();
        srv.createContext("/", x -> {
            // Records method, the X-Prueba header (null when absent) and body for each request
            // that arrives.
            seen.add(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Prueba") + " "
                    + new String(x.getRequestBody().readAllBytes(), UTF_8));
            // The path /mal answers 401 with a JSON error; any other path answers 201 "hola".
            boolean bad = x.getRequestURI().getPath().equals("/mal");
            byte[] out = (bad ? "{\"error\":\"no\"}" : "hola").getBytes(UTF_8);
            x.sendResponseHeaders(bad ? 401 : 201, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        srv.start();
        try {
            start();
            int port = srv.getAddress().getPort();
            // Headers arrive as a JSON object string and become request headers; the body is sent
            // with the POST.
            bridge.http("c1", "POST", "https://www.strava.com:" + port + "/ok", "{\"X-Prueba\":\"uno\"}", "{\"a\":1}");
            settle();
            assertEquals(List.of("POST uno {\"a\":1}"), seen);
            assertEquals("window.__net(\"c1\",201,\"hola\")", js());
            // An empty headers string sends no X-Prueba, and the GET body is not sent, hence "GET
            // null " with nothing after the space.
            bridge.http("c2", "GET", "https://www.strava.com:" + port + "/mal", "", "no se envía");
            settle();
            assertEquals("GET null ", seen.get(1));
            // The response body is escaped into the JavaScript string literal, keeping the status
            // 401.
            assertEquals("window.__net(\"c2\",401,\"{\\\"error\\\":\\\"no\\\"}\")", js());
            // Plain http and a host not on the list both answer status 0 with "host no permitido"
            // without reaching the server, which the count of 2 below confirms.
            for (String url : new String[]{"http://www.strava.com:" + port + "/ok", "https://localhost:" + port + "/ok"}) {
                bridge.http("c3", "GET", url, null, null);
                settle();
                assertEquals("window.__net(\"c3\",0,\"host no permitido\")", js());
            }
            assertEquals(2, seen.size());
        } finally { srv.stop(0); }
    }

    @Test public void autoBackupRotatesByNameAndRewritesToday() throws Exception {
        start();
        // Dates are written out of order with keep set to 3; after the fourth, only the three
        // latest by name, 02, 03 and 04, remain.
        for (String d : new String[]{"2026-12-01", "2026-12-03", "2026-12-02", "2026-12-04"}) {
            bridge.autoBackup(d, b64("copia " + d), 3);
            settle();
        }
        // The callback names the folder in Spanish with an escaped slash, while the rows are
        // stored under Documents/Daily Routine/.
        assertEquals("window.__bk&&window.__bk(\"auto\",\"ok\",\"Documentos\\/Daily Routine\")", js());
        // Writing the same date again replaces that day's file rather than adding a fourth, so
        // 2026-12-04 now holds "hoy".
        bridge.autoBackup("2026-12-04", b64("hoy"), 3);
        settle();
        String p = "DailyRoutine-copia-2026-12-0", t = ".json application/json";
        assertEquals(Map.of(p + "2" + t, "copia 2026-12-02", p + "3" + t, "copia 2026-12-03", p + "4" + t, "hoy"),
                files(MediaStore.Files.getContentUri("external"), "relative_path=?", "Documents/Daily Routine/"));
        // A day without two digits is rejected as an invalid date and reported through the error
        // callback.
        bridge.autoBackup("2026-12-5", b64("x"), 3);
        settle();
        assertEquals("window.__bk&&window.__bk(\"auto\",\"error\",\"fecha no válida\")", js());
    }

    @Test public void backupSwitchSetsBackupDir() {
        start();
        // The folder is empty while automatic backup is off and set while it is on.
        assertEquals("", bridge.backupDir());
        bridge.setAutoBackup(true);
        assertEquals("Documentos/Daily Routine", bridge.backupDir());
        bridge.setAutoBackup(false);
        assertEquals("", bridge.backupDir());
    }

    @Test public void saveFileCleansNameAndStoresInDownloads() throws Exception {
        start();
        // saveFile answers synchronously, so no settle is needed. Characters / and ? become _, and
        // the .zwo file is stored as application/octet-stream, not the text/xml given.
        assertEquals("ok", bridge.saveFile("plan/1?.zwo", "text/xml", b64("<workout/>")));
        assertEquals("ok", bridge.saveFile("nota.txt", "text/plain", b64("día")));
        // Only the latest toast is visible, which names the second file.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Guardado en Descargas: nota.txt", ShadowToast.getTextOfLatestToast());
        assertEquals(Map.of("plan_1_.zwo application/octet-stream", "<workout/>", "nota.txt text/plain", "día"),
                files(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "relative_path=?", "Download"));
    }

    @Test public void saveAsWritesChosenPlaceOrCancels() throws Exception {
        start();
        File f = File.createTempFile("destino", ".txt");
        ShadowActivity sa = shadowOf(a);
        bridge.saveAs("s1", "notas.txt", "text/plain", b64("hola"));
        settle();
        // settle() ran first so the queued save dialog has been launched.
        Intent i = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, i.getAction());
        assertEquals("text/plain", i.getType());
        assertEquals("notas.txt", i.getStringExtra(Intent.EXTRA_TITLE));
        // On RESULT_OK the decoded data is written to the chosen URI and the page is told "ok".
        sa.receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals("hola", Files.readString(f.toPath()));
        assertEquals("window.__saveCb&&window.__saveCb(\"s1\",\"ok\")", js());
        bridge.saveAs("s2", "otra.txt", "text/plain", b64("nada"));
        settle();
        // On RESULT_CANCELED the file keeps its earlier content and the page receives "cancelado".
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(f)));
        assertEquals("hola", Files.readString(f.toPath()));
        assertEquals("window.__saveCb&&window.__saveCb(\"s2\",\"cancelado\")", js());
    }

    /**
     * Minimal params for the chooser; only the mode and the accept types carry values.
     */
    static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test public void fileChooserHandsChosenUriToPage() {
        start();
        List<Uri[]> got = new ArrayList<>();
        WebChromeClient wc = shadowOf(a.web).getWebChromeClient();
        assertTrue(wc.onShowFileChooser(a.web, got::add, accepting("image/*")));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("image/*", inner.getType());
        assertTrue(wc.onShowFileChooser(a.web, got::add, accepting(".txt")));
        assertEquals(1, got.size());
        assertNull(got.get(0));
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri u = Uri.parse("content://media/external/file/7");
        // ShadowFileChooserParams.parseResult turns the OK result's data into a one-element array.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(u));
        assertArrayEquals(new Uri[]{u}, got.get(1));
    }

    static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, which is enough for getUrl.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
    }

    @Test public void outsideLinksOpenInAnotherApp() throws Exception {
        start();
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        // Bundled asset URLs stay in the WebView: false is returned and no intent is started.
        assertFalse(c.shouldOverrideUrlLoading(a.web, request("file:///android_asset/www/index.html#ajustes")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(c.shouldOverrideUrlLoading(a.web, request("https://www.strava.com/")));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://www.strava.com/", i.getDataString());
        bridge.openUrl("https://www.strava.com/dashboard");
        settle();
        assertEquals("https://www.strava.com/dashboard", shadowOf(a).getNextStartedActivity().getDataString());
        // From here, starting an activity that nothing resolves fails, so openUrl shows the toast
        // instead.
        shadowOf(a.getApplication()).checkActivities(true);
        bridge.openUrl("https://www.strava.com/dashboard");
        settle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("No hay app para abrir el enlace", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backWalksHistoryThatSurvivesRecreation() {
        start();
        shadowOf(a.web).pushEntryToHistory(MainActivity.HOME);
        shadowOf(a.web).pushEntryToHistory(MainActivity.HOME + "#ajustes");
        // Recreation restores the WebView history, keeping the #ajustes entry current.
        ctl.recreate();
        a = ctl.get();
        assertEquals(MainActivity.HOME + "#ajustes", a.web.getUrl());
        a.onBackPressed();
        assertEquals(MainActivity.HOME, a.web.getUrl());
        assertFalse(a.isFinishing());
        // With no earlier entry left, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
