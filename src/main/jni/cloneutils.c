/*
 * cloneutils: native core of the clone camera (JNI for com.ixrarel.Core).
 *
 * It keeps the shots of a set as RGB layers, aligned to the first shot by the
 * rotation between their sensor matrices. It chooses for each pixel which shot
 * shows (the shot that differs most from the median background), lets taps
 * change that choice, draws the view with GLES2 and saves the result as a JPEG.
 * All real work is done on the CPU; GL is used only by draw. Single-threaded.
 */
#include <jni.h>
#include <turbojpeg.h>
#include <GLES2/gl2.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAXL 8      /* most layers kept */
#define THRESH 60   /* least sum of |RGB - median| for a pixel to show its shot */

typedef unsigned char u8;

static struct {
    float scale;          /* focal length in 35 mm terms */
    int lowmem;           /* decode at half size */
    int n, w, h;          /* layer count; size of every layer (the first one's) */
    u8 *layer[MAXL];      /* w*h*3 RGB each */
    u8 *sel;              /* w*h layer index per pixel, or NULL before initsel */
    int hasref;
    float ref[9];         /* first shot's sensor rotation matrix */
    int stroke;
    float sx, sy;         /* stroke start, in pixels */
    int rot180;           /* the last draw turned the picture, so taps turn too */
    GLuint prog;
} S;

static const float ID[9] = {1, 0, 0, 0, 1, 0, 0, 0, 1};

/* ---- 3x3 matrices, row-major ---- */

static void mat_mul(const float *a, const float *b, float *o)
{
    for (int i = 0; i < 3; i++)
        for (int j = 0; j < 3; j++)
            o[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
}

static int mat_inv(const float *m, float *o)
{
    double c0 = m[4] * m[8] - m[5] * m[7], c1 = m[5] * m[6] - m[3] * m[8], c2 = m[3] * m[7] - m[4] * m[6];
    double d = m[0] * c0 + m[1] * c1 + m[2] * c2;
    if (fabs(d) < 1e-12)
        return 0;
    o[0] = c0 / d; o[1] = (m[2] * m[7] - m[1] * m[8]) / d; o[2] = (m[1] * m[5] - m[2] * m[4]) / d;
    o[3] = c1 / d; o[4] = (m[0] * m[8] - m[2] * m[6]) / d; o[5] = (m[2] * m[3] - m[0] * m[5]) / d;
    o[6] = c2 / d; o[7] = (m[1] * m[6] - m[0] * m[7]) / d; o[8] = (m[0] * m[4] - m[1] * m[3]) / d;
    return 1;
}

static int is_identity(const float *m)
{
    for (int i = 0; i < 9; i++)
        if (fabsf(m[i] - ID[i]) > 1e-6f)
            return 0;
    return 1;
}

static void intrinsics(int w, int h, float *K)
{
    /* 36 mm is the long side of a 35 mm frame, so it maps to the image's long side */
    float f = (w > h ? w : h) * (S.scale > 0 ? S.scale : 35.0f) / 36.0f;
    float k[9] = {f, 0, w / 2.0f, 0, f, h / 2.0f, 0, 0, 1};
    memcpy(K, k, sizeof k);
}

/*
 * Homography taking pixels of a shot (size sw x sh, sensor matrix Rt) to the
 * first shot's pixels: H = K R K^-1. The matrices map the screen's axes (x right,
 * y up, z out of the screen; SensorHelper remaps them for the display rotation)
 * to world coordinates, so a direction d seen by this shot is Rf^T Rt d for the
 * first one. The camera axes (x right, y down, z forward) are the screen axes
 * turned by D = diag(1,-1,-1), or for a mirrored front shot, which looks out of
 * the screen, D = diag(1,-1,1): R = D Rf^T Rt D.
 */
static void rot_homography(const float *Rf, const float *Rt, int sw, int sh, int mirrored, float *H)
{
    const float d[3] = {1, -1, mirrored ? 1 : -1};
    float R[9], K[9], Ks[9], Ki[9], T[9];
    for (int i = 0; i < 3; i++)
        for (int j = 0; j < 3; j++)
            R[i * 3 + j] = d[i] * d[j] *
                (Rf[i] * Rt[j] + Rf[3 + i] * Rt[3 + j] + Rf[6 + i] * Rt[6 + j]);
    if (is_identity(R) && sw == S.w && sh == S.h) { /* exact, no rounding drift */
        memcpy(H, ID, sizeof ID);
        return;
    }
    intrinsics(S.w, S.h, K);
    intrinsics(sw, sh, Ks);
    mat_inv(Ks, Ki);
    mat_mul(R, Ki, T);
    mat_mul(K, T, H);
}

/* ---- images ---- */

static u8 *decode(const u8 *jpg, unsigned long len, int *w, int *h)
{
    tjhandle t = tjInitDecompress();
    int iw, ih, ss, cs;
    u8 *img = NULL;
    if (!t)
        return NULL;
    if (tjDecompressHeader3(t, jpg, len, &iw, &ih, &ss, &cs) == 0 && iw > 0 && ih > 0) {
        tjscalingfactor f = {1, S.lowmem ? 2 : 1};
        *w = TJSCALED(iw, f);
        *h = TJSCALED(ih, f);
        img = malloc((size_t)*w * *h * 3);
        /* a warning (e.g. truncated data) still leaves a usable image */
        if (img && tjDecompress2(t, jpg, len, img, *w, 0, *h, TJPF_RGB, 0) != 0 &&
            tjGetErrorCode(t) != TJERR_WARNING) {
            free(img);
            img = NULL;
        }
    }
    tjDestroy(t);
    return img;
}

static void mirror(u8 *img, int w, int h)
{
    for (int y = 0; y < h; y++) {
        u8 *a = img + (size_t)y * w * 3, *b = a + (size_t)(w - 1) * 3;
        for (; a < b; a += 3, b -= 3)
            for (int c = 0; c < 3; c++) {
                u8 t = a[c]; a[c] = b[c]; b[c] = t;
            }
    }
}

/*
 * Warps src (sw x sh) into dst (the layers' size) by H (src pixel -> dst pixel),
 * sampling bilinearly through H^-1. Where the source falls outside, dst takes the
 * first layer's pixel (or the nearest source pixel if there is no layer yet).
 */
static void warp(const u8 *src, int sw, int sh, u8 *dst, const float *H)
{
    float Hi[9];
    const u8 *fb = S.n ? S.layer[0] : NULL;
    if (!mat_inv(H, Hi))
        memcpy(Hi, ID, sizeof Hi);
    for (int y = 0; y < S.h; y++)
        for (int x = 0; x < S.w; x++) {
            size_t o = ((size_t)y * S.w + x) * 3;
            float X = Hi[0] * x + Hi[1] * y + Hi[2], Y = Hi[3] * x + Hi[4] * y + Hi[5];
            float Z = Hi[6] * x + Hi[7] * y + Hi[8];
            float u = Z > 1e-9f ? X / Z : -1, v = Z > 1e-9f ? Y / Z : -1;
            if (!(u >= 0 && v >= 0 && u <= sw - 1 && v <= sh - 1)) {
                if (fb) {
                    memcpy(dst + o, fb + o, 3);
                    continue;
                }
                u = u < 0 || u != u ? 0 : u > sw - 1 ? sw - 1 : u;
                v = v < 0 || v != v ? 0 : v > sh - 1 ? sh - 1 : v;
            }
            int x0 = (int)u, y0 = (int)v;
            int x1 = x0 + 1 < sw ? x0 + 1 : x0, y1 = y0 + 1 < sh ? y0 + 1 : y0;
            float fx = u - x0, fy = v - y0;
            const u8 *p00 = src + ((size_t)y0 * sw + x0) * 3, *p01 = src + ((size_t)y0 * sw + x1) * 3;
            const u8 *p10 = src + ((size_t)y1 * sw + x0) * 3, *p11 = src + ((size_t)y1 * sw + x1) * 3;
            for (int c = 0; c < 3; c++) {
                float top = p00[c] + (p01[c] - p00[c]) * fx, bot = p10[c] + (p11[c] - p10[c]) * fx;
                dst[o + c] = (u8)(top + (bot - top) * fy + 0.5f);
            }
        }
}

/*
 * The image to show or save, taking every step-th pixel: the result by the
 * selection (or the last layer if there is none), or if avg the mean of all
 * layers. flip mirrors it left to right. Returns malloc'd RGB, or NULL.
 */
static u8 *compose(int avg, int step, int flip, int *ow, int *oh)
{
    int w = (S.w + step - 1) / step, h = (S.h + step - 1) / step;
    u8 *out = malloc((size_t)w * h * 3);
    if (!out)
        return NULL;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            size_t i = (size_t)y * step * S.w + (size_t)x * step;
            u8 *o = out + ((size_t)y * w + (flip ? w - 1 - x : x)) * 3;
            if (avg) {
                for (int c = 0; c < 3; c++) {
                    int s = 0;
                    for (int k = 0; k < S.n; k++)
                        s += S.layer[k][i * 3 + c];
                    o[c] = (u8)((s + S.n / 2) / S.n);
                }
            } else {
                int k = S.sel ? S.sel[i] : S.n - 1;
                memcpy(o, S.layer[k < S.n ? k : 0] + i * 3, 3);
            }
        }
    *ow = w;
    *oh = h;
    return out;
}

static void free_layers(void)
{
    for (int k = 0; k < S.n; k++)
        free(S.layer[k]);
    S.n = 0;
    free(S.sel);
    S.sel = NULL;
    S.hasref = 0;
    S.stroke = 0;
}

/* Sets every pixel within the brush of segment a-b to layer k. */
static void paint(float ax, float ay, float bx, float by, int k)
{
    float r = S.w / 10.0f, dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
    int x0 = (int)floorf(fminf(ax, bx) - r), x1 = (int)ceilf(fmaxf(ax, bx) + r);
    int y0 = (int)floorf(fminf(ay, by) - r), y1 = (int)ceilf(fmaxf(ay, by) + r);
    if (x0 < 0) x0 = 0;
    if (y0 < 0) y0 = 0;
    if (x1 > S.w - 1) x1 = S.w - 1;
    if (y1 > S.h - 1) y1 = S.h - 1;
    for (int y = y0; y <= y1; y++)
        for (int x = x0; x <= x1; x++) {
            float px = x + 0.5f - ax, py = y + 0.5f - ay;
            float t = len2 > 0 ? (px * dx + py * dy) / len2 : 0;
            t = t < 0 ? 0 : t > 1 ? 1 : t;
            px -= t * dx;
            py -= t * dy;
            if (px * px + py * py <= r * r)
                S.sel[(size_t)y * S.w + x] = (u8)k;
        }
}

static void to_pixel(float x, float y, float *px, float *py)
{
    if (S.rot180) {
        x = 1.0f - x;
        y = 1.0f - y;
    }
    *px = x * S.w;
    *py = (1.0f - y) * S.h;
}

/* ---- JNI ---- */

#define FN(name) JNICALL Java_com_ixrarel_Core_##name

JNIEXPORT void FN(reset)(JNIEnv *env, jclass cls)
{
    free_layers();
}

JNIEXPORT void FN(init)(JNIEnv *env, jclass cls, jfloat scale, jint a, jint b)
{
    S.scale = scale;
    S.lowmem = a != -1; /* the app passes (-1, 0) normally and (0, 1) on low memory */
    free_layers();
}

JNIEXPORT jfloatArray FN(load)(JNIEnv *env, jclass cls, jbyteArray data, jint size, jfloatArray mat,
                               jfloatArray second, jboolean capture, jboolean b2, jboolean selfie,
                               jboolean isNew)
{
    float M[9], H[9];
    int sw = 0, sh = 0;
    if (!data || size <= 0 || S.n >= MAXL)
        return NULL;
    if (size > (*env)->GetArrayLength(env, data))
        size = (*env)->GetArrayLength(env, data);
    memcpy(M, ID, sizeof M);
    if (mat && (*env)->GetArrayLength(env, mat) >= 9)
        (*env)->GetFloatArrayRegion(env, mat, 0, 9, M);

    jbyte *jpg = (*env)->GetByteArrayElements(env, data, NULL);
    if (!jpg)
        return NULL;
    u8 *img = decode((const u8 *)jpg, (unsigned long)size, &sw, &sh);
    (*env)->ReleaseByteArrayElements(env, data, jpg, JNI_ABORT);
    if (!img)
        return NULL;
    if (capture && selfie)
        mirror(img, sw, sh);
    if (S.n == 0) {
        S.w = sw;
        S.h = sh;
    }
    if (!isNew) {
        memcpy(H, M, sizeof H);
    } else if (S.n == 0 || !S.hasref) {
        memcpy(S.ref, M, sizeof S.ref); /* reference for later shots */
        S.hasref = 1;
        memcpy(H, ID, sizeof H);
    } else {
        rot_homography(S.ref, M, sw, sh, capture && selfie, H);
    }

    u8 *dst = img;
    if (!is_identity(H) || sw != S.w || sh != S.h) {
        dst = malloc((size_t)S.w * S.h * 3);
        if (dst)
            warp(img, sw, sh, dst, H);
        free(img);
        if (!dst)
            return NULL;
    }
    S.layer[S.n++] = dst;

    jfloatArray res = (*env)->NewFloatArray(env, 9);
    if (res)
        (*env)->SetFloatArrayRegion(env, res, 0, 9, H);
    return res;
}

JNIEXPORT void FN(undo)(JNIEnv *env, jclass cls)
{
    if (S.n == 0)
        return;
    if (S.n == 1) {
        free_layers();
        return;
    }
    free(S.layer[--S.n]);
    if (S.sel)
        for (size_t i = 0, m = (size_t)S.w * S.h; i < m; i++)
            if (S.sel[i] >= S.n)
                S.sel[i] = 0;
}

JNIEXPORT void FN(initsel)(JNIEnv *env, jclass cls)
{
    size_t m = (size_t)S.w * S.h;
    if (S.n == 0)
        return;
    if (!S.sel && !(S.sel = malloc(m)))
        return;
    for (size_t i = 0; i < m; i++) {
        int med[3], best = 0, bestd = THRESH - 1;
        for (int c = 0; c < 3; c++) {
            u8 v[MAXL];
            for (int k = 0; k < S.n; k++) { /* insertion sort */
                u8 x = S.layer[k][i * 3 + c];
                int j = k;
                for (; j > 0 && v[j - 1] > x; j--)
                    v[j] = v[j - 1];
                v[j] = x;
            }
            med[c] = (v[(S.n - 1) / 2] + v[S.n / 2] + 1) / 2;
        }
        for (int k = 0; k < S.n; k++) {
            const u8 *p = S.layer[k] + i * 3;
            int d = abs(p[0] - med[0]) + abs(p[1] - med[1]) + abs(p[2] - med[2]);
            if (d > bestd) {
                bestd = d;
                best = k;
            }
        }
        S.sel[i] = (u8)best;
    }
}

JNIEXPORT void FN(tapstart)(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    if (!S.sel)
        return;
    to_pixel(x, y, &S.sx, &S.sy);
    S.stroke = 1;
}

JNIEXPORT void FN(tapend)(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    float ex, ey;
    if (!S.stroke)
        return;
    S.stroke = 0;
    if (!S.sel || S.n == 0)
        return;
    to_pixel(x, y, &ex, &ey);
    int cx = S.sx < 0 ? 0 : S.sx >= S.w ? S.w - 1 : (int)S.sx;
    int cy = S.sy < 0 ? 0 : S.sy >= S.h ? S.h - 1 : (int)S.sy;
    paint(S.sx, S.sy, ex, ey, (S.sel[(size_t)cy * S.w + cx] + 1) % S.n);
}

JNIEXPORT void FN(doubletap)(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    float px, py;
    S.stroke = 0; /* a press whose release came in the same frame */
    if (!S.sel)
        return;
    to_pixel(x, y, &px, &py);
    paint(px, py, px, py, 0);
}

JNIEXPORT void FN(save)(JNIEnv *env, jclass cls, jstring path, jboolean flip)
{
    int w, h;
    unsigned char *jpg = NULL;
    unsigned long len = 0;
    if (S.n == 0 || !path)
        return;
    u8 *img = compose(0, 1, flip, &w, &h);
    tjhandle t = tjInitCompress();
    if (img && t && tjCompress2(t, img, w, 0, h, TJPF_RGB, &jpg, &len, TJSAMP_420, 90, 0) == 0) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        FILE *f = p ? fopen(p, "wb") : NULL;
        if (f) {
            fwrite(jpg, 1, len, f);
            fclose(f);
        }
        if (p)
            (*env)->ReleaseStringUTFChars(env, path, p);
    }
    tjFree(jpg);
    if (t)
        tjDestroy(t);
    free(img);
}

/* ---- GL ---- */

static GLuint shader(GLenum type, const char *src)
{
    GLuint s = glCreateShader(type);
    GLint ok = 0;
    if (!s)
        return 0;
    glShaderSource(s, 1, &src, NULL);
    glCompileShader(s);
    glGetShaderiv(s, GL_COMPILE_STATUS, &ok);
    if (!ok) {
        glDeleteShader(s);
        return 0;
    }
    return s;
}

/* The program, built on first use; 0 while there is no GL context. */
static GLuint program(void)
{
    static const char *vs =
        "attribute vec2 pos; attribute vec2 tc; varying vec2 v;\n"
        "void main() { v = tc; gl_Position = vec4(pos, 0.0, 1.0); }\n";
    static const char *fs =
        "precision mediump float; uniform sampler2D tex; uniform float alpha; varying vec2 v;\n"
        "void main() { gl_FragColor = vec4(texture2D(tex, v).rgb, alpha); }\n";
    GLint ok = 0;
    if (S.prog && glIsProgram(S.prog))
        return S.prog;
    S.prog = 0;
    GLuint p = glCreateProgram();
    if (!p)
        return 0;
    GLuint v = shader(GL_VERTEX_SHADER, vs), f = shader(GL_FRAGMENT_SHADER, fs);
    if (v && f) {
        glAttachShader(p, v);
        glAttachShader(p, f);
        glBindAttribLocation(p, 0, "pos");
        glBindAttribLocation(p, 1, "tc");
        glLinkProgram(p);
        glGetProgramiv(p, GL_LINK_STATUS, &ok);
    }
    if (v) glDeleteShader(v);
    if (f) glDeleteShader(f);
    if (!ok) {
        glDeleteProgram(p);
        return 0;
    }
    return S.prog = p;
}

JNIEXPORT jboolean FN(draw)(JNIEnv *env, jclass cls, jboolean composite, jboolean b, jboolean c,
                            jboolean rot180, jfloat amount)
{
    GLint maxt = 0;
    GLuint tex = 0, p;
    int step = 1, tw, th;
    S.rot180 = rot180;
    glClearColor(0, 0, 0, 0); /* the layer is transparent but for the picture */
    glClear(GL_COLOR_BUFFER_BIT);
    if (S.n == 0 || !(amount > 0))
        return JNI_FALSE;
    if (!(p = program()))
        return JNI_TRUE; /* no GL context: nothing to draw on */

    glGetIntegerv(GL_MAX_TEXTURE_SIZE, &maxt);
    if (maxt < 64)
        maxt = 2048;
    while ((S.w + step - 1) / step > maxt || (S.h + step - 1) / step > maxt)
        step++;
    u8 *img = compose(!composite, step, 0, &tw, &th);
    if (!img)
        return JNI_TRUE;
    glGenTextures(1, &tex);
    glActiveTexture(GL_TEXTURE0);
    glBindTexture(GL_TEXTURE_2D, tex);
    glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
    glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB, tw, th, 0, GL_RGB, GL_UNSIGNED_BYTE, img);
    free(img);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

    /* strip of two triangles: x, y, s, t; image row 0 (t = 0) at the top of the view */
    float r = rot180 ? 1.0f : 0.0f, q = 1.0f - r;
    GLfloat quad[16] = {-1, -1, r, q, 1, -1, q, q, -1, 1, r, r, 1, 1, q, r};
    glUseProgram(p);
    glUniform1i(glGetUniformLocation(p, "tex"), 0);
    glUniform1f(glGetUniformLocation(p, "alpha"), amount > 1 ? 1.0f : amount);
    glEnable(GL_BLEND);
    /* the surface is composited premultiplied: its alpha must be the amount, not its square */
    glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
    glBindBuffer(GL_ARRAY_BUFFER, 0);
    glVertexAttribPointer(0, 2, GL_FLOAT, GL_FALSE, 4 * sizeof(GLfloat), quad);
    glVertexAttribPointer(1, 2, GL_FLOAT, GL_FALSE, 4 * sizeof(GLfloat), quad + 2);
    glEnableVertexAttribArray(0);
    glEnableVertexAttribArray(1);
    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    glDisableVertexAttribArray(0);
    glDisableVertexAttribArray(1);
    glDisable(GL_BLEND);
    glDeleteTextures(1, &tex);
    return JNI_TRUE;
}
