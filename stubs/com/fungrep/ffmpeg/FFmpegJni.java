// Stand-in for the native ffmpeg encoder: appends the raw audio (stream 1) and video (stream 2)
// buffers it is handed to the output file, and keeps the running time of each stream.
package com.fungrep.ffmpeg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FFmpegJni {
	private File out;
	private int fps, sampleRate, channels;
	private long videoFrames, audioBytes;

	public void init(String name, int codec, int w, int h, int fps, int vBitRate, int pixFmt,
			int lineSize, int bufSize, int sampleRate, int channels, int aBitRate, int aFmt) {
		this.fps = fps;
		this.sampleRate = sampleRate;
		this.channels = channels;
		out = new File(name);
		out.getAbsoluteFile().getParentFile().mkdirs();
		write(new byte[0], false);
	}

	// 160 샘플 = 8000Hz 에서 20ms
	public int getAudioFrameSize() {
		return 160;
	}

	// 초 단위 진행 시간 (오디오는 16비트 PCM 기준)
	public double getPts(int stream) {
		return stream == 1 ? (double) audioBytes / (2 * channels) / sampleRate : (double) videoFrames / fps;
	}

	public void encode(int stream, byte[] data) {
		write(data, true);
		if (stream == 1)
			audioBytes += data.length;
		else
			videoFrames++;
	}

	private void write(byte[] data, boolean append) {
		try (FileOutputStream os = new FileOutputStream(out, append)) {
			os.write(data);
		} catch (IOException e) {
			android.util.Log.e("FFmpegJni", e.toString());
		}
	}
}
