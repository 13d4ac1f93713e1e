/*
 * Hosts a single web page from the app's assets in a WebView and gives it a JavaScript bridge for
 * native work. The page asks the bridge for HTTP calls to a fixed set of HTTPS hosts, dated
 * backups kept under Documents, silent saves to Downloads, and saves to a user-chosen location.
 * Slow work runs on a three-thread pool, and results return to the page on the main thread through
 * global callbacks such as window.__net, window.__bk and window.__saveCb. Deep links with the
 * lanlara scheme are held until the page has loaded and then handed to window.__strava.
 */
package es.lanlara.libre;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    static final String HOME = "file:///android_asset/www/index.html";
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a file-chooser
     * result (PICK) from a save-as result (SAVE).
     */
    static final int PICK = 41, SAVE = 42;
    static final String BK_DIR = "Daily Routine";
    /**
     * Only https URLs whose host matches one of these exactly pass allowed(), so subdomains or
     * other ports on a listed name still need their own entry.
     */
    static final String[] HOSTS = {"www.strava.com", "generativelanguage.googleapis.com", "api.anthropic.com"};
    WebView web;
    /**
     * The page's open file-chooser callback, kept until the PICK result arrives; at most one is
     * outstanding at a time.
     */
    ValueCallback<Uri[]> pending;
    final ExecutorService pool = Executors.newFixedThreadPool(3);
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Bytes and callback id of the one pending save-as; a second saveAs before the result arrives
     * replaces both.
     */
    byte[] saveData;
    String saveCb, pendingStrava;
    /**
     * Set once the first page finishes loading; until then deep links wait in pendingStrava
     * because the page's handler does not exist yet.
     */
    boolean loaded;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        web = new WebView(this);
        web.setBackgroundColor(0xFF120C2E);
        setContentView(web);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);   // localStorage persistente
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setSupportMultipleWindows(false);
        web.addJavascriptInterface(new Bridge(), "LanlaraBridge");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Returning false lets the WebView load bundled asset pages itself; any other URL
                // is handed to an outside app instead of being loaded here.
                if (u.toString().startsWith("file:///android_asset/")) return false;
                openOutside(u);                 // enlaces externos
                return true;
            }
            @Override public void onPageFinished(WebView v, String url) {
                loaded = true;
                if (pendingStrava != null) { deliver(pendingStrava); pendingStrava = null; }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // Answers an earlier chooser callback with null so that request is closed before
                // the new one replaces it.
                if (pending != null) pending.onReceiveValue(null);
                pending = cb;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                String[] acc = p.getAcceptTypes();
                String type = "*/*";
                if (acc != null && acc.length > 0 && acc[0] != null && acc[0].contains("/")) type = acc[0];
                i.setType(type);
                try { startActivityForResult(Intent.createChooser(i, "Elegir archivo"), PICK); return true; }
                catch (ActivityNotFoundException e) { pending = null; cb.onReceiveValue(null); return false; }
            }
        });
        // Runs before the page loads, so a launch deep link always lands in pendingStrava and is
        // delivered by onPageFinished. After a recreation only a link not yet delivered comes back.
        if (s == null) handle(getIntent()); else pendingStrava = s.getString("strava");
        // After a recreation the WebView's saved history is restored instead of reloading the home
        // page.
        if (s != null) web.restoreState(s); else web.loadUrl(HOME);
    }

    void handle(Intent i) { // deep link lanlara://… : se entrega a la web en cuanto la página está cargada
        Uri d = (i == null) ? null : i.getData();
        if (d != null && "lanlara".equals(d.getScheme())) {
            if (loaded) deliver(d.toString()); else pendingStrava = d.toString();
        }
    }
    void deliver(String url) { // abre la pestaña de Ajustes y entrega la URL al handler de la web
        // JSONObject.quote turns the URL into a quoted, escaped JavaScript string literal, so
        // quotes in the link cannot break the script.
        web.evaluateJavascript("location.hash='#ajustes';window.__strava&&window.__strava("
                + JSONObject.quote(url) + ")", null);
    }
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); handle(i); }

    void openOutside(Uri u) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, "No hay app para abrir el enlace", Toast.LENGTH_SHORT).show(); }
    }

    static boolean allowed(String u) {
        try {
            URL uu = new URL(u);
            if (!"https".equals(uu.getProtocol())) return false;
            for (String h : HOSTS) if (h.equals(uu.getHost())) return true;
            return false;
        } catch (Exception e) { return false; }
    }

    SharedPreferences prefs(){ return getSharedPreferences("dr", MODE_PRIVATE); }

    /** Prefijo de las copias; distinto si el package id termina en '.beta'. */
    String bkPrefix(){ return getPackageName().endsWith(".beta") ? "DailyRoutineBeta-copia-" : "DailyRoutine-copia-"; }

    /** Copia automática a Documentos/<BK_DIR> (MediaStore). Rota por NOMBRE
     *  (bkPrefix+aaaa-mm-dd.json): se reescribe la del mismo día y se borran las más antiguas
     *  más allá de keep. bkPrefix distingue la instalación normal de la beta. Devuelve la ruta visible. */
    String writeBackup(String dateStr, byte[] data, int keep) throws Exception {
        // The strict date shape keeps the name sortable by date and stops slashes or other text
        // from entering the file name.
        if (!dateStr.matches("\\d{4}-\\d{2}-\\d{2}")) throw new Exception("fecha no válida");
        String name = bkPrefix() + dateStr + ".json";
        String path = Environment.DIRECTORY_DOCUMENTS + "/" + BK_DIR + "/";
        ContentResolver cr = getContentResolver();
        Uri col = MediaStore.Files.getContentUri("external");
        // listar copias existentes (id + nombre) y localizar la del mismo día
        List<String[]> olds = new ArrayList<>(); Uri same = null;
        // Lists only this install's copies in the backup folder; the beta prefix does not start
        // with the normal prefix, so neither install's rotation ever deletes the other's files.
        try (Cursor c = cr.query(col, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?",
                new String[]{path, bkPrefix() + "%"}, null)) {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0); String fn = c.getString(1);
                if (fn == null) continue;
                // The first file with today's name is reused; any further file with the same name
                // goes into olds and may be pruned.
                if (fn.equals(name) && same == null) same = ContentUris.withAppendedId(col, id);
                else olds.add(new String[]{fn, String.valueOf(id)});
            }
        }
        // escribir (upsert del archivo del día)
        Uri item;
        if (same != null) item = same;
        else {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
            item = cr.insert(col, cv);
            if (item == null) throw new Exception("no se pudo crear el archivo");
        }
        // Mode "wt" truncates, so rewriting today's copy with shorter data leaves no old bytes at
        // the end.
        try (OutputStream os = cr.openOutputStream(item, "wt")) { os.write(data); }
        // rotación por nombre AAAA-MM-DD: total = olds.size()+1; borrar las más antiguas hasta keep
        Collections.sort(olds, (x, y) -> x[0].compareTo(y[0]));
        int keepN = Math.max(keep, 1);
        // Today's file counts as one. Example: keep 3 and four older copies gives 5 - 3 = 2, so
        // the two oldest names are deleted; keep 0 or less is treated as 1.
        int prune = (olds.size() + 1) - keepN;
        for (int i = 0; i < prune && i < olds.size(); i++){
            // A failed delete is ignored so the backup that was just written still reports
            // success.
            try { cr.delete(ContentUris.withAppendedId(col, Long.parseLong(olds.get(i)[1])), null, null); } catch (Exception ignore) {}
        }
        // This is a display label for the page, not a path that can be opened.
        return "Documentos/" + BK_DIR;
    }

    void bk(String mode,String status,String msg){
        // Each argument is quoted as a JavaScript string; the call is skipped if the page has not
        // defined window.__bk.
        String js="window.__bk&&window.__bk("+JSONObject.quote(mode)+","+JSONObject.quote(status)+","+JSONObject.quote(msg)+")";
        web.evaluateJavascript(js,null);
    }

    class Bridge {
        /** Copia automática sin selector: rota por nombre y deja la ruta en Documentos. */
        @JavascriptInterface public void autoBackup(String dateStr, String b64, int keep) {
            // Decoding happens on the calling thread, so bad Base64 throws back into the page
            // instead of being reported through window.__bk.
            final byte[] data = Base64.decode(b64, Base64.DEFAULT);
            pool.execute(new Runnable(){ public void run(){
                String msg; try { msg=writeBackup(dateStr,data,keep); } catch(Exception e){ msg="error:"+e.getMessage(); }
                final String r=msg;
                // writeBackup errors come back prefixed "error:"; substring(6) removes that
                // prefix, so "error:fecha no válida" is reported as status "error" with message
                // "fecha no válida".
                ui.post(new Runnable(){ public void run(){ bk("auto",r.startsWith("error:")?"error":"ok",r.startsWith("error:")?r.substring(6):r); }});
            }});
        }
        @JavascriptInterface public void http(final String cb, final String method, final String url,
                                              final String headers, final String body) {
            pool.execute(new Runnable() {
                public void run() {
                    int code = 0; String text;
                    try {
                        // Blocked URLs are reported like network failures, with code 0 and the
                        // message as the text.
                        if (!allowed(url)) throw new Exception("host no permitido");
                        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                        c.setConnectTimeout(20000); c.setReadTimeout(90000);
                        c.setRequestMethod(method);
                        // Headers arrive as a JSON object string; null or empty means no extra
                        // headers.
                        JSONObject h = new JSONObject(headers == null || headers.isEmpty() ? "{}" : headers);
                        Iterator<String> it = h.keys();
                        while (it.hasNext()) { String k = it.next(); c.setRequestProperty(k, h.getString(k)); }
                        // A body is sent only for methods other than GET and only when it is
                        // non-empty.
                        if (body != null && !body.isEmpty() && !"GET".equals(method)) {
                            c.setDoOutput(true);
                            try (OutputStream os = c.getOutputStream()) {
                                os.write(body.getBytes(StandardCharsets.UTF_8));
                            }
                        }
                        code = c.getResponseCode();
                        // For status 400 and above the error stream is read so the page still gets
                        // the server's error body; it can be null, which leaves the text empty.
                        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        if (is != null) {
                            byte[] b = new byte[16384]; int n;
                            while ((n = is.read(b)) > 0) buf.write(b, 0, n);
                            is.close();
                        }
                        text = buf.toString("UTF-8");
                        c.disconnect();
                    } catch (Exception e) { code = 0; text = String.valueOf(e.getMessage()); }
                    final String js = "window.__net(" + JSONObject.quote(cb) + "," + code + ","
                                    + JSONObject.quote(text) + ")";
                    // The script is posted to the main thread because WebView methods must run
                    // there, while this code runs on the pool.
                    ui.post(new Runnable() { public void run() {
                        web.evaluateJavascript(js, null);
                    }});
                }
            });
        }

        /** La web activa/desactiva el respaldo automático (persistido en SharedPrefs nativas). */
        @JavascriptInterface public void setAutoBackup(boolean on) {
            // apply() writes in the background; backupDir reads the same "bkon" key and treats a
            // missing one as off.
            prefs().edit().putBoolean("bkon", on).apply();
        }

        /** "" si desactivado; si no, la ruta visible donde acabará la copia. */
        @JavascriptInterface public String backupDir() {
            return prefs().getBoolean("bkon", false) ? ("Documentos/" + BK_DIR) : "";
        }

        /** Guarda un archivo en Descargas sin diálogo. */
        @JavascriptInterface public String saveFile(String name, String mime, String b64) {
            try {
                // Anything outside letters, digits, dot, underscore, space and hyphen becomes an
                // underscore, e.g. "plan/1?.zwo" becomes "plan_1_.zwo".
                String clean = name.replaceAll("[^A-Za-z0-9._ -]", "_");
                byte[] data = Base64.decode(b64, Base64.DEFAULT);
                // Los formatos de entrenamiento (zwo/erg/mrc) se guardan como octet-stream genérico.
                boolean trainingFmt = clean.matches("(?i).*\\.(zwo|erg|mrc)$");
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, clean);
                cv.put(MediaStore.MediaColumns.MIME_TYPE,
                        (trainingFmt || mime == null || mime.isEmpty()) ? "application/octet-stream" : mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // The insert and write run on the calling thread, and the result string is
                // returned to the page directly: "ok" or the error message.
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return "no se pudo crear el archivo";
                try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(data); }
                // The toast is posted because a bridge call does not run on the main thread.
                ui.post(new Runnable() { public void run() {
                    Toast.makeText(MainActivity.this, "Guardado en Descargas: " + clean, Toast.LENGTH_LONG).show();
                }});
                return "ok";
            } catch (Exception e) { return String.valueOf(e.getMessage()); }
        }

        /** Abre un enlace fuera de la app. */
        @JavascriptInterface public void openUrl(String url) {
            ui.post(new Runnable() { public void run() { openOutside(Uri.parse(url)); } });
        }

        /** Guardar un archivo donde el usuario elija (SAF). Resultado como window.__saveCb. */
        @JavascriptInterface public void saveAs(String cb, String name, String mime, String b64) {
            // saveData and saveCb are set on the main thread, the same thread that later reads
            // them in onActivityResult.
            ui.post(new Runnable() { public void run() {
                saveData = Base64.decode(b64, Base64.DEFAULT); saveCb = cb;
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
                i.putExtra(Intent.EXTRA_TITLE, name);
                try { startActivityForResult(i, SAVE); }
                catch (ActivityNotFoundException e) { saveData = null; js(cb, "no hay selector de archivos"); }
            }});
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req == SAVE) {
            String msg;
            // Anything other than a confirmed location with bytes still waiting, including the
            // user backing out, is reported as "cancelado".
            if (res == RESULT_OK && data != null && data.getData() != null && saveData != null) {
                try (OutputStream os = getContentResolver().openOutputStream(data.getData(), "wt")) {
                    os.write(saveData); msg = "ok";
                } catch (Exception e) { msg = String.valueOf(e.getMessage()); }
            } else msg = "cancelado";
            // The bytes are cleared in every case so a later result cannot write them twice.
            saveData = null; js(saveCb, msg); return;
        }
        if (req == PICK) {
            if (pending != null) {
                // parseResult turns the chooser result into the URI array the WebView expects, or
                // null when the pick was cancelled.
                pending.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
                pending = null;
                return;
            }
        }
        // A PICK result with no callback waiting, or any other request code, goes to the default
        // handling.
        super.onActivityResult(req, res, data);
    }
    void js(String cb, String msg) {
        // With no stored callback id nothing is sent to the page.
        if (cb == null) return;
        web.evaluateJavascript("window.__saveCb&&window.__saveCb(" + JSONObject.quote(cb)
                + "," + JSONObject.quote(msg) + ")", null);
    }

    /**
     * Together with restoreState in onCreate this keeps the WebView's history, and a deep link not yet
     * delivered, across recreation;
     * localStorage is kept separately by the WebView.
     */
    @Override protected void onSaveInstanceState(Bundle s) { super.onSaveInstanceState(s); web.saveState(s); s.putString("strava", pendingStrava); }
    /** Lo ya encargado al pool termina; después sus hilos acaban. */
    @Override protected void onDestroy() { pool.shutdown(); super.onDestroy(); }
    /**
     * Back moves through the WebView history first and leaves the activity only when there is
     * nothing to go back to.
     */
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
}
