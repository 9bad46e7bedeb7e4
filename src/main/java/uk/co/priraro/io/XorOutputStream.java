package uk.co.priraro.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file output stream that stores every byte offset by 128. Applying it twice gives the original
 * bytes back, so the same stream encodes files into the library and decodes them out of it.
 */
public class XorOutputStream extends FileOutputStream {

	public XorOutputStream(File file) throws FileNotFoundException {
		super(file);
	}

	@Override
	public void write(int b) throws IOException {
		super.write(b + 128);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		byte[] shifted = new byte[count];
		for (int i = 0; i < count; i++) {
			shifted[i] = (byte) (buffer[offset + i] + 128);
		}
		super.write(shifted, 0, count);
	}
}
