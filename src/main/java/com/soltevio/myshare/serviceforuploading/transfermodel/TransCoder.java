/*
 * Transcodes a media file into an MP4. Samples of an AVC video track are decoded onto an
 * OutputSurface, redrawn through EGL onto the encoder's InputSurface at the requested size and bit
 * rate, and re-encoded, while other tracks' samples are copied unchanged. setParam must be called
 * first: it stores the paths and reads the duration and frame rate. run drives TransCode, which
 * uses prepare to open the extractor, codecs and muxer, then feeds each sample through decode and
 * drainEncoder; addMuxerTracksAndStartMuxer starts the muxer once the encoder reports its output
 * format. On success or failure, release frees the codec, surface and container fields and any
 * callback is told the outcome.
 */
package com.soltevio.myshare.serviceforuploading.transfermodel;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class TransCoder implements Runnable {
  private static final String TAG = "TransCoder";
  private static final String MIME_TYPE = "video/avc";
  private static final boolean VERBOSE = true;
  private int mWidth = 1920;
  private int mHeight = 1080;
  private String mInputFile = "";
  private String mOutputFile = "";
  private int mBitRate = 800000; // 800KBPS
  private float mFrameRate = 0; // frames per second

  /**
   * Capacity of each buffer that receives a non-video sample, 256 KiB.
   */
  private static final int MAX_SAMPLE_SIZE = 256 * 1024;

  /**
   * One entry per input track, at the same index as in the extractor, so a sample's track index
   * picks its TrackInfo directly.
   */
  private ArrayList<TrackInfo> mTracks = new ArrayList<TrackInfo>();
  private MediaMuxer mMuxer = null;
  private MediaExtractor mExtractor = null;
  private MediaCodec mDecoder = null;
  private MediaCodec mEncoder = null;
  private InputSurface mInputSurface = null;
  private OutputSurface mOutputSurface = null;

  /**
   * Input index of the AVC track being re-encoded; -1 while there is none, which makes prepare
   * start the muxer at once.
   */
  private int mAvcIndex = -1;

  private long mInputFileDurationInUs = 0;
  /**
   * Time of the current sample after subtracting the trim start; used as the presentation time for
   * both decoded and copied samples.
   */
  private long mCurrentSampleTimInUs = 0;

  private TransCodeCallback mCallback = null;

  // Trim range in microseconds of the input; 0 means from the start / to the end.
  protected long mTrimInUs = 0;
  protected long mTrimEndUs = 0;

  public float GetProgress() {
    // 0.0 - 1.0
    return 0;
  }

  /**
   * Polled once per sample; true aborts the run with an IOException.
   */
  protected boolean isNeedStop() {
    return false;
  }

  public TransCoder() {
  }

  public void setParam(String inputFile, String outputFile, int outputWidth,
      int outputHeight, int bitRate, TransCodeCallback callback) throws IOException {
    mInputFile = inputFile;
    mOutputFile = outputFile;
    mWidth = outputWidth;
    mHeight = outputHeight;
    mBitRate = bitRate;
    mCallback = callback;
    MediaMetadataRetriever metadataRetriver = new MediaMetadataRetriever();
    metadataRetriver.setDataSource(inputFile);
    String inputDuration = metadataRetriver
        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    // Duration metadata is in milliseconds, so "12345" becomes 12,345,000 us.
    mInputFileDurationInUs = Integer.valueOf(inputDuration) * 1000L;
    // Throws a RuntimeException if the input has no AVC track.
    mFrameRate = getFrameRate(mInputFile);
  }

  @Override
  public void run() {
    // Stays null on success, so the callback receives null exactly when the transcode finished
    // without an exception.
    IOException ex = null;
    try {
      TransCode();
    } catch (Exception e) {
      // MediaCodec, MediaMuxer and EGL fail with unchecked exceptions; they must reach the callback
      ex = (e instanceof IOException) ? (IOException) e : new IOException(e);
      e.printStackTrace();
    } finally {
      // Release runs before the callback, so codecs, surfaces and the muxer are already closed
      // when it is notified.
      release();
      if (mCallback != null) {
        mCallback.fininishedNotify(ex);
      }
    }
  }

  /**
   * Reads each sample in file order, decoding video and copying the rest, then flushes the video
   * chain and finalizes the muxer.
   */
  private void TransCode() throws IOException {
    prepare();
    // A trim starts at the key frame before mTrimInUs, and output times count from that sample.
    long startUs = 0;
    if (mTrimInUs > 0) {
      mExtractor.seekTo(mTrimInUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
      // For example, a trim at 5,000,000 us with key frames every 2 s lands on 4,000,000, and that
      // sample gets output time 0.
      startUs = mExtractor.getSampleTime();
    }
    boolean outputDone = false;
    // Reused for every non-video sample once the muxer is running.
    ByteBuffer buf = ByteBuffer.allocate(MAX_SAMPLE_SIZE);
    // The array is fetched once; the index from dequeueInputBuffer picks the buffer that
    // readSampleData fills in place.
    ByteBuffer[] codecInputBuffers = mDecoder.getInputBuffers();

    while (!outputDone) {
      if (isNeedStop()) {
        throw new IOException("transcode stopped");
      }
      // stays false only when the decoder had no free input buffer,
      // so the same sample is retried
      boolean decodingDone = true;
      // -1 when the extractor has run out, which skips both branches and lets advance end the
      // loop.
      int trackIndex = mExtractor.getSampleTrackIndex();
      mCurrentSampleTimInUs = mExtractor.getSampleTime() - startUs;
      if (trackIndex == mAvcIndex) {
        // Waits up to 10 ms for a free decoder input buffer.
        int result = mDecoder.dequeueInputBuffer(10000);
        if (result >= 0) {
          ByteBuffer inputBuffer = codecInputBuffers[result];
          int size = mExtractor.readSampleData(inputBuffer, 0);
          // decode queues the sample and then pulls every frame the decoder has ready through to
          // the encoder.
          decode(result, 0, size, mCurrentSampleTimInUs, 0);
        } else {
          decodingDone = false;
        }
      } else if (trackIndex >= 0) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.presentationTimeUs = mCurrentSampleTimInUs;
        info.flags = mExtractor.getSampleFlags();
        if (mAvcIndex >= 0 && mTracks.get(mAvcIndex).format == null) {
          // Muxer not started yet, keep the sample until the video format is known.
          TrackInfo ti = mTracks.get(trackIndex);
          // Each held sample needs its own buffer and BufferInfo, since the shared buf is
          // overwritten by the next read.
          ByteBuffer sampleBuf = ByteBuffer.allocate(MAX_SAMPLE_SIZE);
          info.size = mExtractor.readSampleData(sampleBuf, 0);
          ti.leftSamples.add(new Sample(sampleBuf, info));
        } else {
          info.size = mExtractor.readSampleData(buf, 0);
          mMuxer.writeSampleData(mTracks.get(trackIndex).outputTrackIndex,
              buf, info);
        }
        if (info.size < 0) {
          if (VERBOSE)
            Log.d(TAG, "saw input EOS.");
          info.size = 0;
        }
      }
      if (decodingDone) {
        boolean suc = mExtractor.advance();
        // Stops after the last sample, or once the next sample lies past mTrimEndUs; this end is
        // compared in input time, without the startUs offset.
        outputDone = !suc || (mTrimEndUs > 0 && mExtractor.getSampleTime() > mTrimEndUs);
      }
    }

    // An empty end-of-stream buffer makes decode poll until the decoder's last frame, which in
    // turn ends and drains the encoder.
    if (mAvcIndex >= 0) {
      final int result = mDecoder.dequeueInputBuffer(10000);
      decode(result, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    // Stopping here finalizes the output; the fields are nulled so release does not touch these
    // objects again.
    mMuxer.stop();
    mMuxer.release();
    mMuxer = null;
    mExtractor.release();
    mExtractor = null;
  }

  /**
   * Initialize resources.
   */
  private void prepare() throws IOException {
    mExtractor = new MediaExtractor();
    mExtractor.setDataSource(mInputFile);
    // select all tracks.
    final int inputTrackCount = mExtractor.getTrackCount();

    mMuxer = new MediaMuxer(mOutputFile,
        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

    // The same instance transcodes one file after another.
    mTracks.clear();
    mAvcIndex = -1;
    for (int i = 0; i < inputTrackCount; i++) {
      // Every track is selected so non-video tracks are carried over as well.
      mExtractor.selectTrack(i);
      MediaFormat format = mExtractor.getTrackFormat(i);
      String mime = format.getString(MediaFormat.KEY_MIME);
      if (mime.equals(MIME_TYPE)) {
        mAvcIndex = i;
        MediaFormat outputVideoFormat = MediaFormat.createVideoFormat(
            MIME_TYPE, mWidth, mHeight);
        outputVideoFormat
            .setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        outputVideoFormat.setFloat(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        outputVideoFormat
            .setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // 1
                                                              // seconds
                                                              // between
                                                              // I-frames
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(outputVideoFormat, null, null,
            MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The encoder takes frames from a surface, so its input surface is created after configure
        // and before start, and made current so decoded frames are drawn into it.
        mInputSurface = new InputSurface(mEncoder.createInputSurface());
        mInputSurface.makeCurrent();
        mEncoder.start();
        mDecoder = MediaCodec.createDecoderByType(mime);
        mOutputSurface = new OutputSurface();
        // The decoder renders into OutputSurface's surface instead of returning pixels in buffers.
        mDecoder.configure(format, mOutputSurface.getSurface(), null, 0);
        mDecoder.start();
        // The video TrackInfo gets a null format here; the encoder's output format fills it later
        // in addMuxerTracksAndStartMuxer.
        format = null;
      }
      mTracks.add(new TrackInfo(format));
    }
    if (mAvcIndex < 0) {
      // No video track exists, send all info to the muxer now.
      addMuxerTracksAndStartMuxer(null);
    }
  }

  /**
   * Frees what a run leaves behind (after a failure part way, muxer and extractor too). A muxer
   * that cannot be stopped must not keep the callback from firing.
   */
  private void release() {
    try {
      if (mMuxer != null) {
        mMuxer.release(); // stops a started muxer first
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    mMuxer = null;
    // Each field is nulled after release, so a second call does nothing for it.
    if (mExtractor != null) {
      mExtractor.release();
      mExtractor = null;
    }
    if (mDecoder != null) {
      mDecoder.release();
      mDecoder = null;
    }
    if (mEncoder != null) {
      mEncoder.release();
      mEncoder = null;
    }
    if (mOutputSurface != null) {
      mOutputSurface.release();
      mOutputSurface = null;
    }
    if (mInputSurface != null) {
      mInputSurface.release();
      mInputSurface = null;
    }
  }

  /**
   * Queues one input buffer, then loops on decoder output: without the end-of-stream flag it stops
   * at the first 10 ms timeout, with it the loop continues until the decoder's end-of-stream
   * buffer.
   */
  private void decode(int index, int offset, int size, long presentationTimeUs,
      int flags) throws IOException {
    mDecoder.queueInputBuffer(index, offset, size, presentationTimeUs, flags);

    BufferInfo info = new MediaCodec.BufferInfo();
    while (true) {
      int res = mDecoder.dequeueOutputBuffer(info, 10000);
      if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (VERBOSE)
          Log.d(TAG, "no output from decoder available");
        // While flushing with end of stream the decoder is polled until its own end-of-stream
        // output.
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
          break;
        }
      } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        if (VERBOSE)
          Log.d(TAG, "decoder output buffers changed (we don't care)");
      } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        MediaFormat newFormat = mDecoder.getOutputFormat();
        if (VERBOSE) {
          Log.d(TAG, "decoder output format changed: " + newFormat);
        }
      } else if (res < 0) {
      } else { // decoder output buffer available
        if (VERBOSE) {
          Log.d(TAG, "surface decoder given buffer " + res + " (size="
              + info.size + ")");
        }
        // Zero-size output, such as a bare end-of-stream buffer, is released without rendering.
        boolean doRender = (info.size != 0);
        // Rendering true sends the frame to OutputSurface, where awaitNewImage waits for it before
        // drawImage redraws it onto the encoder's surface.
        mDecoder.releaseOutputBuffer(res, doRender);
        if (doRender) {
          if (VERBOSE)
            Log.d(TAG, "awaiting frame");
          mOutputSurface.awaitNewImage();
          mOutputSurface.drawImage();
          // Converts microseconds to the nanoseconds EGL expects, so 33,366 us becomes 33,366,000
          // ns.
          mInputSurface.setPresentationTime(info.presentationTimeUs * 1000);
          if (VERBOSE)
            Log.d(TAG, "swapBuffers");
          mInputSurface.swapBuffers();
          // Pulls whatever encoded output is ready without waiting for end of stream.
          drainEncoder(false);
        }
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          if (VERBOSE)
            Log.d(TAG, "signaling input EOS");
          // The decoder gave its last frame: the encoder is ended and drained to its own end of
          // stream.
          mEncoder.signalEndOfInputStream();
          drainEncoder(true);
          break;
        }
      }
    }
  }

  /**
   * Moves encoded output into the muxer's video track; with endOfStream false it returns at the
   * first timeout, with true it waits for the encoder's end-of-stream buffer.
   */
  private void drainEncoder(boolean endOfStream) throws IOException {
    BufferInfo info = new MediaCodec.BufferInfo();
    ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
    while (true) {
      int res = mEncoder.dequeueOutputBuffer(info, 10000);
      if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
        // no output available yet; at end of stream wait for the encoder's end-of-stream flag
        if (VERBOSE)
          Log.d(TAG, "no output from encoder available");
        if (!endOfStream)
          break; // out of while
      } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        // not expected for an encoder
        encoderOutputBuffers = mEncoder.getOutputBuffers();
        if (VERBOSE)
          Log.d(TAG, "encoder output buffers changed");
      } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // should happen before receiving buffers, and should only
        // happen once
        MediaFormat newFormat = mEncoder.getOutputFormat();
        // Starting the muxer here comes before any encoded sample is written to it, as the muxer
        // requires.
        addMuxerTracksAndStartMuxer(newFormat);
        if (VERBOSE) {
          Log.d(TAG, "encoder output format changed: " + newFormat);
        }
      } else if (res < 0) {
        if (VERBOSE)
          Log.d(TAG, "unexpected result from encoder.dequeueOutputBuffer: "
              + res);
      } else { // returned a valid index
        ByteBuffer encodedData = encoderOutputBuffers[res];
        if (encodedData == null) {
          if (VERBOSE)
            Log.d(TAG, "encoderOutputBuffer " + res + " was null");
        }

        if (info.size != 0) {
          // Position and limit narrow the buffer to the bytes the encoder reported, so the muxer
          // reads only that range.
          encodedData.position(info.offset);
          encodedData.limit(info.offset + info.size);
          if (VERBOSE) {
            Log.d(TAG, "encoder output " + info.size + " bytes");
          }
          mMuxer.writeSampleData(mTracks.get(mAvcIndex).outputTrackIndex,
              encodedData, info);
        }

        // The buffer goes back to the encoder only after its data was written.
        mEncoder.releaseOutputBuffer(res, false);
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
          break; // out of while
      }
    }
  }

  /**
   * Called from prepare with null when there is no video track, otherwise from drainEncoder with
   * the encoder's output format, which becomes the video track's format before every track is
   * added and the muxer starts.
   */
  private void addMuxerTracksAndStartMuxer(MediaFormat videoFormat) {
    if (mAvcIndex >= 0) {
      mTracks.get(mAvcIndex).format = videoFormat;
    }
    // Add all tracks into mMuxer.
    for (TrackInfo ti : mTracks) {
      ti.outputTrackIndex = mMuxer.addTrack(ti.format);
    }
    mMuxer.start();
    // Send left samples that were demuxed.
    for (TrackInfo ti : mTracks) {
      for (Sample s : ti.leftSamples) {
        // Held samples go out in the order they were read, per track, with their trim-relative
        // times.
        mMuxer.writeSampleData(ti.outputTrackIndex, s.buffer, s.info);
      }
      // Cleared so held samples are not written twice and their buffers can be freed.
      ti.leftSamples.clear();
    }
  }

  // Track params.
  class TrackInfo {
    public TrackInfo() {
    }

    public TrackInfo(MediaFormat fmt) {
      format = fmt;
    }

    /**
     * Null for the video track until the encoder's output format is known; other tracks keep the
     * extractor's format.
     */
    public MediaFormat format;
    /**
     * Assigned by addMuxerTracksAndStartMuxer from MediaMuxer.addTrack.
     */
    public int outputTrackIndex; // The track index in output
                                            // file.
    public ArrayList<Sample> leftSamples = new ArrayList<Sample>(); // The
                                                                               // samples
                                                                               // of
                                                                               // audio
                                                                               // or
                                                                               // other
                                                                               // stuff
                                                                               // read
                                                                               // before
                                                                               // the
                                                                               // first
                                                                               // video
                                                                               // frame.
  }

  /**
   * A non-video sample held until the muxer starts: its own buffer plus the BufferInfo with its
   * size, time and flags.
   */
  class Sample {
    public ByteBuffer buffer;
    public BufferInfo info;

    Sample(ByteBuffer buffer, BufferInfo info) {
      this.buffer = buffer;
      this.info = info;
    }
  }

  /**
   * Estimates the frame rate by counting every sample of the first AVC track and dividing by the
   * largest presentation time; 300 samples with a largest time of 9,966,666 us give about 30.1
   * fps.
   */
  private float getFrameRate(String inputFile) throws IOException {
    MediaExtractor mediaExtractor = new MediaExtractor();
    mediaExtractor.setDataSource(inputFile);
    int trackCount = mediaExtractor.getTrackCount();
    // find the video track
    int videoTrack;
    for (videoTrack = 0; videoTrack < trackCount; videoTrack++) {
      MediaFormat format = mediaExtractor.getTrackFormat(videoTrack);
      String mime = format.getString(MediaFormat.KEY_MIME);
      if (mime.equals(MIME_TYPE)) {
        mediaExtractor.selectTrack(videoTrack);
        break;
      }
    }

    if (videoTrack == trackCount) {
      mediaExtractor.release();
      // The extractor is released before throwing, since no frame rate can be measured.
      throw new RuntimeException("no avc track");
    }

    long frameTimeMax = 0;
    long frameCount = 0;
    // A do-while counts the sample the extractor is positioned on after selectTrack, before the
    // first advance.
    do {
      ++frameCount;
      long presentationTimeUs = mediaExtractor.getSampleTime();
      if (frameTimeMax < presentationTimeUs)
        frameTimeMax = presentationTimeUs;
    } while (mediaExtractor.advance());

    mediaExtractor.release();
    return frameCount * 1000000.0f / frameTimeMax;
  }
}
