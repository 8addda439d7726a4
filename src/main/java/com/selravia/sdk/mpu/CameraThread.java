/*
 * Runs one camera on its own looper thread, turning preview frames into encoded video, snapshots
 * and still pictures. Callers post messages through hWork; MessageHandler then applies parameters,
 * builds the encoder, opens the camera and starts or stops preview, all on this thread. Each
 * preview frame arrives in the single previewBuffer and goes through the preview callback. It is
 * encoded either by MediaCodec, with a 28-byte header and config data before key frames, or by
 * CRVideoEncoder. Results go to the primary consumer, the data channels and the recorder, and the
 * buffer is then handed back to the camera. releaseAsync runs the shutdown messages in order,
 * joins the thread and clears the singleton.
 */
package com.selravia.sdk.mpu;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.selravia.libs.AddCharacter;
import com.selravia.libs.CRVideoConverter;
import com.selravia.libs.CRVideoEncoder;
import com.selravia.libs.JNIUtil;
import com.selravia.sdk.base.BaseApplication;
import com.selravia.sdk.common.CameraUtils;
import com.selravia.sdk.filemanager.FileConfig;
import com.selravia.sdk.filemanager.StreamRecorder;
import com.selravia.sdk.focus.CameraView;
import com.selravia.sdk.net.Dc7Client;
import com.selravia.sdk.net.DataChannel;
import com.selravia.sdk.net.Packet;
import com.selravia.sdk.net.utils.Frame;
import com.selravia.sdk.net.utils.Size;
import com.selravia.sdk.res.utils.DatagramBuilder;
import com.selravia.sdk.utils.ACommonMethod;
import com.selravia.sdk.utils.VideoParam;
import com.jalnotro.imageconvert.LibImageConvert;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 摄像头的管理。打开摄像头、关闭摄像头、开始预览、停止预览、自动对焦、设置缩放、拍照，编码，添加水印，发送视频帧等。
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class CameraThread extends HandlerThread {
	private static final String	TAG					= "CameraThread";

	// Message codes handled by MessageHandler. openCamera posts configure encoder, open camera and
	// start preview in that order; releaseCamera posts stop preview, close camera and release
	// encoder. Because the looper handles messages in posting order, each step sees the state left
	// by the one before.
	private static final int MSG_OPEN_CAMERA		= 1;
	private static final int MSG_CLOSE_CAMERA		= -1;

	private static final int MSG_START_PREVIEW		= 2;
	private static final int MSG_STOP_PREVIEW		= -2;

	private static final int MSG_ADD_BUFFER			= 3;
	
	private static final int MSG_CONFIGURE_ENCODER	= 4;
	private static final int MSG_RELEASE_ENCODER	= 5;
	
	private static final int MSG_QUIT				= 6;

	// 变焦
	private static final int MSG_ZOOM = 7;

	// Lazily built by getInstance using double-checked locking, which needs volatile. The
	// releaseAsync worker clears it, so the next getInstance builds a new thread; a Java thread
	// cannot be started twice.
	private static volatile CameraThread sInstance;
	
	// Id 2 counts as the external camera. takeSnapshot does not schedule a buffer for it,
	// MSG_RELEASE_ENCODER keeps its encoders, and onCameraIdChanged sends it to switchCamera.
	private static final int EXTERNAL_CAMERA_ID = 2;		//外接摄像头
	public static final int CAMERA_TYPE_EXTERNAL = 2;

	// Pixel-count thresholds that addWatermark uses to choose the overlay text scale.
	static final int PIXELS_1080P = 1920*1080;
	static final int PIXELS_720P  = 1280*720;
	static final int PIXELS_VGA   = 640*480;
	
	// Compared with previewSize in shouldEncodeFrame to find camera 1 running at 720P.
	public static final Size SIZE_720P  = new Size(1280, 720);
	
	/**是否发送数据到网络通道里面*/
	private static boolean frameEnabled 	= false;
	/**是否需要添加水印*/
	private static boolean watermarkEnabled 	= true;

	/**编码器硬件编码器*/
	protected MediaCodec mediaCodec;
	// Set in initEncoder from CameraUtils.encoderColorFormat. startPreview picks NV21 when this is
	// semi-planar, and processFrame uses it to choose the in-place color conversion.
	protected int 			colorFormat;		// 编码器输入的颜色格式

	// Set only when a MediaCodec is created. processFrame checks it with isMtkEncoder to hand the
	// whole frame to CameraUtils.encodeFrame.
	private String 			encoderCodecName;	// 编码器硬件名称

	// Null until onLooperPrepared runs. Every method that posts messages reads it once into a
	// local and does nothing while it is null, so calls made before startAndWait are silently
	// dropped.
	private volatile Handler hWork;	// 本线程的消息处理器
	private Camera 			mCamera;// 获取摄像图片的对象
	private int 			cameraId;// 当前摄像头设备编号
	// Off-screen preview target created in startPreview when no CameraView is set, so the camera
	// still has a surface and keeps delivering frames.
	private SurfaceTexture 	surfaceTexture;		// 没有预览控件时的预览目标

	// encodeWithEncoder uses the converter and encoder only when they are non-null;
	// releaseEncoders closes the encoder through encoderHandle and then resets the handle to 0.
	private CRVideoEncoder 	videoEncoder;
	private CRVideoConverter videoConverter;
	private int 			encoderHandle;

	// Taken from local_rotate_degree. When rotationEnabled is set and the value is not a multiple
	// of 180, the encoder size, frame header, watermark and snapshot all swap width and height.
	protected int localRotateDegree = 0;

	// Recomputed in applyVideoParams as previewSize.height < 1080, so rotation is off for
	// 1080-line and taller previews.
	public boolean rotationEnabled = true;

	// addChannel sets this to 1 and setStreamWriter resets it to 0. encodeWithEncoder takes one
	// request per frame and asks for a key frame. It is volatile because those setters run on
	// other threads.
	private volatile int 			keyFrameRequests;	// 需要强制编码为关键帧的次数

	// When null, startPreview renders to surfaceTexture. isRunning also reports true while a view
	// is set, even with no outputs.
	private CameraView mCameraView = null;

	// Notified after startPreview succeeds or fails, and by switchCamera when the requested id is
	// already open.
	private OnCameraSwitchedCallback 	cameraSwitcher;

	// Setting it (or secondaryConsumer, streamWriter or a channel) makes hasOutputs true, which is
	// what keeps preview buffers being scheduled.
	private volatile Dc7Client 		primaryConsumer; 	// 主码流视频帧分包发送DataChanel
	private volatile Dc7Client 		secondaryConsumer; 	// 抓拍帧分包发送DataChanel
	private volatile StreamRecorder 			streamWriter; // 录像保存文件

	// Set by startPreview to YV12 or NV21. The watermark library gets format code 2 for YV12 and 3
	// otherwise, and rotation gets mode 0 or 1 the same way.
	private  int 			previewFormat;	// 预览返回数据的格式

	// Starts at width*height bytes and grows when one encoded frame needs more. The same array is
	// reused for every output, so each Frame sent points at shared storage that the next frame
	// overwrites.
	public  byte[] 			encodedBuffer;	// 编码输出帧缓存（28字节头+配置数据+帧数据）
	// Kept as Object and created on first use in encodeWithMediaCodec together with encodedBuffer.
	// clearBuffers nulls it, so the next encode reallocates both.
	public  Object 			bufferInfo;// 编码后一帧的输出信息
	// Last codec-config output (SPS and PPS). It is copied right after the 28-byte header of every
	// key frame so each key frame can be decoded on its own.
	public  ByteBuffer 		configBuffer = null;	// 编码器配置数据（SPS+PPS）
	public  byte[] 			scratchBuffer = null;
	public  byte[] 			outputBuffer = null;

	// Latch used by writeStream: frames are dropped until the first key frame, then everything is
	// written. setStreamWriter resets it for each new file.
	public  boolean 		headerSent;		// 录像是否已从关键帧开始写入
	// Stamped into frame.channels by dispatchFrame and reset to 0 when setupCamera opens a camera.
	public  int 			frameCounter;	// 发送的帧计数

	// encoderSize is copied from previewSize in applyVideoParams; processFrame scales only when
	// the two differ.
	public Size previewSize = new Size();	// 预览尺寸Size(width, height)
	public Size encoderSize = new Size();	// 用于编码视频尺寸Size(width, height)
	public Size pictureSize = new Size();	//  图片尺寸Size(width, height)
	// Multiplied by 1024 for KEY_BIT_RATE, so 512 becomes 524288.
	private int bitRate = VideoParam.default_bite_rate; //默认码率
	// Used for setDisplayOrientation, for rotating the takeSnapshot bitmap, and as the orientation
	// passed to compressSnapshot.
	private int remoteRotateDegree = 0;	// 图像显示顺时针旋转度数

	// Set from the caller's thread in takeSnapshot and cleared in the preview callback, hence
	// volatile. hasOutputs counts it, so a buffer is still scheduled when a picture is wanted but
	// nothing is streaming.
	public volatile boolean pictureRequested = false;	// 确认是否拍照
	public BitmapCallback bitmapCallback;
	
	// Single buffer sized in startPreview. The preview callback handles only frames delivered into
	// this exact array, and stopPreview nulls it, so frames arriving in an older buffer after a
	// restart are ignored.
	byte[] previewBuffer = null;	// 从预览回掉中获取到的预览数据缓存
	// Sized to the first frame's length in encodeWithEncoder; stopPreview nulls it so a new
	// preview size gets a matching buffer.
	byte[] convertBuffer = null;	// 颜色转换后的数据
	
	public GpsHandler.LocationCallback locationListener = null;
	
	// Non-null while a release worker is running, so a second releaseAsync call does nothing until
	// the worker sets it back to null.
	public Thread 	closeThread = null;
	// Updated by the location callback. Zero means no fix: the GPS watermark is drawn only when
	// both coordinates are non-zero, and takePhoto records these values in FileConfig.
	public double 	latitude	= 0;
	public double 	longitude	= 0;

	/**
	 * 等待消息处理器就绪及编码器释放的锁
	 */
	private Object lock = new Object();	

	// 首帧回调，之后改用带缓存的预览回调
	private Camera.PreviewCallback oneShotPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Runs only for the first frame after startPreview and registers the buffered callback
			// again, so later frames keep arriving in previewBuffer.
			if (camera != null) {
				mCamera.setPreviewCallbackWithBuffer(previewCallback);
			}
		}
    };

    /**
     * 预览数据回调：发送抓拍帧、拍照、编码，然后重新添加预览缓存
     */
	protected Camera.PreviewCallback	previewCallback	= new Camera.PreviewCallback() {
		@Override
		@TargetApi(16)
		public void onPreviewFrame(byte[] data, Camera camera) {
				// Runs for every frame before the buffer check; it sends only when a snapshot is
				// due and works on its own copy of the data.
				sendSecondaryFrame(new Frame(data, 0, data.length));
				
				if(previewBuffer != null && previewBuffer == data){
					try {
						// 拍照
						if (pictureRequested) {
							// Cleared before conversion, so one request yields exactly one bitmap;
							// the callback is dropped once it has been used.
							pictureRequested = false;
							Bitmap bitmap = CameraUtils.yuvToBitmap(data, previewSize.width,
									previewSize.height, remoteRotateDegree);
							bitmapCallback.onBitmapReady(bitmap);
							bitmapCallback = null;
						}
						// 编码数据
						if (hasOutputs()) {
							// A MediaCodec, when present, takes priority and goes through the
							// every-other-frame filter; without one, the frame goes to
							// CRVideoEncoder, which writes its output back into this same array.
							if (mediaCodec != null) {
								if (shouldEncodeFrame()) {
									processFrame(data);
								}
							} else {
								encodeWithEncoder(data);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Hands the buffer back even when encoding threw. Without it the camera has no
					// buffer left and preview frames stop.
					scheduleFrame();
				}
		}
	};
	
	private String 						overlayText = null;

	@TargetApi(9)
	private CameraThread(String name, int priority) {
		super(name, priority);
	}

	public  Object getLock() {
		return lock;
	}

	public  int getCameraId() {
		return cameraId;
	}
	
	public void setCameraId(int mCameraId){
		cameraId = mCameraId;
	}

	public static CameraThread getInstance() {
		if (sInstance == null) {
			synchronized (CameraThread.class) {
				if (sInstance == null) {
					sInstance = new CameraThread("CameraThread", 0);
				}
			}
		}
		return sInstance;
	}

	/**
	 * 启动线程，打开摄像头并开始预览，注册位置回调
	 *
	 * @param param 编码视频的参数信息
	 */
	public void startCapture(VideoParam param) {
		// CAMERA_ID defaults to 0 when absent.
		int cameraId = param.getIntParam("CAMERA_ID", 0);
		// Must come before openCamera, which posts nothing while hWork is still null.
		startAndWait();
		openCamera(cameraId, param);		// 通过param参数打开相应的摄像头
		GpsHandler gps = GpsHandler.getGcjInstance();
		// Keeps the latest coordinates for the watermark and photo metadata; null locations are
		// ignored.
		locationListener = new GpsHandler.LocationCallback() {
			@Override
			public void onLocation(BDLocation bdLocation) {
				if (bdLocation != null) {
					latitude = bdLocation.getLatitude();
					longitude = bdLocation.getLongitude();
				}
			}
		};
		gps.setCallback(locationListener);
	}

	/**
	 * 关闭摄像头的预览，关闭线程{@link CameraThread}
	 */
	public void releaseAsync() {
		if (closeThread == null) {
			closeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						GpsHandler gps = GpsHandler.getGcjInstance();
						gps.setCallback(null);
						locationListener = null;
						// Clearing the writer and primary consumer first means frames still being
						// encoded stop reaching them before the camera is torn down.
						setStreamWriter(null);
						setPrimaryConsumer(null);
						interrupt();
						// releaseCamera queues stop preview, close and release encoder.
						// quitAndJoin then queues MSG_QUIT behind them, so the camera is closed
						// before the looper quits, and join blocks until it has.
						releaseCamera();
						quitAndJoin();
						
						streamWriter = null;
						cameraSwitcher = null;
						mCameraView = null;
						surfaceTexture = null;
						hWork = null;
						
						// Clearing the singleton lets the next getInstance create a fresh thread.
						sInstance = null;
					}catch (Exception e) {
						e.printStackTrace();
					}
					closeThread = null;
				}
			});
			closeThread.start();
		}
	}

	/**
	 * 线程中的消息处理器，在线程第一次运行就会初始化{@link MessageHandler}
	 */
	@Override
	protected void onLooperPrepared() {
		// Created on the looper thread so its messages run here; notify then wakes startAndWait,
		// which is polling for a non-null hWork.
		hWork = new MessageHandler(this);
		synchronized (lock) {
			lock.notify();
		}
		super.onLooperPrepared();
	}

	/**
	 * 从下一帧预览数据截图并保存为JPEG
	 *
	 * @param path 图片路径
	 * @param systemTakePictureCallback 用于保存图片结果
	 */
	public void takeSnapshot(final String path,
			final SystemTakePictureCallback systemTakePictureCallback) {
		// The picture comes from the next preview frame, turned into a bitmap with
		// remoteRotateDegree. It is reported with the preview size, or 0,0 when saving fails.
		pictureRequested = true;
		this.bitmapCallback = new BitmapCallback() {
			@Override
			public void onBitmapReady(final Bitmap bitmap) {
				try {
					File file = new File(path);
					// Written as a full-quality JPEG; the bitmap is recycled once compressed.
					file.createNewFile();
					if (file.exists()) {
						BufferedOutputStream baos = new BufferedOutputStream(
								new FileOutputStream(
										file));
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						bitmap.recycle();
						baos.flush();
						baos.close();
					}
					if (systemTakePictureCallback != null) {
						systemTakePictureCallback
								.onTakeEnd(previewSize.width,
										previewSize.height);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (systemTakePictureCallback != null) {
						systemTakePictureCallback.onTakeEnd(0, 0);
					}
				}
			}
		};
		// For the external camera no buffer is scheduled here, so the picture waits for a frame
		// produced through the normal path.
		if(cameraId != EXTERNAL_CAMERA_ID){
			scheduleFrame();
		}
	}

	/**
	 * 调用摄像头拍照并保存为JPEG
	 */
	public void takePhoto(final String path,
			final SystemTakePictureCallback systemTakePictureCallback, final boolean needRotate90) {
		// A missing path, camera or callback ends at once with onTakeEnd(0, 0) whenever a callback
		// exists.
		if (path == null || mCamera == null || systemTakePictureCallback == null) {
			if (systemTakePictureCallback != null) { 
				systemTakePictureCallback.onTakeEnd(0, 0);
			}
			return;
		}

		Camera.PictureCallback callback = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				try {
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					File file = new File(path);
					file.createNewFile();
					if (file.exists()) {
						BufferedOutputStream baos = new BufferedOutputStream(new FileOutputStream(file));
						// Rotation happens before the bitmap is compressed to the file.
						if (needRotate90) {
							// rotateBitmap90 may return the same object; the source is recycled
							// only when a new bitmap came back, so the one compressed below is
							// still valid.
							Bitmap rotated = CameraUtils.rotateBitmap90(bitmap);
							if (rotated != bitmap) {
								bitmap.recycle();
							}
							bitmap = rotated;
						}
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						bitmap.recycle();
						baos.flush();
						baos.close();
						// Records the photo's size, the last known coordinates and the current
						// time for both time fields.
						FileConfig.writeFileConfig(ACommonMethod.getPuid(BaseApplication.appContext), path, pictureSize.width,
								pictureSize.height, latitude, longitude, System.currentTimeMillis(), System.currentTimeMillis(), 0);
					}
					if (systemTakePictureCallback != null) {
						systemTakePictureCallback.onTakeEnd(pictureSize.width, pictureSize.height);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (systemTakePictureCallback != null) {
						systemTakePictureCallback.onTakeEnd(0, 0);
					}
				}
				// Preview stops after takePicture, so it is restarted here whether saving
				// succeeded or not.
				camera.startPreview();
			}
		};
		
		mCamera.takePicture(null, null, callback);
	}

	public void setSwitchCameraCallback(OnCameraSwitchedCallback switchCameraCallback) {
		cameraSwitcher = switchCameraCallback;
	}

	/**
	 * 主码流视屏帧分包发送DataChanel
	 */
	public void setPrimaryConsumer(Dc7Client consumer) {
		// Queue capacity is set to the maximum frame rate. scheduleFrame restarts the buffer
		// cycle, which may have stopped while hasOutputs was false.
		primaryConsumer = consumer;
		if (primaryConsumer != null) {
			consumer.setQueueCapacity(VideoParam.max_frame_rate);
			scheduleFrame();
		}
	}

	/**
	 * 抓拍帧分包发送DataChanel
	 */
	public void setSecondaryConsumer(Dc7Client consumer) {
		secondaryConsumer = consumer;
		if (secondaryConsumer != null) {
			consumer.setQueueCapacity(VideoParam.max_frame_rate);
			scheduleFrame();
		}
	}

	/**
	 * 重新设置正在录像的视频文件
	 */
	public void setStreamWriter(StreamRecorder writer) {
		// Reset before the swap so the new file starts at a key frame.
		headerSent = false;
		streamWriter = writer;
		if (streamWriter != null) {
			keyFrameRequests = 0;
			scheduleFrame();
		}
	}

	// Gate for the preview callback and scheduleFrame; when it is false no buffer is handed back
	// and frames stop arriving.
	private boolean hasOutputs() {
		return (streamWriter != null) || (primaryConsumer != null)
				|| (secondaryConsumer != null) || (channels.size() > 0) || pictureRequested;
	}

	public boolean isRunning() {
		return hasOutputs() || mCameraView != null;
	}

	/**
	 * 配置编码参数，打开摄像头并开始预览
	 *
	 * @param cameraId 摄像头编号
	 * @param param 该摄像头参数
	 */
	public void openCamera(int cameraId, VideoParam param) {
		// param.cameraId is set so the configure handler can pass it to initEncoder. The id
		// travels in arg2 of the open message, with arg1 set to 0.
		param.cameraId = cameraId;
		this.cameraId = cameraId;
		Handler handle = hWork;
		if (handle != null) {
			Message msg = hWork.obtainMessage(MSG_CONFIGURE_ENCODER, param);
			msg.sendToTarget();	//通知CameraThread对相关参数进行赋值
			
			hWork.obtainMessage(MSG_OPEN_CAMERA, 0, cameraId).sendToTarget();
			hWork.obtainMessage(MSG_START_PREVIEW).sendToTarget();
		}
	}

	/**
	 * 释放摄像头，给线程发送几个消息，被各自处理
	 */
	public void releaseCamera() {
		// Stop, close and release run in this order on the camera thread; MSG_RELEASE_ENCODER also
		// notifies lock when done.
		Handler handle = hWork;
		if (handle != null) {
			Message msg = handle.obtainMessage(MSG_STOP_PREVIEW);
			msg.sendToTarget();
			handle.obtainMessage(MSG_CLOSE_CAMERA).sendToTarget();
			
			handle.obtainMessage(MSG_RELEASE_ENCODER).sendToTarget();
		}
	}
	
	/**
	 * 闪光灯相关处理
	 * @param open 0 自动，1 打开，其他值 关闭
	 */
	public void setFlashMode(int open) {

		// Runs on the caller's thread against the current camera; any failure in getting or
		// setting parameters is caught and logged.
		try {
			Camera camera = getCamera();
			if (camera == null) {
				return;
			}
			Camera.Parameters parameters = camera.getParameters();
			if (open == 0) {// flash auto
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			} else if (open == 1) {// flash on
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			} else {// flash off
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			camera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送变焦消息
	 * @param isUp 是否要变大
	 */
	public synchronized void requestZoom(boolean isUp) {

		// Pending zoom messages are removed first, so rapid requests collapse into one step.
		Handler handle = hWork;
		if (handle != null) {
			handle.removeMessages(MSG_ZOOM);	// 清除未处理的变焦消息
			Message msg = handle.obtainMessage(MSG_ZOOM, Boolean.valueOf(isUp)); // 获取一个message

			msg.sendToTarget();	// 将该消息添加到队列中
		}
	}

	/**
	 * 变焦相关处理
	 * @param isUp 是否要变大
	 */
	private synchronized void applyZoom(boolean isUp) {

		try {
			Camera camera = getCamera();
			if (camera == null) {
				return;
			}
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.isZoomSupported()) {
				// Zoom moves two steps per request, for example 10 up to 12. Any exception from
				// setParameters is caught and logged.
				int zoom = parameters.getZoom();
				if (isUp) {
					zoom = zoom + 2;
				} else { // less
					zoom = zoom - 2;
				}
				parameters.setZoom(zoom);
				camera.setParameters(parameters);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	
	/**
	 * 通知消息线程向摄像头添加预览缓存
	 */
	public void scheduleFrame() {

		// Removing the pending message first means several requests before the looper runs hand
		// the buffer over once.
		Handler h = hWork;
		if ((h != null) && hasOutputs()) {
			
			h.removeMessages(MSG_ADD_BUFFER);
			Message msg = h.obtainMessage(MSG_ADD_BUFFER);
			h.sendMessageDelayed(msg, 0);
		}
	}

	/**
	 * 根据编号打开相应的摄像头
	 * @param cameraId
	 * @return 打开失败时为null
	 */
	@TargetApi(9)
	public static final Camera openCameraById(int cameraId) {
		// An invalid id makes getCameraInfo or open throw; the exception is logged and null is
		// returned.
		Camera camera = null;
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			camera = Camera.open(cameraId);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return camera;

	}

	/**
	 * 摄像头编号变化时重新打开摄像头或切换到外接摄像头
	 *
	 * @param videoParam 该摄像头编码相关的参数，其中包含摄像头编号
	 */
	public void onCameraIdChanged(VideoParam videoParam) {
		// Ids 0 and 1 reopen the camera only while some output is active. Id 2 goes through
		// switchCamera. The resolution is sent for every id.
		int receivedCameraId = videoParam.getIntParam("CAMERA_ID", 0);
		switch (receivedCameraId) {
			case 0:
			case 1:
				if (hasOutputs() && videoParam != null) {
					releaseCamera();
					// Reopens with receivedCameraId, after a release.
					openCamera(receivedCameraId, videoParam);
				}
				break;
			case EXTERNAL_CAMERA_ID:
				switchCamera(EXTERNAL_CAMERA_ID, videoParam);
				break;
			default:
				break;
		}
		CameraUtils.sendResolutionToMpu(receivedCameraId);
	}

	/**
	 * 加载相关的编成参数
	 * @param param VideoParam类对象
	 */
	private void applyVideoParams(VideoParam param) {
		// Missing keys fall back to VideoParam defaults. encoderSize always starts equal to
		// previewSize.
		previewSize.width = param.getIntParam("preview_width",
				VideoParam.default_width);
		previewSize.height = param.getIntParam("preview_height",
				VideoParam.default_height);
		encoderSize.copyFrom(previewSize);

		pictureSize.width = param.getIntParam("picture_width",
				VideoParam.default_width);
		pictureSize.height = param.getIntParam("picture_height",
				VideoParam.default_height);
		bitRate = param.getIntParam("bit_rate", VideoParam.default_bite_rate);
		remoteRotateDegree = param.getIntParam("remote_rotate_degree", 0); // 图像显示顺时针旋转度数
		localRotateDegree = param.getIntParam("local_rotate_degree", 0); // 图像旋转度数

		// For example, 1280x720 enables rotation and 1920x1080 disables it.
		rotationEnabled = previewSize.height < 1080;
	}

	private int skipToggle = 0;

	// Camera 1 at 720P encodes only every other frame; returns true when this frame is to be encoded
	private boolean shouldEncodeFrame() {
		// Toggle trace: 0 becomes 1 and the frame is encoded, 1 becomes 0 and it is skipped, so
		// frames 1, 3, 5 are encoded. startPreview resets it to 0.
		if (cameraId == 1 && SIZE_720P.equals(previewSize)) {
			skipToggle = (skipToggle + 1) % 2;
			return skipToggle != 0;
		}
		
		return true;
	}

	/**
	 * 对预览帧做颜色格式转换、缩放和旋转后交给MediaCodec编码
	 * @param data 预览流原始数据，为null时编码空白帧
	 */
	public void processFrame(final byte[] data) {
		// MTK encoders get the raw frame and do conversion, rotation and queuing in
		// CameraUtils.encodeFrame.
		if (CameraUtils.isMtkEncoder(encoderCodecName)) {
			CameraUtils.encodeFrame(data, mediaCodec, encoderCodecName, encoderSize, localRotateDegree, previewFormat, colorFormat);
			
		} else {
			byte[] fixedFrame;
			boolean isEmptyData = false;

			// A null frame becomes a zero-filled YUV420 buffer of 1.5 bytes per pixel, for example
			// 1382400 bytes at 1280x720, and is flagged so the watermark adds the no-video notice.
			if(data == null){
				isEmptyData = true;
				fixedFrame = new byte[encoderSize.width * encoderSize.height*3/2];
			}else{
				fixedFrame = data;
				// fix color format
				if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar && previewFormat == ImageFormat.YV12) {
					// Converted in place, and only for these two format pairings; any other
					// pairing is passed on unchanged.
					JNIUtil.yv12ToI420(fixedFrame, previewSize.width, previewSize.height);
				} else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar && previewFormat == ImageFormat.NV21) {
					JNIUtil.nv21ToNv12(fixedFrame, previewSize.width, previewSize.height);
				}
				// fix frame size
				if (!previewSize.equals(encoderSize)) {
					 // Nearest-neighbour scaling into a new buffer, planar or semi-planar to match
					 // the conversion above.
					 byte[] tempunrotatedbuffer= new byte[encoderSize.width*encoderSize.height*3/2];
					 if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar && previewFormat == ImageFormat.YV12) {
						 LibImageConvert.y420p_scale_nearest(fixedFrame, previewSize.width, previewSize.height,
								 tempunrotatedbuffer, encoderSize.width, encoderSize.height);
					 }else{
						 LibImageConvert.y420sp_scale_nearest(fixedFrame, previewSize.width, previewSize.height,
								 tempunrotatedbuffer, encoderSize.width, encoderSize.height);
					 }
					 fixedFrame = tempunrotatedbuffer;
				}

				// Only 90 and 270 are rotated here; 180 is left as is and flagged in the frame
				// header instead.
				if (rotationEnabled && localRotateDegree % 180 != 0) {
					CameraUtils.rotateYuvFrame(fixedFrame, (previewFormat == ImageFormat.YV12)?0:1,
							encoderSize.width, encoderSize.height, localRotateDegree);
				}
			}
			try {
				Frame frame = new Frame(fixedFrame, 0, fixedFrame.length);
				encodeWithMediaCodec(frame, isEmptyData);	
			} catch (Exception e) {

				e.printStackTrace();
			}

		}
	}

	/**
	 * 在帧上添加时间、GPS、提示和自定义文字水印，字体大小随分辨率变化
	 * @param data 帧数据
	 * @param imageFormat 传给水印库的图像格式
	 * @param videoSize 帧尺寸
	 * @param isEmptyData 是否为无视频时的空白帧
	 */
	public void addWatermark(byte[] data, int imageFormat, Size videoSize, boolean isEmptyData) {
		// The text is drawn only when BaseApplication reports the library above 42. Otherwise a
		// load is triggered and this frame gets no overlay.
		if (watermarkEnabled) {
			if (BaseApplication.g_useLibAddCharacterSuccess > 42) {// 有库
				boolean rotate = rotationEnabled && localRotateDegree % 180 != 0;
				
				// The frame has already been rotated, so its real width and height are swapped.
				int width = rotate ? videoSize.height:videoSize.width;
				int height = rotate ? videoSize.width:videoSize.height;

				int number = width*height;

				// Time
				if(DatagramBuilder.addTime){
					// Rebuilt on every call: an optional time line, then longitude and latitude
					// when both are non-zero.
					overlayText = ACommonMethod.yyyy_mm_dd_hh_mm_ss_format2.format(new Date())+"\n";
				}else{
					overlayText = "";
				}
				if(DatagramBuilder.addGps){	//添加GPS信息
					if(longitude != 0 && latitude != 0){
						overlayText += longitude+"E"+"  "+latitude+"N";
					}
				}
				
				if(isEmptyData){
					//添加视频没有的标识
					overlayText += "\n没有视频，请检查外置摄像头是否接入。";
				}
				
				// Scale trace: 1920x1080 gives 4, 1280x720 (921600 pixels) gives 3, 640x480 gives
				// 2, anything smaller gives 1.
				int scale = 1;
				if(number >= PIXELS_1080P){
					scale = 4;
				}else if(number >= PIXELS_720P){
					scale = 3;
				}else if(number >= PIXELS_VGA){
					scale = 2;
				}
				AddCharacter.addTextOverlayZoomed(data, imageFormat, width, height, overlayText, BaseApplication.LEFT_TOP_MARGININFO, scale);
				//添加用户自定义字符串
				if(!isEmptyData && DatagramBuilder.addText){
					if(!TextUtils.isEmpty(DatagramBuilder.textToAdd)){
						AddCharacter.addTextOverlayZoomed(data, imageFormat, width, height, DatagramBuilder.textToAdd, BaseApplication.LEFT_BUTTOM_MARGININFO, scale);
					}
				}
			} else {
				BaseApplication.LoadLibAddCharacter(0);
			}
		}
	}
	
	/**
	 * 在新线程中添加水印，最多等待30毫秒
	 * @param data
	 * @param imageFormat
	 * @param videoSize
	 * @param isEmptyData
	 */
	public void addWatermarkAsync(final byte[] data, final int imageFormat, final Size videoSize, final boolean isEmptyData) {
		// join(30) caps the wait at 30 milliseconds; after that the caller goes on encoding
		// without waiting for the thread to end.
		Thread join = new Thread(){
			@Override
			public void run() {
				addWatermark(data, imageFormat, videoSize, isEmptyData);
				super.run();
			}
		};
		join.start();
		try {
			join.join(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	 /**
	  * 添加水印后将帧放入MediaCodec编码，编码结果加上28字节头后发送并录像
	  * @param frame
	  * @param isEmptyData 是否为无视频时的空白帧
	  */
	private void encodeWithMediaCodec(Frame frame, boolean isEmptyData) {

			// Format code 2 for YV12 and 3 otherwise, at encoder size.
			byte[] fixedFrame = frame.data;
			if(previewFormat == ImageFormat.YV12){
				addWatermarkAsync(fixedFrame, 2, encoderSize, isEmptyData);
			}else{
				addWatermarkAsync(fixedFrame, 3, encoderSize, isEmptyData);
			}
			MediaCodec codec = mediaCodec;

			// Lazy setup; clearBuffers nulls bufferInfo so this reallocates after encoders are
			// released.
			if (bufferInfo == null) {
				bufferInfo = new MediaCodec.BufferInfo();
				encodedBuffer = new byte[encoderSize.width * encoderSize.height];
			}
			ByteBuffer[] inBuffers = codec.getInputBuffers();
			// Waits at most 1000 microseconds for an input slot. If none is free, the frame is
			// dropped; pending output is drained either way.
			int id = codec.dequeueInputBuffer(1000);

			// A negative id means no input slot was free, and the frame is dropped.
			if (id >= 0) {
				ByteBuffer buffer = inBuffers[id];
				buffer.clear();
				buffer.put(fixedFrame);
				long st = System.nanoTime();
				// Presentation time in microseconds, derived from nanoTime.
				codec.queueInputBuffer(id, 0, fixedFrame.length, st / 1000L, 0);
	
			}

			// 从输出队列中取出编码操作后的数据
			MediaCodec.BufferInfo bufferInfo = (MediaCodec.BufferInfo) this.bufferInfo;
			// Drains all ready output without waiting. Any negative id, including format or
			// buffer-change codes, ends the loop.
			while (true) {
				int outputId = codec.dequeueOutputBuffer(bufferInfo, 0);
				if (outputId < 0) {
					break;
				}
				ByteBuffer[] outBuffers = codec.getOutputBuffers();
				ByteBuffer outBuffer = outBuffers[outputId];

				// Config output is stored rather than sent, and is prepended to later key frames.
				if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
					// 配置数据
					byte[] configData = new byte[bufferInfo.size];
					outBuffer.get(configData);
					configBuffer = ByteBuffer.wrap(configData);
					codec.releaseOutputBuffer(outputId, false);
					continue;
				}

				Frame outFrame;
				boolean isKeyFrame = bufferInfo.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME;

				// Config data is attached only to key frames, and only after the codec has
				// produced it.
				int configSize = isKeyFrame && configBuffer != null ? configBuffer.capacity() : 0;

				// Example: a 5000-byte key frame with 30 bytes of config needs 30+28+5000 = 5058
				// bytes; a 2000-byte delta frame needs 2028.
				int totalLength = configSize + 28 + bufferInfo.size;
				
				// 缓存不够时重新分配
				if (encodedBuffer.length < totalLength) {
					// Growth only; the array never shrinks while encoding continues.
					encodedBuffer = new byte[totalLength];
				}
				
				// The header fields written take 18 bytes: width, height, the constant 1, frame
				// rate, rotation byte, two zero ints, 0x09 and the 180 flag. Bytes 18 to 27 keep
				// whatever the array held before.
				ByteBuffer deviceBuf = ByteBuffer.wrap(encodedBuffer, 0, 28);
				deviceBuf.order(ByteOrder.LITTLE_ENDIAN);
				
				final boolean switchSize = rotationEnabled && localRotateDegree % 180 != 0;
				// Swapped for 90 and 270 so the header describes the rotated picture.
				final short width = (short)(switchSize?encoderSize.height:encoderSize.width);
				final short height = (short)(switchSize?encoderSize.width:encoderSize.height);
				deviceBuf.putShort(width); // len 2
				deviceBuf.putShort(height); // len 2
				deviceBuf.putShort((short)1); // len 2
				deviceBuf.put((byte)VideoParam.max_frame_rate); // len 1
				// Integer division, so 0, 90, 180 and 270 all give 0 and only 360 gives 1.
				deviceBuf.put((byte)(localRotateDegree/90/4)); // len 1
				
				deviceBuf.putInt(0); // len 4
				deviceBuf.putInt(0); // len 4
				deviceBuf.put((byte)0x09); // len 1
				deviceBuf.put((byte)(localRotateDegree == 180?1:0)); // len 1
				
				if (configSize != 0) {// sps+pps(config data)
					// clear resets the position, so every key frame copies the config data from
					// its start.
					configBuffer.clear();
					configBuffer.get(encodedBuffer, 28, configSize);
				}
				outBuffer.get(encodedBuffer, configSize+28, bufferInfo.size);
				outBuffer.clear();
				
				codec.releaseOutputBuffer(outputId, false);
				int flag = isKeyFrame ? 1 : 0;
				// Type 1 with key flag 1 or 0. The frame wraps the shared encodedBuffer, with
				// totalLength as its length.
				outFrame = new Frame((byte) 1, encodedBuffer, 0, totalLength, (byte) flag);
				outFrame.timeStamp = frame.timeStamp; // keep original's time
				
				// 将编码视频数据分包发送给DataChannel
				dispatchFrame(outFrame);

				// 将编码视频数据放入StreamWriter中，录像
				writeStream(outFrame);
			}
	}

	 /**
	  * 将预览帧原始数据转换后用CRVideoEncoder编码，编码结果写回data
	  * @param data
	  */
	private void encodeWithEncoder(byte[] data) {
		// Sized once from the first frame; stopPreview nulls it so a new preview size reallocates.
		if (convertBuffer == null) {
			convertBuffer = new byte[data.length];
		}

		if (videoConverter != null) {
			videoConverter.convert(data, previewSize.width, previewSize.height, 1, convertBuffer);
		}

		if (videoEncoder != null) {
			Frame frame = new Frame((byte) 1, convertBuffer, 0, convertBuffer.length, (byte) 0);
			frame.timeStamp = System.currentTimeMillis();
			frame.width 	= previewSize.width;
			frame.height 	= previewSize.height;
			int[] keyTest = new int[1];
			// Example: after addChannel sets 1, the next frame asks for a key frame and the count
			// drops to 0.
			if (keyFrameRequests > 0) {
				keyFrameRequests--;
				keyTest[0] = 1;
			}
			int[] lenTest = new int[1];
			// Unlike processFrame, any non-zero angle is rotated here, including 180, always with
			// mode 0.
			if(rotationEnabled && localRotateDegree != 0){
				CameraUtils.rotateYuvFrame(frame.data, 0, previewSize.width, previewSize.height, localRotateDegree);
				
				final boolean switchSize = rotationEnabled && localRotateDegree % 180 != 0;
				frame.width = switchSize?previewSize.height:previewSize.width;
				frame.height = switchSize?previewSize.width:previewSize.height;
			}
			
			// Output goes into data, the preview buffer itself, with its length in lenTest and the
			// key flag in keyTest; the frame is then pointed at that output.
			int result = videoEncoder.encode(encoderHandle, frame.data,
					frame.width, frame.height, keyTest, data, lenTest);

			frame.data = data;
			frame.offset = 0;
			frame.length = lenTest[0];
			frame.keyFrmFlg = (byte) (keyTest[0]);

			// Only a result of 0 is dispatched and recorded.
			if (result == 0) {
				dispatchFrame(frame);

				writeStream(frame);
			}
		}
	}

	
	/**
	 * 清空缓存
	 */
	public void clearBuffers() {
		// Called from releaseEncoders so the next encoder session starts with fresh buffers.
		configBuffer = null;
		bufferInfo = null;
		encodedBuffer = null;

		convertBuffer = null;
		scratchBuffer = null;
		outputBuffer = null;
	}

	/**
	 * 启动线程并等待消息处理器就绪
	 */
	protected void startAndWait() {
		// yield gives the new thread a chance to run before waiting. The loop re-checks hWork, so
		// a notify from MSG_RELEASE_ENCODER cannot end the wait early.
		start();
		Thread.yield();

		synchronized (lock) {
			while (hWork == null) {
				try {
					lock.wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 向线程发送消息，要求退出
	 */
	protected void quitAndJoin() {
		// MSG_QUIT is queued behind any pending messages, and join returns once the looper has
		// quit.
		interrupt();
		Handler h = hWork;
		if (h != null) {
			Message msg = h.obtainMessage(MSG_QUIT);
			msg.sendToTarget();
		}
		try {
			join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 让系统释放摄像头
	 */
	protected void closeCamera() {
		// mCamera is cleared before release so getCamera callers see null rather than a released
		// camera.
		Camera camera = mCamera;
		if (camera != null) {
			mCamera = null;
			camera.release();
		}
		if(mCameraView != null){
			mCameraView.setCamera(null);
		}
	}

	/**
	 * 将预览缓存交给摄像头，以接收下一帧
	 */
	protected void addPreviewBuffer() {
		// Re-arms the single preview buffer; nothing happens when the camera or buffer is gone.
		Camera camera = mCamera;
		if (camera != null && previewBuffer != null) {
			camera.addCallbackBuffer(previewBuffer);
		}
	}

	/**
	 * 根据获取到的图片的尺寸，设置预览尺寸，利用预览回调，返回预览数据
	 */
	@TargetApi(9)
	protected void startPreview() {
		Camera camera = mCamera;
		if (camera == null) {
			Log.v("startPreview", "startPreview() camera=null");
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		// Without a configured size the preview is not started and nothing is notified.
		if (previewSize.width == 0 || previewSize.height == 0) {

			return;
		}
		try {
			parameters
					.setPreviewSize(previewSize.width, previewSize.height);
			parameters.setPictureSize(pictureSize.width, pictureSize.height);
			parameters.setPictureFormat(ImageFormat.JPEG);
			// YV12 is used only when a MediaCodec exists whose input format is not semi-planar. The
			// CRVideoEncoder path and semi-planar codecs get NV21.
			previewFormat = ImageFormat.YV12;
			// YV12 is kept only for a non-semi-planar MediaCodec; CRVideoEncoder and semi-planar
			// codecs get NV21.
			if (mediaCodec != null) {
				if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
					previewFormat = ImageFormat.NV21;
				}
			} else {
				previewFormat = ImageFormat.NV21;
			}
			parameters.setPreviewFormat(previewFormat);
			parameters.setJpegQuality(80);// 图片质量

			if (camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)){
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			camera.setParameters(parameters);
			
			// A camera needs a preview target to deliver frames, hence the off-screen texture when
			// there is no view.
			if (mCameraView == null) {
				surfaceTexture = new SurfaceTexture(1);
				camera.setPreviewTexture(surfaceTexture);

			} else {
				camera.setPreviewDisplay(mCameraView.getHolder());
				mCameraView.setCamera(camera);
			}

			// The buffered callback is set first; the one-shot callback then catches the first
			// frame and sets it again.
			camera.setPreviewCallbackWithBuffer(previewCallback);
			camera.setOneShotPreviewCallback(oneShotPreviewCallback);
			camera.startPreview();

			skipToggle = 0;

			Camera.Size s = mCamera.getParameters().getPreviewSize();
			int bpp = ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat());
			// Example: 1280x720 at 12 bits per pixel (NV21 or YV12) needs 1382400 bytes.
			previewBuffer = new byte[s.width * s.height * bpp / 8];
			
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			if (cameraInfo != null) {
				Camera.getCameraInfo(cameraId, cameraInfo);
			}

			if (cameraSwitcher != null) {
				cameraSwitcher.onCameraSwitched();// 摄像头设备切换完毕
			}
			
			// Starts the buffer cycle; without an output no buffer is added and the callback
			// receives no frames.
			if (hasOutputs()) {
				scheduleFrame();
			}
			
		} catch (Exception e) {
			// On any failure the camera is released and the switch callback still fires, so
			// waiting callers continue.
			camera.release();
			mCamera = null;
			if(mCameraView != null){
				mCameraView.setCamera(null);
			}
			e.printStackTrace();
			if (cameraSwitcher != null) {
				cameraSwitcher.onCameraSwitched();// 摄像头设备切换完毕
			}
		}
	}
	
	/**
	 * 停止相机的预览，并置空预览缓存相关的数据
	 */
	protected void stopPreview() {
		Camera camera = mCamera;
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		// Dropping the buffer makes late callbacks fail the identity check.
		previewBuffer = null;
		convertBuffer = null;
	}

	/**
	 * 打开摄像头，打印支持的图片和预览尺寸，设置显示方向
	 *
	 * @param cameraId 摄像头的编号
	 */
	protected void setupCamera(int cameraId) {

			// If opening fails, mCamera and cameraId keep their previous values.
			Camera camera = openCameraById(cameraId);
			if (camera != null) {
				Camera.Parameters sParameters = camera.getParameters();
				List<Camera.Size> supportedPictureSizes = sParameters
						.getSupportedPictureSizes();
				String supportedPictureSizesStr = "";
				for(int i=0; i<supportedPictureSizes.size(); i++){
					supportedPictureSizesStr += supportedPictureSizes.get(i).width +"*"+ supportedPictureSizes.get(i).height+"; ";
				}
				Log.v("Camera", "Camera"+cameraId +" " + "supportedPictureSizes " +supportedPictureSizesStr);
				List<Camera.Size> supportedPreviewSizes = sParameters.getSupportedPreviewSizes();
				supportedPictureSizesStr = "";
				for(int i=0; i<supportedPreviewSizes.size(); i++){
					supportedPictureSizesStr += supportedPreviewSizes.get(i).width +"*"+ supportedPreviewSizes.get(i).height+"; ";
				}
				Log.v("Camera", "Camera"+cameraId +" " + "supportedPreviewSizes " +supportedPictureSizesStr);
				// Display orientation uses the remote rotation, not the local one.
				camera.setDisplayOrientation(remoteRotateDegree);

				this.cameraId = cameraId;
				frameCounter = 0;
				mCamera = camera;
			}

	}

	public void setCameraView(CameraView cameraView) {
		this.mCameraView = cameraView;
	}

	/**
	 * 如果消息处理器不为空，重新启动相机的预览
	 */
	public void restartPreview() {
		// Stop then start, keeping the current parameters and encoder.
		Handler handle = hWork;
		if (handle != null) {
			Message msg = handle.obtainMessage(MSG_STOP_PREVIEW);
			msg.sendToTarget();
			handle.obtainMessage(MSG_START_PREVIEW).sendToTarget();
		}
	}

	 /**
	  * 释放编码器相关的资源对象
	  */
	@TargetApi(16)
	private void releaseEncoders() {
		// stop is called before release as MediaCodec requires; clearBuffers forces new output
		// buffers for the next codec.
		if (mediaCodec != null) {
			MediaCodec codec = mediaCodec;
			codec.stop();
			codec.release();
			mediaCodec = null;
		}

		if (videoEncoder != null) {
			videoEncoder.close(encoderHandle);
			encoderHandle = 0;
			videoEncoder = null;
		}
		videoConverter = null;
		clearBuffers();
	}

	public void dispatchFrame(Frame frame) {

		// Nothing goes out while the static frameEnabled flag is false. Each frame gets the next
		// frameCounter value. With no primary consumer, deliverFrame sends the whole frame to the
		// channels.
		if (frameEnabled) {
			Dc7Client consumer = primaryConsumer;
			if (frame != null) {
				frame.channels = frameCounter++;
				deliverFrame(frame, consumer);
			}
		}
	}

	/**
	 *  发送抓拍数据
	 */
	public void sendSecondaryFrame(Frame frame) {
		// snapshotDue is cleared first, so each request sends exactly one frame.
		if (secondaryConsumer != null && frame != null && SnapshotScheduler.snapshotDue) {
			SnapshotScheduler.snapshotDue = false;
			
			// Copied so rotation and watermarking leave the preview buffer untouched.
			int snapshotLen = frame.length - frame.offset;
			byte[] snapshotData = new byte[snapshotLen];
			System.arraycopy(frame.data, frame.offset, snapshotData, 0, snapshotLen);
			
			
			final boolean switchSize = rotationEnabled && localRotateDegree % 180 != 0;
			if(switchSize){
				CameraUtils.rotateYuvFrame(snapshotData, (previewFormat == ImageFormat.YV12)?0:1,
	            		previewSize.width,previewSize.height,
	            		localRotateDegree);
			}
			if(previewFormat == ImageFormat.YV12){
				addWatermark(snapshotData, 2, previewSize, false);
			}else{
				addWatermark(snapshotData, 3, previewSize, false);
			}
			int orientation = remoteRotateDegree;
			snapshotData = SnapshotScheduler.compressSnapshot(snapshotData,
					previewSize.width,previewSize.height,
					switchSize, orientation);
			// 8字节头：宽、高、图像模式、预留、压缩类型，之后是图片数据
			snapshotLen = snapshotData.length + 8;
			// The 8-byte header holds width and height shorts, mode 0x01, a zero short and
			// compression byte 0; for example, 20000 compressed bytes make 20008.
			ByteBuffer buffer = ByteBuffer.allocate(snapshotLen);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putShort((short)SnapshotScheduler.width);
			buffer.putShort((short)SnapshotScheduler.height);
			buffer.put((byte)0x01);
			buffer.putShort((short)0x00);
			buffer.put((byte)0x00);
			buffer.put(snapshotData);
			// Type 6 with key flag 1; channels takes the next snapshotMode value.
			frame = new Frame((byte) 6, buffer.array(), 0, snapshotLen, (byte) 1);
			frame.channels = SnapshotScheduler.snapshotMode++;

			deliverFrame(frame, secondaryConsumer);
		}
	}

	/**
	 * 向录像文件中写数据，从第一个关键帧开始
	 * @param frame 视频帧数据
	 */
	public void writeStream(Frame frame) {
		StreamRecorder recoder = streamWriter;
		if (recoder != null) {
			// Once true it stays true until setStreamWriter resets it.
			if (headerSent == false) {
				headerSent = frame.isKeyFrame();
			}
			if (headerSent) {
				ByteBuffer buffer = Dc7Client.buildFrameBuffer(frame);
				if (buffer != null) {
					byte[] bufferArray = buffer.array();
					// The first 8 bytes of the built buffer are skipped; only the rest goes to the
					// file.
					recoder.writeFrame((byte) 1, bufferArray, 8, buffer.array().length - 8);
				}
			}
		}
	}

	// Starts true, so the primary consumer gets nothing until its first key frame.
	private boolean keyFrameGate = true;

	protected List<DataChannel> channels = new ArrayList<>();

	 /**
	  * 将视频编码数据帧分包发送出去
	  * @param frame
	  * @param target 分包发送的目标，为null时不分包
	  * @return 分包结果
	  */
	private Packet deliverFrame(Frame frame, Dc7Client target) {

		Packet packet = null;
		ByteBuffer buffer = null;
		
		try {
			// For the primary consumer, non-key frames are dropped while the gate is closed,
			// leaving packet null and the gate unchanged. For the secondary consumer, no buffer is
			// passed on, so channels get nothing. With no target, the whole frame goes to the
			// channels.
			if (target != null) {
				if (target == primaryConsumer) {	//主码流视频帧分包发送
					// 上次发送失败后，只从关键帧开始重新发送
					if(keyFrameGate){
						if(frame.keyFrmFlg == 1){
							packet = Dc7Client.packFrame(frame, target);
							buffer = packet.buffer;
						}
					}else{
						packet = Dc7Client.packFrame(frame, target);
						buffer = packet.buffer;
					}
					if(packet != null){
						// After a failed send the gate is reopened so that only the next key
						// frame can resume sending.
						if(packet.status == Packet.STATUS_FAILED){
							keyFrameGate = true;
						}else{
							keyFrameGate = false;
						}
					}
					
				} else if (target == secondaryConsumer) {	//抓拍帧分包发送
					packet = Dc7Client.packFrame(frame, target);
				}
			} else {
				buffer = Dc7Client.buildFrameBuffer(frame);
			}
			sendBuffer(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packet;
	}

	/**
	 *  将视频帧发送给所有通道
	 * @param payload
	 */
	private void sendBuffer(ByteBuffer payload) {
		if (payload != null) {
			// Position and limit are restored after each channel, so every channel reads the same
			// bytes.
			int pos = payload.position();
			int lim = payload.limit();
			synchronized (channels) {
				for (DataChannel channel : channels) {
					channel.sendPayload(payload);
					payload.limit(lim);
					payload.position(pos);
				}
			}
		}
	}
	
	  /**
	   * 初始化视频编码器
	   */
	@TargetApi(16)
	protected void initEncoder(int cameraId){	
		// The codec name and color format come from static fields set by findAvcEncoder. With no
		// name, mediaCodec stays null and frames go to CRVideoEncoder.
		CameraUtils.findAvcEncoder();
		String encoderLocal = CameraUtils.encoderName;
		colorFormat = CameraUtils.encoderColorFormat;
		if (encoderLocal == null) {
			Log.v("initEncoder", "initEncode() codecInfo=null");
			return;
		}

		try {
			MediaCodec codec = MediaCodec.createByCodecName(encoderLocal);

			final boolean switchSize = rotationEnabled && localRotateDegree % 180 != 0;
			// Rotated frames are encoded with width and height swapped.
			int temp_encodingsize_WIDTH=switchSize?encoderSize.height:encoderSize.width;
			int temp_encodingsize_height=switchSize?encoderSize.width:encoderSize.height;
			
			encoderCodecName = encoderLocal;
			// Width is always aligned; height only for MTK encoders.
			int tempRealencodingwidth = CameraUtils.alignVideoSize(encoderLocal, (short) temp_encodingsize_WIDTH, switchSize);
			if (CameraUtils.isMtkEncoder(encoderLocal)) {
				temp_encodingsize_height = CameraUtils.alignVideoSize(encoderLocal, (short) temp_encodingsize_height, switchSize);
			}
			
			MediaFormat format = MediaFormat.createVideoFormat("video/avc",tempRealencodingwidth, temp_encodingsize_height);
			format.setInteger(MediaFormat.KEY_BIT_RATE,bitRate*1024);
			int mUploadFrameRate = VideoParam.default_frame_rate;
			format.setInteger(MediaFormat.KEY_FRAME_RATE,mUploadFrameRate);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
			
			// Heights of 288 or less use the CIF key-frame interval.
			int frameInterval = encoderSize.height<=288? VideoParam.default_I_frame_interval_cif : VideoParam.default_I_frame_interval_other;
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameInterval);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			mediaCodec = codec;
		} catch (Exception e) {
			e.printStackTrace();
			// A failed setup leaves mediaCodec null, so frames fall back to CRVideoEncoder.
			mediaCodec = null;
		}
	}

	public void addChannel(DataChannel chan) {
		synchronized (channels) {
			channels.add(chan);
		}
		if (chan != null) {
			// A new channel gets a key frame on the next CRVideoEncoder frame; scheduleFrame keeps
			// buffers flowing now that hasOutputs is true.
			keyFrameRequests = 1;
			scheduleFrame();
		}
	}

	public void removeChannel(DataChannel chan) {
		synchronized (channels) {
			channels.remove(chan);
		}
	}

	/**
	 * 对指定点对焦
	 * @param focusArea 对焦点
	 * @param callback 对焦回调
	 */
	public synchronized void focusAt(Point focusArea,
			final Camera.AutoFocusCallback callback) {
		// The box is 600 units square in the camera's -1000 to 1000 area space and clamped at the
		// edges. Example: point (900, -800) gives left 600, top -1000, right 1000, bottom -500.
		if(mCamera != null){
			Camera.Parameters params = mCamera.getParameters();
			// Cameras without focus areas just run a plain autofocus.
			if (params.getMaxNumFocusAreas() <= 0) {
				// 不支持focus areas, 直接执行autofocus
				mCamera.autoFocus(callback);
				return;
			}
			List<Camera.Area> areas = new ArrayList<Camera.Area>();
			int left = focusArea.x - 300;
			int top = focusArea.y - 300;
			int right = focusArea.x + 300;
			int bottom = focusArea.y + 300;
			if (left < -1000) {
				left = -1000;
			}
			if (top < -1000) {
				top = -1000;
			}
			if (right > 1000) {
				right = 1000;
			}
			if (bottom > 1000) {
				bottom = 1000;
			}
			areas.add(new Camera.Area(new Rect(left, top, right, bottom), 100));
			params.setFocusAreas(areas);
			try {
				mCamera.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mCamera.autoFocus(callback);
		}
	}
	
	/**
	 * cr_chip设备上，摄像头支持1632*1224时设置预览尺寸
	 * @param width
	 * @param height
	 */
	public void setPreviewSizeForChip(int width,int height)
	{
		// Applies only on that manufacturer and only when the camera lists 1632x1224 among its
		// preview sizes.
		if ("cr_chip".equals(Build.MANUFACTURER)) 
		{
			if (mCamera!=null) 
			{
				boolean sign = false;
				Camera.Parameters parameters = mCamera.getParameters();
				List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
				for (Camera.Size supportSize : supportedPreviewSizes) 
				{
					if (supportSize.width == 1632 && supportSize.height == 1224) 
					{
						sign = true;
						break;
					}
				}
				
				if (sign) 
				{
					parameters.getPreviewSize();
					parameters.setPreviewSize(width, height);
					mCamera.setParameters(parameters);
					mCamera.getParameters().getPreviewSize();
				}
			}
		}
	}
	
	 public Camera getCamera() {
		 return mCamera;
	 }
	 
	 public void setFrameEnabled(boolean enabled) {
		 frameEnabled = enabled;
	 }

	 public Dc7Client getPrimaryConsumer() {
		 return primaryConsumer;
	 }

	 public StreamRecorder getStreamWriter() {
		 return streamWriter;
	 }
	
	// All camera and encoder work triggered by messages runs here, on the camera thread.
	static class MessageHandler extends Handler {
		CameraThread	owner;

		public MessageHandler(CameraThread owner) {
			this.owner = owner;
		}

		@Override
		@TargetApi(16)
		public void handleMessage(Message msg) {
			if (owner == null) {
				return;
			}
			switch (msg.what) {
			case MSG_OPEN_CAMERA:
				// The camera id travels in arg2, as openCamera posts it.
				int cameraid = msg.arg2;
				owner.setupCamera(cameraid);
				break;
			case MSG_START_PREVIEW:
				owner.startPreview();
				break;
			case MSG_STOP_PREVIEW:
				owner.stopPreview();
				break;
			case MSG_CLOSE_CAMERA:
				owner.closeCamera();
				break;
			case MSG_ADD_BUFFER:
				owner.addPreviewBuffer();
				break;
			case MSG_CONFIGURE_ENCODER:
				if (msg.obj != null) {
					VideoParam param = (VideoParam) msg.obj;
					// Parameters are applied first because initEncoder reads encoderSize, rotation
					// and bitRate.
					owner.applyVideoParams(param);
					owner.initEncoder(param.cameraId);
				}
				break;
			case MSG_RELEASE_ENCODER:
				// The external camera keeps its encoders; lock is notified either way.
				if(owner.getCameraId() != EXTERNAL_CAMERA_ID){
					owner.releaseEncoders();
				}
				synchronized(owner.getLock()) {
					owner.getLock().notify();
				}
				break;
			case MSG_QUIT:
				// Releasing here covers a quit that arrives without an earlier release; quit then
				// ends the looper so join returns.
				owner.releaseEncoders();
				owner.quit();
				break;
			case MSG_ZOOM:	//变焦
				boolean isUp = (Boolean) msg.obj;
				owner.applyZoom(isUp);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * 摄像头切换监听回调
	 */
	public static interface OnCameraSwitchedCallback {
		public void onCameraSwitched();
	}
	public static interface SystemTakePictureCallback {
	    public void onTakeEnd(int width ,int height);
	}
	public interface BitmapCallback {
		void onBitmapReady(Bitmap bitmap);
	}
	
	// When id 0 or 1 is already open, only the callback fires and no resolution is sent. Otherwise
	// the camera is reopened and control falls through. For any other id, only the resolution is
	// sent.
	public void switchCamera(int receivedCameraId, VideoParam videoParam) {
		switch (receivedCameraId) {
			case 0:
			case 1:
					if (receivedCameraId == cameraId) {
						if (cameraSwitcher != null) {
							cameraSwitcher.onCameraSwitched();
						}
						return;
					}
					releaseCamera();
					openCamera(receivedCameraId, videoParam);
					// 继续执行，通知分辨率
			default:
				break;
		}
		CameraUtils.sendResolutionToMpu(receivedCameraId);
	}
}
