/*
 * Tests ContributionManager on a fresh Lexicon named "Test Dictionary" inside a plain Robolectric
 * application. A shared helper saves a new-word contribution with a three-byte photo in the
 * manager's media folder. The tests then check three paths: packing pending contributions into a
 * zip with an envelope and their media, then marking them sent; deleting one, which drops its
 * photo while unused media cleanup removes drafts; and uploading that package to a local HTTP
 * server, which also marks it sent. The upload is asynchronous and reported through static
 * listeners, so its test polls the manager's uploading flag.
 */
package org.renvaren.app.android.dictionary.contribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.renvaren.app.lib.dictionary.contribution.Contribution;
import org.renvaren.app.lib.dictionary.contribution.ContributionEnvelope;
import org.renvaren.app.lib.dictionary.contribution.ContributionJson;
import org.renvaren.app.lib.dictionary.contribution.ContributionType;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/** Contributions kept on the device, then shared as a package or uploaded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContributionManagerTest {
    /**
     * Built again for each test by setUp.
     */
    private ContributionManager mManager;

    @Before
    public void setUp() {
        Lexicon lexicon = new Lexicon();
        lexicon.setAppName("Test Dictionary");
        mManager = new ContributionManager(RuntimeEnvironment.getApplication(), lexicon);
    }

    private Contribution addWordWithPhoto(String word) throws IOException {
        Contribution contribution = new Contribution(ContributionType.NEW_WORD);
        contribution.setWord(word);
        contribution.setText("meaning of " + word);
        // The photo's name comes from the contribution's id, and the file is written through
        // getMediaFile before the contribution is added, so it is present when the manager records
        // it.
        String photo = ContributionManager.getPhotoFilename(contribution.getId());
        try (FileOutputStream out = new FileOutputStream(mManager.getMediaFile(photo))) {
            out.write(new byte[] {1, 2, 3});
        }
        contribution.setPhotoFilename(photo);
        // addContribution returns true when the contribution was saved.
        assertTrue(mManager.addContribution(contribution));
        return contribution;
    }

    @Test
    public void savedContributionIsSharedAsPackageAndMarkedSent() throws IOException {
        Contribution contribution = addWordWithPhoto("kapa");
        assertEquals(1, mManager.getPendingCount());

        // getNextBatch picks from the pending contributions, here the single one just added.
        List<Contribution> batch = mManager.getNextBatch(mManager.getContributions().getPending());
        File zipFile = mManager.buildPackage(batch);
        assertNotNull(zipFile);
        try (ZipFile zip = new ZipFile(zipFile)) {
            ContributionEnvelope envelope = ContributionJson.readEnvelope(readEntry(zip, ContributionJson.ENVELOPE_FILENAME));
            assertEquals("Test Dictionary", envelope.getAppName());
            assertEquals("kapa", envelope.getContributions().get(0).getWord());
            // A media file is stored in the package under the path getMediaPath gives for its
            // filename.
            assertNotNull(zip.getEntry(ContributionJson.getMediaPath(contribution.getPhotoFilename())));
        }

        // Marking the id sent moves it from pending to sent: pending goes from 1 to 0, sent from 0
        // to 1.
        mManager.markSent(Collections.singletonList(contribution.getId()));
        assertEquals(0, mManager.getPendingCount());
        assertEquals(1, mManager.getContributions().getSent().size());
    }

    @Test
    public void deletingContributionRemovesItsMediaAndUnusedDraftsGo() throws IOException {
        Contribution kept = addWordWithPhoto("kapa");
        Contribution deleted = addWordWithPhoto("tolo");
        // A draft recording that no contribution refers to.
        File draft = mManager.getMediaFile("draft-1234.m4a");
        assertTrue(draft.createNewFile());

        mManager.deleteContribution(deleted.getId());
        // After the deletion only kept's photo is still referred to, so cleanup removes the draft
        // and keeps that photo.
        mManager.deleteUnusedMediaFiles();

        assertFalse(mManager.getMediaFile(deleted.getPhotoFilename()).exists());
        assertFalse(draft.exists());
        assertTrue(mManager.getMediaFile(kept.getPhotoFilename()).exists());
        assertEquals(1, mManager.getContributions().size());
    }

    @Test
    public void uploadPostsPackageToServerAndMarksSent() throws Exception {
        addWordWithPhoto("kapa");
        List<byte[]> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each request body and answers 200 with a length of -1, which sends no response
        // body.
        server.createContext("/upload", exchange -> {
            received.add(readAll(exchange.getRequestBody()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        final boolean[] result = {false};
        // The listener list is static, so the listener is removed in finally so it does not
        // outlive this test.
        ContributionManager.UploadListener listener = success -> result[0] = success;
        ContributionManager.addUploadListener(listener);
        try {
            // startUpload returns true when an upload was begun; it goes on in the background.
            assertTrue(mManager.startUpload("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            long end = System.currentTimeMillis() + 10000;
            // Polls until the upload ends or ten seconds pass, idling the main looper each round
            // so the listener callback can run.
            while (ContributionManager.isUploading() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            ContributionManager.removeUploadListener(listener);
            server.stop(0);
        }

        assertTrue(result[0]);
        assertEquals(1, received.size());
        assertTrue(zipHolds(received.get(0), ContributionJson.ENVELOPE_FILENAME));
        assertEquals(0, mManager.getPendingCount());
    }

    private static String readEntry(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    /**
     * Scans the zip's entries in order and returns true at the first one with the exact name.
     */
    private static boolean zipHolds(byte[] bytes, String name) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at end of stream, which ends the loop; the bytes are gathered in order
        // in 8192-byte chunks.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
