/*
 * The native emulator behind EmulationThread: it hands the emulation to a libretro NES core
 * (Debian's libretro-nestopia) and moves frames, sound, pad and Zapper between it and Java.
 */
#include <jni.h>
#include <GLES/gl.h>
#include <libretro.h>
#include <zip.h>

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define FRAME_NS 16666667L
#define ZAPPER 0x106 /* the core's Zapper device on port 2 */
#define MAX_AUDIO 4096

/* newest frame as RGBA bytes, 256 wide, for the GL texture */
static uint32_t frame[256 * 240];
static pthread_mutex_t frame_lock = PTHREAD_MUTEX_INITIALIZER;

static volatile int halted;
static int loaded;
static void *rom;
static char *rom_path;
static char system_dir[4096];

static unsigned char pad;
static int zapper_port = -1, zapper_onscreen, zapper_x, zapper_y, zapper_fire;

static int16_t audio[MAX_AUDIO * 2];
static size_t audio_frames;

static bool environment(unsigned cmd, void *data)
{
    switch (cmd) {
    case RETRO_ENVIRONMENT_GET_SYSTEM_DIRECTORY:
        *(const char **)data = system_dir;
        return true;
    case RETRO_ENVIRONMENT_SET_PIXEL_FORMAT:
        return *(enum retro_pixel_format *)data == RETRO_PIXEL_FORMAT_XRGB8888;
    case RETRO_ENVIRONMENT_GET_VARIABLE: {
        struct retro_variable *var = data;
        if (strcmp(var->key, "nestopia_audio_type") == 0) {
            var->value = "stereo";
            return true;
        }
        return false;
    }
    }
    return false;
}

static void video_refresh(const void *data, unsigned width, unsigned height, size_t pitch)
{
    if (data == NULL)
        return;
    if (width > 256)
        width = 256;
    if (height > 240)
        height = 240;
    pthread_mutex_lock(&frame_lock);
    for (unsigned y = 0; y < height; ++y) {
        const uint32_t *row = (const uint32_t *)((const char *)data + y * pitch);
        for (unsigned x = 0; x < width; ++x) {
            uint32_t p = row[x];
            frame[y * 256 + x] = 0xFF000000u | ((p & 0xFF) << 16) | (p & 0xFF00) | ((p >> 16) & 0xFF);
        }
    }
    pthread_mutex_unlock(&frame_lock);
}

static size_t audio_batch(const int16_t *data, size_t frames)
{
    if (frames > MAX_AUDIO - audio_frames)
        frames = MAX_AUDIO - audio_frames;
    memcpy(audio + audio_frames * 2, data, frames * 4);
    audio_frames += frames;
    return frames;
}

static void audio_sample(int16_t left, int16_t right)
{
    int16_t sample[2] = { left, right };
    audio_batch(sample, 1);
}

static void input_poll(void)
{
}

/* libretro joypad ids in the bit order of KeyBindings.getState: A, B, Select, Start, Up, Down, Left, Right */
static const unsigned pad_ids[8] = {
    RETRO_DEVICE_ID_JOYPAD_A, RETRO_DEVICE_ID_JOYPAD_B, RETRO_DEVICE_ID_JOYPAD_SELECT, RETRO_DEVICE_ID_JOYPAD_START,
    RETRO_DEVICE_ID_JOYPAD_UP, RETRO_DEVICE_ID_JOYPAD_DOWN, RETRO_DEVICE_ID_JOYPAD_LEFT, RETRO_DEVICE_ID_JOYPAD_RIGHT,
};

static int16_t input_state(unsigned port, unsigned device, unsigned index, unsigned id)
{
    if (port == 0 && (device & RETRO_DEVICE_MASK) == RETRO_DEVICE_JOYPAD) {
        for (int bit = 0; bit < 8; ++bit)
            if (pad_ids[bit] == id)
                return (pad >> bit) & 1;
    } else if (port == 1 && (device & RETRO_DEVICE_MASK) == RETRO_DEVICE_LIGHTGUN) {
        switch (id) {
        case RETRO_DEVICE_ID_LIGHTGUN_IS_OFFSCREEN:
            return !zapper_onscreen;
        case RETRO_DEVICE_ID_LIGHTGUN_SCREEN_X:
            return zapper_x * 0xFFFE / 255 - 0x7FFF;
        case RETRO_DEVICE_ID_LIGHTGUN_SCREEN_Y:
            return zapper_y * 0xFFFE / 239 - 0x7FFF;
        case RETRO_DEVICE_ID_LIGHTGUN_TRIGGER:
            return zapper_fire;
        }
    }
    return 0;
}

static void *read_file(FILE *f, size_t *size)
{
    void *data = NULL;
    if (fseek(f, 0, SEEK_END) == 0) {
        long length = ftell(f);
        rewind(f);
        data = length > 0 ? malloc(length) : NULL;
        if (data != NULL && fread(data, 1, length, f) != (size_t)length) {
            free(data);
            data = NULL;
        }
        *size = length;
    }
    fclose(f);
    return data;
}

/* the first .nes entry of a zip archive */
static void *read_zip(const char *path, size_t *size)
{
    void *data = NULL;
    zip_t *archive = zip_open(path, ZIP_RDONLY, NULL);
    if (archive == NULL)
        return NULL;
    zip_int64_t count = zip_get_num_entries(archive, 0);
    for (zip_int64_t i = 0; i < count; ++i) {
        const char *name = zip_get_name(archive, i, 0);
        size_t length = name ? strlen(name) : 0;
        zip_stat_t stat;
        if (length > 4 && strcasecmp(name + length - 4, ".nes") == 0 && zip_stat_index(archive, i, 0, &stat) == 0) {
            zip_file_t *entry = zip_fopen_index(archive, i, 0);
            data = entry && stat.size > 0 ? malloc(stat.size) : NULL;
            if (data != NULL && zip_fread(entry, data, stat.size) != (zip_int64_t)stat.size) {
                free(data);
                data = NULL;
            }
            if (entry != NULL)
                zip_fclose(entry);
            *size = stat.size;
            break;
        }
    }
    zip_close(archive);
    return data;
}

static void unload(void)
{
    if (loaded) {
        retro_unload_game();
        retro_deinit();
        loaded = 0;
    }
    free(rom);
    free(rom_path);
    rom = NULL;
    rom_path = NULL;
}

JNIEXPORT jboolean JNICALL Java_com_ixbedex_jnes_EmulationThread_open(JNIEnv *env, jobject thiz, jstring jpath)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    size_t length = strlen(path), size = 0;
    FILE *f;

    unload();
    if (length > 4 && strcasecmp(path + length - 4, ".zip") == 0)
        rom = read_zip(path, &size);
    else if ((f = fopen(path, "rb")) != NULL)
        rom = read_file(f, &size);
    rom_path = strdup(path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (rom == NULL)
        return JNI_FALSE;

    /* the core's system folder is the ROM's folder */
    snprintf(system_dir, sizeof(system_dir), "%s", rom_path);
    char *slash = strrchr(system_dir, '/');
    if (slash != NULL)
        *slash = '\0';

    retro_set_environment(environment);
    retro_set_video_refresh(video_refresh);
    retro_set_audio_sample(audio_sample);
    retro_set_audio_sample_batch(audio_batch);
    retro_set_input_poll(input_poll);
    retro_set_input_state(input_state);
    retro_init();
    struct retro_game_info info = { rom_path, rom, size, NULL };
    if (!retro_load_game(&info)) {
        retro_deinit();
        return JNI_FALSE;
    }
    loaded = 1;
    zapper_port = -1;
    retro_set_controller_port_device(0, RETRO_DEVICE_JOYPAD);
    return JNI_TRUE;
}

/* the members of EmulationThread, TouchInput and Point that each frame reads */
struct members {
    jmethodID getJoyData;
    jfieldID touch, zapperEnabled, zapperPressed, zapperPos, x, y;
};

static void find_members(JNIEnv *env, jobject thiz, struct members *m)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jclass touch = (*env)->FindClass(env, "com/ixbedex/jnes/TouchInput");
    jclass point = (*env)->FindClass(env, "android/graphics/Point");
    m->getJoyData = (*env)->GetMethodID(env, cls, "getJoyData", "()B");
    m->touch = (*env)->GetFieldID(env, cls, "touch", "Lcom/ixbedex/jnes/TouchInput;");
    m->zapperEnabled = (*env)->GetFieldID(env, touch, "zapperEnabled", "Z");
    m->zapperPressed = (*env)->GetFieldID(env, touch, "zapperPressed", "Z");
    m->zapperPos = (*env)->GetFieldID(env, touch, "zapperPos", "Landroid/graphics/Point;");
    m->x = (*env)->GetFieldID(env, point, "x", "I");
    m->y = (*env)->GetFieldID(env, point, "y", "I");
}

/* reads the pad byte and the Zapper of the Java side for the next frame */
static void read_input(JNIEnv *env, jobject thiz, const struct members *m)
{
    pad = (unsigned char)(*env)->CallByteMethod(env, thiz, m->getJoyData);
    jobject touch = (*env)->GetObjectField(env, thiz, m->touch);
    int zapper = 0;
    if (touch != NULL) {
        zapper = (*env)->GetBooleanField(env, touch, m->zapperEnabled);
        zapper_fire = (*env)->GetBooleanField(env, touch, m->zapperPressed);
        jobject pos = (*env)->GetObjectField(env, touch, m->zapperPos);
        zapper_onscreen = pos != NULL;
        if (pos != NULL) {
            zapper_x = (*env)->GetIntField(env, pos, m->x);
            zapper_y = (*env)->GetIntField(env, pos, m->y);
            (*env)->DeleteLocalRef(env, pos);
        }
        (*env)->DeleteLocalRef(env, touch);
    }
    if (zapper != zapper_port) {
        retro_set_controller_port_device(1, zapper ? ZAPPER : RETRO_DEVICE_NONE);
        zapper_port = zapper;
    }
}

JNIEXPORT void JNICALL Java_com_ixbedex_jnes_EmulationThread_emulate(JNIEnv *env, jobject thiz, jboolean soundEnable)
{
    jclass trackClass = NULL;
    jobject track = NULL;
    jbyteArray samples = NULL;
    struct timespec next, now;
    struct members members;

    if (!loaded) {
        halted = 0;
        return;
    }
    if (soundEnable) {
        /* STREAM_MUSIC, 48 kHz, CHANNEL_OUT_STEREO, ENCODING_PCM_16BIT, MODE_STREAM */
        trackClass = (*env)->FindClass(env, "android/media/AudioTrack");
        jint minSize = (*env)->CallStaticIntMethod(env, trackClass,
                (*env)->GetStaticMethodID(env, trackClass, "getMinBufferSize", "(III)I"), 48000, 12, 2);
        track = (*env)->NewObject(env, trackClass, (*env)->GetMethodID(env, trackClass, "<init>", "(IIIIII)V"),
                3, 48000, 12, 2, minSize > 4 * 4 * 800 ? minSize : 4 * 4 * 800, 1);
        (*env)->CallVoidMethod(env, track, (*env)->GetMethodID(env, trackClass, "play", "()V"));
        samples = (*env)->NewByteArray(env, MAX_AUDIO * 4);
    }
    jmethodID write = track ? (*env)->GetMethodID(env, trackClass, "write", "([BII)I") : NULL;

    find_members(env, thiz, &members);
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (!halted) {
        read_input(env, thiz, &members);
        audio_frames = 0;
        retro_run();
        if (track != NULL && audio_frames > 0) {
            (*env)->SetByteArrayRegion(env, samples, 0, audio_frames * 4, (const jbyte *)audio);
            (*env)->CallIntMethod(env, track, write, samples, 0, (jint)(audio_frames * 4));
        }

        /* 60 frames a second; a late loop starts counting again from now */
        next.tv_nsec += FRAME_NS;
        if (next.tv_nsec >= 1000000000L) {
            next.tv_nsec -= 1000000000L;
            next.tv_sec++;
        }
        clock_gettime(CLOCK_MONOTONIC, &now);
        if (now.tv_sec > next.tv_sec + 1)
            next = now;
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
    }
    halted = 0;

    if (track != NULL) {
        (*env)->CallVoidMethod(env, track, (*env)->GetMethodID(env, trackClass, "stop", "()V"));
        (*env)->CallVoidMethod(env, track, (*env)->GetMethodID(env, trackClass, "release", "()V"));
    }
}

JNIEXPORT void JNICALL Java_com_ixbedex_jnes_EmulationThread_halt(JNIEnv *env, jobject thiz)
{
    halted = 1;
}

JNIEXPORT void JNICALL Java_com_ixbedex_jnes_EmulationThread_reset(JNIEnv *env, jobject thiz)
{
    if (loaded)
        retro_reset();
}

JNIEXPORT jint JNICALL Java_com_ixbedex_jnes_EmulationThread_save(JNIEnv *env, jobject thiz, jbyteArray state)
{
    size_t size = loaded ? retro_serialize_size() : 0;
    if (size == 0 || size > (size_t)(*env)->GetArrayLength(env, state))
        return 0;
    jbyte *data = (*env)->GetByteArrayElements(env, state, NULL);
    int ok = retro_serialize(data, size);
    (*env)->ReleaseByteArrayElements(env, state, data, 0);
    return ok ? (jint)size : 0;
}

JNIEXPORT void JNICALL Java_com_ixbedex_jnes_EmulationThread_restore(JNIEnv *env, jobject thiz, jbyteArray state)
{
    jsize size = (*env)->GetArrayLength(env, state);
    if (!loaded || size == 0)
        return;
    jbyte *data = (*env)->GetByteArrayElements(env, state, NULL);
    retro_unserialize(data, size);
    (*env)->ReleaseByteArrayElements(env, state, data, JNI_ABORT);
}

/* the state file of a slot sits beside the ROM: <rom file name>.ss<slot> */
static FILE *open_slot(int slot, const char *mode)
{
    char path[4096];
    snprintf(path, sizeof(path), "%s.ss%d", rom_path, slot);
    return fopen(path, mode);
}

JNIEXPORT jboolean JNICALL Java_com_ixbedex_jnes_EmulationThread_saveFile(JNIEnv *env, jobject thiz, jint slot)
{
    size_t size = loaded ? retro_serialize_size() : 0;
    void *data = size ? malloc(size) : NULL;
    FILE *f = data && retro_serialize(data, size) ? open_slot(slot, "wb") : NULL;
    int ok = f != NULL && fwrite(data, 1, size, f) == size;
    if (f != NULL && fclose(f) != 0)
        ok = 0;
    free(data);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixbedex_jnes_EmulationThread_restoreFile(JNIEnv *env, jobject thiz, jint slot)
{
    size_t size = 0;
    FILE *f = loaded ? open_slot(slot, "rb") : NULL;
    void *data = f ? read_file(f, &size) : NULL;
    int ok = data != NULL && retro_unserialize(data, size);
    free(data);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ixbedex_jnes_EmulationThread_close(JNIEnv *env, jobject thiz)
{
    unload();
}

JNIEXPORT void JNICALL Java_com_ixbedex_jnes_EmulationThread_renderTexture(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&frame_lock);
    glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, 256, 240, GL_RGBA, GL_UNSIGNED_BYTE, frame);
    pthread_mutex_unlock(&frame_lock);
}
