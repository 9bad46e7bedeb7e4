/*
 * Streams one entry of a zip archive into the pipe a ContentProvider hands out, so the reader gets
 * the entry's bytes without it being extracted to disk. The entry path and password come from the
 * opts bundle under FILE_PATH_KEY and PASSWORD_KEY.
 */
package com.priraro.io;

import android.content.ContentProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import uk.co.priraro.util.Log;

public class EcoPipeDataWriter implements ContentProvider.PipeDataWriter<ZipFile> {
	public static final String FILE_PATH_KEY = "file";
	public static final String PASSWORD_KEY = "password";

	@Override
	public void writeDataToPipe(ParcelFileDescriptor output, final Uri uri, String mimeType, Bundle opts, ZipFile zipFile) {
		String password = opts.getString (PASSWORD_KEY);
		String filePath = opts.getString (FILE_PATH_KEY);
		
		byte[] buffer = new byte[8192];
		final FileOutputStream fout = new FileOutputStream(output.getFileDescriptor());

		try {
			// The password is set only for archives that report encryption; for plain archives it
			// goes unused.
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(password);
			}

			FileHeader file = zipFile.getFileHeader(filePath);

			// The entry header is logged only when info logging is on, including the null-header
			// message.
			if (Log.FileManager.infoLoggingEnabled ()) {
				if (file == null)
				{
					Log.FileManager.e("file header is null");
				}
				else
				{
					Log.FileManager.i("opening file : " + file.getFileName() + " as encrypted: " + file.isEncrypted() + " and size " + file.getUncompressedSize());
				}
			}

			InputStream is = zipFile.getInputStream(file);
			int n;

			try {
				// Copies in 8192-byte chunks until read returns -1; a zero-length read keeps the
				// loop going.
				while ((n = is.read(buffer)) >= 0) {
					fout.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}

		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
