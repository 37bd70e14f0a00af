/*
 * Decodes a queued stream of framed video packets on its own thread, with one native decoder per
 * channel, into per-channel bitmaps passed to an output queue. It can also record the same
 * payloads to a file that is muxed into an MP4 when recording stops. Callers set the input and
 * output queues (or call useDefaultQueue) and any camera settings, then call startDecode. run()
 * takes packets once enough are buffered, maps each header to a channel and size, checks the
 * per-channel GOP counter to decide on skipping, prepends parameter sets and calls the native
 * decode. Recording state is shared between run() and stopRecording under the instance lock, and a
 * Handler receives RECORDING_ERR codes when recording ends or is interrupted.
 */
package com.melsalix.decoder;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.melsalix.android.PlayerListener;
import com.melsalix.stream.ITXRTPData;
import com.melsalix.util.MovingAverage;
import com.melsalix.util.icodecHeader.ITXCodecHeader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A Runnable whose run() is the decode loop; every per-channel array is sized by nCh at
 * construction and indexed by the resolved channel id.
 */
public class ITXDecoder2 implements Runnable {
	static final String name = "ITXDecoder2";
	private static final int DEFAULT_INPUT_QUEUE_SIZE_BUFFER = 2;
	private static final int DEFAULT_INPUT_QUEUE_SIZE = 20;
	/**
	 * Number of buffered packets at which run() begins taking from the input queue; it is static,
	 * so useDefaultQueue and setQueueSizeToStart change it for every instance.
	 */
	private static int DEFAULT_INPUT_QUEUE_SIZE_TO_START = 10; 
	private static final int DEFAULT_OUTPUT_QUEUE_SIZE = 2; 
	
	public static final boolean USE_BMDATA_POOL = false;
	
	public static final int RECORDING_DEBUG = 0xFF;
	/**
	 * Codes passed to stopRecording(int) and forwarded to the recording Handler as the message's
	 * what value.
	 */
	public static final int RECORDING_ERR_NORMAL = 0;
	public static final int RECORDING_ERR_RESTART = 1;
	public static final int RECORDING_ERR_TIME_EXPIRED = 2;
	public static final int RECORDING_ERR_NOT_ENOUGH_SPACE = 3;
	public static final int RECORDING_ERR_STORAGE_LIMIT_REACHED = 4;
	public static final int RECORDING_ERR_EMPTY_FRAME = 5;
	public static final int RECORDING_ERR_VIDEO_LOSS = 6;

	// external output
	public BlockingQueue<byte[]> output_queue_bytearray = null;
	public BlockingQueue<BitmapData> output_queue_bmdata = null;
	private boolean isDeviceTypeCamera = false;
	private boolean isFirstStream = false;
	private int[] resolutionMain = new int[2];
	private int[] resolutionSecond = new int[2];
	private int encodeMode;

	private MovingAverage movingAverageDecode;

	// external input
	public BlockingQueue<ITXRTPData> input_queue = null;

	private int nCh;
	/**
	 * Per-channel handle returned by the native init and delete calls.
	 */
	private int[] itxDecoderIndex;
	BitmapData[] bmdata_array;

	private int chId;
	private ByteBuffer bytebuffer;
	private byte frameType;
	private byte codecType;
	/**
	 * Codec type each channel's native decoder was built for; 0 means none, which forces
	 * makeDecoderObj on that channel's next frame.
	 */
	private int[] init_codec;
	/**
	 * Per-channel flag set on a broken GOP sequence or failed decode; while it is set, P frames
	 * are not decoded until a key frame clears it.
	 */
	private boolean[] skipframe;

	private int skipRate = 1;
	private int frameCnt = 0;
	private int frameCntDecoded = 0;
	private boolean isRunning = true;
	/**
	 * Last in-sequence value of the header's reserved counter, per channel.
	 */
	private long[] gop;
	Thread thread;
	private int current_view_cnt;
	private byte[] payload;
	private boolean yuvTOrgb;
	

	
	private boolean isRecording = false;
	
	private Handler recordingHandler = null;
	
	private int recordingWidth = -1;
	private int recordingHeight = -1;
	private long recordingStartTime = -1L;
	/**
	 * Free-space threshold in megabytes, checked before and during recording.
	 */
	private long minumumSpaceForRecording = 1500L;
	private long recordingEstimatedFps = -1l;
 	private int videoTrackIndex = -1;
	private long lastSystemtime;
	private long recordingStartTimestamp = -1l;
	private long recordingEndTimestamp = -1l;
	private long recordingFrameCount = 0l;

	/**
	 * Returns false only when the first pixel lies strictly between opaque greys 0x80 and 0x90 per
	 * channel and any two of the samples at indices 0, 1000, 2000 and 3000 are equal, so the
	 * bitmap needs more than 3000 pixels. Both bounds have alpha 0xFF and are negative ints, so
	 * signed comparison still orders these greys correctly.
	 */
	public static boolean testPixels(Bitmap bmp) {
	    int width = bmp.getWidth();
	    int height = bmp.getHeight();
	    int[] pixels = new int[width*height];
	    Log.i("BITMAP", "width = "+width+", height = "+height);
	    bmp.getPixels(pixels, 0, width, 0, 0, width, height);
	    if (( pixels[0] > (0xff<<24 | 0x80<<16 | 0x80<<8 | 0x80) ) && ( pixels[0] < (0xff<<24 | 0x90<<16 | 0x90<<8 | 0x90) )) {
		    if  (  ( pixels[0]==pixels[1000] ) || ( pixels[0] == pixels[2000] ) || ( pixels[0] == pixels[3000] )
		    		|| ( pixels[1000] == pixels[2000]) || (pixels[1000] == pixels[3000]) || ( pixels[2000] == pixels[3000])) {
			    
		    	Log.e("BITMAP", String.format("%x %x %x %x", pixels[0],pixels[1000],pixels[2000],pixels[3000]));
			    return false;
		    } else {
		    	Log.d("BITMAP", String.format("%x %x %x %x", pixels[0],pixels[1000],pixels[2000],pixels[3000]));
		    }
	    } 
	    return true;
	}
	public void setDeviceTypeCamera(boolean deviceTypeCamera) {
		this.isDeviceTypeCamera = deviceTypeCamera;
	}
	public void setFirstStream(boolean isFirstStream) {
		this.isFirstStream = isFirstStream;
	}
	public void setResolutionMain(int[] resolutionMain) {
		this.resolutionMain = resolutionMain;
	}
	public void setEncodeMode(int encodeMode) {
		this.encodeMode = encodeMode;
	}
	public void setResolutionSecond(int[] resolutionSecond) {
		this.resolutionSecond = resolutionSecond;
	}
	private boolean doProcess = false;
	private PlayerListener playerListener = null;
	/**
	 * Sizes every per-channel array to nCh and creates the decode thread without starting it;
	 * startDecode starts it, so the queues should be set first.
	 */
	public ITXDecoder2(int nCh) { 
		this.nCh = nCh;
		this.current_view_cnt = nCh;
		itxDecoderIndex = new int[nCh];
		init_codec = new int[nCh];
		skipframe = new boolean[nCh];
		gop = new long[nCh];

		yuvTOrgb = true; 

		for (int i = 0; i < nCh; i++) {
			init_codec[i] = 0;
			skipframe[i] = false;
			gop[i] = 0;
		}
		thread = new Thread(this, name); // 스레드 생성
		thread.setPriority(Thread.MAX_PRIORITY); // 스레드 우선순위 변경
		movingAverageDecode = new MovingAverage(20);
	}
	
	public PlayerListener getPlayerListener() {
		return playerListener;
	}
	public void setPlayerListener(PlayerListener playerListener) {
		this.playerListener = playerListener;
	}

	/**
	 * Builds a native decoder for one channel and replaces the whole bitmap array, so each
	 * channel's BitmapData is allocated again on its next frame.
	 */
	private void makeDecoderObj(byte codecType, int chId) {
		itxDecoderIndex[chId] = ITXNative.itxDecodeInit2(codecType, chId);
		bmdata_array = new BitmapData[nCh];
	}

	/**
	 * Deletes the native decoder of every channel and zeroes init_codec, so the next frame on any
	 * channel rebuilds its decoder.
	 */
	public void destroyDecoderObject() {
		for (int i = 0; i < nCh; i++) {
			itxDecoderIndex[i] = ITXNative.itxDecodeDelete2(i);
		}
		for (int i = 0; i < nCh; i++) {
			init_codec[i] = 0;
		}
	}

	public void startDecode() {
		isRunning = true;
		thread.start();
	}

	/**
	 * Clearing isRunning ends the loop after the current packet; the interrupt breaks a blocking
	 * take or put.
	 */
	public void stopDecode() {
		isRunning = false;
		if (thread != null) {
			try {
				thread.interrupt();
				thread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public boolean isRecording() {
		return this.isRecording;
	}
	/* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    
    /**
     * Resets size, timestamps, frame count and fps estimate to their unset values; called whenever
     * recording stops.
     */
    private void initRecordingValue() {
    	this.recordingWidth = -1;
    	this.recordingHeight = -1;
    	this.recordingStartTime = -1;
    	this.recordingStartTimestamp = -1l;
    	this.recordingEndTimestamp = -1l;
    	this.recordingFrameCount = 0;
    	this.recordingEstimatedFps = -1;
    }

	/**
	 * Removes any leftover tmp.avc, creates the smartview folder, and marks the start time that
	 * run() checks for the five-minute limit; run() then appends each frame to that file.
	 */
	public void startRecording(){		
				
		String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/smartview";

		String filepathANNEXB = sdPath + "/" + "tmp.avc";
		File fileANNEXB = new File(filepathANNEXB);
		if (fileANNEXB.exists()) {
			fileANNEXB.delete();
		}
		fileANNEXB.getParentFile().mkdirs();
		
		this.recordingStartTime = System.currentTimeMillis();
		this.isRecording = true;
	}
	/**
	 * Checks free space on external storage when it is mounted, else on the system root. Example:
	 * 4096-byte blocks times 300,000 free gives 1,228,800,000 bytes, which is 1171 MB, below 1500,
	 * so it returns false and recording stays off.
	 */
	public boolean startRecordingWithHandler(Handler handler){
		this.recordingHandler = handler;
		StatFs freeSpace = null;
		if (isExternalStorageWritable()) {
			freeSpace = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		} else {
			freeSpace = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		}
		long blockSize = freeSpace.getBlockSizeLong();
		long availableBlocks = freeSpace.getAvailableBlocksLong();
        long freeMb = (availableBlocks * blockSize) / 1024 / 1024;
        if (freeMb < this.minumumSpaceForRecording) {
        	this.isRecording = false;
        	initRecordingValue();
        	return false;
        }
        startRecording();
        return true;
	}
	
    /**
     * Muxes tmp.avc into an MP4 named after the current date and time, at the estimated fps or at
     * 15 when no estimate exists, then deletes the temp file. It is synchronized, so run() cannot
     * append to the file while it is muxed.
     */
    public synchronized void stopRecording(){
   	
		File sdDirectory = Environment.getExternalStorageDirectory();
		String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/smartview";
		String filepathANNEXB = sdPath + "/" + "tmp.avc";
		File fileANNEXB = new File(filepathANNEXB);
		Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HH:mm:ss_SSS");  
		long fps = this.recordingEstimatedFps;
		if (fps <= 0) {
			fps = 15;
		}
        if (fileANNEXB.exists()) {
			ITXNative.itxMuxer(sdDirectory.getAbsolutePath() + "/smartview/tmp.avc" ,sdDirectory.getAbsolutePath() + "/smartview/" +dateFormat.format(now)+ ".mp4",fps);
			fileANNEXB.delete();
        }
		this.isRecording = false;
		initRecordingValue();
    }
	/**
	 * RECORDING_ERR_VIDEO_LOSS only notifies and keeps recording. RECORDING_ERR_NOT_ENOUGH_SPACE
	 * stops without notifying. Every other code stops and then sends the code to the Handler.
	 */
	public void stopRecording(int errorCode) {
		if (errorCode != RECORDING_ERR_VIDEO_LOSS) {
			stopRecording();
		}
		if(this.recordingHandler != null && errorCode != RECORDING_ERR_NOT_ENOUGH_SPACE) {
			this.recordingHandler.sendEmptyMessage(errorCode);
		}
	}
	/**
	 * Keeps the first size seen for the recording, then appends to tmp.avc.
	 */
	private void saveBytesToRecordingPath(byte[] data,  int width , int height) 
	{
		String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/smartview";
		String filepath = sdPath + "/" + "tmp.avc";
		if (this.recordingWidth == -1 && this.recordingHeight == -1) {
			this.recordingWidth = width;
			this.recordingHeight = height;
		}
		saveBytesToPath(data,filepath,true);
	}
	
	/**
	 * Creates the file if needed and writes the data in one buffered write, appending or
	 * truncating according to append; IO errors are only printed.
	 */
	private void saveBytesToPath(byte[] data, String path, boolean append) 
	{

		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		try {
			File myfile = new File(path);
			myfile.createNewFile();
			fileOutputStream = new FileOutputStream(myfile,append);
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream, data.length);
			bufferedOutputStream.write(data);
			bufferedOutputStream.flush();
			bufferedOutputStream.close();
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	public void SetFishEyePosition(float videoPos, float zoomFactor, float viewPos60) {
		ITXNative.itxSetFishEyeSetPosition(videoPos, zoomFactor, viewPos60);
	}
	
	public void run() {
		ITXRTPData itxrtpData = null;
		int width = 0;
		int height = 0;
		int ret = 0;
		Log.e(this.getClass().getSimpleName(), "Start Live View...");
		// Input hysteresis: with a start threshold of 10, packets pile up untaken until the queue
		// holds 10. They are then taken one by one until it empties, after which buffering starts
		// over.
		while (isRunning) {
			try {
				int qsize = 0;
				if (input_queue != null) {
					qsize = input_queue.size();
					if (doProcess) {
						if (qsize == 0) {
							doProcess = false;
						} 
					} else {
						if (qsize >= DEFAULT_INPUT_QUEUE_SIZE_TO_START) {
							doProcess = true;
						}
					}
				}
				
				if (doProcess) {
					// Blocks until a packet arrives; an interrupt lands in the catch below.
					itxrtpData = input_queue.take();
				} else {
					continue;
				}
			} catch (Exception e) {
				Log.i("ITX Decoder", "Catch e " + e.getMessage());
			}

			try {
				if (itxrtpData != null) {

					// Without a codec header only the fields are set; decoding and output happen
					// in the header branch.
					if (itxrtpData.getHeader() == null) { // no codec header
						payload = itxrtpData.getPayload();
						this.frameType = 0x1;
						
						width = itxrtpData.getSps().pic_width_in_mbs_minus1;
						height = itxrtpData.getSps().pic_height_in_map_units_minus1;
						this.chId = 0x0;
					} else { // header가 있는 case. 0:P frame, 1:I frame, 5:I frame
						ITXCodecHeader itxCodecHeader = itxrtpData.getHeader();
						// Only frame types 0 (P), 1 and 5 (key) are handled; other packets are
						// dropped.
						if ((itxCodecHeader.getFrameType() == 0x1)
							|| (itxCodecHeader.getFrameType() == 0x0 || itxCodecHeader.getFrameType() == 0x5)) {
							
							this.frameType = itxCodecHeader.getFrameType();
							this.codecType = itxCodecHeader.getCodecType();
							
							// For cameras the size defaults to the main resolution for the first
							// stream or encode mode 1, and to the second resolution otherwise; the
							// mode then decides the channel and the final size.
							if(isDeviceTypeCamera) {
								if (isFirstStream || encodeMode == 1) {
									width = resolutionMain[0];
								} else {
									width = resolutionSecond[0];
								}
								if (isFirstStream || encodeMode == 1) {
									height = resolutionMain[1];
								} else {
									height = resolutionSecond[1];
								}
								if (encodeMode == 0 || ((encodeMode == 3) || (encodeMode == 4))) { // OLD
									this.chId = 0;
									itxCodecHeader.setChannelId((byte)chId);
									width = itxCodecHeader.getWidth();
									height = itxCodecHeader.getHeight();
								} else if (encodeMode == 2) { // FISH EYE
									// Fish-eye channel ids are offset by 6, so header channel 6
									// becomes channel 0.
									this.chId = itxCodecHeader.getChannelId() - 6;
									itxCodecHeader.setChannelId((byte)this.chId);
									width = itxCodecHeader.getWidth();
									height = itxCodecHeader.getHeight();
								} else if (encodeMode == 1) { // PANORAMA
									this.chId = 0;
									itxCodecHeader.setChannelId((byte)this.chId);
									itxCodecHeader.setWidth(width);
									itxCodecHeader.setHeight(height);
								} else { // NORMAL
									this.chId = itxCodecHeader.getChannelId();
									itxCodecHeader.setWidth(width);
									itxCodecHeader.setHeight(height);
								}
							} else { // Encoder
								width = itxCodecHeader.getWidth();
								height = itxCodecHeader.getHeight();
								this.chId = itxCodecHeader.getChannelId();
							}
							// Ids outside 0..nCh-1 would index past the per-channel arrays, so the
							// packet is dropped.
							if (this.chId < 0 || this.chId >= nCh) {
								Log.e(name, "Invalid channel id " + this.chId);
								continue;
							}
							this.payload = itxrtpData.getPayload();
							// At 3840×2160 or above only key frames are decoded.
							if ((width >= 3840) && (height >= 2160)) { // Skip 4K P frames
								if (this.frameType == 0x0) {
									continue;
								}
							}
							// A P frame must carry the previous counter plus one, wrapped to a
							// byte. With gop 4, reserved 5 is accepted and stored, while reserved
							// 7 marks the channel to skip. Key frames reset the counter and clear
							// the flag.
							if (this.frameType == 0) {
								if ((byte) (gop[this.chId] + 1) != itxCodecHeader.getReserved()) {
									this.skipframe[this.chId] = true;
								} else {
									gop[this.chId] = itxCodecHeader.getReserved();
								}
							} else {
								gop[this.chId] = itxCodecHeader.getReserved();
								this.skipframe[this.chId] = false;
							}
							// For codec type 2 only key frames go on.
							if ((itxCodecHeader.getCodecType() == 0x2) && (itxCodecHeader.getFrameType() == 0)) {
								continue;
							}
							// Rebuilds the channel's decoder when the codec type changes.
							if (init_codec[chId] != this.codecType) {
								makeDecoderObj(this.codecType, this.chId);
								init_codec[chId] = this.codecType;
							}
							// Parameter sets from the header are prepended when present, and a
							// first byte of 0xFF drops the frame. SPS goes in front of the
							// payload, then PPS in front of that, so the final order is PPS, SPS,
							// payload.
							byte[] sps_byte = ITXSpsPps.get_sps_from_icodec(itxCodecHeader);
							byte[] pps_byte = ITXSpsPps.get_pps_from_icodec(itxCodecHeader);
							byte[] payload_temp;
							int sps_pps_index = 0;
							if (sps_byte != null) {
				
								if (sps_byte[0] == (byte) 0xFF) {
									Log.e(name, "sps is needed, but Invalid sps because of Icodec Header " + itxrtpData.getHeader().toString());
									continue;
								}
								payload_temp = new byte[payload.length + sps_byte.length];
								if (sps_byte.length > 0) {
									System.arraycopy(sps_byte, 0, payload_temp, 0, sps_byte.length);
									sps_pps_index = sps_pps_index + sps_byte.length;
								}
								System.arraycopy(payload, 0, payload_temp, sps_pps_index, payload.length);
								payload = payload_temp;
							}
							if (pps_byte != null) {
								if (pps_byte[0] == (byte) 0xFF) {
									Log.e(name, "pps is needed, but Invalid sps because of Icodec Header " + itxrtpData.getHeader().toString());
									continue;
								}
								payload_temp = new byte[payload.length + pps_byte.length];
								sps_pps_index = 0;
								if (pps_byte.length > 0) {
									System.arraycopy(pps_byte, 0, payload_temp, 0, pps_byte.length);
									sps_pps_index = sps_pps_index + pps_byte.length;
								}
								System.arraycopy(payload, 0, payload_temp, sps_pps_index, payload.length);
								payload = payload_temp;
							} 
							// A zero size falls back to 320×180.
							if (width == 0)  width = 320;
							if (height == 0) height = 180;

							// Fish-eye bitmaps follow the native fish-eye output size and others
							// follow the stream size; a size change allocates a new BitmapData.
							if ((bmdata_array[this.chId] == null)) {
								bmdata_array[this.chId] = new BitmapData(ITXNative.getFishEyeOutWidth(), ITXNative.getFishEyeOutHeight(), 32);
							} else {
								if (bmdata_array[this.chId].getIsFishEye() && ((bmdata_array[this.chId].getBitmap().getWidth() != ITXNative.getFishEyeOutWidth()) || (bmdata_array[this.chId].getBitmap().getHeight() != ITXNative.getFishEyeOutHeight()))) {
									bmdata_array[this.chId] = new BitmapData(ITXNative.getFishEyeOutWidth(), ITXNative.getFishEyeOutHeight(), 32);
								} else if ((!bmdata_array[this.chId].getIsFishEye()) && ((bmdata_array[this.chId].getBitmap().getWidth() != width) || (bmdata_array[this.chId].getBitmap().getHeight() != height))) {
									bmdata_array[this.chId] = new BitmapData(width, height, 32);
								}
							}
							boolean skipPFrame = false;
							// Type 5 is passed to the native decoder as key frame type 1.
							if (this.frameType == 0x5) {
								this.frameType = 0x1;
							}
							
							// skipPFrame is true for the first frame and whenever skipRate is
							// positive and divides frameCnt. With the default rate of 1 that is
							// every frame; with rate 3 it is frames 0, 3 and 6.
							if (frameCnt > 0 && (skipRate <= 0 || (frameCnt % skipRate) != 0)) {
								skipPFrame = false;
							} else {
								skipPFrame = true;
							}
							frameCnt += 1;
							if (skipframe[chId] && this.frameType == 0) {
								ret = -1;
							}
							///////////////////////////////////////// Make YUV TO RGB
							if (yuvTOrgb) {
								// Key frames are always decoded, P frames only while the channel
								// is not skipping; the fish-eye output size is written back into
								// the header.
								if (this.frameType == 0x1 || (skipframe[chId] == false)) {
									skipframe[chId] = false;
									if (bmdata_array[chId].getIsFishEye()) {
										ret = ITXNative.itxDecodeToFishEyeBitmap(bmdata_array[chId].getBitmap(), payload,width, height, this.frameType, this.codecType, this.chId, skipPFrame);
										itxCodecHeader.setHeight(ITXNative.getFishEyeOutHeight());
										itxCodecHeader.setWidth(ITXNative.getFishEyeOutWidth());
									} else {
										ret = ITXNative.itxDecodeToBitmap(bmdata_array[chId].getBitmap(), payload,width, height, this.frameType, this.codecType, this.chId, skipPFrame);
									}
								}
							} else {
								// Direct buffer of width*height*3/2 bytes, so 1920×1080 needs
								// 3,110,400; it is reused until a larger frame needs more.
								if (bytebuffer == null || bytebuffer.capacity() < width * height * 3 / 2) {
									bytebuffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
								}
								if (skipframe[chId] == false) {
									ret = ITXNative.itxDecodeToByteBuffer(bytebuffer, payload, width, height, this.frameType, this.codecType, this.chId);
								}
							}
							StatFs freeSpace = null;
							if (isExternalStorageWritable()) {
								freeSpace = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
							} else {
								freeSpace = new StatFs(Environment.getRootDirectory().getAbsolutePath());
							}
							// Held by stopRecording too: the file is not muxed mid-write, nor written once stopped.
							synchronized (this) {
								if (isRecording) {
									if (this.recordingWidth == -1 && this.recordingHeight == -1) {
										this.recordingWidth = width;
										this.recordingHeight = height;
									}

								
									// A nonzero counter marks a P frame, which extends the end
									// time and is counted.
									if(gop[this.chId] != 0){ 
										// Times are in ms: timeStamp times 1000 plus subSec in 5
										// ms steps, so timeStamp 100 and subSec 40 give 100,200.
										recordingEndTimestamp = itxCodecHeader.getTimeStamp() * 1000L + itxCodecHeader.getSubSec() * 5L;
										recordingFrameCount += 1;
									
									} else { // Key Frame
										// At each key frame the fps over the previous GOP is
										// measured if it spanned at most 1500 ms, so 30 frames
										// over 1000 ms gives 30. The estimate only rises, moving
										// halfway each time: from -1 to 14, then 22, 26, 28, 29.
										// The first key frame fails the span test because the
										// start time is -1.
										long recordingCurrentTimestamp = itxCodecHeader.getTimeStamp() * 1000L + itxCodecHeader.getSubSec() * 5L;
										recordingEndTimestamp = recordingCurrentTimestamp;
										if (recordingCurrentTimestamp - recordingStartTimestamp <= 1500) {
											double fps = recordingFrameCount / (((double) recordingCurrentTimestamp - recordingStartTimestamp) / 1000.0);
											long fpsInt = (long) fps;
											if (fpsInt > recordingEstimatedFps) {
												recordingEstimatedFps = (recordingEstimatedFps + fpsInt) / 2;
											}
										
										}
										recordingFrameCount = 1;
										recordingStartTimestamp = itxCodecHeader.getTimeStamp() * 1000L + itxCodecHeader.getSubSec() * 5L;
									
									}
									// Below the free-space threshold recording stops and this
									// frame is not written.
									if (freeSpace.getBlockSizeLong() * freeSpace.getAvailableBlocksLong() / 1024 / 1024 < this.minumumSpaceForRecording) {
										stopRecording(RECORDING_ERR_STORAGE_LIMIT_REACHED);
									} else {
										try {
											// The written payload includes any prepended parameter
											// sets.
											saveBytesToRecordingPath(payload,this.recordingWidth,this.recordingHeight);
										} catch (Exception e) {
											e.printStackTrace();
										}
										// Recording ends five minutes (300,000 ms) after
										// startRecording.
										if ((System.currentTimeMillis() - this.recordingStartTime) >= (5 * 1000L * 60L)) {
											stopRecording(RECORDING_ERR_TIME_EXPIRED);
										} else {
											// A size change finishes the current file and begins a
											// new one; the lock is reentrant, so these
											// synchronized calls can run here.
											if (this.recordingWidth != width || this.recordingHeight != height) { // restart
												stopRecording(RECORDING_ERR_RESTART);
												startRecording();
											}
										}
									}
								
								}
							}
							// A positive ret with no skip hands the bitmap on as drawable, and put
							// blocks while the output queue is full. A ret of 0 still queues it
							// but marks it not to draw. Any other value sets the channel to skip
							// until its next key frame.
							if (ret > 0 && skipframe[chId] == false) {
								bmdata_array[chId].setItxHeader(itxCodecHeader);
								bmdata_array[chId].setRtpHeader(itxrtpData.getRtpHeader());
								bmdata_array[chId].setToDraw(true);
								output_queue_bmdata.put(bmdata_array[chId]);
								frameCntDecoded += 1;
							} else if(ret ==0){
								bmdata_array[chId].setItxHeader(itxCodecHeader); 
								bmdata_array[chId].setRtpHeader(itxrtpData.getRtpHeader());
								bmdata_array[chId].setToDraw(false);
								Log.e("ITXDecoder2", "sps Data 2 ");
								output_queue_bmdata.put(bmdata_array[chId]);
								Log.e("ITXDecoder2", "sps Data 3 ");
							}else{	// skip frame
								skipframe[chId] = true;
								bmdata_array[chId].setToDraw(false);
							}
							// Feeds the gap since the previous handled packet into the moving
							// average and reports the resulting rate to the listener.
							movingAverageDecode.add(System.currentTimeMillis() - lastSystemtime);
							lastSystemtime = System.currentTimeMillis();
							if(this.playerListener!=  null) {
								this.playerListener.playerCallback(1, 0, 0, getDecodeFpsMovingAverage());
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Makes every channel wait for its next key frame.
	 */
	public void setSkipFrame() {
		for (int i = 0; i < nCh; i++) {
			skipframe[i] = true;
		}
	}

	public void setYUVtoRGB(boolean value) {
		yuvTOrgb = value;
	}

	public void setByteBuffer(ByteBuffer bb) {
		bytebuffer = bb;
	}

	public BlockingQueue<byte[]> getOutput_queue_bytearray() {
		return output_queue_bytearray;
	}

	public void setOutput_queue_bytearray(BlockingQueue<byte[]> output_queue_bytearray) {
		this.output_queue_bytearray = output_queue_bytearray;
	}

	public BlockingQueue<BitmapData> getOutput_queue_bmdata() {
		return output_queue_bmdata;
	}

	public void setOutput_queue_bmdata(BlockingQueue<BitmapData> output_queue_bmdata) {
		this.output_queue_bmdata = output_queue_bmdata;
	}

	public BlockingQueue<ITXRTPData> getInput_queue() {
		return input_queue;
	}

	public void setInput_queue(BlockingQueue<ITXRTPData> inp) {
		input_queue = inp;
	}
	/**
	 * True gives input capacity 20 and start threshold 5. False gives capacity 2 and threshold 0,
	 * so taking begins as soon as the loop checks the queue. Both use an output capacity of 2, so
	 * the decoder blocks when two bitmaps are waiting.
	 */
	public void useDefaultQueue(boolean is){
		if(is) {
			DEFAULT_INPUT_QUEUE_SIZE_TO_START = 5;
			setInput_queue(new LinkedBlockingQueue<ITXRTPData>(DEFAULT_INPUT_QUEUE_SIZE));
			setOutput_queue_bmdata(new LinkedBlockingQueue<BitmapData>(DEFAULT_OUTPUT_QUEUE_SIZE));
		}else {
			DEFAULT_INPUT_QUEUE_SIZE_TO_START = 0;
			setInput_queue(new LinkedBlockingQueue<ITXRTPData>(DEFAULT_INPUT_QUEUE_SIZE_BUFFER));
			setOutput_queue_bmdata(new LinkedBlockingQueue<BitmapData>(DEFAULT_OUTPUT_QUEUE_SIZE));
		}
	}
	
	public boolean isDoProcess() {
		return doProcess;
	}

	public int getSkipRate() {
		return skipRate;
	}

	public void setSkipRate(int skiprate) {
		skipRate = skiprate;
	}
	
	public int getFrameCnt() {
		return frameCnt;
	}
	
	public int getFrameCntDecoded() {
		return frameCntDecoded;
	}
	
	/**
	 * Divides sample count times 1000 by the summed intervals, so 20 samples totalling 800 ms give
	 * 25.0.
	 */
	public Double getDecodeFpsMovingAverage() {
		return ((double)(movingAverageDecode.getSize() * 1000) / movingAverageDecode.getTotal());
	}
	
	/**
	 * Sets the static start threshold to 4 or 0 for every instance.
	 */
	public void setQueueSizeToStart(boolean is){
		if(is) {
			DEFAULT_INPUT_QUEUE_SIZE_TO_START = 4;
		} else {
			DEFAULT_INPUT_QUEUE_SIZE_TO_START = 0;
		}
	}
	/**
	 * Breaks a blocked take or put without stopping the loop.
	 */
	public void interruptDecoder(){
		thread.interrupt();
	}
	
	public int getCurrentViewCnt() {
		return this.current_view_cnt;
	}
	
	public void setCurrentViewCnt(int current_view_cnt) {
		this.current_view_cnt = current_view_cnt;
	}
}
