/*
 * springmodel.c - native spring mesh behind CSpringModelJNIInterface.
 *
 * A grid of points covers the picture. Points inside a "wobble area" are
 * movable: each is pulled back to its rest position, coupled to its four
 * neighbours by springs and damped by its area's slowing factor. Everything
 * else stays at rest and pins the picture. Touches grab and drag points,
 * shakes push the velocities. Units: pixels, one time step per UpdateModel.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <pthread.h>

#define MAX_AREAS   256     /* app caps targets at 100 */
#define MAX_PTR     10      /* pointer ids 0..9 */
#define MAX_POINTS  65535   /* indices are GL_UNSIGNED_SHORT */
#define DEF_GAP     20
#define REST_K      0.03f   /* pull toward rest per step */
#define DEF_STIFF   0.15f   /* neighbour spring strength */
#define MAX_STIFF   0.45f   /* keeps REST_K + 8*k well below 4 (stable) */
#define BASE_DAMP   0.02f   /* velocity loss per step at slowing 0 */
#define SLOW_DAMP   0.30f   /* extra loss per step at slowing 100 */
#define MAX_DISP    6.0f    /* free points stay within this many gaps */
#define HOLD_RANGE  1.5f    /* grab radius in grid steps */
#define REST_EPS    1e-3f   /* snap to rest below this (px, px/step) */

typedef struct { int cx, cy, r, slowing, sens; } Area;

typedef struct {
    int W, H, N, gap;
    float x0, y0, w, h, sx, sy;        /* rectangle and point spacing */
    float *dx, *dy, *vx, *vy;          /* displacement from rest, velocity */
    short *area;                       /* area index per point, -1: fixed */
    unsigned char *held;               /* 1 while a pointer holds it */
    float stiff;
    Area areas[MAX_AREAS];
    int nAreas, dirty;                 /* dirty: area map needs rebuild */
    int hp[MAX_PTR];                   /* held point per pointer, -1 none */
    float px[MAX_PTR], py[MAX_PTR];    /* last pointer positions */
} Model;

/* ---- one model per Java object: list keyed by weak global refs ---- */
/* Instances run on different threads (each GL thread has its own), so g_lock guards the list. */
typedef struct Entry { jweak ref; Model *m; struct Entry *next; } Entry;
static Entry *g_list = NULL;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static void free_arrays(Model *m)
{
    free(m->dx); free(m->area); free(m->held);
    m->dx = m->dy = m->vx = m->vy = NULL;
    m->area = NULL; m->held = NULL;
    m->W = m->H = m->N = 0;
}

static Model *find_model(JNIEnv *env, jobject obj)
{
    Entry **pp = &g_list, *e;
    Model *m;
    int i;
    while ((e = *pp) != NULL) {
        if ((*env)->IsSameObject(env, e->ref, obj)) return e->m;
        if ((*env)->IsSameObject(env, e->ref, NULL)) {   /* owner collected */
            *pp = e->next;
            (*env)->DeleteWeakGlobalRef(env, e->ref);
            free_arrays(e->m); free(e->m); free(e);
        } else pp = &e->next;
    }
    m = calloc(1, sizeof *m);
    e = calloc(1, sizeof *e);
    if (!m || !e) { free(m); free(e); return NULL; }
    m->gap = DEF_GAP;
    m->stiff = DEF_STIFF;
    for (i = 0; i < MAX_PTR; i++) m->hp[i] = -1;
    e->ref = (*env)->NewWeakGlobalRef(env, obj);
    e->m = m;
    e->next = g_list;
    g_list = e;
    return m;
}

static Model *get_model(JNIEnv *env, jobject obj)
{
    Model *m;
    pthread_mutex_lock(&g_lock);
    m = find_model(env, obj);
    pthread_mutex_unlock(&g_lock);
    return m;
}

/* Let go of all pointers. */
static void release_all(Model *m)
{
    int i;
    for (i = 0; i < MAX_PTR; i++) {
        if (m->hp[i] >= 0 && m->held) m->held[m->hp[i]] = 0;
        m->hp[i] = -1;
    }
}

/* Rebuild the point -> area map; points that became fixed go back to rest. */
static void update_areas(Model *m)
{
    int i, j, a;
    if (!m->dirty) return;
    m->dirty = 0;
    for (j = 0; j < m->H; j++)
        for (i = 0; i < m->W; i++) {
            int p = j * m->W + i;
            m->area[p] = -1;
            for (a = 0; a < m->nAreas; a++) {      /* first match wins */
                const Area *ar = &m->areas[a];
                float ex = (float)(i - ar->cx), ey = (float)(j - ar->cy);
                if (ar->r >= 0 && ex * ex + ey * ey <= (float)ar->r * ar->r) {
                    m->area[p] = (short)a;
                    break;
                }
            }
            if (m->area[p] < 0) m->dx[p] = m->dy[p] = m->vx[p] = m->vy[p] = 0;
        }
    for (i = 0; i < MAX_PTR; i++)                   /* drop fixed held points */
        if (m->hp[i] >= 0 && m->area[m->hp[i]] < 0) {
            m->held[m->hp[i]] = 0;
            m->hp[i] = -1;
        }
}

static float rest_x(const Model *m, int p) { return m->x0 + (float)(p % m->W) * m->sx; }
static float rest_y(const Model *m, int p) { return m->y0 + (float)(p / m->W) * m->sy; }

/* Limit a 2-vector to length lim. */
static void clamp2(float *x, float *y, float lim)
{
    float l2 = *x * *x + *y * *y;
    if (l2 > lim * lim) { float s = lim / sqrtf(l2); *x *= s; *y *= s; }
}

#define JNIFN(ret, name) JNIEXPORT ret JNICALL \
    Java_com_solmedex_wobblemagic_engine_CSpringModelJNIInterface_##name

JNIFN(void, init)(JNIEnv *env, jobject obj, jfloat x, jfloat y, jfloat w, jfloat h, jint gap)
{
    Model *m = get_model(env, obj);
    double g;
    int W, H, n;
    if (!m) return;
    release_all(m);
    free_arrays(m);
    if (!(w > 0)) w = 1;                     /* also catches NaN */
    if (!(h > 0)) h = 1;
    if (w > 1e7f) w = 1e7f;                  /* absurd sizes: keep ints sane */
    if (h > 1e7f) h = 1e7f;
    g = gap > 0 ? gap : DEF_GAP;
    for (;;) {                               /* widen gap until indices fit */
        W = (int)floor(w / g + 0.5) + 1;
        H = (int)floor(h / g + 0.5) + 1;
        if (W < 2) W = 2;
        if (H < 2) H = 2;
        if ((double)W * H <= MAX_POINTS) break;
        g = g + 1 > g * 1.02 ? g + 1 : ceil(g * 1.02);
    }
    n = W * H;
    m->dx = calloc((size_t)n * 4, sizeof(float));
    m->area = malloc((size_t)n * sizeof(short));
    m->held = calloc((size_t)n, 1);
    if (!m->dx || !m->area || !m->held) { free_arrays(m); return; }
    m->dy = m->dx + n; m->vx = m->dy + n; m->vy = m->vx + n;
    m->W = W; m->H = H; m->N = n; m->gap = (int)g;
    m->x0 = x; m->y0 = y; m->w = w; m->h = h;
    m->sx = w / (float)(W - 1);              /* last column on right edge */
    m->sy = h / (float)(H - 1);
    m->dirty = 1;
    update_areas(m);
}

JNIFN(jint, getGap)(JNIEnv *env, jobject obj)  { Model *m = get_model(env, obj); return m ? m->gap : DEF_GAP; }
JNIFN(jint, getWNum)(JNIEnv *env, jobject obj) { Model *m = get_model(env, obj); return m ? m->W : 0; }
JNIFN(jint, getHNum)(JNIEnv *env, jobject obj) { Model *m = get_model(env, obj); return m ? m->H : 0; }

JNIFN(jfloatArray, getVertexArray)(JNIEnv *env, jobject obj)
{
    Model *m = get_model(env, obj);
    int n = m ? m->N : 0, p;
    jfloatArray arr = (*env)->NewFloatArray(env, 3 * n);
    float *buf;
    if (!arr || n == 0) return arr;
    buf = (*env)->GetFloatArrayElements(env, arr, NULL);
    if (!buf) return arr;
    for (p = 0; p < n; p++) {
        buf[3 * p] = rest_x(m, p) + m->dx[p];
        buf[3 * p + 1] = rest_y(m, p) + m->dy[p];
        buf[3 * p + 2] = 0;
    }
    (*env)->ReleaseFloatArrayElements(env, arr, buf, 0);
    return arr;
}

JNIFN(jfloatArray, getTexCoordArray)(JNIEnv *env, jobject obj)
{
    Model *m = get_model(env, obj);
    int n = m ? m->N : 0, p;
    jfloatArray arr = (*env)->NewFloatArray(env, 2 * n);
    float *buf;
    if (!arr || n == 0) return arr;
    buf = (*env)->GetFloatArrayElements(env, arr, NULL);
    if (!buf) return arr;
    for (p = 0; p < n; p++) {
        buf[2 * p] = (float)(p % m->W) / (float)(m->W - 1);
        buf[2 * p + 1] = (float)(p / m->W) / (float)(m->H - 1);
    }
    (*env)->ReleaseFloatArrayElements(env, arr, buf, 0);
    return arr;
}

JNIFN(jshortArray, getIndexArray)(JNIEnv *env, jobject obj)
{
    Model *m = get_model(env, obj);
    int cells = m && m->N ? (m->W - 1) * (m->H - 1) : 0, i, j, k = 0;
    jshortArray arr = (*env)->NewShortArray(env, 6 * cells);
    jshort *buf;
    if (!arr || cells == 0) return arr;
    buf = (*env)->GetShortArrayElements(env, arr, NULL);
    if (!buf) return arr;
    for (j = 0; j < m->H - 1; j++)
        for (i = 0; i < m->W - 1; i++) {
            unsigned a = (unsigned)(j * m->W + i), b = a + 1;
            unsigned c = a + (unsigned)m->W, d = c + 1;
            buf[k++] = (jshort)(unsigned short)a;   /* read as unsigned by GL */
            buf[k++] = (jshort)(unsigned short)c;
            buf[k++] = (jshort)(unsigned short)b;
            buf[k++] = (jshort)(unsigned short)b;
            buf[k++] = (jshort)(unsigned short)c;
            buf[k++] = (jshort)(unsigned short)d;
        }
    (*env)->ReleaseShortArrayElements(env, arr, buf, 0);
    return arr;
}

JNIFN(jfloat, getStiffness)(JNIEnv *env, jobject obj)
{
    Model *m = get_model(env, obj);
    return m ? m->stiff : DEF_STIFF;
}

JNIFN(void, setStiffness)(JNIEnv *env, jobject obj, jfloat val)
{
    Model *m = get_model(env, obj);
    if (!m) return;
    if (!(val >= 0)) val = 0;
    if (val > MAX_STIFF) val = MAX_STIFF;
    m->stiff = val;
}

JNIFN(void, Reset)(JNIEnv *env, jobject obj)
{
    Model *m = get_model(env, obj);
    if (!m) return;
    release_all(m);
    m->nAreas = 0;
    if (m->N) memset(m->dx, 0, (size_t)m->N * 4 * sizeof(float));
    m->dirty = 1;
    if (m->N) update_areas(m);
}

JNIFN(void, setWobbleArea)(JNIEnv *env, jobject obj, jint i, jint cx, jint cy, jint r,
                           jint slowing, jint sens)
{
    Model *m = get_model(env, obj);
    Area *a;
    if (!m || i < 0 || i >= MAX_AREAS) return;
    a = &m->areas[i];
    a->cx = cx; a->cy = cy; a->r = r;
    a->slowing = slowing < 0 ? 0 : slowing > 100 ? 100 : slowing;
    a->sens = sens < 0 ? 0 : sens > 100 ? 100 : sens;
    m->dirty = 1;
}

JNIFN(void, setWobbleAreaCount)(JNIEnv *env, jobject obj, jint n)
{
    Model *m = get_model(env, obj);
    if (!m) return;
    m->nAreas = n < 0 ? 0 : n > MAX_AREAS ? MAX_AREAS : n;
    m->dirty = 1;
}

JNIFN(jint, getAreaCount)(JNIEnv *env, jobject obj)
{
    Model *m = get_model(env, obj);
    return m ? m->nAreas : 0;
}

JNIFN(void, setWobblePower)(JNIEnv *env, jobject obj, jfloatArray power)
{
    Model *m = get_model(env, obj);
    float pw[2];
    int p;
    if (!m || !m->N || !power || (*env)->GetArrayLength(env, power) < 2) return;
    (*env)->GetFloatArrayRegion(env, power, 0, 2, pw);
    if (!isfinite(pw[0]) || !isfinite(pw[1])) return;
    update_areas(m);
    for (p = 0; p < m->N; p++) {
        float s;
        if (m->area[p] < 0 || m->held[p]) continue;
        s = (float)m->areas[m->area[p]].sens / 100.0f;
        m->vx[p] += pw[0] * s;
        m->vy[p] += pw[1] * s;
        clamp2(&m->vx[p], &m->vy[p], (float)m->gap);
    }
}

/* Copy up to MAX_PTR pointers out of the Java arrays; returns how many. */
static int read_ptrs(JNIEnv *env, jfloatArray pts, jintArray ids, jint count,
                     float *xy, jint *id)
{
    int n = count;
    if (!pts || !ids || n <= 0) return 0;
    if (n > MAX_PTR) n = MAX_PTR;
    if (n > (*env)->GetArrayLength(env, pts) / 2) n = (*env)->GetArrayLength(env, pts) / 2;
    if (n > (*env)->GetArrayLength(env, ids)) n = (*env)->GetArrayLength(env, ids);
    if (n <= 0) return 0;
    (*env)->GetFloatArrayRegion(env, pts, 0, 2 * n, xy);
    (*env)->GetIntArrayRegion(env, ids, 0, n, id);
    return n;
}

JNIFN(void, holdVertex)(JNIEnv *env, jobject obj, jfloatArray pts, jintArray ids, jint count)
{
    Model *m = get_model(env, obj);
    float xy[2 * MAX_PTR];
    jint id[MAX_PTR];
    int n, k, p;
    if (!m || !m->N) return;
    n = read_ptrs(env, pts, ids, count, xy, id);
    update_areas(m);
    for (k = 0; k < n; k++) {
        float range = HOLD_RANGE * (m->sx > m->sy ? m->sx : m->sy);
        float best = range * range;
        int bp = -1;
        if (id[k] < 0 || id[k] >= MAX_PTR) continue;
        if (m->hp[id[k]] >= 0) {                    /* pointer re-grabs */
            m->held[m->hp[id[k]]] = 0;
            m->hp[id[k]] = -1;
        }
        for (p = 0; p < m->N; p++) {                /* nearest free movable */
            float ex, ey, d2;
            if (m->area[p] < 0 || m->held[p]) continue;
            ex = rest_x(m, p) + m->dx[p] - xy[2 * k];
            ey = rest_y(m, p) + m->dy[p] - xy[2 * k + 1];
            d2 = ex * ex + ey * ey;
            if (d2 <= best) { best = d2; bp = p; }
        }
        if (bp < 0) continue;
        m->hp[id[k]] = bp;
        m->held[bp] = 1;
        m->vx[bp] = m->vy[bp] = 0;
        m->px[id[k]] = xy[2 * k];
        m->py[id[k]] = xy[2 * k + 1];
    }
}

JNIFN(void, holdVertexMove)(JNIEnv *env, jobject obj, jfloatArray pts, jintArray ids, jint count)
{
    Model *m = get_model(env, obj);
    float xy[2 * MAX_PTR];
    jint id[MAX_PTR];
    int n, k, p;
    if (!m || !m->N) return;
    n = read_ptrs(env, pts, ids, count, xy, id);
    for (k = 0; k < n; k++) {
        if (id[k] < 0 || id[k] >= MAX_PTR || (p = m->hp[id[k]]) < 0) continue;
        if (!isfinite(xy[2 * k]) || !isfinite(xy[2 * k + 1])) continue;
        m->dx[p] += xy[2 * k] - m->px[id[k]];       /* follow the pointer */
        m->dy[p] += xy[2 * k + 1] - m->py[id[k]];
        m->px[id[k]] = xy[2 * k];
        m->py[id[k]] = xy[2 * k + 1];
    }
}

JNIFN(void, unHoldVertex)(JNIEnv *env, jobject obj, jfloatArray pts, jintArray ids, jint count)
{
    Model *m = get_model(env, obj);
    float xy[2 * MAX_PTR];
    jint id[MAX_PTR];
    int n, k;
    if (!m || !m->N) return;
    n = read_ptrs(env, pts, ids, count, xy, id);
    for (k = 0; k < n; k++) {
        if (id[k] < 0 || id[k] >= MAX_PTR || m->hp[id[k]] < 0) continue;
        m->held[m->hp[id[k]]] = 0;                  /* it swings back freely */
        m->hp[id[k]] = -1;
    }
}

JNIFN(void, UpdateModel)(JNIEnv *env, jobject obj)
{
    Model *m = get_model(env, obj);
    int W, H, i, j, p;
    float k, vmax, dmax;
    if (!m || !m->N) return;
    update_areas(m);
    W = m->W; H = m->H; k = m->stiff;
    vmax = (float)m->gap;
    dmax = MAX_DISP * (float)m->gap;
    /* pass 1: new velocities from the old displacements (Jacobi) */
    for (j = 0; j < H; j++)
        for (i = 0; i < W; i++) {
            float ax, ay, damp;
            p = j * W + i;
            if (m->area[p] < 0 || m->held[p]) continue;
            ax = -REST_K * m->dx[p];
            ay = -REST_K * m->dy[p];
            /* springs: fixed neighbours have zero displacement */
            if (i > 0)     { ax += k * (m->dx[p - 1] - m->dx[p]); ay += k * (m->dy[p - 1] - m->dy[p]); }
            if (i < W - 1) { ax += k * (m->dx[p + 1] - m->dx[p]); ay += k * (m->dy[p + 1] - m->dy[p]); }
            if (j > 0)     { ax += k * (m->dx[p - W] - m->dx[p]); ay += k * (m->dy[p - W] - m->dy[p]); }
            if (j < H - 1) { ax += k * (m->dx[p + W] - m->dx[p]); ay += k * (m->dy[p + W] - m->dy[p]); }
            damp = 1.0f - (BASE_DAMP + SLOW_DAMP * (float)m->areas[m->area[p]].slowing / 100.0f);
            m->vx[p] = (m->vx[p] + ax) * damp;
            m->vy[p] = (m->vy[p] + ay) * damp;
            clamp2(&m->vx[p], &m->vy[p], vmax);
        }
    /* pass 2: move free points */
    for (p = 0; p < m->N; p++) {
        if (m->area[p] < 0 || m->held[p]) continue;
        m->dx[p] += m->vx[p];
        m->dy[p] += m->vy[p];
        clamp2(&m->dx[p], &m->dy[p], dmax);
        if (fabsf(m->dx[p]) < REST_EPS && fabsf(m->dy[p]) < REST_EPS &&
            fabsf(m->vx[p]) < REST_EPS && fabsf(m->vy[p]) < REST_EPS)
            m->dx[p] = m->dy[p] = m->vx[p] = m->vy[p] = 0;   /* settled */
    }
}
