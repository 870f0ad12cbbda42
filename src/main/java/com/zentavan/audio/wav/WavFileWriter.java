package com.zentavan.audio.wav;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import lombok.SneakyThrows;

/**
 * Writes PCM audio to a WAV file. The header is written first with zeroed size fields, and close()
 * fills them in from the number of bytes written.
 */
public class WavFileWriter implements AudioFileWriter {
	private RandomAccessFile file;
    private int dataSize = 0;
    private String filePath;

    // Wav audio format requires these parameters
    private int sampleRate; // 8000, 16000, 44100 etc
    private short bitsPerSample; // 8, 16, 32 etc
    private int byteRateFactor; // x2 for stereo
    private short channelCount; // 1 for mono, 2 for stereo

    public WavFileWriter(
			int sampleRate,
            short bitsPerSample,
			int byteRateFactor,
            short channelCount) {
    	super();
	    this.sampleRate = sampleRate;
	    this.bitsPerSample = bitsPerSample;
	    this.byteRateFactor = byteRateFactor;
	    this.channelCount = channelCount;
	}

	@Override
	public void open(String filePath, boolean append) throws IOException {
        this.filePath = filePath;
        file = null;
        try {
        	// Mode "rw" creates a missing file and keeps existing bytes, so a fresh (non-append)
        	// recording relies on writeWavHeader to truncate.
        	file = new RandomAccessFile(filePath, "rw");
		    if (append) {
			    // read data size
			    readDataSize(file);
			    // go to end of file
			    file.seek(file.length());
		    } else {
			    writeWavHeader(file);
			    dataSize = 0;
		    }
	    } catch (FileNotFoundException e) {
	        Log.e("ERROR", "Cant open file: ", e);
        } catch (IOException ioe) {
	        // A short file or a failed header write: the file is closed, so no later write lands
	        // at a wrong position, and the caller learns of it.
	        file.close();
	        file = null;
	        throw ioe;
        }
    }

    @Override
    @SneakyThrows
    public void close() {
	    // The file is null after a failed open or an earlier close, so a second close() does
	    // nothing.
	    if (file != null) {
	        finalizeHeader(file);
		    file.close();
		    file = null;
	    }
    }

	@Override
	@SneakyThrows
	public void write(byte[] data, int offset, int length) {
		if (file != null) {
			file.write(data, offset, length);
			dataSize += length;
		}
	}

    @SneakyThrows
    private void writeWavHeader(RandomAccessFile file) {
		// Truncating first stops bytes from an older, longer file surviving behind the new header.
		file.setLength(0);
		file.writeBytes("RIFF");
		file.writeInt(0); // will be overwritten on finalize
		file.writeBytes("WAVE");
		file.writeBytes("fmt ");
		// RandomAccessFile writes big-endian but WAV numbers are little-endian, so every numeric
		// field is byte-reversed; the tags are plain ASCII.
		file.writeInt(Integer.reverseBytes(16)); // Subchunk1Size (16 for PCM)
		file.writeShort(Short.reverseBytes((short) 1)); // AudioFormat (1 - PCM)
		file.writeShort(Short.reverseBytes(channelCount)); // NumChannels (1 for mono, 2 for stereo)
		file.writeInt(Integer.reverseBytes(sampleRate)); // SampleRate - samples per second
		// Example: 44100 Hz, 16 bits and factor 2 give 44100*16*2/8 = 176400 bytes per second.
		file.writeInt(Integer.reverseBytes(sampleRate * bitsPerSample * byteRateFactor / 8)); // ByteRate
		// Example: 2 channels of 16 bits give 4 bytes per sample frame.
		file.writeShort(Short.reverseBytes((short) (channelCount * bitsPerSample / 8))); // BlockAlign
		file.writeShort(Short.reverseBytes(bitsPerSample)); // BitsPerSample
		// The header is 44 bytes, so the data size field sits at offset 40 and samples start at
		// 44.
		file.writeBytes("data");
		file.writeInt(0); // will be overwritten on finalize
    }

    /**
     * Reads the dataSize field from the WAV header
     */
    @SneakyThrows
    public int readDataSize(RandomAccessFile rf) {
		rf.seek(4); // to WAV ChunkSize
		int chunkSize = Integer.reverseBytes(rf.readInt());
		// ChunkSize counts the 36 header bytes after its own field plus the data. Example: a
		// stored 1036 means 1000 data bytes.
		dataSize = chunkSize - 36;
		return dataSize;
    }

    /**
     * Rewrite the missing size fields in the wav header
     */
    @SneakyThrows
    private void finalizeHeader(RandomAccessFile rf) {
		rf.seek(4); // to WAV ChunkSize
		rf.writeInt(Integer.reverseBytes(36 + dataSize));
		rf.seek(40); // to WAV Subchunk2Size
		rf.writeInt(Integer.reverseBytes(dataSize));
    }
}
