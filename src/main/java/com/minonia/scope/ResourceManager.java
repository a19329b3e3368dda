package com.minonia.scope;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceManager {

	private String m_strSrcDir = "";
	private Context m_context = null;

	public ResourceManager(final String strDir, final Context context) {
		m_strSrcDir = strDir;
		m_context = context;
	}

	/**
	 * An asset path with no child entries is treated as a file and copied. An existing destination
	 * file is left as it is. Note that the copy goes under m_strSrcDir, while the directory is
	 * created under the app files directory.
	 */
	public void transferFilesToFS(final String strDir, final String[] files)
			throws IOException {
		for (int i = 0; i < files.length; i++) {

			String assetPath = strDir + "/" + files[i];
			String[] children = m_context.getAssets().list(assetPath);

			if (children.length <= 0) {
				InputStream is = m_context.getAssets().open(assetPath);

				File srcDir = new File(m_context.getFileStreamPath(""), strDir);
				if (!srcDir.exists()) {
					srcDir.mkdirs();
				}

				String destPath = String.format("%s/%s", m_strSrcDir, assetPath);
				File destFile = new File(destPath);

				if (!destFile.exists()) {
					OutputStream fos = new FileOutputStream(destFile);
					byte[] buffer = new byte[65535];
					int len;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					fos.close();
				}
				is.close();
			}
		}
	}

	/**
	 * Recurses through every listed entry. Entries that are files list as empty and add nothing
	 * more. The depth value is passed along but never checked.
	 */
	public void parseFiles(final String strDir, final int depth)
			throws IOException {
		String[] filesToTransfer = m_context.getAssets().list(strDir);
		if (filesToTransfer != null) {
			transferFilesToFS(strDir, filesToTransfer);
			for (int i = 0; i < filesToTransfer.length; i++) {
				parseFiles(strDir + "/" + filesToTransfer[i], depth + 1);
			}
		}
	}

	/**
	 * The whole copy is skipped once the root folder exists under the app files directory, so
	 * changed assets are not copied again.
	 */
	public void CopyResources(final String strRootName, final int depth) {
		try {
			File srcDirTest = new File(m_context.getFileStreamPath(""),
					strRootName);
			if (!srcDirTest.exists()) {
				parseFiles(strRootName, depth);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
