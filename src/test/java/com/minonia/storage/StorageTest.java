package com.minonia.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.minonia.storage.content.LocalFileContentInfo;
import com.minonia.storage.exceptions.LocalFileException;
import com.minonia.storage.exceptions.NoSpaceLeftException;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.factory.impl.CustomFileInputStreamFactoryImpl;
import com.minonia.storage.factory.impl.FileFactoryImpl;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.factory.impl.RandomAccessFileFactoryImpl;
import com.minonia.storage.factory.impl.StatFsFactoryImpl;
import com.minonia.storage.file.LocalFileStatus;
import com.minonia.storage.file.manager.LocalFileManagerImpl;
import com.minonia.storage.io.StreamInputCollection;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.storage.io.StreamRandomAccessCollection;
import com.minonia.storage.util.Environment;
import com.minonia.util.LogImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Storage detection, files written and read through DataStorage and LocalFileManagerImpl, built
 * as SyncDriveModule builds them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageTest {

    private static final String RW = "test";
    private Context mContext;
    private Storage mStorage;
    private DataStorage mDataStorage;
    private File mPrimary;
    private LocalFileManagerImpl mManager;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        mPrimary = android.os.Environment.getExternalStorageDirectory();
        mPrimary.mkdirs();
        LogImpl log = new LogImpl();
        FileFactory fileFactory = new FileFactoryImpl();
        HandsetStorageHandler handler = new HandsetStorageHandler(log, mContext, true, fileFactory, new Environment());
        mStorage = new Storage(log, handler);
        mDataStorage = new DataStorage(log, mContext, mStorage, new StatFsFactoryImpl(), fileFactory,
                new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                new CustomFileInputStreamFactoryImpl(new StreamInputCollection()),
                "clientconfig", "carrier", "sncconfig");
        mediaEvent(Intent.ACTION_MEDIA_SCANNER_FINISHED, mPrimary);
    }

    private void mediaEvent(String action, File dir) {
        mContext.sendBroadcast(new Intent(action, Uri.fromFile(dir)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sdCardComesAndGoes() throws IOException {
        assertFalse(mStorage.supportsPhoneStorage(RW, HandsetStorageDetectionReason.READ_ONLY_ACCESS));
        assertEquals(mPrimary, mStorage.getExternalStorageRoot(RW, HandsetStorageDetectionReason.READ_ONLY_ACCESS));
        assertTrue(mDataStorage.isExternalStorageConnected(RW, HandsetStorageDetectionReason.READ_WRITE_ACCESS));

        File card = Files.createTempDirectory("sdcard").toFile();
        StorageVolume volume = new StorageVolume("sd", card, card, "SD card", false, true, false, true, false,
                0L, android.os.Process.myUserHandle(), null, null, android.os.Environment.MEDIA_MOUNTED);
        shadowOf(mContext.getSystemService(StorageManager.class)).addStorageVolume(volume);
        // Detection runs again only after a media event.
        assertEquals(mPrimary, mStorage.getExternalStorageRoot(RW, HandsetStorageDetectionReason.READ_ONLY_ACCESS));
        mediaEvent(Intent.ACTION_MEDIA_MOUNTED, card);

        assertTrue(mStorage.supportsPhoneStorage(RW, HandsetStorageDetectionReason.READ_ONLY_ACCESS));
        assertEquals(card.getAbsolutePath(), mStorage.getExternalStorageRootAbsPath(RW, HandsetStorageDetectionReason.READ_WRITE_ACCESS));
        assertEquals(mPrimary, mStorage.getPhoneStorageRoot(RW, HandsetStorageDetectionReason.READ_ONLY_ACCESS));

        shadowOf(mContext.getSystemService(StorageManager.class)).resetStorageVolumeList();
        mediaEvent(Intent.ACTION_MEDIA_EJECT, card);
        assertFalse(mStorage.supportsPhoneStorage(RW, HandsetStorageDetectionReason.READ_ONLY_ACCESS));
        assertEquals(mPrimary, mStorage.getExternalStorageRoot(RW, HandsetStorageDetectionReason.READ_ONLY_ACCESS));
    }

    @Test
    public void fileWrittenAndReadBackThroughFactories() throws IOException {
        File file = mDataStorage.generateFile(RW, "note.txt", DataStorage.FolderType.OTHER, true, "MyModule");
        assertEquals(new File(mPrimary, "MyModule/note.txt").getAbsolutePath(), file.getAbsolutePath());
        OutputStream out = mDataStorage.getFileOutputStream(file.getAbsolutePath());
        out.write("hello".getBytes("UTF-8"));
        out.close();
        InputStream in = mDataStorage.getFileInputStream(file.getAbsolutePath());
        byte[] buffer = new byte[16];
        assertEquals(5, in.read(buffer));
        in.close();
        assertEquals("hello", new String(buffer, 0, 5, "UTF-8"));
        try {
            mDataStorage.getFileInputStream(new File(mPrimary, "missing.txt").getAbsolutePath());
            fail("missing file must not open");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void journalFolderIsApartFromTheThumbnails() {
        assertNotEquals(mDataStorage.getThumbnailsFolder(), mDataStorage.getJournalFolder());
    }

    @Test
    public void noSpaceLeft() throws IOException {
        String root = mPrimary.getAbsolutePath();
        ShadowStatFs.registerStats(root, 1000, 100, 100);
        long free = 100L * 4096;
        assertFalse(mDataStorage.chooseStorageWithAvailableSpace(RW, HandsetStorageDetectionReason.READ_WRITE_ACCESS, free));
        assertTrue(mDataStorage.chooseStorageWithAvailableSpace(RW, HandsetStorageDetectionReason.READ_WRITE_ACCESS, free - 1));
        assertTrue(mDataStorage.isExternalStorageLocked());

        // A folder that can't be made (a file stands in its way) on the only storage.
        assertTrue(new File(mPrimary, "blocked").createNewFile());
        try {
            mDataStorage.generateFile(RW, "x.bin", DataStorage.FolderType.OTHER, true, "blocked");
            fail("no storage can hold the file");
        } catch (NoSpaceLeftException expected) {
        }
    }

    @Test
    public void localFileManagerResumesAfterBrokenStream() throws IOException {
        final byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        LocalFileManagerImpl manager = new LocalFileManagerImpl(new LogImpl(), mStorage, mDataStorage,
                new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                new RandomAccessFileFactoryImpl(new StreamRandomAccessCollection()), false);
        // The connection drops after 40000 bytes.
        InputStream broken = new ByteArrayInputStream(data, 0, 40000) {
            @Override
            public int read(byte[] b) throws IOException {
                if (available() == 0) {
                    throw new IOException("connection reset");
                }
                return super.read(b);
            }
        };
        LocalFileStatus status = new LocalFileStatus();
        File[] out = new File[1];
        try {
            manager.saveFile(false, status, new LocalFileContentInfo("big.bin", data.length, false, broken, null),
                    DataStorage.FolderType.OTHER, null, out, "Downloads");
            fail("a broken stream must fail the save");
        } catch (LocalFileException expected) {
        }
        assertEquals(40000, manager.getSum());

        InputStream rest = new ByteArrayInputStream(data, 40000, data.length - 40000);
        String path = manager.saveFile(false, status, new LocalFileContentInfo("big.bin", data.length, false, rest, null),
                DataStorage.FolderType.OTHER, null, out, "Downloads");
        assertEquals(0, manager.getSum());
        assertEquals(data.length, status.getBytesTransferred());
        assertTrue(manager.fileExists(path, data.length));
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void resumedDownloadGoesOnWhileAnotherThreadWaitsOnTheManager() throws Exception {
        File[] out = new File[1];
        Thread download = pausedDownloadBesideAWaiter(out);
        mManager.resumeDownload();
        download.join(5000);
        assertFalse("the resumed download stays blocked", download.isAlive());
        assertEquals(70000, out[0].length());
    }

    @Test
    public void cancelledDownloadEndsWhileAnotherThreadWaitsOnTheManager() throws Exception {
        File[] out = new File[1];
        Thread download = pausedDownloadBesideAWaiter(out);
        mManager.cancelDownload();
        download.join(5000);
        assertFalse("the cancelled download stays blocked", download.isAlive());
        assertNull(out[0]);
    }

    /** A download paused after its first buffer, while another thread waits on the same manager. */
    private Thread pausedDownloadBesideAWaiter(final File[] out) throws InterruptedException {
        mManager = new LocalFileManagerImpl(new LogImpl(), mStorage, mDataStorage,
                new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                new RandomAccessFileFactoryImpl(new StreamRandomAccessCollection()), false);
        Thread waiter = new Thread(mManager::waitUntilNotified);
        Thread download = new Thread(() -> mManager.saveFile(false, new LocalFileStatus(),
                new LocalFileContentInfo("paused.bin", 70000, false, new ByteArrayInputStream(new byte[70000]), null),
                DataStorage.FolderType.OTHER, null, out, "Downloads"));
        mManager.pauseDownload();
        for (Thread thread : new Thread[]{waiter, download}) {
            thread.setDaemon(true);
            thread.start();
            while (thread.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        return download;
    }
}
