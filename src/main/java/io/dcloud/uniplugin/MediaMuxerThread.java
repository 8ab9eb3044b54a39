/*
 * Records one MP4 from two encoder threads that share static state. startMuxer opens the muxer at
 * BaseCamera's video path and starts both threads. The video thread takes queued preview frames,
 * turns them upright, blends in the watermark and feeds an H.264 encoder; the audio thread reads
 * the microphone into an AAC encoder. Each thread adds its track when its encoder reports a
 * format, and the muxer starts only after the second track. stopMuxer clears the flag, joins both
 * threads after they send end of stream, then stops and releases the muxer.
 */
package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.util.SYUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 录像：预览帧（竖直、合并水印）经H.264编码，麦克风声音经AAC编码，一起写入MP4文件
 */
public class MediaMuxerThread {
    /**
     * Frames are stamped at a fixed 15 per second whatever their arrival rate, so each frame
     * advances the video by 1/15 s.
     */
    private static final int FRAME_RATE = 15;
    private static final int SAMPLE_RATE = 44100;
    /**
     * Each dequeue waits at most 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Guards muxer, trackCount and muxerStarted across both encoder threads and stopMuxer, and is
     * the monitor that writeSample waits on.
     */
    private static final Object lock = new Object();
    private static MediaMuxer muxer;
    private static int trackCount;
    private static boolean muxerStarted;
    /**
     * Volatile so both encoder threads see the false set by stopMuxer and leave their loops.
     */
    private static volatile boolean recording;
    /**
     * Each entry is {frame bytes, watermark bitmap or null}.
     */
    private static LinkedBlockingQueue<Object[]> frames;
    private static Thread videoThread;
    private static Thread audioThread;

    public static void startMuxer() {
        try {
            // If the file cannot be created, the method returns without starting either thread.
            muxer = new MediaMuxer(BaseCamera.getFullPath(2), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            UniLogUtils.e("创建视频文件失败：" + e);
            return;
        }
        // Reset for this recording; addTrack starts the muxer when the count reaches 2.
        trackCount = 0;
        muxerStarted = false;
        frames = new LinkedBlockingQueue<>();
        // Set before the threads start so that their loops run.
        recording = true;
        videoThread = new Thread(MediaMuxerThread::encodeVideo);
        audioThread = new Thread(MediaMuxerThread::encodeAudio);
        videoThread.start();
        audioThread.start();
    }

    /**
     * 加入一帧预览数据（复制一份，相机会重用它的缓存）
     */
    public static void addVideoFrameData(byte[] data, Bitmap waterMark) {
        // Frames arriving while recording is false are dropped; the queue has no bound, so offer
        // does not reject them.
        if (recording) frames.offer(new Object[]{data.clone(), waterMark});
    }

    /**
     * 结束两路输入，等编码写完后关闭文件
     */
    public static void stopMuxer() {
        // With no muxer, no threads were started, so there is nothing to join or release.
        if (muxer == null) return;
        // The video thread still empties the queue, and both threads send end of stream before
        // their joins return.
        recording = false;
        try {
            videoThread.join();
            audioThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (lock) {
            // The muxer is stopped only if both tracks were added; it is released either way.
            if (muxerStarted) muxer.stop();
            muxer.release();
            muxer = null;
        }
    }

    private static void encodeVideo() {
        int width = App.previewHeight;// 竖直帧：宽高互换
        int height = App.previewWidth;
        MediaCodec codec = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // Four bits per pixel, e.g. a 1080x1920 frame gives 8,294,400 bits per second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // One key frame per second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // A YUV 4:2:0 frame holds width*height luma bytes plus half that for chroma, e.g.
            // 1080*1920*3/2 = 3,110,400 bytes.
            byte[] upright = new byte[width * height * 3 / 2];
            byte[] yuv = new byte[upright.length];
            byte[] markYuv = new byte[upright.length];
            int[] markPixels = new int[width * height];
            // The watermark is converted only when a different bitmap object arrives, so one
            // bitmap reused across frames costs one conversion.
            Bitmap lastMark = null;
            // A one-element array lets drain store the track index that addTrack returns.
            int[] track = {-1};
            // The loop keeps going after recording stops until the queue is empty, so every queued
            // frame is encoded.
            while (recording || !frames.isEmpty()) {
                // The timed poll lets the loop see the stop flag and drain output even when no
                // frame comes.
                Object[] frame = frames.poll(10, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    SYUtils.rotateYUV420Degree90((byte[]) frame[0], upright, height, width);
                    Bitmap mark = (Bitmap) frame[1];
                    if (mark != null) {
                        if (mark != lastMark) {
                            SYUtils.bitmapToNv21(mark, width, height, markYuv, markPixels);
                            lastMark = mark;
                        }
                        drawWaterMark(upright, markYuv, markPixels, width, height);
                    }
                    // The encoder was configured for YUV420 semi-planar, so the NV21 frame is
                    // converted just before encoding.
                    SYUtils.NV21toI420SemiPlanar(upright, yuv, width, height);
                    // frameCount++ stamps this frame and then advances; e.g. count 15 gives
                    // 15*1000000/15 = 1,000,000 µs.
                    encode(codec, track, yuv, yuv.length, BaseCamera.frameCount++ * 1000000L / FRAME_RATE, 0);
                }
                // Drains after every poll, with or without a frame, so encoded output keeps moving
                // to the muxer.
                drain(codec, track, false);
            }
            // End of stream is stamped at the next frame time; drain then waits for the encoder's
            // end-of-stream buffer.
            encode(codec, track, null, 0, BaseCamera.frameCount * 1000000L / FRAME_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(codec, track, true);
        } catch (Exception e) {
            UniLogUtils.e("视频编码异常：" + e);
        } finally {
            if (codec != null) codec.release();
        }
    }

    /**
     * 水印有内容的位置，按透明度把水印的YUV叠加到帧上
     */
    private static void drawWaterMark(byte[] frame, byte[] mark, int[] pixels, int width, int height) {
        // Luma is indexed row*width+col; the interleaved chroma plane begins frameSize bytes in.
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int index = j * width + i;
                int alpha = pixels[index] >>> 24;
                // Fully transparent watermark pixels leave the frame unchanged.
                if (alpha == 0) continue;
                frame[index] = blend(frame[index], mark[index], alpha);
                // One chroma pair covers a 2x2 block, so it is blended once, at the block's
                // top-left pixel, using that pixel's alpha. For example, column 4 of row 6 on a
                // 1080-wide frame blends the bytes at frameSize + 3*1080 + 4 and the one after.
                if (j % 2 == 0 && i % 2 == 0) {
                    int uv = frameSize + (j / 2) * width + i;
                    frame[uv] = blend(frame[uv], mark[uv], alpha);
                    frame[uv + 1] = blend(frame[uv + 1], mark[uv + 1], alpha);
                }
            }
        }
    }

    private static byte blend(byte under, byte over, int alpha) {
        // Integer blend of unsigned bytes; e.g. over 200, under 100 and alpha 128 give (25600 +
        // 12700) / 255 = 150.
        return (byte) (((over & 0xff) * alpha + (under & 0xff) * (255 - alpha)) / 255);
    }

    private static void encodeAudio() {
        // The minimum record buffer is also the read size and the encoder's max input size, so one
        // read always fits one input buffer.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = null;
        MediaCodec codec = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            audioRecord.startRecording();
            byte[] pcm = new byte[bufferSize];
            // Counts the mono 16-bit samples read so far; timestamps come from this count, not
            // from the clock.
            long samples = 0;
            int[] track = {-1};
            do {// 至少录下第一段声音
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read > 0) {
                    encode(codec, track, pcm, read, samples * 1000000L / SAMPLE_RATE, 0);
                    // Two bytes per sample: 4096 bytes read adds 2048 samples, which is 46,439 µs
                    // at 44100 Hz.
                    samples += read / 2;
                }
                drain(codec, track, false);
            } while (recording);
            encode(codec, track, null, 0, samples * 1000000L / SAMPLE_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(codec, track, true);
        } catch (Exception e) {
            UniLogUtils.e("音频编码异常：" + e);
        } finally {
            if (audioRecord != null) audioRecord.release();
            if (codec != null) codec.release();
        }
    }

    /**
     * 送入一段数据；结束标记一定要送进去，所以等到有空闲的输入缓存为止
     */
    private static void encode(MediaCodec codec, int[] track, byte[] data, int length, long ptsUs, int flags) {
        int index;
        // Draining output while no input buffer is free lets the encoder hand one back.
        while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(codec, track, false);
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        // For end of stream, data is null and length is 0, so the buffer carries only the flag.
        if (data != null) buffer.put(data, 0, length);
        codec.queueInputBuffer(index, 0, length, ptsUs, flags);
    }

    /**
     * 取出编码结果写入文件；endOfStream时一直取到结束标记
     */
    private static void drain(MediaCodec codec, int[] track, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without endOfStream it returns as soon as nothing is ready; at the end it keeps
                // polling until the end-of-stream buffer appears.
                if (!endOfStream) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // An encoder reports its output format before its first data, and that is when its
                // muxer track is added.
                track[0] = addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                // Codec config data is not written as a sample, because the muxer takes it from
                // the track format.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                if (info.size > 0) writeSample(track[0], codec.getOutputBuffer(index), info);
                codec.releaseOutputBuffer(index, false);
                // The buffer has already been released when the end-of-stream flag ends the drain.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    /**
     * 两路轨道都确定后才启动混合器
     */
    private static int addTrack(MediaFormat format) {
        synchronized (lock) {
            int track = muxer.addTrack(format);
            // Whichever track is added second starts the muxer and wakes any writer waiting in
            // writeSample.
            if (++trackCount == 2) {
                muxer.start();
                muxerStarted = true;
                lock.notifyAll();
            }
            return track;
        }
    }

    /**
     * 等另一路轨道确定后再写；另一路已结束仍未确定时丢弃
     */
    private static void writeSample(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        synchronized (lock) {
            try {
                while (!muxerStarted && videoThread.isAlive() && audioThread.isAlive()) lock.wait(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // If the muxer never started, the sample is dropped.
            if (muxerStarted) muxer.writeSampleData(track, buffer, info);
        }
    }
}
