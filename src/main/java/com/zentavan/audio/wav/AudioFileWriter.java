package com.zentavan.audio.wav;

import java.io.IOException;

/**
 * An audio file that is opened (fresh or for appending), written in blocks of bytes and closed.
 */
public interface AudioFileWriter {
	void open(String path, boolean append) throws IOException;

	void close() throws IOException;

	void write(byte[] data, int offset, int length) throws IOException;
}
