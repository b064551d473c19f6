/*
 * Tests MapWallpaper: its engines fetch a graph from a local GraphServer that serves the files in
 * stubs/graphs, cache the graph and the node positions in filesDir, and build a 3D map from them.
 * The server starts once, on the port of the loremyr.graph system property, so that property must
 * point where the app fetches. Before each test the static field latest is cleared by reflection.
 * Engine fields are also read by reflection, and await() polls them while idling the main looper,
 * because the fetch finishes asynchronously.
 */
package com.dorriza.loremyr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapWallpaperTest {
    /**
     * Relative path, so it resolves against the directory the tests run from.
     */
    private static final Path GRAPHS = Path.of("stubs/graphs");
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Only the port is taken from the property. graph() reads the same folder's KEY.json,
        // which is the graph the server hands out for KEY.
        server = GraphServer.start(URI.create(System.getProperty("loremyr.graph")).getPort(), GRAPHS);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void newProcess() throws Exception {
        // Each test starts as a fresh process would: no map held in memory yet.
        Field latest = MapWallpaper.class.getDeclaredField("latest");
        // Static field, so the instance passed to set is null.
        latest.setAccessible(true);
        latest.set(null, null);
    }

    @Test
    public void fetchesAndCachesTheGraphThenTheNextStartShowsTheSameMap() throws Exception {
        WallpaperSetupTest.store(WallpaperSetupTest.KEY);
        WallpaperService.Engine first = engine();
        first.onVisibilityChanged(true);
        // The positions file existing is not enough: the wait also lasts until the engine's
        // fetching flag clears.
        await(() -> cache("wallpaper-positions.json").exists() && !(boolean) field(first, "fetching"));
        assertEquals(graph(), read(cache("wallpaper-graph.json")));
        MapWallpaper.Map3D shown = (MapWallpaper.Map3D) field(first, "map");
        first.onDestroy();

        // Clears only the in-memory map; the files in filesDir stay. The second engine is never
        // made visible, yet it must get its map, from those files.
        newProcess();
        WallpaperService.Engine next = engine();
        await(() -> field(next, "map") != null);
        MapWallpaper.Map3D again = (MapWallpaper.Map3D) field(next, "map");
        // A delta of 0 asks for exactly the same coordinates, not merely a similar layout.
        assertArrayEquals(shown.ids, again.ids);
        assertArrayEquals(shown.x, again.x, 0f);
        assertArrayEquals(shown.y, again.y, 0f);
        assertArrayEquals(shown.z, again.z, 0f);
    }

    @Test
    public void aRefusedKeyCachesNothing() throws Exception {
        // With OTHER stored, the engine ends signed out and neither cache file may be written.
        WallpaperSetupTest.store(WallpaperSetupTest.OTHER);
        WallpaperService.Engine engine = engine();
        engine.onVisibilityChanged(true);
        await(() -> (boolean) field(engine, "signedOut") && !(boolean) field(engine, "fetching"));
        assertFalse(cache("wallpaper-graph.json").exists());
        assertFalse(cache("wallpaper-positions.json").exists());
    }

    @Test
    public void aChangedKeyRefetchesAtOnce() throws Exception {
        WallpaperSetupTest.store(WallpaperSetupTest.KEY);
        WallpaperService.Engine engine = engine();
        engine.onVisibilityChanged(true);
        await(() -> field(engine, "map") != null && !(boolean) field(engine, "fetching"));

        // Replacing the stored key, with no further call on the engine, must be enough to sign it
        // out.
        WallpaperSetupTest.store(WallpaperSetupTest.OTHER);
        await(() -> (boolean) field(engine, "signedOut"));
        // Signed out, the note takes the place of the old map.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // paint(Canvas, float) is private and is reached by reflection; the canvas is a 100 by 100
        // bitmap only so that the drawing has somewhere to go.
        Method paint = engine.getClass().getDeclaredMethod("paint", Canvas.class, float.class);
        paint.setAccessible(true);
        paint.invoke(engine, canvas, 0f);
        assertEquals("In Loremyr, tap Map as wallpaper", shadowOf(canvas).getDrawnTextEvent(0).text);
    }

    @Test
    public void buildRules() throws Exception {
        String graph = graph();
        // With null as the earlier map there is nothing to keep, so this is a fresh layout.
        MapWallpaper.Map3D map = MapWallpaper.build(graph, null);
        // The self link and the link to an unknown node are dropped.
        assertEquals(6, map.la.length);
        int core = Arrays.asList(map.ids).indexOf("core");
        assertTrue(map.core[core]);
        assertEquals(0f, map.x[core] + Math.abs(map.y[core]) + Math.abs(map.z[core]), 0f);

        // A title changes nothing of the shape: every node stays where it was.
        MapWallpaper.Map3D retitled = MapWallpaper.build(graph.replace("Garden", "Allotment"), map);
        assertEquals(map.shape, retitled.shape);
        assertArrayEquals(map.x, retitled.x, 0f);
        assertArrayEquals(map.y, retitled.y, 0f);

        // The saved positions read back give the same map.
        MapWallpaper.Map3D saved = MapWallpaper.fromPositions(MapWallpaper.positionsJson(map));
        // The map read back from JSON serves as the earlier map for a rebuild, which must land on
        // the same x and z.
        MapWallpaper.Map3D restored = MapWallpaper.build(graph, saved);
        assertArrayEquals(map.x, restored.x, 0f);
        assertArrayEquals(map.z, restored.z, 0f);

        // A new role changes the shape, so the map is laid out afresh around the core.
        MapWallpaper.Map3D promoted = MapWallpaper.build(
                graph.replace("\"Garden\",", "\"Garden\", \"role\": \"hub\","), map);
        // The replace inserts a role field right after Garden's title in the JSON, so a node
        // changes role and the shape value must differ.
        assertNotEquals(map.shape, promoted.shape);
        int garden = Arrays.asList(map.ids).indexOf("garden");
        assertNotEquals(map.x[garden], promoted.x[garden], 0f);
        assertEquals(0f, promoted.x[core] + Math.abs(promoted.y[core]) + Math.abs(promoted.z[core]), 0f);
    }

    /**
     * Engines made here have a surface holder but stay invisible until a test calls
     * onVisibilityChanged(true).
     */
    private WallpaperService.Engine engine() {
        WallpaperService.Engine engine = Robolectric.setupService(MapWallpaper.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    private File cache(String name) {
        return new File(app.getFilesDir(), name);
    }

    private static String graph() throws Exception {
        return read(GRAPHS.resolve(WallpaperSetupTest.KEY + ".json").toFile());
    }

    private static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    /**
     * getDeclaredField looks only at the engine's own class, not its superclasses. A missing field
     * fails the test as an AssertionError.
     */
    private static Object field(Object engine, String name) {
        try {
            Field field = engine.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(engine);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Up to 500 rounds of a looper idle and a 10 ms sleep, about five seconds; the final assert
     * reports the condition if it still does not hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
