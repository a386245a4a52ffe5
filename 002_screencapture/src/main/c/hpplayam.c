/*
 * libhpplayam: the native side of com.hpplay.component.screencapture.encode.AudioModule.
 * AAC encoding (libavcodec's AAC-LC encoder, ADTS framed) and PCM resampling (libswresample).
 *
 * Argument meanings, as AudioPcmEncoder and AudioRecordEncoder pass them:
 *   AAC create(sampleRate, format, channelCount, bitrate)
 *   resampler create(inRate, outRate, inChannelCount, outChannelCount, inFormat, outFormat)
 * format is an android.media.AudioFormat encoding: 2 PCM 16-bit, 3 PCM 8-bit, 4 PCM float;
 * PCM is interleaved.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/channel_layout.h>
#include <libavutil/log.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>

#define AUDIO_CLASS(name) Java_com_hpplay_component_screencapture_encode_AudioModule_00024##name

static enum AVSampleFormat sample_format(int encoding) {
    switch (encoding) {
        case 3: return AV_SAMPLE_FMT_U8;
        case 4: return AV_SAMPLE_FMT_FLT;
        default: return AV_SAMPLE_FMT_S16;
    }
}

static int channel_count(int channels) {
    return channels >= 1 && channels <= 8 ? channels : 2;
}

static SwrContext *make_swr(int in_rate, int in_ch, enum AVSampleFormat in_fmt,
                            int out_rate, int out_ch, enum AVSampleFormat out_fmt) {
    AVChannelLayout in_layout, out_layout;
    SwrContext *swr = NULL;
    av_channel_layout_default(&in_layout, in_ch);
    av_channel_layout_default(&out_layout, out_ch);
    if (swr_alloc_set_opts2(&swr, &out_layout, out_fmt, out_rate, &in_layout, in_fmt, in_rate, 0, NULL) < 0 ||
        swr_init(swr) < 0) {
        swr_free(&swr);
    }
    return swr;
}

/* ---- AAC encoder ---- */

typedef struct {
    AVCodecContext *codec;
    SwrContext *swr;          /* interleaved input -> encoder's planar float */
    AVAudioFifo *fifo;        /* converted samples waiting for a full frame */
    AVFrame *frame;
    AVPacket *packet;
    int in_ch, in_bytes, freq_index;
    uint8_t *out;             /* encoded ADTS frames not yet pulled, back to back */
    int out_len, out_cap;
} AacEncoder;

static const int adts_rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

static void aac_free(AacEncoder *e) {
    if (!e) return;
    avcodec_free_context(&e->codec);
    swr_free(&e->swr);
    if (e->fifo) av_audio_fifo_free(e->fifo);
    av_frame_free(&e->frame);
    av_packet_free(&e->packet);
    free(e->out);
    free(e);
}

static void aac_queue_packet(AacEncoder *e, const AVPacket *p) {
    int len = p->size + 7, ch = e->codec->ch_layout.nb_channels;
    uint8_t *h;
    if (e->out_len + len > e->out_cap) {
        int cap = (e->out_len + len) * 2;
        uint8_t *grown = realloc(e->out, cap);
        if (!grown) return;
        e->out = grown;
        e->out_cap = cap;
    }
    h = e->out + e->out_len;
    /* ADTS header: MPEG-4, no CRC, AAC LC */
    h[0] = 0xFF;
    h[1] = 0xF1;
    h[2] = (uint8_t) ((1 << 6) | (e->freq_index << 2) | (ch >> 2));
    h[3] = (uint8_t) (((ch & 3) << 6) | (len >> 11));
    h[4] = (uint8_t) ((len >> 3) & 0xFF);
    h[5] = (uint8_t) (((len & 7) << 5) | 0x1F);
    h[6] = 0xFC;
    memcpy(h + 7, p->data, p->size);
    e->out_len += len;
}

static void aac_drain(AacEncoder *e) {
    int size = e->codec->frame_size;
    while (av_audio_fifo_size(e->fifo) >= size) {
        e->frame->nb_samples = size;
        if (av_frame_make_writable(e->frame) < 0) return;
        av_audio_fifo_read(e->fifo, (void **) e->frame->data, size);
        if (avcodec_send_frame(e->codec, e->frame) < 0) return;
        while (avcodec_receive_packet(e->codec, e->packet) == 0) {
            aac_queue_packet(e, e->packet);
            av_packet_unref(e->packet);
        }
    }
}

JNIEXPORT jlong JNICALL AUDIO_CLASS(AACEncoder__1native_1aac_1create)(JNIEnv *env, jobject thiz, jint sr, jint encoding,
                                                                     jint ch, jint bitrate) {
    const AVCodec *aac = avcodec_find_encoder(AV_CODEC_ID_AAC);
    AacEncoder *e = calloc(1, sizeof(AacEncoder));
    enum AVSampleFormat in_fmt = sample_format(encoding);
    int i;
    av_log_set_level(AV_LOG_ERROR);
    if (!aac || !e || sr <= 0) goto fail;
    e->freq_index = -1;
    for (i = 0; i < 13; i++) if (adts_rates[i] == sr) e->freq_index = i;
    if (e->freq_index < 0) goto fail;
    e->in_ch = channel_count(ch);
    e->in_bytes = av_get_bytes_per_sample(in_fmt);
    e->codec = avcodec_alloc_context3(aac);
    if (!e->codec) goto fail;
    e->codec->sample_fmt = AV_SAMPLE_FMT_FLTP;
    e->codec->sample_rate = sr;
    e->codec->bit_rate = bitrate;
    av_channel_layout_default(&e->codec->ch_layout, e->in_ch);
    if (avcodec_open2(e->codec, aac, NULL) < 0) goto fail;
    e->swr = make_swr(sr, e->in_ch, in_fmt, sr, e->in_ch, AV_SAMPLE_FMT_FLTP);
    e->fifo = av_audio_fifo_alloc(AV_SAMPLE_FMT_FLTP, e->in_ch, e->codec->frame_size * 4);
    e->frame = av_frame_alloc();
    e->packet = av_packet_alloc();
    if (!e->swr || !e->fifo || !e->frame || !e->packet) goto fail;
    e->frame->format = AV_SAMPLE_FMT_FLTP;
    e->frame->sample_rate = sr;
    e->frame->nb_samples = e->codec->frame_size;
    av_channel_layout_copy(&e->frame->ch_layout, &e->codec->ch_layout);
    if (av_frame_get_buffer(e->frame, 0) < 0) goto fail;
    return (jlong) (intptr_t) e;
fail:
    aac_free(e);
    return 0;
}

JNIEXPORT void JNICALL AUDIO_CLASS(AACEncoder__1native_1aac_1release)(JNIEnv *env, jobject thiz, jlong handle) {
    aac_free((AacEncoder *) (intptr_t) handle);
}

JNIEXPORT void JNICALL AUDIO_CLASS(AACEncoder__1native_1aac_1push)(JNIEnv *env, jobject thiz, jlong handle,
                                                                  jbyteArray data, jint len) {
    AacEncoder *e = (AacEncoder *) (intptr_t) handle;
    jbyte *pcm;
    int samples, converted;
    uint8_t *planes[8];
    if (!e || !data || len <= 0) return;
    if (len > (*env)->GetArrayLength(env, data)) len = (*env)->GetArrayLength(env, data);
    samples = len / (e->in_ch * e->in_bytes);
    if (samples <= 0) return;
    if (av_samples_alloc(planes, NULL, e->in_ch, samples + 64, AV_SAMPLE_FMT_FLTP, 0) < 0) return;
    pcm = (*env)->GetByteArrayElements(env, data, NULL);
    converted = swr_convert(e->swr, planes, samples + 64, (const uint8_t **) &pcm, samples);
    (*env)->ReleaseByteArrayElements(env, data, pcm, JNI_ABORT);
    if (converted > 0) av_audio_fifo_write(e->fifo, (void **) planes, converted);
    av_freep(&planes[0]);
    aac_drain(e);
}

/* One ADTS frame per call, or 0 when none is ready (or it does not fit in data). */
JNIEXPORT jint JNICALL AUDIO_CLASS(AACEncoder__1native_1aac_1pull)(JNIEnv *env, jobject thiz, jlong handle,
                                                                  jbyteArray data) {
    AacEncoder *e = (AacEncoder *) (intptr_t) handle;
    int len;
    if (!e || !data || e->out_len < 7) return 0;
    len = ((e->out[3] & 3) << 11) | (e->out[4] << 3) | (e->out[5] >> 5);
    if (len > (*env)->GetArrayLength(env, data)) return 0;
    (*env)->SetByteArrayRegion(env, data, 0, len, (const jbyte *) e->out);
    e->out_len -= len;
    memmove(e->out, e->out + len, e->out_len);
    return len;
}

/* ---- resampler ---- */

typedef struct {
    SwrContext *swr;
    int in_frame_bytes, out_frame_bytes;
} Resampler;

JNIEXPORT jlong JNICALL AUDIO_CLASS(Resampler__1native_1resampler_1create)(JNIEnv *env, jobject thiz, jint in_rate,
                                                                          jint out_rate, jint in_ch, jint out_ch,
                                                                          jint in_format, jint out_format) {
    Resampler *r = calloc(1, sizeof(Resampler));
    enum AVSampleFormat in_fmt = sample_format(in_format), out_fmt = sample_format(out_format);
    if (!r || in_rate <= 0 || out_rate <= 0) goto fail;
    in_ch = channel_count(in_ch);
    out_ch = channel_count(out_ch);
    r->in_frame_bytes = in_ch * av_get_bytes_per_sample(in_fmt);
    r->out_frame_bytes = out_ch * av_get_bytes_per_sample(out_fmt);
    r->swr = make_swr(in_rate, in_ch, in_fmt, out_rate, out_ch, out_fmt);
    if (!r->swr) goto fail;
    return (jlong) (intptr_t) r;
fail:
    free(r);
    return 0;
}

JNIEXPORT void JNICALL AUDIO_CLASS(Resampler__1native_1resampler_1release)(JNIEnv *env, jobject thiz, jlong handle) {
    Resampler *r = (Resampler *) (intptr_t) handle;
    if (!r) return;
    swr_free(&r->swr);
    free(r);
}

/* Bytes written to out_data; samples that do not fit stay in the resampler for the next call. */
JNIEXPORT jint JNICALL AUDIO_CLASS(Resampler__1native_1resampler_1resample)(JNIEnv *env, jobject thiz, jlong handle,
                                                                           jbyteArray data, jint len,
                                                                           jbyteArray out_data, jint out_len) {
    Resampler *r = (Resampler *) (intptr_t) handle;
    jbyte *in, *out;
    int in_samples, out_samples;
    if (!r || !data || !out_data || len <= 0) return 0;
    if (len > (*env)->GetArrayLength(env, data)) len = (*env)->GetArrayLength(env, data);
    if (out_len > (*env)->GetArrayLength(env, out_data)) out_len = (*env)->GetArrayLength(env, out_data);
    in_samples = len / r->in_frame_bytes;
    out_samples = out_len / r->out_frame_bytes;
    if (in_samples <= 0 || out_samples <= 0) return 0;
    in = (*env)->GetByteArrayElements(env, data, NULL);
    out = (*env)->GetByteArrayElements(env, out_data, NULL);
    out_samples = swr_convert(r->swr, (uint8_t **) &out, out_samples, (const uint8_t **) &in, in_samples);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out_data, out, 0);
    return out_samples > 0 ? out_samples * r->out_frame_bytes : 0;
}
