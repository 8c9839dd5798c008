/*
 * Packs a list of files into one zip archive. The constructor stores the input paths and the
 * output path; MakeZip copies each file in 2048-byte chunks into an entry named by its base name
 * only, and returns true only when every input was written.
 */
package com.selsavan.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * @purpose: ZipFiles m_inputfiles[filestobezipped] m_outputzipFile-returns
 *           true or false
 * 
 */
public class ZipFiles {

	private String[] m_inputfiles;
	private String m_outputzipFile;
	private static final int BUFFER = 2048;

	public ZipFiles(String[] inputfiles, String outputzipFile) {
		this.m_inputfiles = inputfiles;
		this.m_outputzipFile = outputzipFile;
	}

	public boolean MakeZip() {
		boolean bRet = false;
		FileOutputStream fos;
		ZipOutputStream zos = null;
		int zippedcount = 0;

		if (m_inputfiles != null && m_inputfiles.length > 0
				&& m_outputzipFile.length() > 0) {
			try {
				fos = new FileOutputStream(m_outputzipFile);
				zos = new ZipOutputStream(
						new BufferedOutputStream(fos));
				if (zos != null) {
					for (int i = 0; i < m_inputfiles.length; i++) {
						byte[] bytes = new byte[BUFFER];
						// Opened outside the inner try, so a missing input jumps to the outer
						// catch: the remaining files are skipped and the result is false.
						FileInputStream fis = new FileInputStream(
								m_inputfiles[i]);
						BufferedInputStream bis = new BufferedInputStream(fis,
								BUFFER);
						File theFile = new File(m_inputfiles[i]);
						// Directories are dropped from the name; two inputs with the same base
						// name make putNextEntry throw, that file goes uncounted, and the result
						// is false.
						ZipEntry entry = new ZipEntry(theFile.getName());
						try {
							zos.putNextEntry(entry);
							for (int ich; (ich = bis.read(bytes, 0, BUFFER)) != -1;) {
								zos.write(bytes, 0, ich);
							}
							zos.closeEntry();
							bis.close();
							fis.close();
							zippedcount++;
						} catch (IOException e) {
							e.printStackTrace();
							try {
								bis.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (zos != null) {
					try {
						zos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Example: three inputs with two written gives 2 != 3, so false. An empty list
				// never reaches here and also returns false.
				if (m_inputfiles.length == zippedcount)
					bRet = true;
			}

		}
		return bRet;

	}
}
