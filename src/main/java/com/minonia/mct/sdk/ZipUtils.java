package com.minonia.mct.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Flat zip helpers: entries carry only file names, with no folder structure.
 */
public final class ZipUtils {

  // Entries are stored without compression
  private static final int NO_COMPRESSION_LEVEL = 0;

  /**
   * This API creates a zip archive from an input folder.
   *
   * @param folder    - input document
   * @param zippedDoc - destination zip
   * @return - the number of files in the input folder.
   * @throws IOException - if zip creation fails.
   */
  public static int zipFolder(File folder, File zippedDoc) throws IOException {
    // listFiles returns null for a non-directory or on I/O error; in that case, or when the folder
    // is empty, no zip is made and 0 is returned.
    File[] files = folder.listFiles();
    int filesInDoc = 0;
    if (files != null && files.length > 0) {
      // The count is all listed entries, so the archive's own name, which is never written, is
      // still counted.
      filesInDoc = files.length;
      FileInputStream fis;
      ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zippedDoc));
      zos.setLevel(NO_COMPRESSION_LEVEL);
      for (File file : files) {
        // Skips the output archive when it lies inside the folder, to avoid zipping itself.
        if (file.getName().equals(zippedDoc.getName()))
          continue;
        ZipEntry entry = new ZipEntry(file.getName());
        zos.putNextEntry(entry);
        fis = new FileInputStream(file);
        try {
          IOUtils.copy(fis, zos);
        } finally {
          fis.close();
        }
        zos.closeEntry();
      }
      zos.flush();
      zos.close();
    }
    return filesInDoc;
  }

  /**
   * This API unpacks a zip archive into file system.
   *
   * @param zip      - zipped document
   * @param unpacked - destination folder
   * @throws IOException - if the unpack fails, encounters a zip exception.
   */
  public static void unzip(File zip, File unpacked) throws IOException {
    // Creates the destination folder if absent; entries are read in order until getNextEntry
    // returns null.
    ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zip));
    if (!unpacked.exists())
      unpacked.mkdirs();
    ZipEntry zipEntry;
    do {
      zipEntry = zipInputStream.getNextEntry();
      if (zipEntry != null)
        unZip(zipInputStream, unpacked, zipEntry);
    } while (zipEntry != null);
    zipInputStream.close();

  }

  private static void unZip(ZipInputStream zipIs, File unpacked, ZipEntry entry) throws IOException {

    // Get Extracted File full path, (ex: /mnt/sdcard/photo_1.jpg, /mnt/sdcard/text.doc)
    File extractedFile = new File(unpacked.getAbsolutePath() + File.separator + new File(entry.getName()).getName());
    // Creating new FileOutputStream Object for extractedFile
    FileOutputStream fos = new FileOutputStream(extractedFile);
    byte[] buffer = new byte[4096];
    int read = 0;

    // A read of 0 or -1 ends the copy of this entry.
    while ((read = zipIs.read(buffer)) > 0) {
      fos.write(buffer, 0, read);
    }
    fos.flush();
    fos.close();
  }

}
