/*
 * Robolectric tests check the Utils helpers in two ways: against the app's real resources and
 * assets, and against Mockito contexts whose AssetManager serves a chosen project.json string.
 * Tests built on the real context depend on the JSON files under src/main/assets. The contextWith
 * cases each control every key, so one rule is isolated per assertion.
 */
package com.telsaro.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Robolectric runner supplies the application, its resources, the MediaPlayer shadows and the
 * main looper that these tests use.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A context whose assets answer the given project.json. */
    private static Context contextWith(String projectJson) throws Exception {
        AssetManager assets = mock(AssetManager.class);
        // thenAnswer builds a new stream on every open call, so each read gets unread bytes; one
        // shared stream would already be drained on a second read.
        when(assets.open("project.json")).thenAnswer(
                i -> new ByteArrayInputStream(projectJson.getBytes(StandardCharsets.UTF_8)));
        Context context = mock(Context.class);
        when(context.getAssets()).thenReturn(assets);
        return context;
    }

    @Test
    public void convertJsonToMapGivesStringForms() throws Exception {
        Map<String, String> map = Utils.convertJsonToMap(new JSONObject("{\"s\":\"a\",\"n\":5,\"b\":true}"));
        // Non-string values come back in string form, for example the number 5 becomes "5" and
        // true becomes "true".
        assertEquals(Map.of("s", "a", "n", "5", "b", "true"), map);
    }

    @Test
    public void jsonOfSkipsRefusedEntries() throws Exception {
        // org.json refuses NaN, so only that pair is dropped, leaving 2 entries instead of failing
        // the whole call.
        JSONObject json = Utils.jsonOf("a", 1, "nan", Double.NaN, "s", "x");
        assertEquals(2, json.length());
        assertEquals(1, json.getInt("a"));
        assertEquals("x", json.getString("s"));
    }

    @Test
    public void preparePlayerPreparesOrOnlyLogs() throws Exception {
        File file = File.createTempFile("sound", ".ogg");
        file.deleteOnExit();
        // The descriptor covers the whole of an empty temporary file, from offset 0 to its length.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());

        // No media info is registered for this source yet, so preparing fails; preparePlayer must
        // swallow that, and the player stays IDLE.
        MediaPlayer unknown = new MediaPlayer();
        Utils.preparePlayer(unknown, afd);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(unknown).getState());

        // The source is registered with a duration of 1000 ms and a preparation delay of 0, so a
        // second player can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        Utils.preparePlayer(player, afd);
        // The main looper is idled before the state check, so preparation work queued there has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
    }

    @Test
    public void getStringResourceByName() {
        assertEquals("Base App", Utils.getStringResourceByName(context, "app_name"));
        // An unknown resource name yields an empty string rather than an exception.
        assertEquals("", Utils.getStringResourceByName(context, "no_such_string"));
    }

    @Test
    public void loadConfigFileReadsAssets() throws Exception {
        assertEquals(Files.readString(Paths.get("src/main/assets/project.json")), Utils.loadProjectJson(context));
        assertEquals(Files.readString(Paths.get("src/main/assets/platforms.json")), Utils.loadPlatformsJson(context));
        // A missing asset is rethrown as a RuntimeException whose message names the file.
        RuntimeException e = assertThrows(RuntimeException.class, () -> Utils.loadConfigFile(context, "missing.json"));
        assertTrue(e.getMessage().contains("missing.json"));
    }

    @Test
    public void getSource() {
        assertEquals(Utils.SOURCE_ANDROID, Utils.getSource(context));
    }

    @Test
    public void getDeepLinkAddsSourceAndStagingSuffixes() throws Exception {
        assertEquals("telsaro://base", Utils.getDeepLink(context));
        assertEquals("telsaro://xrustore",
                Utils.getDeepLink(contextWith("{\"name\":\"x\",\"source\":\"rustore\",\"debugMode\":1}")));
        // With the android source and debugMode 1, "staging" is appended instead.
        assertEquals("telsaro://xstaging",
                Utils.getDeepLink(contextWith("{\"name\":\"x\",\"source\":\"android\",\"debugMode\":1}")));
    }

    @Test
    public void getDebugMode() throws Exception {
        assertFalse(Utils.getDebugMode(context));
        assertTrue(Utils.getDebugMode(contextWith("{\"debugMode\":1}")));
        Context missing = contextWith("{}");
        // A project.json with no debugMode key throws instead of defaulting to false.
        assertThrows(RuntimeException.class, () -> Utils.getDebugMode(missing));
    }

    @Test
    public void getAdjustTokenPrefersSourceObject() throws Exception {
        assertEquals("", Utils.getAdjustToken(context));
        assertEquals("top", Utils.getAdjustToken(
                contextWith("{\"source\":\"android\",\"adjustToken\":\"top\"}")));
        // A token inside the object named by source overrides the top-level token: "own" beats
        // "top".
        assertEquals("own", Utils.getAdjustToken(contextWith(
                "{\"source\":\"android\",\"adjustToken\":\"top\",\"android\":{\"adjustToken\":\"own\"}}")));
    }

    @Test
    public void getExternalIndexHtmlAppendsTimestamp() throws Exception {
        // A missing key gives null. Otherwise _t is joined with "?", or with "&" when the URL
        // already has a query.
        assertNull(Utils.getExternalIndexHtml(context));
        assertTrue(Utils.getExternalIndexHtml(contextWith("{\"externalIndexHtml\":\"a.html\"}"))
                .matches("a\\.html\\?_t=\\d+"));
        assertTrue(Utils.getExternalIndexHtml(contextWith("{\"externalIndexHtml\":\"a.html?x=1\"}"))
                .matches("a\\.html\\?x=1&_t=\\d+"));
    }
}
