package android.drm.mobile2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Runs the manager's calls against DCF files built on the fly in a temporary folder. Rights come
 * from an XML rights object, either installed directly or served by a local HTTP server. The tests
 * check the full rights lifecycle, failures on a missing file, browser-based licence acquisition
 * for version 1 files, and silent acquisition for version 2 files, both succeeding and failing.
 */
@RunWith(RobolectricTestRunner.class)
public class OMADRMManagerTest implements DRMConstants {

    private static final byte[] CONTENT = "plain media bytes".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final OMADRMManager drm = OMADRMManager.getInstance();

    @Test
    public void registeredFileGetsRightsAndDecryptsToItsContent() throws Exception {
        // Steps through the lifecycle: register the file, which has no rights at first; install
        // rights for its content id; decrypt; then clear all licences and expect the file to fall
        // back to no rights.
        String path = writeDcf("song.dcf", OMA_DRM_V1, "cid:song@test", "Rights-Issuer: http://ri.invalid/song\r\n");

        assertTrue(drm.addDrmFile(path));
        assertEquals("audio/mpeg", drm.getMimeType(path));
        assertEquals(SISO_DRM_RESULT_VALID_NORIGHTS, drm.hasValidRights(path, DRM_PERMISSION_PLAY));
        assertNull(drm.queryRights(path));

        // installDrmRights is expected to return the content id named in the rights object, which
        // must match the id written into the file.
        assertEquals("cid:song@test", drm.installDrmRights(rightsObject("cid:song@test")));
        assertEquals(SISO_DRM_RESULT_SUCCESS, drm.hasValidRights(path, DRM_PERMISSION_PLAY));
        assertNotNull(drm.queryRights(path));
        assertArrayEquals(CONTENT, drm.getDecryptedContent(path, DRM_PERMISSION_PLAY));

        assertTrue(drm.clearDrmLicenses());
        assertEquals(SISO_DRM_RESULT_VALID_NORIGHTS, drm.hasValidRights(path, DRM_PERMISSION_PLAY));
        assertNull(drm.getDecryptedContent(path, DRM_PERMISSION_PLAY));
    }

    @Test
    public void missingFileAnswersAsEachCallChecks() {
        String missing = new File(tmp.getRoot(), "gone.dcf").getPath();

        // A missing file is expected to raise FileNotFoundException from the calls that open it,
        // but OMADRMException from the rights-issuer and converted-FL queries.
        assertThrows(FileNotFoundException.class, () -> drm.addDrmFile(missing));
        assertThrows(FileNotFoundException.class, () -> drm.getMimeType(missing));
        assertThrows(FileNotFoundException.class, () -> drm.getDecryptedContent(missing, DRM_PERMISSION_PLAY));
        assertThrows(OMADRMException.class, () -> drm.getRightsIssuer(missing));
        assertThrows(OMADRMException.class, () -> drm.isConvertedFL(missing));
    }

    @Test
    public void acquireLicenseOpensRightsIssuerForV1AndRejectsOtherPaths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String path = writeDcf("pic.dcf", OMA_DRM_V1, "cid:pic@test", "Rights-Issuer: http://ri.invalid/pic\r\n");
        DCFHeaderInfo header = drm.getDCFHeaderInfo(path);

        // The version 1 file is not registered here. Acquisition is expected to start a browser
        // view of the Rights-Issuer URL taken from the file's headers.
        assertTrue(drm.acquireLicense(app, path, header));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://ri.invalid/pic", started.getDataString());

        // A path other than the one the header came from, and a null header, are both expected to
        // fail.
        assertThrows(OMADRMException.class, () -> drm.acquireLicense(app, path + ".jpg", header));
        assertThrows(OMADRMException.class, () -> drm.acquireLicense(app, path, null));
    }

    @Test
    public void silentAcquisitionFetchesRightsOverHttp() throws Exception {
        // Port 0 takes a free loopback port. The /ro context answers every request with a rights
        // object for the file's content id.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ro", exchange -> {
            byte[] ro = rightsObject("cid:clip@test");
            exchange.sendResponseHeaders(200, ro.length);
            exchange.getResponseBody().write(ro);
            exchange.close();
        });
        server.start();
        try {
            String path = silentFile("clip.dcf", "cid:clip@test", server.getAddress().getPort());
            assertEquals(SISO_DRM_RESULT_SUCCESS, acquireSilently(path));
            assertEquals(SISO_DRM_RESULT_SUCCESS, drm.hasValidRights(path, DRM_PERMISSION_PLAY));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void silentAcquisitionReportsFailureWhenServerIsUnreachable() throws Exception {
        int port;
        // A port that was free is closed again before use, so nothing is listening there when
        // acquisition tries to connect.
        try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String path = silentFile("tune.dcf", "cid:tune@test", port);
        int result = acquireSilently(path);
        // The test requires that a ROAP result actually arrived and that it is not success, and
        // that the file still has no rights afterwards.
        assertNotEquals("no ROAP result", -1, result);
        assertNotEquals(SISO_DRM_RESULT_SUCCESS, result);
        assertEquals(SISO_DRM_RESULT_VALID_NORIGHTS, drm.hasValidRights(path, DRM_PERMISSION_PLAY));
    }

    /** A registered version 2 file whose Rights-Issuer and Silent URLs are on the local port. */
    private String silentFile(String name, String cid, int port) throws Exception {
        String base = "http://127.0.0.1:" + port;
        String path = writeDcf(name, OMA_DRM_V2, cid, "Rights-Issuer: " + base + "/ri\r\nSilent: on-demand;" + base + "/ro\r\n");
        assertTrue(drm.addDrmFile(path));
        return path;
    }

    /** Acquires the file's licence and waits up to 10 s for the ROAP result; -1 when none came. */
    private int acquireSilently(String path) throws Exception {
        int[] result = {-1};
        drm.setOnRoapListener(new OMADRMManager.OnRoapListener() {
            public boolean onRoapProgress(int progress, int roapType, int totalWork) { return true; }
            public boolean onRoapResult(int roapResult, int roapType) { result[0] = roapResult; return true; }
            public boolean onRoapUserConcent(long reqObj) { return true; }
        });
        try {
            assertTrue(drm.acquireLicense(RuntimeEnvironment.getApplication(), path, drm.getDCFHeaderInfo(path)));
            long end = System.currentTimeMillis() + 10000;
            // Polls every 20 ms for up to 10 s. Idling the main looper on each pass runs any
            // callbacks posted to it, including the ROAP result.
            while (result[0] == -1 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return result[0];
        } finally {
            // The listener is removed even when an assertion fails, so it does not outlive this
            // call.
            drm.setOnRoapListener(null);
        }
    }

    /** A DCF file in the OMA DRM v1 container layout holding CONTENT as audio/mpeg. */
    private String writeDcf(String name, int version, String cid, String headers) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] type = "audio/mpeg".getBytes(StandardCharsets.US_ASCII);
        byte[] uri = cid.getBytes(StandardCharsets.US_ASCII);
        byte[] head = headers.getBytes(StandardCharsets.US_ASCII);
        // Layout: version byte, content type length, content id length, type, id, then the header
        // and data lengths as uintvars, then the headers and the data.
        out.write(version);
        out.write(type.length);
        out.write(uri.length);
        out.write(type);
        out.write(uri);
        uintvar(out, head.length);
        uintvar(out, CONTENT.length);
        out.write(head);
        out.write(CONTENT);
        File file = tmp.newFile(name);
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(out.toByteArray());
        }
        return file.getPath();
    }

    /**
     * Writes a uintvar: 7-bit groups, most significant first, with the high bit set on every byte
     * but the last. Leading zero groups are skipped. For 300: 300 >>> 7 = 2 is written as 0x82,
     * then 300 & 0x7f = 44 as 0x2C. CONTENT's 17 bytes fit in one byte.
     */
    private static void uintvar(ByteArrayOutputStream out, int value) {
        for (int shift = 28; shift > 0; shift -= 7) {
            if (value >>> shift != 0) {
                out.write(0x80 | ((value >>> shift) & 0x7f));
            }
        }
        out.write(value & 0x7f);
    }

    /** An OMA DRM v1 rights object granting play of the content id. */
    private static byte[] rightsObject(String cid) {
        return ("<o-ex:rights xmlns:o-ex=\"http://odrl.net/1.1/ODRL-EX\" xmlns:o-dd=\"http://odrl.net/1.1/ODRL-DD\">"
                + "<o-ex:context><o-dd:version>1.0</o-dd:version></o-ex:context><o-ex:agreement>"
                + "<o-ex:asset><o-ex:context><o-dd:uid>" + cid + "</o-dd:uid></o-ex:context></o-ex:asset>"
                + "<o-ex:permission><o-dd:play/></o-ex:permission></o-ex:agreement></o-ex:rights>")
                .getBytes(StandardCharsets.UTF_8);
    }
}
