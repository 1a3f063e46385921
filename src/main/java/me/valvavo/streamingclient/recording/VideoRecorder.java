/*
 * Records BufferedImage frames into a timestamped video file through JavaCV's FFmpeg recorder.
 * startRecording configures and starts the encoder, then launches a daemon worker thread; addFrame
 * only places frames in a bounded queue, and the worker polls them, normalises size and pixel
 * type, converts and encodes them. The atomic recording flag is the shared switch: clearing it in
 * stopRecording stops new frames being accepted while the worker drains what is queued, and only
 * after the worker ends is the encoder stopped and released. Frames are refused until
 * startRecording has succeeded.
 */
package me.valvavo.streamingclient.recording;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoRecorder {
  private static final Logger logger = LoggerFactory.getLogger(VideoRecorder.class);

  private FFmpegFrameRecorder recorder;
  private Java2DFrameConverter converter;
  private final AtomicBoolean recording = new AtomicBoolean(false);
  /**
   * Capacity 300 bounds memory; at 30 fps that is ten seconds of backlog. addFrame uses offer, so
   * a full queue drops frames instead of blocking the caller.
   */
  private final BlockingQueue<BufferedImage> frameQueue = new LinkedBlockingQueue<>(300);
  private Thread recordingThread;
  private String outputPath;
  private int width;
  private int height;
  private int fps;
  private int bitrate;
  private long frameCount = 0;
  private long startTime;

  /**
   * The extension serves both as the file suffix and as the container name passed to setFormat.
   * MP4 and MKV both map to H.264, so only those two get the low-latency options below.
   */
  public enum VideoFormat {
    MP4("mp4", avcodec.AV_CODEC_ID_H264),
    WEBM("webm", avcodec.AV_CODEC_ID_VP9),
    AVI("avi", avcodec.AV_CODEC_ID_MPEG4),
    MKV("mkv", avcodec.AV_CODEC_ID_H264);

    private final String extension;
    private final int codec;

    VideoFormat(String extension, int codec) {
      this.extension = extension;
      this.codec = codec;
    }

    public String getExtension() {
      return extension;
    }

    public int getCodec() {
      return codec;
    }
  }

  /**
   * Fails if a recording is active, and returns the absolute file path. The name has one-second
   * resolution (recording_yyyy-MM-dd_HH-mm-ss.ext), so two recordings started within the same
   * second in the same directory get the same path.
   */
  public String startRecording(String outputDir, int width, int height, int fps, int bitrate, VideoFormat format)
      throws Exception {
    if (recording.get()) {
      throw new IllegalStateException("Already recording");
    }

    this.width = width;
    this.height = height;
    this.fps = fps;
    this.bitrate = bitrate;
    this.frameCount = 0;

    // Generate output path
    String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
    String filename = String.format("recording_%s.%s", timestamp, format.getExtension());
    outputPath = new File(outputDir, filename).getAbsolutePath();

    // Ensure output directory exists
    new File(outputDir).mkdirs();

    // Initialize recorder
    recorder = new FFmpegFrameRecorder(outputPath, width, height);
    recorder.setVideoCodec(format.getCodec());
    recorder.setFrameRate(fps);
    recorder.setVideoBitrate(bitrate);
    recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
    recorder.setFormat(format.getExtension());

    // These H.264 options target low latency for live capture; other encoders reject them.
    if (format.getCodec() == avcodec.AV_CODEC_ID_H264) {
      recorder.setVideoOption("preset", "ultrafast"); // Real-time encoding
      recorder.setVideoOption("tune", "zerolatency");
      recorder.setVideoOption("crf", "23"); // Constant quality
    }

    converter = new Java2DFrameConverter();

    // The flag is set only after start returns, so if start throws, the object stays not recording
    // and addFrame keeps rejecting frames.
    recorder.start();
    recording.set(true);
    startTime = System.currentTimeMillis();

    // Start recording thread
    recordingThread = new Thread(this::recordingLoop, "VideoRecorder-Thread");
    recordingThread.setDaemon(true);
    recordingThread.start();

    logger.info("Started recording to: {}", outputPath);
    return outputPath;
  }

  /**
   * Never blocks: it returns false when not recording or when the queue is full.
   */
  public boolean addFrame(BufferedImage frame) {
    if (!recording.get()) {
      return false;
    }

    boolean added = frameQueue.offer(frame);
    if (!added) {
      logger.warn("Frame queue full, dropping frame");
    }
    return added;
  }

  public void stopRecording() {
    if (!recording.get()) {
      return;
    }

    // Clearing the flag first makes addFrame refuse new frames, while the worker's loop condition
    // keeps it running until the queue is empty.
    recording.set(false);

    // Wait for recording thread to finish
    if (recordingThread != null) {
      try {
        // Waits at most 5 seconds for the queue to drain; frames still queued then are dropped,
        // and the frame the worker is encoding is awaited before the recorder is stopped.
        recordingThread.join(5000);
        frameQueue.clear();
        recordingThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    // Stop and release recorder
    try {
      if (recorder != null) {
        recorder.stop();
        recorder.release();
        recorder = null;
      }
    } catch (Exception e) {
      logger.error("Error stopping recorder", e);
    }

    // Duration includes the drain and encoder shutdown, not just the time frames were accepted.
    long duration = System.currentTimeMillis() - startTime;
    logger.info("Stopped recording. Frames: {}, Duration: {}ms, File: {}", frameCount, duration, outputPath);
  }

  private void recordingLoop() {
    // The queue check lets the worker finish queued frames after the flag is cleared; it exits
    // only when both are false.
    while (recording.get() || !frameQueue.isEmpty()) {
      try {
        BufferedImage frame = frameQueue.poll();

        if (frame != null) {
          // Resize frame if necessary; other pixel types are redrawn as BGR bytes too, which the
          // converter reads with the channels in place
          if (frame.getWidth() != width || frame.getHeight() != height
              || frame.getType() != BufferedImage.TYPE_3BYTE_BGR) {
            BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            resized.getGraphics().drawImage(frame, 0, 0, width, height, null);
            frame = resized;
          }

          Frame videoFrame = converter.convert(frame);
          if (videoFrame != null) {
            recorder.record(videoFrame);
            // Only the worker thread increments this; getFrameCount reads it from other threads.
            frameCount++;
          }
        } else {
          // A 1 ms pause when the queue is empty stops the worker from spinning at full CPU.
          Thread.sleep(1);
        }
      } catch (Exception e) {
        // A failing frame is skipped rather than ending the loop; errors raised after stopping are
        // not logged.
        if (recording.get()) {
          logger.error("Error recording frame", e);
        }
      }
    }
  }

  public boolean isRecording() {
    return recording.get();
  }

  public long getFrameCount() {
    return frameCount;
  }

  public String getOutputPath() {
    return outputPath;
  }

  public long getDuration() {
    // Returns 0 once stopped rather than the length of the finished recording.
    if (!recording.get()) {
      return 0;
    }
    return System.currentTimeMillis() - startTime;
  }

  public int getQueueSize() {
    return frameQueue.size();
  }
}
