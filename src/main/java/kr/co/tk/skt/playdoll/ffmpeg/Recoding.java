/*
 * Captures the root view as RGB_565 frames and microphone PCM, and feeds both to FFmpegJni for
 * encoding. The constructor configures the encoder, init(View) sizes the buffers and sets up
 * AudioRecord, and start() creates the queues and launches the threads. imgThread posts VIDEO
 * messages to h, whose GetViewCapture adds a frame to videoQueue. readData adds PCM chunks to
 * audioQueue, and videoencoding polls both queues, calling ffmpeg.encode with 1 for audio and 2
 * for video. The volatile bRunning flag, cleared by stop(), ends the capture loop and lets the
 * encoder exit once videoQueue is empty.
 */
package kr.co.tk.skt.playdoll.ffmpeg;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.fungrep.ffmpeg.FFmpegJni;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Recoding implements OnRecordPositionUpdateListener {	
	/**
	 * Message codes sent to h: VIDEO asks for a screen capture, and AUDIO is sent by start() and
	 * by the periodic AudioRecord notification.
	 */
	private final int VIDEO = 2000;
	private final int AUDIO = 1000;
	
	private FFmpegJni ffmpeg;
	
	private int  width = 480;
    private int height = 320;
    /**
     * Sets both the capture period and the encoder's idle sleep: 1000/3 gives 333 ms with integer
     * division.
     */
    private int  frameRate = 3;
	private int  videoBitRate = 400000;
	private int  pixelFormat = 44;
    private int  sampleRate = 8000;
    private int  channel = 1;
    private int  audioBitRate = 12200;
    	
    private double audioPts = 0.0;      	
    private double videoPts = 0.0;
    
    private int  	audioFrameSize = 0;
    private int  	frameDuration = 0;    
    private int  	frameIndex = 0;
    /**
     * Counts AudioRecord reads in readData; more than 400 reads ends the run.
     */
    private int  	count = 0;
    
    private float tn = 0, tincr  = (float) (2 * Math.PI * 110.0 / sampleRate), tincr2 = (float) (2 * Math.PI * 110.0 / sampleRate / sampleRate);
    
    private int audioBufSize;
    private byte[] audioBuf;      

    private ByteBuffer videoBuf;
	private FileOutputStream file;
	
	private int audioMinBufSize;
	private AudioRecord audioRecord;	
	private int audioChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int audioFormat        = AudioFormat.ENCODING_PCM_16BIT;	
	
    Calendar startTime;
	Calendar endTime;
	// Read by the capture and encoding threads.
	volatile boolean bRunning = false;
	
	View rootView;
	Bitmap Tempimg;	
	Timer videoCaptureTimer;
	
	/**
	 * Created fresh in start(). They are written by capture code and polled by the videoencoding
	 * thread, so they are concurrent queues.
	 */
	Queue <ByteBuffer> audioQueue;
	Queue <ByteBuffer> videoQueue;
	
    boolean enableAudio = true;
    boolean enableVideo = true;
    
    /**
     * Each pass encodes at most one queued audio buffer and one video buffer. It sleeps one frame
     * period only when videoQueue is empty, so a backlog is drained without pausing. Exit depends
     * on videoQueue alone: once it is empty and bRunning is false, the end time is recorded and
     * the loop breaks.
     */
    Thread videoencoding = new Thread(new Runnable() {
		@Override
		public void run() {			
			Log.d("d2", "@@ videoencoding >> run");
			do
			{
				Log.d("d2", "@@ videoencoding >> 1111 :: "+ffmpeg.getPts(1)+":"+ffmpeg.getPts(2) );
				
				if(enableAudio)	{
					Log.d("d2", "@@ videoencoding >> audioQueue :: "+ audioQueue.size());					
					if(audioQueue.size() > 0 ) {				
						ByteBuffer aBuf 	= audioQueue.poll();
						if(aBuf != null){
							// array() hands over the whole backing array; readData sizes each
							// buffer to exactly the bytes read, so no stale tail is sent.
							ffmpeg.encode(1, aBuf.array());		
						}
					}					
				}
				
				Log.d("d2", "@@ videoencoding >> videoQueue :: "+ videoQueue.size() );				
				if(enableVideo && videoQueue.size() > 0){					
					ByteBuffer vBuf 	= videoQueue.poll();
					if(vBuf != null){
						ffmpeg.encode(2, vBuf.array());						
					}
				}
				
				if( videoQueue.size()== 0 ){
					if(!bRunning){
						endTime = Calendar.getInstance();
						Log.d("d2", "Encode end:"+ endTime.get(Calendar.MINUTE) + ":" + endTime.get(Calendar.SECOND));
						break;
					}
					else{
						try{
							Thread.sleep(1000/frameRate);
						}catch (Exception e) {
							Log.d("d2", "Thread.sleep:"+ e.toString());
						}						
					}					
				}				
				
			}while(true);
		}
	});		
    
    /**
     * Does no capturing itself: it only posts VIDEO to h every frame period, so GetViewCapture
     * runs on the thread whose Looper h is bound to.
     */
    Thread imgThread = new Thread(new Runnable() {
		@Override
		public void run() {			
			Log.d("d2", "@ imgThread >>  start");
			while(true)
			{
				Log.d("d2", "@ imgThread >>  start >> while(true)");
				if(!bRunning) break;
							
				Message m =  Message.obtain();
				m.what = VIDEO;
				h.sendMessage(m);
				try{
					Thread.sleep(1000/frameRate);
				}catch (Exception e) {
					Log.d("d2", "@ imgThread.sleep Exception");
				}
			}
		}
	});
    
    /**
     * Created with no Looper argument, so its messages run on the thread that constructs this
     * object.
     */
    Handler h = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == VIDEO)
			{
				if( !GetViewCapture())
					Log.d("d2", "@@ GetViewCapture() VIDEO == false");
			}
			else if(msg.what == AUDIO)
			{
				Log.d("d2", "@@ GetViewCapture() AUDIO :: readData()");	
			}				
		}    	
    };
    
    /**
     * Starts FFmpegJni with the output name and the field values above. This must come before
     * init(View), which asks the encoder for its audio frame size.
     */
    public Recoding(String name){    	
    	ffmpeg = new FFmpegJni();
    	ffmpeg.init(name, 13, width, height, frameRate, videoBitRate, pixelFormat,
    			width*2, 73728, sampleRate, channel, audioBitRate,
    			2 );     	
    }
    		
    public void init(View v)
    {
		if(enableVideo)
			videoBuf = ByteBuffer.allocate(width * height * 4);
    	
		if(enableAudio)
		{
			audioFrameSize 	= ffmpeg.getAudioFrameSize();
			
			// Worked example: a frame size of 160 with one channel gives a 160-byte buffer and a
			// frameDuration of 160*1000/8000 = 20 ms. When the size is 0, none of these is set and
			// audioBuf stays null.
			if(audioFrameSize != 0){
				audioBufSize 	= audioFrameSize * channel;
		    	audioBuf 		= new byte[audioBufSize];
		    	frameDuration 	= (audioFrameSize * 1000 ) / sampleRate;
			}    	
			
			audioMinBufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			Log.d("d2", "audioMinBufSize:" + audioMinBufSize);
			
	    	// The buffer is ten times the platform minimum. The notification period of
	    	// audioFrameSize frames makes onPeriodicNotification fire once every audioFrameSize
	    	// recorded frames.
	    	audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, audioChannelConfig, audioFormat, audioMinBufSize * 10);	    	
	    	audioRecord.setPositionNotificationPeriod(audioFrameSize);
	    	audioRecord.setRecordPositionUpdateListener(this);
	    	Log.d("d2", "audioRecord:" + audioRecord);
		}
		
		rootView = v.getRootView();
    	}

	@Override
	public void onMarkerReached(AudioRecord recorder) {
		Log.d("d2", "onMarkerReached\n");
	}

	@Override
	public void onPeriodicNotification(AudioRecord recorder) {
    	// Notifications can still arrive around stop(), so h is messaged only while recording.
    	if(AudioRecord.RECORDSTATE_RECORDING == audioRecord.getRecordingState()) {	    		
    		Log.d("d2", "@@@@@  onPeriodicNotification :: start >> ");
    		
    		Message m =  Message.obtain();
			m.what = AUDIO;
			h.sendMessage(m);
    	}		
	}	

    	
    /**
     * Each call makes five blocking reads of up to audioBufSize bytes and queues each positive
     * result in a buffer of exactly that length. With five reads per call, count first exceeds 400
     * on the 81st call (405). That call stops recording and logs the milliseconds elapsed since
     * start().
     */
    private void readData(){    	
    	try{    
	    	for(int i=0; i<5; i++){    		
	    		count++;   		
				int ret =  audioRecord.read(audioBuf, 0, audioBufSize);
				if (ret > 0) {
					ByteBuffer aBuf = ByteBuffer.allocate(ret);
					aBuf.put(audioBuf, 0, ret);	
					
					audioQueue.add(aBuf);
				}else{
					Log.d("d2", "audioQueue empty");
				}   		
	    	}
			
	    	if(count > 4*100) {
	        	stop();
	        	endTime = Calendar.getInstance();
	        	long duration = endTime.getTimeInMillis() - startTime.getTimeInMillis();
	        	Log.d("d2", "@@ Encoding >> end :: " + duration);
	    	}
    	}catch(Exception e){
    		Log.d("d2", e.toString());
    	}
    }
  
    /**
     * Guarded by bRunning, so a repeated call does nothing and the AudioRecord is released once.
     * Clearing the flag ends imgThread at its next check and lets videoencoding finish what is
     * queued.
     */
    public void stop() {
		if(bRunning) {			
	    	Log.d("d2", "stop recording\n");

	    	bRunning = false;
	    	
	    	if(enableAudio) {
	    		audioRecord.stop();
	    		audioRecord.release();
	    	}
		
		}
    }


	/**
	 * Unlike init(View), stores v itself rather than its root view.
	 */
	public void setRootImg(View v) {
		rootView = v;		
	}
	
	
	
	
	/**
	 * The buffer holds two bytes per pixel (480*320*2 = 307200), so the scaled capture is copied
	 * to RGB_565 (the drawing cache itself is usually 32-bit).
	 */
	private boolean GetViewCapture()
	{
		boolean captured = false;
		if(bRunning)
		{			
			Log.d("d2", "@@ GetViewCapture >> start >> videoQueue ("+ videoQueue.size()+")");

			rootView.setDrawingCacheEnabled(true);
			rootView.buildDrawingCache();			
			Bitmap srcimg = rootView.getDrawingCache();						
			// Scales to the encoder size without filtering. createScaledBitmap can return the
			// source itself, hence the identity check before recycling, which keeps the view's own
			// cache bitmap intact.
			Bitmap scaled = Bitmap.createScaledBitmap(srcimg, width, height, false);
			Tempimg = scaled.copy(Bitmap.Config.RGB_565, false);
			if(scaled != srcimg) scaled.recycle();			
			
			int bufSize = Tempimg.getWidth() * Tempimg.getHeight() * 2;			
			ByteBuffer buf = ByteBuffer.allocate(bufSize);			
			// Fills the buffer from position 0; the encoder later reads the backing array,
			// whatever the position.
			Tempimg.copyPixelsToBuffer(buf);									
			videoQueue.add(buf);						
	    	
			captured = true;    		
		}
    	return captured;
    }      
    
    /**
     * Recycles only a non-null bitmap.
     */
    private void recycleBitmap(Bitmap b){
        if (b != null){
            b.recycle();
        }
    }
  
    /**
     * Writes the bitmap as a full-quality JPEG numbered by num, creating the directory when it is
     * missing.
     */
    private void showScreen(Bitmap bm, int num) {
		try{
		    File path = new File("/sdcard/samplecapture");
		    if (!path.isDirectory()) {
		        path.mkdirs();
		    }
		    FileOutputStream out = new FileOutputStream("/sdcard/samplecapture"+"/whole_screen"+num+".jpg");
		    bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		  }catch(FileNotFoundException e){
		    Log.d("FileNotFoundException:", e.getMessage());
		  }
	}
  
	  /**
	   * Does nothing while running. The threads are fields and can start only once, so a second
	   * start after stop throws inside the try, is logged and leaves the run stopped.
	   */
	  public void start() {	     	   
	    	if(!bRunning){
	    		startTime  = Calendar.getInstance();
	    		Log.d("d2", "Start recording " + startTime.get(Calendar.MINUTE) + ":" + startTime.get(Calendar.SECOND));
	    		try { 
	    			bRunning = true;
	    			// The queues are created before either thread starts because both threads read
	    			// them; captures are added on h's thread while the encoding thread polls.
	    			audioQueue = new ConcurrentLinkedQueue<ByteBuffer>(); 
	    			videoQueue = new ConcurrentLinkedQueue<ByteBuffer>();
				
	    			// The AUDIO message is queued before startRecording is called.
	    			if(enableAudio){
	    				Message m =  Message.obtain();
	    				m.what = AUDIO;
	    				h.sendMessage(m);	    				
	    				audioRecord.startRecording();
	    			}
		    	
	    			if(enableVideo){
	    				// The encoder thread starts before the capture thread, so it is already
	    				// polling when the first frame arrives.
	    				videoencoding.start();
	    				imgThread.start();
	    			}
	    		} catch(Exception e){
	    			Log.d("d1",e.toString());
	    			// Nothing captures or encodes, so the run does not count as started.
	    			bRunning = false;
	    		}	    	   
	    	}
		}	
}
