package com.dorriza.loremyr;

import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapWallpaper extends WallpaperService {
    static final String PREFS = "loremyr";
    static final String PREF_KEY = "device_key";
    // The graph server; the system property loremyr.graph points it elsewhere, such as at a local server.
    static final String BASE = System.getProperty("loremyr.graph", "https://graph.example");

    @Override
    public Engine onCreateEngine() {
        return new MapEngine();
    }

    // One map per process, shared by every engine and guarded by LAYOUT.
    private static final Object LAYOUT = new Object();
    private static Map3D latest;

    private static final int PULSES = 18;
    private static final float TURN_SECONDS = 180f; // one full turn of the camera
    private static final long REFRESH_MS = 15 * 60_000;
    private static final long STATE_MS = 1_000;

    private class MapEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
        private SharedPreferences prefs;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable frame = this::drawFrame;
        private final Random random = new Random();
        private volatile Map3D map;
        private volatile boolean fetching = false;
        private volatile boolean signedOut = false;
        private long lastFetch = 0;

        private boolean visible = false;
        private int width = 1, height = 1;
        private boolean saver = false;
        private boolean locked = false;
        private long stateAt = 0;
        private float offset = 0.5f;
        private float angle = 0f;           // radians
        private long lastFrame = 0;
        private float[] px = new float[0], py = new float[0], pz = new float[0], scales = new float[0];
        private final int[] pulseLink = new int[PULSES];
        private final float[] pulseT = new float[PULSES];          // <0 waiting, else 0..1 along link
        private final float[] pulseSpeed = new float[PULSES];
        private final Paint background = new Paint();
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint note = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float[][] lineBuckets = new float[3][0];

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(this);
            float d = getResources().getDisplayMetrics().density;
            line.setStrokeWidth(Math.max(1f, 0.6f * d));
            label.setTextSize(11f * d);
            label.setTextAlign(Paint.Align.CENTER);
            note.setTextSize(13f * d);
            note.setTextAlign(Paint.Align.CENTER);
            note.setColor(0x99c9d1e6);
            new Thread(this::loadCached).start();
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(frame);
            if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (PREF_KEY.equals(key)) {
                // A changed key refetches at once rather than at the next refresh.
                lastFetch = 0;
                if (visible) fetch();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            handler.removeCallbacks(frame);
            if (visible) {
                lastFrame = 0; stateAt = 0;
                // Refetch when never fetched or stale.
                if (SystemClock.elapsedRealtime() - lastFetch > REFRESH_MS || lastFetch == 0)
                    fetch();
                handler.post(frame);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            super.onSurfaceChanged(holder, format, w, h);
            width = Math.max(1, w);
            height = Math.max(1, h);
            background.setShader(new LinearGradient(0, 0, 0, height,
                    0xff06070c, 0xff0e1222, Shader.TileMode.CLAMP));
            if (visible) { handler.removeCallbacks(frame); handler.post(frame); }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            visible = false;
            handler.removeCallbacks(frame);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
            offset = xOffset; // home-screen paging pans the camera a little
        }

        private File cacheFile() { return new File(getFilesDir(), "wallpaper-graph.json"); }
        private File positionsFile() { return new File(getFilesDir(), "wallpaper-positions.json"); }

        private void loadCached() {
            try {
                Map3D m;
                synchronized (LAYOUT) {
                    if (latest == null) {
                        String data;
                        try (InputStream in = new FileInputStream(cacheFile())) { data = read(in); }
                        // Saved positions are optional; without them the graph is laid out afresh.
                        Map3D saved = null;
                        try (InputStream in = new FileInputStream(positionsFile())) {
                            saved = fromPositions(read(in));
                        } catch (Exception ignored) {}
                        latest = build(data, saved);
                        // Keep a new layout so the next start shows the same one.
                        if (saved == null || !latest.shape.equals(saved.shape))
                            savePositions(latest);
                    }
                    m = latest;
                }
                if (map == null) map = m;
            } catch (Exception ignored) {}
        }

        private void savePositions(Map3D m) {
            try (FileOutputStream out = new FileOutputStream(positionsFile())) {
                out.write(positionsJson(m).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        }

        private void fetch() {
            if (fetching) return;
            fetching = true;
            lastFetch = SystemClock.elapsedRealtime();
            String key = prefs.getString(PREF_KEY, null);
            if (key == null) { signedOut = true; fetching = false; return; }
            new Thread(() -> {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/device/graph").openConnection();
                    c.setInstanceFollowRedirects(false);
                    c.setConnectTimeout(15000); c.setReadTimeout(30000);
                    c.setRequestProperty("Accept", "application/json");
                    c.setRequestProperty("X-Requested-With", "loremyr");
                    c.setRequestProperty("Authorization", "Bearer " + key);
                    int code = c.getResponseCode();
                    String type = String.valueOf(c.getContentType());
                    // Only these server answers count as signed out; other failures keep the current map.
                    if (code == 200 && type.contains("json")) {
                        String data;
                        try (InputStream in = c.getInputStream()) { data = read(in); }
                        // Reuse the current positions; the layout is redone only when the shape changed.
                        Map3D m;
                        synchronized (LAYOUT) {
                            Map3D seed = latest != null ? latest : map;
                            m = build(data, seed);
                            try (FileOutputStream out = new FileOutputStream(cacheFile())) {
                                out.write(data.getBytes(StandardCharsets.UTF_8));
                            }
                            if (seed == null || !m.shape.equals(seed.shape))
                                savePositions(m);
                            latest = m;
                        }
                        map = m;
                        signedOut = false;
                    } else if (code == 302 || code == 401 || code == 403 || code == 200) {
                        // A 200 without JSON counts as signed out too.
                        signedOut = true;
                    }
                    c.disconnect();
                } catch (Exception ignored) {
                    // Network errors leave the current map and sign-in state as they are.
                } finally { fetching = false; }
            }).start();
        }

        private void drawFrame() {
            handler.removeCallbacks(frame);
            if (!visible) return;
            long now = SystemClock.elapsedRealtime();
            float dt = lastFrame == 0 ? 0 : Math.min(0.25f, (now - lastFrame) / 1000f);
            lastFrame = now;
            angle += (float) (2 * Math.PI / TURN_SECONDS) * dt;
            if (now - lastFetch > REFRESH_MS) fetch();
            if (stateAt == 0 || now - stateAt > STATE_MS) {
                stateAt = now;
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                saver = pm != null && pm.isPowerSaveMode();
                locked = km != null && km.isKeyguardLocked();
            }
            Canvas canvas = null;
            SurfaceHolder holder = getSurfaceHolder();
            try {
                canvas = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? holder.lockHardwareCanvas() : holder.lockCanvas();
                if (canvas != null) paint(canvas, dt);
            } catch (Exception ignored) {
                // A failed draw is skipped; the next frame tries again.
            } finally {
                if (canvas != null) try { holder.unlockCanvasAndPost(canvas); } catch (Exception ignored) {}
            }
            handler.postDelayed(frame, saver ? 100 : 50);
        }

        private void paint(Canvas c, float dt) {
            c.drawRect(0, 0, width, height, background);
            Map3D m = map;
            // Signed out, the note replaces any map still held.
            if (m == null || signedOut) {
                float line2 = note.getTextSize() * 1.5f;
                c.drawText(signedOut ? "In Loremyr, tap Map as wallpaper"
                        : "Your brain's map appears here", width / 2f, height / 2f, note);
                c.drawText(signedOut ? "and your map appears here." : "in a moment.",
                        width / 2f, height / 2f + line2, note);
                return;
            }
            int n = m.ids.length;
            if (px.length != n) {
                px = new float[n]; py = new float[n]; pz = new float[n]; scales = new float[n];
            }
            double a = angle + (offset - 0.5f) * 0.9f;
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            float tilt = 0.32f, ct = (float) Math.cos(tilt), st = (float) Math.sin(tilt);
            float radius = Math.min(width, height) * 0.46f;
            float cx = width / 2f, cy = height * 0.46f;
            float d = getResources().getDisplayMetrics().density;

            for (int i = 0; i < n; i++) {
                float x = m.x[i] * ca + m.z[i] * sa;
                float z = -m.x[i] * sa + m.z[i] * ca;
                float y = m.y[i] * ct - z * st;
                float z2 = m.y[i] * st + z * ct;
                float persp = 3.2f / (3.2f - z2);
                px[i] = cx + x * persp * radius;
                py[i] = cy + y * persp * radius;
                pz[i] = z2;
                scales[i] = persp;
            }
            // Links are binned by the depth of their midpoint into three bands, farther ones fainter.
            int[] counts = new int[3];
            if (lineBuckets[0].length < m.la.length * 4) {
                for (int b = 0; b < 3; b++) lineBuckets[b] = new float[m.la.length * 4];
            }
            for (int j = 0; j < m.la.length; j++) {
                int aa = m.la[j], bb = m.lb[j];
                float zMid = (pz[aa] + pz[bb]) / 2f;
                int b = zMid < -0.35f ? 0 : zMid < 0.35f ? 1 : 2;
                float[] f = lineBuckets[b];
                int at = counts[b] * 4;
                f[at] = px[aa]; f[at + 1] = py[aa]; f[at + 2] = px[bb]; f[at + 3] = py[bb];
                counts[b]++;
            }
            int[] alphas = {14, 26, 42};
            for (int b = 0; b < 3; b++) {
                line.setColor(Color.argb(alphas[b], 150, 170, 220));
                if (counts[b] > 0) c.drawLines(lineBuckets[b], 0, counts[b] * 4, line);
            }

            if (m.la.length > 0) for (int i = 0; i < PULSES; i++) {
                if (pulseSpeed[i] == 0 || pulseLink[i] >= m.la.length) newPulse(i, m);
                if (pulseT[i] < 0) { pulseT[i] += dt; continue; }
                pulseT[i] += pulseSpeed[i] * dt;
                if (pulseT[i] > 1) { newPulse(i, m); continue; }
                int aa = m.la[pulseLink[i]], bb = m.lb[pulseLink[i]];
                float px2 = px[aa] + (px[bb] - px[aa]) * pulseT[i];
                float py2 = py[aa] + (py[bb] - py[aa]) * pulseT[i];
                float fade = (float) Math.sin(pulseT[i] * Math.PI);
                int colour = m.fresh[pulseLink[i]] ? 0xffffd27a : 0xffbfe3ff;
                dot.setColor(colour);
                dot.setAlpha((int) (60 * fade));
                c.drawCircle(px2, py2, 7f * d, dot);
                dot.setAlpha((int) (220 * fade));
                c.drawCircle(px2, py2, 2.2f * d, dot);
            }

            // Nodes fade with depth; hubs and the core get two soft halos under the dot.
            for (int i = 0; i < n; i++) {
                float depth = pz[i];
                int alpha = (int) (70 + 185 * Math.max(0f, Math.min(1f, (depth + 1.3f) / 2.6f)));
                float r = m.size[i] * scales[i] * d;
                int colour = m.core[i] ? 0xffeaf2ff : m.colours[i];
                if (m.hub[i] || m.core[i]) {
                    dot.setColor(colour);
                    dot.setAlpha(alpha / 12);
                    c.drawCircle(px[i], py[i], r * 2.6f, dot);
                    dot.setAlpha(alpha / 6);
                    c.drawCircle(px[i], py[i], r * 1.6f, dot);
                }
                dot.setColor(colour);
                dot.setAlpha(alpha);
                c.drawCircle(px[i], py[i], r, dot);
            }
            if (locked) return; // no labels on the lock screen
            for (int i = 0; i < n; i++) {
                if (!m.hub[i] && !m.core[i]) continue;
                if (pz[i] < -0.15f) continue; // labels only on the near side
                label.setColor(0xffe6ebf5);
                label.setAlpha((int) (90 + 120 * Math.min(1f, pz[i] + 0.15f)));
                c.drawText(m.titles[i], px[i], py[i] + m.size[i] * scales[i] * d + label.getTextSize() * 1.2f, label);
            }
        }

        private int pickLink(Map3D m) {
            // Prefer fresh links and links touching a hub or the core.
            for (int tries = 0; tries < 6; tries++) {
                int j = random.nextInt(m.la.length);
                if (m.fresh[j] || m.hub[m.la[j]] || m.hub[m.lb[j]] || m.core[m.la[j]] || m.core[m.lb[j]] || tries == 5)
                    return j;
            }
            return random.nextInt(m.la.length);
        }

        private void newPulse(int i, Map3D m) {
            pulseLink[i] = pickLink(m);
            pulseSpeed[i] = 0.25f + 0.25f * random.nextFloat();
            pulseT[i] = -random.nextFloat() * 2.5f;
        }
    }

    static final class Map3D {
        final String[] ids;
        final String[] titles;
        final int[] colours;
        final float[] x, y, z, size;
        final boolean[] hub, core;
        final int[] la, lb;
        final boolean[] fresh;
        // Hash of nodes, roles and links; decides whether saved positions still fit.
        String shape = "";

        Map3D(int n, int edges) {
            ids = new String[n]; titles = new String[n]; colours = new int[n];
            x = new float[n]; y = new float[n]; z = new float[n]; size = new float[n];
            hub = new boolean[n]; core = new boolean[n];
            la = new int[edges]; lb = new int[edges]; fresh = new boolean[edges];
        }
    }

    static Map3D build(String json, Map3D previous) throws Exception {
        JSONObject g = new JSONObject(json);
        JSONArray nodes = g.getJSONArray("nodes");
        JSONArray links = g.getJSONArray("links");
        int n = nodes.length();
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < n; i++) index.put(nodes.getJSONObject(i).getString("id"), i);

        // Links to unknown nodes and self-links are dropped.
        int[] degree = new int[n];
        int edges = 0;
        int[] ea = new int[links.length()], eb = new int[links.length()];
        boolean[] fresh = new boolean[links.length()];
        for (int i = 0; i < links.length(); i++) {
            JSONObject l = links.getJSONObject(i);
            Integer a = index.get(l.optString("source"));
            Integer b = index.get(l.optString("target"));
            if (a == null || b == null || a.equals(b)) continue;
            ea[edges] = a; eb[edges] = b; fresh[edges] = l.optBoolean("new", false);
            degree[a]++; degree[b]++; edges++;
        }
        Map3D m = new Map3D(n, edges);
        System.arraycopy(ea, 0, m.la, 0, edges);
        System.arraycopy(eb, 0, m.lb, 0, edges);
        System.arraycopy(fresh, 0, m.fresh, 0, edges);

        // Nodes already in the previous map keep their positions.
        Map<String, Integer> before = new HashMap<>();
        if (previous != null) for (int i = 0; i < previous.ids.length; i++) before.put(previous.ids[i], i);
        for (int i = 0; i < n; i++) {
            JSONObject nd = nodes.getJSONObject(i);
            m.ids[i] = nd.getString("id");
            m.titles[i] = nd.optString("title", m.ids[i]);
            String role = nd.optString("role", "note");
            m.hub[i] = "hub".equals(role);
            m.core[i] = "core".equals(role);
            try { m.colours[i] = Color.parseColor(nd.optString("colour", "#9aa3b5")); }
            catch (IllegalArgumentException e) { m.colours[i] = 0xff9aa3b5; }
            m.size[i] = m.core[i] ? 9f : m.hub[i] ? 5.5f : 1.6f + (float) Math.min(2.4, Math.sqrt(degree[i]) * 0.5);
            Integer old = before.get(m.ids[i]);
            if (old != null) { m.x[i] = previous.x[old]; m.y[i] = previous.y[old]; m.z[i] = previous.z[old]; }
            else {
                // New nodes start at a position seeded by their id, so it is the same every time.
                Random r = new Random(m.ids[i].hashCode() * 0x9E3779B97F4A7C15L);
                r.nextFloat();
                m.x[i] = r.nextFloat() * 2f - 1f;
                m.y[i] = r.nextFloat() * 2f - 1f;
                m.z[i] = r.nextFloat() * 2f - 1f;
            }
        }
        m.shape = shapeOf(m);
        // Relax only when there is no previous layout or the shape changed.
        if (previous == null || !m.shape.equals(previous.shape)) {
            layout(m, previous == null ? 260 : 90);
        }
        return m;
    }

    // SHA-256 over ids, roles and links, as lowercase hex.
    static String shapeOf(Map3D m) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.ids.length; i++)
            sb.append(m.ids[i]).append(m.core[i] ? "\u0001c" : m.hub[i] ? "\u0001h" : "\u0001n").append('\n');
        for (int i = 0; i < m.la.length; i++)
            sb.append(m.la[i]).append('>').append(m.lb[i]).append('\n');
        byte[] d = md.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : d) hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return hex.toString();
    }

    static String positionsJson(Map3D m) throws Exception {
        JSONObject o = new JSONObject();
        JSONArray ids = new JSONArray(), x = new JSONArray(), y = new JSONArray(), z = new JSONArray();
        for (int i = 0; i < m.ids.length; i++) {
            ids.put(m.ids[i]); x.put(m.x[i]); y.put(m.y[i]); z.put(m.z[i]);
        }
        return o.put("shape", m.shape).put("ids", ids).put("x", x).put("y", y).put("z", z).toString();
    }

    static Map3D fromPositions(String text) throws Exception {
        JSONObject o = new JSONObject(text);
        JSONArray ids = o.getJSONArray("ids"), xs = o.getJSONArray("x"), ys = o.getJSONArray("y"), zs = o.getJSONArray("z");
        Map3D m = new Map3D(ids.length(), 0);
        for (int i = 0; i < ids.length(); i++) {
            m.ids[i] = ids.getString(i);
            m.x[i] = (float) xs.getDouble(i); m.y[i] = (float) ys.getDouble(i); m.z[i] = (float) zs.getDouble(i);
        }
        m.shape = o.optString("shape", "");
        return m;
    }

    private static void layout(Map3D m, int iterations) {
        int n = m.ids.length;
        if (n == 0) return;
        float[] dx = new float[n], dy = new float[n], dz = new float[n];
        float temperature = 0.05f;             // largest step a node may take per iteration
        for (int it = 0; it < iterations; it++) {
            Arrays.fill(dx, 0); Arrays.fill(dy, 0); Arrays.fill(dz, 0);
            // Pairwise repulsion, stronger around hubs.
            for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++) {
                float vx = m.x[i] - m.x[j], vy = m.y[i] - m.y[j], vz = m.z[i] - m.z[j];
                float d2 = vx * vx + vy * vy + vz * vz + 0.0004f;
                float f = (m.hub[i] || m.hub[j] ? 0.004f : 0.0015f) / d2;
                dx[i] += vx * f; dy[i] += vy * f; dz[i] += vz * f;
                dx[j] -= vx * f; dy[j] -= vy * f; dz[j] -= vz * f;
            }
            for (int e = 0; e < m.la.length; e++) {
                int a = m.la[e], b = m.lb[e];
                float vx = m.x[b] - m.x[a], vy = m.y[b] - m.y[a], vz = m.z[b] - m.z[a];
                float d = (float) Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-4f;
                float f = (d - 0.12f) * 0.08f / d;
                dx[a] += vx * f; dy[a] += vy * f; dz[a] += vz * f;
                dx[b] -= vx * f; dy[b] -= vy * f; dz[b] -= vz * f;
            }
            for (int i = 0; i < n; i++) {
                dx[i] -= m.x[i] * 0.02f; dy[i] -= m.y[i] * 0.02f; dz[i] -= m.z[i] * 0.02f;
                float len = (float) Math.sqrt(dx[i] * dx[i] + dy[i] * dy[i] + dz[i] * dz[i]);
                float s = len > temperature ? temperature / len : 1f;
                // The core is the anchor the camera turns around: it must not drift.
                if (!m.core[i]) {
                    m.x[i] += dx[i] * s; m.y[i] += dy[i] * s; m.z[i] += dz[i] * s;
                }
            }
            temperature = Math.max(0.004f, temperature * 0.985f);
        }
        int core = -1;
        for (int i = 0; i < n; i++) if (m.core[i]) core = i;
        float cx = 0, cy = 0, cz = 0;
        if (core >= 0) {
            cx = m.x[core]; cy = m.y[core]; cz = m.z[core];
        } else {
            // Without a core, centre on the mean position.
            for (int i = 0; i < n; i++) { cx += m.x[i]; cy += m.y[i]; cz += m.z[i]; }
            cx /= n; cy /= n; cz /= n;
        }
        float[] reach = new float[n];
        for (int i = 0; i < n; i++) {
            m.x[i] -= cx; m.y[i] -= cy; m.z[i] -= cz;
            reach[i] = (float) Math.sqrt(m.x[i] * m.x[i] + m.y[i] * m.y[i] + m.z[i] * m.z[i]);
        }
        // Scale so the 92nd-percentile distance becomes 1, pulling outliers in to at most 1.25.
        float[] sorted = reach.clone();
        Arrays.sort(sorted);
        float scale = Math.max(0.05f, sorted[(int) (n * 0.92f)]);
        for (int i = 0; i < n; i++) {
            float s = 1f / scale;
            if (reach[i] * s > 1.25f) s = 1.25f / reach[i];
            m.x[i] *= s; m.y[i] *= s; m.z[i] *= s;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
