package kr.co.tk.skt.playdoll.rec;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

public class AudioRecorder {

	private String path;
	private MediaRecorder recorder;

	private static final int START = 1;
	private static final int STOP = 2;
	/**
	 * Starts at 0, which is neither START nor STOP, so the first call of either method runs. A
	 * start that fails leaves STOP.
	 */
	private int mode;

	public AudioRecorder(String file) {
		recorder = new MediaRecorder();
		path = file;
	}

	public void start() {
		// Repeated start calls are ignored until stop is called.
		if (mode != START) {
			mode = START;

			File out_path = new File(path).getParentFile();
			if (!out_path.exists())
				out_path.mkdirs();
			try {
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(path);
				recorder.prepare();
				recorder.start();
			} catch (Exception ex) {
				Log.e("d1", "@@ AudioRec >> exception >> " + ex.toString());
				// Nothing is recording: the recorder is released and stop has nothing left to do.
				recorder.release();
				mode = STOP;
			}
		}
	}

	public void stop() {
		if (mode != STOP) {
			mode = STOP;

			recorder.stop();
			// The recorder is released here and never recreated in this class.
			recorder.release();
		}
	}

	public String getAudioFile(){
		return path;
	}
}
