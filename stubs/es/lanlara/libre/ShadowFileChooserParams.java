/*
 * Stand-in for the system WebView provider's WebChromeClient.FileChooserParams.parseResult, which
 * Robolectric lacks: RESULT_OK gives the data's URI or its clip data's items, anything else null.
 * Applied to every run here through robolectric.properties.
 */
package es.lanlara.libre;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation protected static Uri[] parseResult(int res, Intent data) {
        if (res != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip == null) return data.getData() == null ? null : new Uri[]{data.getData()};
        Uri[] u = new Uri[clip.getItemCount()];
        for (int i = 0; i < u.length; i++) u[i] = clip.getItemAt(i).getUri();
        return u;
    }
}
