/*
 * layerpaint-jni: a plain stand-in for LayerPaint's missing native engine.
 *
 * The real engine is a renderer and paint engine far larger than its Java callers. This file does
 * the same jobs in plain C, computed from what Java passes, for the NativeMangaView methods that
 * the Java code calls (the PSD reader and writer are in psd.c):
 * - the document: non-premultiplied ARGB layers, index 0 at the bottom, each with visibility,
 *   opacity 0..255, blend (0 normal, 1 multiply, 2 add), clipping onto the layers below and
 *   alpha lock;
 * - the view: the composite at the zoom, pan and mirror over a checkerboard or white, with a grid,
 *   written into the view Bitmap through its own setPixels (no pixel pointer is kept). The
 *   document starts at 100% with its top-left corner at the view's top-left corner;
 * - the tools: round-dab brush and eraser, line, filled rectangle, rectangle and lasso selection
 *   (marching ants, cut, copy, paste, transform, crop), spoit, move, bucket, gradient, hand, snap;
 * - undo and redo within a memory cap, the pixels for PNG export, and the brush dialogs that the
 *   stylus buttons open.
 * All calls come on the UI thread. The JNIEnv and the NativeMangaView of the current call serve
 * the callbacks and are kept no longer than the call.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "psd.h"

#define MAX_LAYERS 64
#define UNDO_CAP ((size_t)64 << 20)  /* bytes that undo and redo keep, besides the newest step */
#define THUMB 64                     /* the longer side of a layer thumbnail */
#define GRID 32                      /* grid spacing, document px */
#define CHECKER 8                    /* checkerboard square, view px */
#define ZOOM_MIN 0.05
#define ZOOM_MAX 32.0
#define OUTSIDE 0xFF8C8C8Cu          /* the view where there is no document */
#define GRID_COLOR 0xFF4060FFu

#define JNI(ret, name, ...) JNIEXPORT ret JNICALL \
	Java_org_talvavan_www_layerpaint_NativeMangaView_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)

enum { TOOL_BRUSH, TOOL_ERASER, TOOL_LINE, TOOL_RECT, TOOL_SELECT, TOOL_SPOIT, TOOL_MOVE,
	TOOL_BUCKET, TOOL_GRAD, TOOL_HAND };
enum { PEN, WC, AIR, ERASER, EDGE };                /* brush modes, as BrushProperty sends them */
enum { SNAP_NONE, SNAP_PARA, SNAP_XY, SNAP_RADIAL };
enum { U_PIXELS, U_PROPS, U_LAYER, U_SWAP, U_DOC }; /* kinds of undo record */

typedef struct {
	uint32_t *pix;  /* w*h, non-premultiplied ARGB */
	int alpha;      /* opacity 0..255 */
	int blend;      /* 0 normal, 1 multiply, 2 add */
	int visible, clipping, lock_alpha;
	char name[256];
} Layer;

typedef struct {
	int w, h, count, active;
	Layer layers[MAX_LAYERS];
} Doc;

/* One record of an undo step. Undo and redo both swap what the record holds with the document. */
typedef struct {
	int kind, step, index;  /* index: the layer */
	int x, y, w, h;         /* U_PIXELS: the rect; U_LAYER: the layer's size */
	uint32_t *pix;          /* U_PIXELS: the other pixels of the rect */
	Layer layer;            /* U_PROPS: the other properties; U_LAYER: the layer while it is out */
	int out;                /* U_LAYER: the layer is held here, not in the document */
	Doc *doc;               /* U_DOC: the other document */
} Undo;

typedef struct { Undo *u; int n, cap; } Stack;
typedef struct { float x, y, p; } Pt;
typedef struct { Pt *p; int n, cap; } Path;

typedef struct {
	int mode;
	float size, minr, opaque;  /* size: the diameter in document px */
	int press_width, press_trans, irinuki, soft, mix, load;
} Brush;

/* setSelectedBrush: pen, iri (in and out taper), pencil, air, watercolour, edge, eraser. */
static const Brush presets[7] = {
	{ PEN, 5, 0, 1, 1, 0, 0, 0, 70, 30 },
	{ PEN, 5, 0, 1, 1, 0, 1, 0, 70, 30 },
	{ PEN, 2, 1, .6f, 0, 1, 0, 0, 70, 30 },
	{ AIR, 50, .6f, .25f, 1, 1, 0, 1, 70, 30 },
	{ WC, 50, .5f, 1, 1, 1, 0, 0, 70, 30 },
	{ EDGE, 10, 0, 1, 1, 0, 0, 0, 70, 30 },
	{ ERASER, 5, 0, 1, 1, 0, 0, 0, 70, 30 },
};

static Doc D;     /* the document */
static Brush B;   /* the brush */
static int perf;  /* performance counting: set before initializeMobileViewFirst, so kept by it */

static struct {
	JNIEnv *env;          /* of the current call */
	jobject thiz;
	jobject bitmap;       /* global ref to the view bitmap */
	int vw, vh;
	uint32_t *view;       /* the rendered view, without the ants */
	double zoom, ox, oy;  /* view = document * zoom + (ox, oy), then mirrored about the centre */
	int mirror, checker, grid, quality, multi;
	int changed, names, step;
	Stack undo, redo;
	uint32_t fg, bg;
	int tool, aa, correction, snap, bucket_aa, bucket_extend, select_mode, grad_mode, grad_fill;
	float para_x, para_y, radial_x, radial_y, anchor;
	int dx0, dy0, dx1, dy1;  /* the document rect to render next */
	/* the selection: a mask of the document, its bounds and its outline */
	uint8_t *mask;
	int sel, sl, st, sr, sb, ants;
	Path outline;
	/* the clipboard and where it was copied from */
	uint32_t *clip;
	int cx, cy, cw, ch;
	/* the pixels of one layer before the current edit, and a stroke's coverage of them */
	struct { int layer, x0, y0, x1, y1; uint32_t *pix; uint8_t *cov; } ed;
	/* the current touch track, in document px */
	struct {
		int on, tool, erase, axis, vx, vy, mx, my;
		float sx, sy, lx, ly, lp, dist, rest, total;
		Path pts;
	} tr;
	/* the lifted pixels while the selection is transformed: from bx, by, bw, bh to x0..x1 */
	struct {
		int on, bx, by, bw, bh, grab;
		uint32_t *pix;
		float x0, y0, x1, y1, s[4];
	} tf;
} E;

static void render(void);
static void settle(void);

/* ---- JNI helpers ---- */

static void enter(JNIEnv *env, jobject thiz)
{
	E.env = env;
	E.thiz = thiz;
}

/* Calls a void method of the current NativeMangaView; skipped while an exception is pending. */
static void callback(const char *name, const char *sig, ...)
{
	JNIEnv *env = E.env;
	jclass c;
	jmethodID m;
	va_list ap;

	if (!env || (*env)->ExceptionCheck(env))
		return;
	c = (*env)->GetObjectClass(env, E.thiz);
	m = (*env)->GetMethodID(env, c, name, sig);
	(*env)->DeleteLocalRef(env, c);
	if (!m)
		return;
	va_start(ap, sig);
	(*env)->CallVoidMethodV(env, E.thiz, m, ap);
	va_end(ap);
}

static void watch(int start, int idx)
{
	if (perf)
		callback(start ? "startWatch" : "stopWatch", "(I)V", idx);
}

static jint bitmap_size(jobject bmp, const char *name)
{
	JNIEnv *env = E.env;
	jclass c;
	jmethodID m;

	if (!bmp || (*env)->ExceptionCheck(env))
		return 0;
	c = (*env)->GetObjectClass(env, bmp);
	m = (*env)->GetMethodID(env, c, name, "()I");
	(*env)->DeleteLocalRef(env, c);
	return m ? (*env)->CallIntMethod(env, bmp, m) : 0;
}

/* Bitmap.getPixels or setPixels over the rect x, y, w, h, with a of stride w. */
static void bitmap_pixels(jobject bmp, const char *name, jintArray a, int x, int y, int w, int h)
{
	JNIEnv *env = E.env;
	jclass c;
	jmethodID m;

	if ((*env)->ExceptionCheck(env))
		return;
	c = (*env)->GetObjectClass(env, bmp);
	m = (*env)->GetMethodID(env, c, name, "([IIIIIII)V");
	(*env)->DeleteLocalRef(env, c);
	if (m)
		(*env)->CallVoidMethod(env, bmp, m, a, 0, w, x, y, w, h);
}

/* The Bitmap's pixels, malloc'd, or NULL. */
static uint32_t *bitmap_read(jobject bmp, int *w, int *h)
{
	JNIEnv *env = E.env;
	jintArray a;
	uint32_t *p;

	*w = bitmap_size(bmp, "getWidth");
	*h = bitmap_size(bmp, "getHeight");
	if (*w <= 0 || *h <= 0 || !(p = malloc((size_t)*w * *h * 4)))
		return NULL;
	if (!(a = (*env)->NewIntArray(env, *w * *h))) {
		free(p);
		return NULL;
	}
	bitmap_pixels(bmp, "getPixels", a, 0, 0, *w, *h);
	(*env)->GetIntArrayRegion(env, a, 0, *w * *h, (jint *)p);
	(*env)->DeleteLocalRef(env, a);
	if ((*env)->ExceptionCheck(env)) {
		free(p);
		return NULL;
	}
	return p;
}

/* Writes w x h pixels of p (rows stride apart) into the Bitmap at x, y. */
static void bitmap_write(jobject bmp, const uint32_t *p, int stride, int x, int y, int w, int h)
{
	JNIEnv *env = E.env;
	jintArray a;
	int j;

	if ((*env)->ExceptionCheck(env) || !(a = (*env)->NewIntArray(env, w * h)))
		return;
	for (j = 0; j < h; j++)
		(*env)->SetIntArrayRegion(env, a, j * w, w, (const jint *)p + (size_t)j * stride);
	bitmap_pixels(bmp, "setPixels", a, x, y, w, h);
	(*env)->DeleteLocalRef(env, a);
}

static void set_bitmap(jobject bmp)
{
	JNIEnv *env = E.env;

	if (!bmp)
		return;
	if (E.bitmap)
		(*env)->DeleteGlobalRef(env, E.bitmap);
	E.bitmap = (*env)->NewGlobalRef(env, bmp);
}

static jintArray int_array(const jint *v, int n)
{
	jintArray a = (*E.env)->NewIntArray(E.env, n);

	if (a)
		(*E.env)->SetIntArrayRegion(E.env, a, 0, n, v);
	return a;
}

/* ---- colours ---- */

static int clampi(double v, int lo, int hi)
{
	return v < lo ? lo : v > hi ? hi : (int)v;
}

static uint32_t ch(float v)
{
	return v <= 0 ? 0 : v >= 1 ? 255 : (uint32_t)(v * 255 + .5f);
}

/* Each channel of a and b, alpha included, mixed by t. */
static uint32_t mix(uint32_t a, uint32_t b, float t)
{
	uint32_t o = 0;
	int k;

	for (k = 0; k < 32; k += 8) {
		float ca = a >> k & 255, cb = b >> k & 255;
		o |= ch((ca + (cb - ca) * t) / 255) << k;
	}
	return o;
}

/* c painted over d with alpha sa, non-premultiplied; with lock, d keeps its alpha. */
static uint32_t over(uint32_t d, uint32_t c, float sa, int lock)
{
	float da = (d >> 24) / 255.f, oa = lock ? da : sa + da * (1 - sa);
	uint32_t o = ch(oa) << 24;
	int k;

	if (oa <= 0)
		return 0;
	for (k = 0; k < 24; k += 8) {
		float cd = (d >> k & 255) / 255.f, cs = (c >> k & 255) / 255.f;
		o |= ch(lock ? cd + (cs - cd) * sa : (cs * sa + cd * da * (1 - sa)) / oa) << k;
	}
	return o;
}

static void premultiply(uint32_t c, float *o)
{
	o[3] = (c >> 24) / 255.f;
	o[0] = (c >> 16 & 255) / 255.f * o[3];
	o[1] = (c >> 8 & 255) / 255.f * o[3];
	o[2] = (c & 255) / 255.f * o[3];
}

static uint32_t unpremultiply(const float *o)
{
	if (o[3] <= 0)
		return 0;
	return ch(o[3]) << 24 | ch(o[0] / o[3]) << 16 | ch(o[1] / o[3]) << 8 | ch(o[2] / o[3]);
}

/* o (premultiplied) over an opaque grey of level bg. */
static uint32_t over_grey(const float *o, float bg)
{
	return 0xFF000000u | ch(o[0] + (1 - o[3]) * bg) << 16 | ch(o[1] + (1 - o[3]) * bg) << 8 |
		ch(o[2] + (1 - o[3]) * bg);
}

/* Paints colour c with alpha sa and a blend mode over the premultiplied o. */
static void blend_over(float *o, uint32_t c, float sa, int blend)
{
	float a = o[3];
	int k;

	for (k = 0; k < 3; k++) {
		float cs = (c >> (16 - 8 * k) & 255) / 255.f, cb = a > 0 ? o[k] / a : 0, b = cs;

		if (blend == 1)
			b = cs * cb;
		else if (blend == 2)
			b = fminf(1, cs + cb);
		o[k] = sa * (1 - a) * cs + sa * a * b + (1 - sa) * o[k];
	}
	o[3] = sa + a * (1 - sa);
}

/* The composite of the layers at pixel i, premultiplied. A clipping layer takes the alpha of the
 * nearest non-clipping layer below it. */
static void composite(size_t i, float *o)
{
	float base = 0;
	int n;

	o[0] = o[1] = o[2] = o[3] = 0;
	for (n = 0; n < D.count; n++) {
		const Layer *l = &D.layers[n];
		uint32_t c = l->pix[i];
		float sa = l->visible ? (c >> 24) * l->alpha / 65025.f : 0;

		if (l->clipping && n > 0)
			sa *= base;
		else
			base = sa;
		if (sa > 0)
			blend_over(o, c, sa, l->blend);
	}
}

/* ---- paths ---- */

static void path_add(Path *p, float x, float y, float pr)
{
	if (p->n == p->cap) {
		Pt *n = realloc(p->p, sizeof *n * (p->cap ? p->cap * 2 : 64));

		if (!n)
			return;
		p->p = n;
		p->cap = p->cap ? p->cap * 2 : 64;
	}
	p->p[p->n].x = x;
	p->p[p->n].y = y;
	p->p[p->n++].p = pr;
}

static void path_copy(Path *to, const Path *from)
{
	int i;

	to->n = 0;
	for (i = 0; i < from->n; i++)
		path_add(to, from->p[i].x, from->p[i].y, from->p[i].p);
}

/* ---- the document ---- */

static Layer *layer_at(int i)
{
	return i >= 0 && i < D.count ? &D.layers[i] : NULL;
}

/* A new empty layer; 0 when out of memory. */
static int layer_init(Layer *l, int w, int h)
{
	memset(l, 0, sizeof *l);
	if (!(l->pix = calloc((size_t)w * h, 4)))
		return 0;
	l->alpha = 255;
	l->visible = 1;
	snprintf(l->name, sizeof l->name, "Layer %d", ++E.names);
	return 1;
}

static void doc_free(Doc *d)
{
	int i;

	for (i = 0; i < d->count; i++)
		free(d->layers[i].pix);
	memset(d, 0, sizeof *d);
}

/* A document of w x h with one empty layer; 0 when out of memory. */
static int doc_blank(Doc *d, int w, int h)
{
	memset(d, 0, sizeof *d);
	if (w < 1 || h < 1)
		return 0;
	E.names = 0;
	d->w = w;
	d->h = h;
	d->count = 1;
	return layer_init(&d->layers[0], w, h);
}

/* A document of w x h with the layers' properties of D and empty pixels; 0 when out of memory. */
static int doc_like(Doc *d, int w, int h)
{
	int i;

	*d = D;
	d->w = w;
	d->h = h;
	for (i = 0; i < d->count; i++)
		if (!(d->layers[i].pix = calloc((size_t)w * h, 4))) {
			d->count = i;
			doc_free(d);
			return 0;
		}
	return 1;
}

static void layer_insert(int i, const Layer *l)
{
	memmove(&D.layers[i + 1], &D.layers[i], sizeof(Layer) * (D.count - i));
	D.layers[i] = *l;
	D.count++;
	D.active = i;
}

static void layer_remove(int i, Layer *l)
{
	*l = D.layers[i];
	D.count--;
	memmove(&D.layers[i], &D.layers[i + 1], sizeof(Layer) * (D.count - i));
	D.active = i > 0 ? i - 1 : 0;
}

static void layer_swap(int i)
{
	Layer t = D.layers[i];

	D.layers[i] = D.layers[i + 1];
	D.layers[i + 1] = t;
	if (D.active == i || D.active == i + 1)
		D.active = 2 * i + 1 - D.active;
}

/* ---- the selection ---- */

static void sel_clear(void)
{
	free(E.mask);
	E.mask = NULL;
	E.sel = 0;
	E.outline.n = 0;
}

/* Marks the pixels whose centres lie inside the polygon p (even-odd). */
static void fill_polygon(uint8_t *m, const Path *p)
{
	float *xs = malloc(sizeof(float) * (p->n + 1));
	int y, i, j, n;

	if (!xs)
		return;
	for (y = 0; y < D.h; y++) {
		float cy = y + .5f;

		for (n = i = 0; i < p->n; i++) {
			const Pt *a = &p->p[i], *b = &p->p[(i + 1) % p->n];

			if ((a->y <= cy) != (b->y <= cy))
				xs[n++] = a->x + (cy - a->y) * (b->x - a->x) / (b->y - a->y);
		}
		for (i = 1; i < n; i++)
			for (j = i; j > 0 && xs[j - 1] > xs[j]; j--) {
				float t = xs[j];

				xs[j] = xs[j - 1];
				xs[j - 1] = t;
			}
		for (i = 0; i + 1 < n; i += 2) {
			int x0 = clampi(ceil(xs[i] - .5f), 0, D.w), x1 = clampi(ceil(xs[i + 1] - .5f), 0, D.w);

			if (x0 < x1)
				memset(m + (size_t)y * D.w + x0, 1, x1 - x0);
		}
	}
	free(xs);
}

/* Builds the mask from the outline. The selection exists while the mask is not empty. */
static void sel_build(void)
{
	int x, y;

	E.sel = 0;
	E.sl = D.w;
	E.st = D.h;
	E.sr = E.sb = 0;
	if (!E.mask && !(E.mask = malloc((size_t)D.w * D.h))) {
		sel_clear();
		return;
	}
	memset(E.mask, 0, (size_t)D.w * D.h);
	fill_polygon(E.mask, &E.outline);
	for (y = 0; y < D.h; y++)
		for (x = 0; x < D.w; x++)
			if (E.mask[(size_t)y * D.w + x]) {
				E.sel = 1;
				E.sl = x < E.sl ? x : E.sl;
				E.st = y < E.st ? y : E.st;
				E.sr = x >= E.sr ? x + 1 : E.sr;
				E.sb = y + 1;
			}
	if (!E.sel)
		sel_clear();
}

/* ---- undo ---- */

static size_t undo_size(const Undo *u)
{
	switch (u->kind) {
	case U_PIXELS:
		return (size_t)u->w * u->h * 4;
	case U_LAYER:
		return u->out ? (size_t)u->w * u->h * 4 : 0;
	case U_DOC:
		return (size_t)u->doc->w * u->doc->h * 4 * u->doc->count;
	}
	return 0;
}

static void undo_free(Undo *u)
{
	free(u->pix);
	if (u->kind == U_LAYER && u->out)
		free(u->layer.pix);
	if (u->doc) {
		doc_free(u->doc);
		free(u->doc);
	}
}

static void stack_push(Stack *s, Undo *u)
{
	if (s->n == s->cap) {
		Undo *n = realloc(s->u, sizeof *n * (s->cap ? s->cap * 2 : 32));

		if (!n) {
			undo_free(u);
			return;
		}
		s->u = n;
		s->cap = s->cap ? s->cap * 2 : 32;
	}
	s->u[s->n++] = *u;
}

static void stack_clear(Stack *s)
{
	while (s->n)
		undo_free(&s->u[--s->n]);
}

static size_t stack_size(const Stack *s)
{
	size_t n = 0;
	int i;

	for (i = 0; i < s->n; i++)
		n += undo_size(&s->u[i]);
	return n;
}

/* A change is coming: it starts a new undo step. */
static void step_begin(void)
{
	stack_clear(&E.redo);
	E.step++;
	E.changed = 1;
}

/* Drops the oldest steps while undo and redo hold more than the cap; the newest step stays. */
static void undo_trim(void)
{
	size_t total = stack_size(&E.undo) + stack_size(&E.redo);

	while (total > UNDO_CAP && E.undo.n && E.undo.u[0].step != E.undo.u[E.undo.n - 1].step) {
		int step = E.undo.u[0].step;

		while (E.undo.u[0].step == step) {
			total -= undo_size(&E.undo.u[0]);
			undo_free(&E.undo.u[0]);
			memmove(E.undo.u, E.undo.u + 1, sizeof(Undo) * --E.undo.n);
		}
	}
}

static void undo_push(Undo *u)
{
	u->step = E.step;
	stack_push(&E.undo, u);
	undo_trim();
}

/* Swaps what the record holds with the document: this undoes it, and then redoes it. */
static void undo_apply(Undo *u)
{
	Layer t;
	Doc *d;
	int x, y;

	switch (u->kind) {
	case U_PIXELS:
		for (y = 0; y < u->h; y++) {
			uint32_t *a = D.layers[u->index].pix + (size_t)(u->y + y) * D.w + u->x;
			uint32_t *b = u->pix + (size_t)y * u->w;

			for (x = 0; x < u->w; x++) {
				uint32_t c = a[x];

				a[x] = b[x];
				b[x] = c;
			}
		}
		break;
	case U_PROPS:
		t = D.layers[u->index];
		D.layers[u->index] = u->layer;
		D.layers[u->index].pix = t.pix;
		u->layer = t;
		u->layer.pix = NULL;
		break;
	case U_LAYER:
		if (u->out)
			layer_insert(u->index, &u->layer);
		else
			layer_remove(u->index, &u->layer);
		u->out = !u->out;
		break;
	case U_SWAP:
		layer_swap(u->index);
		break;
	case U_DOC:
		d = u->doc;
		u->doc = malloc(sizeof *d);
		if (!u->doc) {
			u->doc = d;
			return;
		}
		*u->doc = D;
		D = *d;
		free(d);
		sel_clear();
		break;
	}
}

/* Undoes (from undo to redo) or redoes (the other way) the newest step. */
static void undo_move(Stack *from, Stack *to)
{
	int step;

	settle();
	if (!from->n)
		return;
	step = from->u[from->n - 1].step;
	while (from->n && from->u[from->n - 1].step == step) {
		Undo u = from->u[--from->n];

		undo_apply(&u);
		stack_push(to, &u);
	}
	E.changed = 1;
	undo_trim();
	render();
}

/* l becomes a new layer above the active one, as an undo step. */
static void layer_add(Layer *l)
{
	Undo u = { U_LAYER };

	step_begin();
	layer_insert(D.active + 1, l);
	u.index = D.active;
	u.w = D.w;
	u.h = D.h;
	undo_push(&u);
}

/* d replaces the document as an undo step (resize, crop, flip). */
static void doc_change(Doc *d)
{
	Undo u = { U_DOC };

	if (!(u.doc = malloc(sizeof *u.doc))) {
		doc_free(d);
		return;
	}
	step_begin();
	*u.doc = D;
	D = *d;
	undo_push(&u);
	sel_clear();
}

/* ---- the edit of one layer: what it was before, kept for undo ---- */

static void dirty(int x0, int y0, int x1, int y1)
{
	if (x0 >= x1 || y0 >= y1)
		return;
	if (E.dx0 >= E.dx1) {
		E.dx0 = x0;
		E.dy0 = y0;
		E.dx1 = x1;
		E.dy1 = y1;
		return;
	}
	E.dx0 = x0 < E.dx0 ? x0 : E.dx0;
	E.dy0 = y0 < E.dy0 ? y0 : E.dy0;
	E.dx1 = x1 > E.dx1 ? x1 : E.dx1;
	E.dy1 = y1 > E.dy1 ? y1 : E.dy1;
}

static void edit_begin(void)
{
	E.ed.layer = D.active;
	E.ed.x0 = E.ed.y0 = E.ed.x1 = E.ed.y1 = 0;
}

/* Keeps the layer's pixels of the rect before they change: the kept rect grows to the union. */
static void edit_cover(double fx0, double fy0, double fx1, double fy1)
{
	const uint32_t *src = D.layers[E.ed.layer].pix;
	int x0 = clampi(floor(fx0), 0, D.w), y0 = clampi(floor(fy0), 0, D.h);
	int x1 = clampi(ceil(fx1), 0, D.w), y1 = clampi(ceil(fy1), 0, D.h);
	int ow = E.ed.x1 - E.ed.x0, nw, y;
	uint32_t *np;
	uint8_t *nc;

	if (x0 >= x1 || y0 >= y1)
		return;
	if (ow > 0) {
		if (x0 >= E.ed.x0 && y0 >= E.ed.y0 && x1 <= E.ed.x1 && y1 <= E.ed.y1)
			return;
		x0 = E.ed.x0 < x0 ? E.ed.x0 : x0;
		y0 = E.ed.y0 < y0 ? E.ed.y0 : y0;
		x1 = E.ed.x1 > x1 ? E.ed.x1 : x1;
		y1 = E.ed.y1 > y1 ? E.ed.y1 : y1;
	}
	nw = x1 - x0;
	np = malloc((size_t)nw * (y1 - y0) * 4);
	nc = calloc((size_t)nw * (y1 - y0), 1);
	if (!np || !nc) {
		free(np);
		free(nc);
		return;
	}
	for (y = y0; y < y1; y++)
		memcpy(np + (size_t)(y - y0) * nw, src + (size_t)y * D.w + x0, (size_t)nw * 4);
	for (y = E.ed.y0; ow > 0 && y < E.ed.y1; y++) {
		size_t i = (size_t)(y - y0) * nw + E.ed.x0 - x0, j = (size_t)(y - E.ed.y0) * ow;

		memcpy(np + i, E.ed.pix + j, (size_t)ow * 4);
		memcpy(nc + i, E.ed.cov + j, ow);
	}
	free(E.ed.pix);
	free(E.ed.cov);
	E.ed.pix = np;
	E.ed.cov = nc;
	E.ed.x0 = x0;
	E.ed.y0 = y0;
	E.ed.x1 = x1;
	E.ed.y1 = y1;
}

/* Puts back the kept pixels and clears the coverage; what is kept stays kept. */
static void edit_revert(void)
{
	int w = E.ed.x1 - E.ed.x0, y;

	for (y = E.ed.y0; y < E.ed.y1; y++)
		memcpy(D.layers[E.ed.layer].pix + (size_t)y * D.w + E.ed.x0,
			E.ed.pix + (size_t)(y - E.ed.y0) * w, (size_t)w * 4);
	if (w > 0)
		memset(E.ed.cov, 0, (size_t)w * (E.ed.y1 - E.ed.y0));
	dirty(E.ed.x0, E.ed.y0, E.ed.x1, E.ed.y1);
}

static void edit_drop(void)
{
	free(E.ed.pix);
	free(E.ed.cov);
	E.ed.pix = NULL;
	E.ed.cov = NULL;
	E.ed.x0 = E.ed.y0 = E.ed.x1 = E.ed.y1 = 0;
}

/* The edit becomes an undo step, unless it changed nothing. */
static void edit_end(void)
{
	int w = E.ed.x1 - E.ed.x0, h = E.ed.y1 - E.ed.y0, y, same = 1;
	Undo u = { U_PIXELS };

	for (y = 0; y < h && same; y++)
		same = !memcmp(E.ed.pix + (size_t)y * w,
			D.layers[E.ed.layer].pix + (size_t)(E.ed.y0 + y) * D.w + E.ed.x0, (size_t)w * 4);
	if (!same) {
		step_begin();
		u.index = E.ed.layer;
		u.x = E.ed.x0;
		u.y = E.ed.y0;
		u.w = w;
		u.h = h;
		u.pix = E.ed.pix;
		E.ed.pix = NULL;
		undo_push(&u);
	}
	edit_drop();
}

/* ---- the view ---- */

static double view_x(double x)
{
	double v = x * E.zoom + E.ox;

	return E.mirror ? E.vw - v : v;
}

static double view_y(double y)
{
	return y * E.zoom + E.oy;
}

static double doc_x(double x)
{
	return ((E.mirror ? E.vw - x : x) - E.ox) / E.zoom;
}

static double doc_y(double y)
{
	return (y - E.oy) / E.zoom;
}

/* The colour of view pixel x, y: with high quality, zoomed out, the mean of four samples. */
static uint32_t view_pixel(int x, int y)
{
	int s = E.quality && E.zoom < 1 ? 2 : 1, i, j, k, n = 0;
	float bg = E.checker && (x / CHECKER + y / CHECKER) % 2 ? .8f : 1, sum[3] = { 0, 0, 0 }, o[4];
	uint32_t c;

	for (j = 0; j < s; j++)
		for (i = 0; i < s; i++) {
			double dx = floor(doc_x(x + (i + .5) / s)), dy = floor(doc_y(y + (j + .5) / s));

			if (dx < 0 || dy < 0 || dx >= D.w || dy >= D.h)
				continue;
			composite((size_t)dy * D.w + (size_t)dx, o);
			for (k = 0; k < 3; k++)
				sum[k] += o[k] + (1 - o[3]) * bg;
			n++;
		}
	if (!n)
		return OUTSIDE;
	c = 0xFF000000u | ch(sum[0] / n) << 16 | ch(sum[1] / n) << 8 | ch(sum[2] / n);
	if (E.grid && GRID * E.zoom >= 4 &&
	    (floor(doc_x(x) / GRID) != floor(doc_x(x + 1) / GRID) ||
	     floor(doc_y(y) / GRID) != floor(doc_y(y + 1) / GRID)))
		c = mix(c, GRID_COLOR, .35f);
	return c;
}

static int ants_shown(void)
{
	return E.sel || E.tf.on || (E.tr.on && E.tr.tool == TOOL_SELECT);
}

/* A primitive for Java to draw into the view bitmap: 1 a line, 2 an oval in the box. */
static void primitive(double l, double t, double r, double b, int type)
{
	callback("drawPrimitiveCallbackFromJNI", "(IIIII)V", clampi(l, -1e6, 1e6),
		clampi(t, -1e6, 1e6), clampi(r, -1e6, 1e6), clampi(b, -1e6, 1e6), type);
}

/* A point of the lifted area, where the transform puts it now. */
static void tf_map(float *x, float *y)
{
	*x = E.tf.x0 + (*x - E.tf.bx) * (E.tf.x1 - E.tf.x0) / E.tf.bw;
	*y = E.tf.y0 + (*y - E.tf.by) * (E.tf.y1 - E.tf.y0) / E.tf.bh;
}

/* The selection's outline (the one being drawn during a select stroke), each edge split where its
 * dash pattern starts so that the ants march; and the transform's corner anchors. */
static void draw_ants(void)
{
	const Path *p = E.tr.on && E.tr.tool == TOOL_SELECT && !E.tf.on ? &E.tr.pts : &E.outline;
	float c[8];
	int i;

	for (i = 0; i < p->n; i++) {
		Pt a = p->p[i], b = p->p[(i + 1) % p->n];
		double ax, ay, bx, by, len, t;

		if (E.tf.on) {
			tf_map(&a.x, &a.y);
			tf_map(&b.x, &b.y);
		}
		ax = view_x(a.x);
		ay = view_y(a.y);
		bx = view_x(b.x);
		by = view_y(b.y);
		len = hypot(bx - ax, by - ay);
		t = len > E.ants ? E.ants / len : 0;
		if (t > 0)
			primitive(ax, ay, ax + (bx - ax) * t, ay + (by - ay) * t, 1);
		if (len > 0)
			primitive(ax + (bx - ax) * t, ay + (by - ay) * t, bx, by, 1);
	}
	if (E.tf.on && E.anchor > 0) {
		c[0] = c[6] = E.tf.x0;
		c[2] = c[4] = E.tf.x1;
		c[1] = c[3] = E.tf.y0;
		c[5] = c[7] = E.tf.y1;
		for (i = 0; i < 8; i += 2)
			primitive(view_x(c[i]) - E.anchor, view_y(c[i + 1]) - E.anchor,
				view_x(c[i]) + E.anchor, view_y(c[i + 1]) + E.anchor, 2);
	}
}

/* Renders the view rect (all of the view while ants show), writes it into the Bitmap and tells
 * Java. */
static void render_view(int x0, int y0, int x1, int y1)
{
	int x, y, full;

	if (!E.view || !E.bitmap || !D.count)
		return;
	if (ants_shown()) {
		x0 = y0 = 0;
		x1 = E.vw;
		y1 = E.vh;
	}
	x0 = x0 < 0 ? 0 : x0;
	y0 = y0 < 0 ? 0 : y0;
	x1 = x1 > E.vw ? E.vw : x1;
	y1 = y1 > E.vh ? E.vh : y1;
	if (x0 >= x1 || y0 >= y1)
		return;
	full = x1 - x0 == E.vw && y1 - y0 == E.vh;
	watch(1, full ? 9 : 8);
	for (y = y0; y < y1; y++)
		for (x = x0; x < x1; x++)
			E.view[(size_t)y * E.vw + x] = view_pixel(x, y);
	bitmap_write(E.bitmap, E.view + (size_t)y0 * E.vw + x0, E.vw, x0, y0, x1 - x0, y1 - y0);
	watch(0, full ? 9 : 8);
	if (ants_shown())
		draw_ants();
	callback("renderCallbackFromJNI", "(IIII)V", x0, y0, x1 - x0, y1 - y0);
}

static void render(void)
{
	E.dx0 = E.dy0 = E.dx1 = E.dy1 = 0;
	render_view(0, 0, E.vw, E.vh);
}

/* Renders the part of the view that shows the dirty document rect. */
static void render_dirty(void)
{
	double a = view_x(E.dx0), b = view_x(E.dx1);

	if (E.dx0 < E.dx1 && E.dy0 < E.dy1)
		render_view(clampi(floor(fmin(a, b)) - 1, -1, E.vw), clampi(floor(view_y(E.dy0)) - 1, -1, E.vh),
			clampi(ceil(fmax(a, b)) + 1, 0, E.vw + 1), clampi(ceil(view_y(E.dy1)) + 1, 0, E.vh + 1));
	E.dx0 = E.dy0 = E.dx1 = E.dy1 = 0;
}

/* Zoom to z about the centre of the view. */
static void zoom_to(double z)
{
	double cx = E.vw / 2.0, cy = E.vh / 2.0;

	z = z < ZOOM_MIN ? ZOOM_MIN : z > ZOOM_MAX ? ZOOM_MAX : z;
	E.ox = cx - (cx - E.ox) * z / E.zoom;
	E.oy = cy - (cy - E.oy) * z / E.zoom;
	E.zoom = z;
	render();
}

/* Moves the picture by dx, dy view px. */
static void pan(double dx, double dy)
{
	E.ox += E.mirror ? -dx : dx;
	E.oy += dy;
	render();
}

/* ---- painting ---- */

/* The diameter at pressure p, s px along a stroke of length E.tr.total (tapered by irinuki). */
static float dab_size(float p, float s)
{
	float d = B.size * (B.press_width ? B.minr + (1 - B.minr) * p : 1), k;

	if (B.irinuki) {
		k = fminf(s, E.tr.total - s) / (B.size * 4);
		if (k < 1)
			d *= fmaxf(k, 0);
	}
	return fmaxf(d, 1);
}

/* One round dab at cx, cy. The coverage of the stroke so far is kept per pixel, so a stroke does
 * not build up over itself, except air and watercolour, which add. The pixels are computed from
 * those before the stroke. */
static void dab(float cx, float cy, float p, float s)
{
	Layer *l = &D.layers[E.ed.layer];
	float r = dab_size(p, s) / 2, op = B.opaque * (B.press_trans ? p : 1);
	int mode = E.tr.erase ? ERASER : B.mode, ew = E.ed.x1 - E.ed.x0, x, y;
	int x0 = clampi(floor(cx - r) - 1, E.ed.x0, E.ed.x1), x1 = clampi(ceil(cx + r) + 1, E.ed.x0, E.ed.x1);
	int y0 = clampi(floor(cy - r) - 1, E.ed.y0, E.ed.y1), y1 = clampi(ceil(cy + r) + 1, E.ed.y0, E.ed.y1);
	uint32_t col = E.fg;

	if (mode == WC) {
		uint32_t under = l->pix[(size_t)clampi(cy, 0, D.h - 1) * D.w + clampi(cx, 0, D.w - 1)];

		col = mix(E.fg, under | 0xFF000000u, B.mix / 100.f * (under >> 24) / 255.f);
		op *= B.load / 100.f;
	}
	for (y = y0; y < y1; y++)
		for (x = x0; x < x1; x++) {
			size_t i = (size_t)(y - E.ed.y0) * ew + x - E.ed.x0;
			uint32_t *px = &l->pix[(size_t)y * D.w + x], was = E.ed.pix[i];
			float d = hypotf(x + .5f - cx, y + .5f - cy), c;
			int v;

			if (mode == AIR)
				c = 1 - d / r;
			else if (B.soft)
				c = (r - d) / (r * .5f);
			else if (E.aa)
				c = r - d + .5f;
			else
				c = d <= r;
			if (c <= 0)
				continue;
			v = (int)(fminf(c, 1) * op * 255 + .5f);
			if (mode == EDGE)
				v = d < r - fmaxf(1, r / 4) ? 255 : 128;
			else if (mode == AIR || mode == WC)
				v = E.ed.cov[i] + v * (255 - E.ed.cov[i]) / 255;
			if (v <= E.ed.cov[i])
				continue;
			E.ed.cov[i] = v;
			if (mode == ERASER)
				*px = l->lock_alpha ? was : (was & 0xFFFFFF) | (uint32_t)((was >> 24) * (255 - v) / 255) << 24;
			else if (mode == EDGE)
				*px = over(was, v == 255 ? E.fg : E.bg, op, l->lock_alpha);
			else
				*px = over(was, col, v / 255.f, l->lock_alpha);
		}
	dirty(x0, y0, x1, y1);
}

/* Dabs from the last point of the track to x, y, an eighth of the diameter apart. */
static void stroke_to(float x, float y, float p)
{
	float x0 = E.tr.lx, y0 = E.tr.ly, p0 = E.tr.lp, len = hypotf(x - x0, y - y0), r = B.size / 2 + 2;

	edit_cover(fminf(x0, x) - r, fminf(y0, y) - r, fmaxf(x0, x) + r, fmaxf(y0, y) + r);
	while (E.tr.rest <= len) {
		float t = len > 0 ? E.tr.rest / len : 0, pp = p0 + (p - p0) * t;

		dab(x0 + (x - x0) * t, y0 + (y - y0) * t, pp, E.tr.dist + E.tr.rest);
		E.tr.rest += fmaxf(1, dab_size(pp, E.tr.dist + E.tr.rest) / 8);
	}
	E.tr.rest -= len;
	E.tr.dist += len;
	E.tr.lx = x;
	E.tr.ly = y;
	E.tr.lp = p;
}

/* Draws the stroke again now that its length is known, so that irinuki tapers its end too. */
static void stroke_replay(void)
{
	int i;

	edit_revert();
	E.tr.total = E.tr.dist;
	E.tr.dist = E.tr.rest = 0;
	E.tr.lx = E.tr.pts.p[0].x;
	E.tr.ly = E.tr.pts.p[0].y;
	E.tr.lp = E.tr.pts.p[0].p;
	for (i = 0; i < E.tr.pts.n; i++)
		stroke_to(E.tr.pts.p[i].x, E.tr.pts.p[i].y, E.tr.pts.p[i].p);
}

/* Keeps a brush point on the snap guide through the stroke's start. */
static void snap(float *x, float *y)
{
	float dx = *x - E.tr.sx, dy = *y - E.tr.sy, ux, uy, d;

	switch (E.snap) {
	case SNAP_PARA:
		ux = E.para_x;
		uy = E.para_y;
		break;
	case SNAP_XY:
		if (!E.tr.axis && hypotf(dx, dy) * E.zoom >= 4)
			E.tr.axis = fabsf(dx) >= fabsf(dy) ? 1 : 2;
		ux = E.tr.axis == 1;
		uy = E.tr.axis == 2;
		break;
	case SNAP_RADIAL:
		ux = E.tr.sx - E.radial_x;
		uy = E.tr.sy - E.radial_y;
		if ((d = hypotf(ux, uy)) < 1e-3f)
			return;
		ux /= d;
		uy /= d;
		break;
	default:
		return;
	}
	d = dx * ux + dy * uy;
	*x = E.tr.sx + d * ux;
	*y = E.tr.sy + d * uy;
}

static void line_to(float x, float y)
{
	edit_revert();
	E.tr.total = hypotf(x - E.tr.sx, y - E.tr.sy);
	E.tr.dist = E.tr.rest = 0;
	E.tr.lx = E.tr.sx;
	E.tr.ly = E.tr.sy;
	E.tr.lp = 1;
	stroke_to(x, y, 1);
}

static void rect_to(float x, float y)
{
	Layer *l = &D.layers[E.ed.layer];
	int x0 = clampi(floorf(fminf(E.tr.sx, x)), 0, D.w), x1 = clampi(floorf(fmaxf(E.tr.sx, x)) + 1, 0, D.w);
	int y0 = clampi(floorf(fminf(E.tr.sy, y)), 0, D.h), y1 = clampi(floorf(fmaxf(E.tr.sy, y)) + 1, 0, D.h);
	int i, j;

	edit_revert();
	edit_cover(x0, y0, x1, y1);
	x0 = clampi(x0, E.ed.x0, E.ed.x1);
	x1 = clampi(x1, E.ed.x0, E.ed.x1);
	y0 = clampi(y0, E.ed.y0, E.ed.y1);
	y1 = clampi(y1, E.ed.y0, E.ed.y1);
	for (j = y0; j < y1; j++)
		for (i = x0; i < x1; i++)
			l->pix[(size_t)j * D.w + i] = over(l->pix[(size_t)j * D.w + i], E.fg, 1, l->lock_alpha);
	dirty(x0, y0, x1, y1);
}

/* Linear or circular from the down point to x, y, inside the selection when there is one. */
static void gradient_to(float x, float y)
{
	Layer *l = &D.layers[E.ed.layer];
	float ax = E.tr.sx, ay = E.tr.sy, vx = x - ax, vy = y - ay, l2 = vx * vx + vy * vy;
	int i, j;

	edit_revert();
	if (l2 < 1e-6f)
		return;
	if (E.sel)
		edit_cover(E.sl, E.st, E.sr, E.sb);
	else
		edit_cover(0, 0, D.w, D.h);
	for (j = E.ed.y0; j < E.ed.y1; j++)
		for (i = E.ed.x0; i < E.ed.x1; i++) {
			size_t k = (size_t)j * D.w + i;
			float px = i + .5f - ax, py = j + .5f - ay;
			float t = E.grad_mode ? sqrtf((px * px + py * py) / l2) : (px * vx + py * vy) / l2;

			if (E.sel && !E.mask[k])
				continue;
			t = t < 0 ? 0 : t > 1 ? 1 : t;
			l->pix[k] = E.grad_fill ? over(l->pix[k], E.fg, 1 - t, l->lock_alpha) :
				over(l->pix[k], mix(E.fg, E.bg, t), 1, l->lock_alpha);
		}
	dirty(E.ed.x0, E.ed.y0, E.ed.x1, E.ed.y1);
}

/* The whole layer, or the selected pixels, moved by the drag from the down point to x, y. */
static void move_to(float x, float y)
{
	Layer *l = &D.layers[E.ed.layer];
	int dx = (int)floorf(x - E.tr.sx + .5f), dy = (int)floorf(y - E.tr.sy + .5f), i, j;

	edit_revert();
	if (E.ed.x1 - E.ed.x0 != D.w || E.ed.y1 - E.ed.y0 != D.h)
		return;
	E.tr.mx = dx;
	E.tr.my = dy;
	for (j = 0; j < D.h; j++)
		for (i = 0; i < D.w; i++) {
			size_t k = (size_t)j * D.w + i;
			int si = i - dx, sj = j - dy;

			if (!E.sel)
				l->pix[k] = si >= 0 && sj >= 0 && si < D.w && sj < D.h ? E.ed.pix[(size_t)sj * D.w + si] : 0;
			else if (E.mask[k])
				l->pix[k] = 0;
		}
	for (j = E.st; E.sel && j < E.sb; j++)
		for (i = E.sl; i < E.sr; i++) {
			size_t k = (size_t)j * D.w + i;
			int ti = i + dx, tj = j + dy;

			if (E.mask[k] && ti >= 0 && tj >= 0 && ti < D.w && tj < D.h)
				l->pix[(size_t)tj * D.w + ti] = over(l->pix[(size_t)tj * D.w + ti], E.ed.pix[k],
					(E.ed.pix[k] >> 24) / 255.f, 0);
		}
}

/* Fills the area of the colour at x, y in the active layer with the foreground colour, grown by
 * the bucket extend. */
static void bucket(int x, int y)
{
	Layer *l = &D.layers[D.active];
	uint8_t *m;
	int *st = NULL, n = 0, cap = 0, x0 = x, y0 = y, x1 = x + 1, y1 = y + 1, i, j, k, a, b;
	uint32_t t;

	if (x < 0 || y < 0 || x >= D.w || y >= D.h || !(m = calloc((size_t)D.w * D.h, 1)))
		return;
	t = l->pix[(size_t)y * D.w + x];
#define SAME(c) ((c) == t || ((c) >> 24 == 0 && t >> 24 == 0))
#define FREE(i, j) (!m[(size_t)(j) * D.w + (i)] && SAME(l->pix[(size_t)(j) * D.w + (i)]))
	for (;;) {
		if (FREE(x, y)) {
			for (a = x; a > 0 && FREE(a - 1, y); a--)
				;
			for (b = x; b + 1 < D.w && FREE(b + 1, y); b++)
				;
			memset(m + (size_t)y * D.w + a, 1, b - a + 1);
			x0 = a < x0 ? a : x0;
			x1 = b + 1 > x1 ? b + 1 : x1;
			y0 = y < y0 ? y : y0;
			y1 = y + 1 > y1 ? y + 1 : y1;
			for (j = y - 1; j <= y + 1; j += 2)
				for (i = a; j >= 0 && j < D.h && i <= b; i++)
					if (FREE(i, j) && (i == a || !FREE(i - 1, j))) {
						if (n + 2 > cap) {
							int *s = realloc(st, sizeof *s * (cap = cap ? cap * 2 : 256));

							if (!s)
								goto out;
							st = s;
						}
						st[n++] = i;
						st[n++] = j;
					}
		}
		if (!n)
			break;
		y = st[--n];
		x = st[--n];
	}
#undef FREE
#undef SAME
	for (k = 1; k <= E.bucket_extend; k++) {
		x0 -= x0 > 0;
		y0 -= y0 > 0;
		x1 += x1 < D.w;
		y1 += y1 < D.h;
		for (j = y0; j < y1; j++)
			for (i = x0; i < x1; i++) {
				size_t c = (size_t)j * D.w + i;

				if (m[c] != k)
					continue;
				if (i > 0 && !m[c - 1])
					m[c - 1] = k + 1;
				if (i + 1 < D.w && !m[c + 1])
					m[c + 1] = k + 1;
				if (j > 0 && !m[c - D.w])
					m[c - D.w] = k + 1;
				if (j + 1 < D.h && !m[c + D.w])
					m[c + D.w] = k + 1;
			}
	}
	edit_begin();
	edit_cover(x0, y0, x1, y1);
	for (j = E.ed.y0; j < E.ed.y1; j++)
		for (i = E.ed.x0; i < E.ed.x1; i++)
			if (m[(size_t)j * D.w + i])
				l->pix[(size_t)j * D.w + i] = over(l->pix[(size_t)j * D.w + i], E.fg, 1, l->lock_alpha);
	dirty(E.ed.x0, E.ed.y0, E.ed.x1, E.ed.y1);
	edit_end();
out:
	free(st);
	free(m);
}

/* The composite over white at document point x, y; 0 outside the document. */
static int spoit_at(double x, double y, uint32_t *c)
{
	float o[4];

	if (!D.count || x < 0 || y < 0 || x >= D.w || y >= D.h)
		return 0;
	composite((size_t)y * D.w + (size_t)x, o);
	*c = over_grey(o, 1);
	return 1;
}

/* ---- selection tools ---- */

/* The outline being drawn: a rectangle from the down point to x, y, or the lasso so far. */
static void select_to(float x, float y)
{
	Path *p = &E.tr.pts;
	float x0, x1, y0, y1;

	if (E.select_mode == 1) {
		path_add(p, x, y, 0);
		return;
	}
	x0 = clampi(floorf(fminf(E.tr.sx, x)), 0, D.w);
	x1 = clampi(floorf(fmaxf(E.tr.sx, x)) + 1, 0, D.w);
	y0 = clampi(floorf(fminf(E.tr.sy, y)), 0, D.h);
	y1 = clampi(floorf(fmaxf(E.tr.sy, y)) + 1, 0, D.h);
	p->n = 0;
	path_add(p, x0, y0, 0);
	path_add(p, x1, y0, 0);
	path_add(p, x1, y1, 0);
	path_add(p, x0, y1, 0);
}

/* The selection from the outline drawn; a tap clears it. */
static void select_end(void)
{
	int tap = floorf(E.tr.sx) == floorf(E.tr.lx) && floorf(E.tr.sy) == floorf(E.tr.ly);

	if (tap || E.tr.pts.n < 3) {
		sel_clear();
		return;
	}
	path_copy(&E.outline, &E.tr.pts);
	sel_build();
}

/* The layer with the lifted pixels cleared where they were and painted where they are now. */
static void transform_paint(void)
{
	Layer *l = &D.layers[E.ed.layer];
	float sw = (E.tf.x1 - E.tf.x0) / E.tf.bw, sh = (E.tf.y1 - E.tf.y0) / E.tf.bh;
	int i, j;

	edit_revert();
	for (j = E.tf.by; j < E.tf.by + E.tf.bh; j++)
		for (i = E.tf.bx; i < E.tf.bx + E.tf.bw; i++)
			if (E.mask[(size_t)j * D.w + i])
				l->pix[(size_t)j * D.w + i] = 0;
	edit_cover(fminf(E.tf.x0, E.tf.x1), fminf(E.tf.y0, E.tf.y1), fmaxf(E.tf.x0, E.tf.x1), fmaxf(E.tf.y0, E.tf.y1));
	for (j = E.ed.y0; j < E.ed.y1; j++)
		for (i = E.ed.x0; i < E.ed.x1; i++) {
			float u = floorf((i + .5f - E.tf.x0) / sw), v = floorf((j + .5f - E.tf.y0) / sh);
			uint32_t c, *px = &l->pix[(size_t)j * D.w + i];

			if (u < 0 || v < 0 || u >= E.tf.bw || v >= E.tf.bh)
				continue;
			c = E.tf.pix[(size_t)v * E.tf.bw + (size_t)u];
			if (c >> 24)
				*px = over(*px, c, (c >> 24) / 255.f, 0);
		}
	dirty(E.ed.x0, E.ed.y0, E.ed.x1, E.ed.y1);
}

static void transform_begin(void)
{
	Layer *l = &D.layers[D.active];
	int i, j;

	if (!E.sel || E.tf.on)
		return;
	edit_begin();
	edit_cover(E.sl, E.st, E.sr, E.sb);
	E.tf.bx = E.sl;
	E.tf.by = E.st;
	E.tf.bw = E.sr - E.sl;
	E.tf.bh = E.sb - E.st;
	if (!E.ed.pix || !(E.tf.pix = malloc((size_t)E.tf.bw * E.tf.bh * 4))) {
		edit_drop();
		return;
	}
	for (j = 0; j < E.tf.bh; j++)
		for (i = 0; i < E.tf.bw; i++) {
			size_t k = (size_t)(E.st + j) * D.w + E.sl + i;

			E.tf.pix[(size_t)j * E.tf.bw + i] = E.mask[k] ? l->pix[k] : 0;
		}
	E.tf.x0 = E.sl;
	E.tf.y0 = E.st;
	E.tf.x1 = E.sr;
	E.tf.y1 = E.sb;
	E.tf.on = 1;
	transform_paint();
}

/* Puts the lifted pixels down where they are now (an undo step), or back where they were. */
static void transform_end(int keep)
{
	int i;

	if (!E.tf.on)
		return;
	if (keep) {
		edit_end();
		for (i = 0; i < E.outline.n; i++)
			tf_map(&E.outline.p[i].x, &E.outline.p[i].y);
		sel_build();
	} else {
		edit_revert();
		edit_drop();
	}
	free(E.tf.pix);
	E.tf.pix = NULL;
	E.tf.on = 0;
}

/* A select stroke while transforming: a corner anchor under the down point scales, else it moves. */
static void transform_grab(int vx, int vy)
{
	float c[8] = { E.tf.x0, E.tf.y0, E.tf.x1, E.tf.y0, E.tf.x1, E.tf.y1, E.tf.x0, E.tf.y1 };
	int i;

	memcpy(E.tf.s, &E.tf.x0, sizeof E.tf.s);
	E.tf.grab = 0;
	for (i = 0; i < 8; i += 2)
		if (hypot(view_x(c[i]) - vx, view_y(c[i + 1]) - vy) <= E.anchor)
			E.tf.grab = i / 2 + 1;
}

static void transform_drag(float x, float y)
{
	float dx = x - E.tr.sx, dy = y - E.tr.sy;
	int g = E.tf.grab;

	memcpy(&E.tf.x0, E.tf.s, sizeof E.tf.s);
	if (!g || g == 1 || g == 4)
		E.tf.x0 += dx;
	if (!g || g == 2 || g == 3)
		E.tf.x1 += dx;
	if (!g || g == 1 || g == 2)
		E.tf.y0 += dy;
	if (!g || g == 3 || g == 4)
		E.tf.y1 += dy;
	if (fabsf(E.tf.x1 - E.tf.x0) < 1)
		E.tf.x1 = E.tf.x0 + 1;
	if (fabsf(E.tf.y1 - E.tf.y0) < 1)
		E.tf.y1 = E.tf.y0 + 1;
	transform_paint();
}

/* ---- the touch track ---- */

static void track_start(int vx, int vy, float p, int type)
{
	float x = doc_x(vx + .5), y = doc_y(vy + .5);
	uint32_t c;

	E.tr.on = 1;
	E.tr.tool = E.tool;
	E.tr.erase = E.tool == TOOL_ERASER || B.mode == ERASER || type == 4;
	E.tr.sx = E.tr.lx = x;
	E.tr.sy = E.tr.ly = y;
	E.tr.lp = p;
	E.tr.vx = vx;
	E.tr.vy = vy;
	E.tr.dist = E.tr.rest = 0;
	E.tr.total = HUGE_VALF;
	E.tr.axis = E.tr.mx = E.tr.my = 0;
	E.tr.pts.n = 0;
	switch (E.tool) {
	case TOOL_BRUSH:
	case TOOL_ERASER:
		edit_begin();
		path_add(&E.tr.pts, x, y, p);
		stroke_to(x, y, p);
		break;
	case TOOL_LINE:
		edit_begin();
		line_to(x, y);
		break;
	case TOOL_RECT:
	case TOOL_GRAD:
		edit_begin();
		break;
	case TOOL_MOVE:
		edit_begin();
		edit_cover(0, 0, D.w, D.h);
		break;
	case TOOL_SPOIT:
		if (spoit_at(x, y, &c))
			E.fg = c;
		break;
	case TOOL_SELECT:
		if (E.tf.on)
			transform_grab(vx, vy);
		else
			select_to(x, y);
		render();
		break;
	}
	render_dirty();
}

static void track_move(int vx, int vy, float p)
{
	float x = doc_x(vx + .5), y = doc_y(vy + .5);
	uint32_t c;

	switch (E.tr.tool) {
	case TOOL_BRUSH:
	case TOOL_ERASER:
		snap(&x, &y);
		path_add(&E.tr.pts, x, y, p);
		stroke_to(x, y, p);
		break;
	case TOOL_LINE:
		snap(&x, &y);
		line_to(x, y);
		break;
	case TOOL_RECT:
		rect_to(x, y);
		break;
	case TOOL_GRAD:
		gradient_to(x, y);
		break;
	case TOOL_MOVE:
		move_to(x, y);
		break;
	case TOOL_SPOIT:
		if (spoit_at(x, y, &c))
			E.fg = c;
		break;
	case TOOL_SELECT:
		if (E.tf.on)
			transform_drag(x, y);
		else
			select_to(x, y);
		render();
		break;
	case TOOL_HAND:
		pan(vx - E.tr.vx, vy - E.tr.vy);
		break;
	}
	E.tr.lx = x;
	E.tr.ly = y;
	E.tr.lp = p;
	E.tr.vx = vx;
	E.tr.vy = vy;
	render_dirty();
}

static void track_end(void)
{
	int i;

	switch (E.tr.tool) {
	case TOOL_BRUSH:
	case TOOL_ERASER:
		if (B.irinuki && E.tr.pts.n)
			stroke_replay();
		edit_end();
		break;
	case TOOL_LINE:
	case TOOL_RECT:
	case TOOL_GRAD:
		edit_end();
		break;
	case TOOL_MOVE:
		edit_end();
		if (E.sel && (E.tr.mx || E.tr.my)) {
			for (i = 0; i < E.outline.n; i++) {
				E.outline.p[i].x += E.tr.mx;
				E.outline.p[i].y += E.tr.my;
			}
			sel_build();
		}
		break;
	case TOOL_BUCKET:
		bucket(floorf(E.tr.sx), floorf(E.tr.sy));
		break;
	case TOOL_SELECT:
		if (!E.tf.on)
			select_end();
		break;
	}
	E.tr.on = 0;
	if (E.tr.tool == TOOL_SELECT)
		render();
	render_dirty();
}

/* A second finger came: what the track did is taken back. */
static void track_cancel(void)
{
	if (!E.tr.on)
		return;
	if (E.tr.tool == TOOL_SELECT && E.tf.on) {
		memcpy(&E.tf.x0, E.tf.s, sizeof E.tf.s);
		transform_paint();
	} else if (E.tr.tool != TOOL_SELECT) {
		edit_revert();
		edit_drop();
	}
	E.tr.on = 0;
	render();
}

/* Ends what is under way before another change: the track as released where it is, and a
 * transform as done. */
static void settle(void)
{
	if (E.tr.on)
		track_end();
	transform_end(1);
}

/* ---- lifecycle ---- */

/* Frees everything and starts over: nothing is left from an earlier activity. */
static void engine_reset(void)
{
	JNIEnv *env = E.env;
	jobject thiz = E.thiz;

	if (E.bitmap)
		(*env)->DeleteGlobalRef(env, E.bitmap);
	doc_free(&D);
	stack_clear(&E.undo);
	stack_clear(&E.redo);
	free(E.undo.u);
	free(E.redo.u);
	free(E.view);
	free(E.mask);
	free(E.outline.p);
	free(E.clip);
	free(E.ed.pix);
	free(E.ed.cov);
	free(E.tr.pts.p);
	free(E.tf.pix);
	memset(&E, 0, sizeof E);
	E.env = env;
	E.thiz = thiz;
	E.zoom = 1;
	E.fg = 0xFF000000u;
	E.bg = 0xFFFFFFFFu;
	E.checker = E.grid = 1;
	E.aa = E.bucket_aa = 1;
	E.para_x = 1;
	B = presets[0];
}

/* d becomes the document, with no undo and no selection, at 100% in the top-left corner. */
static void doc_set(Doc *d)
{
	edit_drop();
	E.tr.on = 0;
	free(E.tf.pix);
	E.tf.pix = NULL;
	E.tf.on = 0;
	doc_free(&D);
	D = *d;
	D.active = D.count - 1;
	stack_clear(&E.undo);
	stack_clear(&E.redo);
	sel_clear();
	E.changed = 0;
	E.zoom = 1;
	E.ox = E.oy = 0;
	E.radial_x = D.w / 2.f;
	E.radial_y = D.h / 2.f;
	render();
}

static int view_resize(int w, int h, jobject bmp)
{
	uint32_t *v;

	if (w < 1 || h < 1 || !(v = calloc((size_t)w * h, 4)))
		return 0;
	free(E.view);
	E.view = v;
	E.vw = w;
	E.vh = h;
	set_bitmap(bmp);
	return 1;
}

JNI(jboolean, initializeMobileViewFirst, jint w, jint h, jobject bmp)
{
	enter(env, thiz);
	engine_reset();
	return view_resize(w, h, bmp);
}

JNI(jboolean, initializeMobileViewSecond, jint w, jint h)
{
	Doc d;

	enter(env, thiz);
	if (!doc_blank(&d, w, h))
		return JNI_FALSE;
	doc_set(&d);
	return JNI_TRUE;
}

JNI(void, finalizeMobileView)
{
	enter(env, thiz);
	engine_reset();
}

JNI(void, onResize, jint w, jint h, jobject bmp)
{
	enter(env, thiz);
	if (view_resize(w, h, bmp))
		render();
}

JNI(void, setPerfCounterEnabled, jboolean on)
{
	perf = on;
}

JNI(jintArray, getDisplayRect)
{
	jint r[4] = { 0, 0, E.vw, E.vh };

	enter(env, thiz);
	return int_array(r, 4);
}

/* ---- view ---- */

JNI(jdouble, getZoom)
{
	return E.zoom;
}

JNI(void, onZoomIn)
{
	enter(env, thiz);
	zoom_to(E.zoom * 2);
}

JNI(void, onZoomOut)
{
	enter(env, thiz);
	zoom_to(E.zoom / 2);
}

JNI(void, onZoom, jfloat f)
{
	enter(env, thiz);
	if (f > 0)
		zoom_to(E.zoom * f);
}

JNI(jint, setZoomPercent, jint percent)
{
	jint was = (jint)(E.zoom * 100);

	enter(env, thiz);
	zoom_to(percent / 100.0);
	return was;
}

JNI(void, onTranslate, jfloat dx, jfloat dy)
{
	enter(env, thiz);
	pan(dx, dy);
}

JNI(jboolean, onTrackball, jfloat x, jfloat y)
{
	enter(env, thiz);
	if (x == 0 && y == 0)
		return JNI_FALSE;
	pan(-x * 32, -y * 32);
	return JNI_TRUE;
}

JNI(void, nFlipView)
{
	enter(env, thiz);
	E.mirror = !E.mirror;
	render();
}

JNI(jboolean, nFlipping)
{
	return E.mirror;
}

JNI(void, checkeredBG, jboolean on)
{
	enter(env, thiz);
	E.checker = on;
	render();
}

JNI(void, showGrid, jboolean on)
{
	enter(env, thiz);
	E.grid = on;
	render();
}

JNI(void, setViewQuality, jint quality)
{
	enter(env, thiz);
	E.quality = quality;
	render();
}

/* Java passes (hdMode, quality, showGrid), whatever the declared names say. */
JNI(void, setHDViewQualityShowGrid, jboolean hd, jint quality, jboolean grid)
{
	enter(env, thiz);
	E.quality = quality;
	E.grid = grid;
	render();
}

JNI(void, onUpdateView)
{
	enter(env, thiz);
	render();
}

/* The layer panel is Java's (UILPLayer), which refreshes itself after each touch. */
JNI(void, onUpdateLayerPanel)
{
}

JNI(jboolean, needAntsTimer)
{
	return E.sel || E.tf.on;
}

JNI(void, onAnts)
{
	enter(env, thiz);
	if (!E.view || !E.bitmap || !(E.sel || E.tf.on))
		return;
	E.ants = (E.ants + 1) % 7;
	bitmap_write(E.bitmap, E.view, E.vw, 0, 0, E.vw, E.vh);
	draw_ants();
	callback("renderCallbackFromJNI", "(IIII)V", 0, 0, E.vw, E.vh);
}

/* ---- input ---- */

JNI(void, onMouseDown, jint x, jint y, jfloat p, jint type)
{
	enter(env, thiz);
	if (!D.count || E.multi)
		return;
	if (E.tr.on)
		track_end();
	track_start(x, y, p < 0 ? 0 : p > 1 ? 1 : p, type);
}

JNI(void, onMouseMove, jint x, jint y, jfloat p, jint type)
{
	enter(env, thiz);
	if (E.tr.on && !E.multi)
		track_move(x, y, p < 0 ? 0 : p > 1 ? 1 : p);
}

JNI(void, onMouseUp, jint x, jint y, jint type)
{
	enter(env, thiz);
	if (!E.tr.on)
		return;
	if (!E.multi && (x != E.tr.vx || y != E.tr.vy))
		track_move(x, y, E.tr.lp);
	track_end();
}

JNI(jboolean, canHandleMultiTouch)
{
	return JNI_TRUE;
}

JNI(void, setMultiTouched, jboolean on)
{
	E.multi = on;
}

JNI(void, cancelCurrentTrack, jint x, jint y)
{
	enter(env, thiz);
	track_cancel();
}

static void property_item(const char *name, int cur, int max)
{
	jstring s = (*E.env)->NewStringUTF(E.env, name);

	callback("addPropertyItemFromJNI", "(Ljava/lang/String;II)V", s, cur, max);
	(*E.env)->DeleteLocalRef(E.env, s);
}

/* A stylus button tap: the primary button opens the brush dialog, the secondary one the property
 * dialog. Buttons before API 23 come as BUTTON_SECONDARY and BUTTON_TERTIARY. */
JNI(void, onTapWithButton, jint button)
{
	enter(env, thiz);
	if (button & (0x20 | 0x02)) {
		callback("showBrushDialogCallbackFromJNI", "()V");
	} else if (button & (0x40 | 0x04)) {
		callback("beginProperyDialogBuilderFromJNI", "()V");
		property_item("brush_thickness_label", (int)(B.size + .5f), 200);
		property_item("brush_opaque_label", (int)(B.opaque * 100 + .5f), 100);
		callback("startPropertyDialogFromJNI", "()V");
	}
}

JNI(jint, getBrushSizeForCursor, jfloat x, jfloat y, jint type)
{
	int d = (int)(B.size * E.zoom + .5);

	return d < 1 ? 1 : d;
}

/* ---- tools and floating toolbars ---- */

JNI(void, nSetTool, jint tool)
{
	enter(env, thiz);
	settle();
	E.tool = tool;
	render();
}

JNI(jint, floatingToolbarMode)
{
	switch (E.tool) {
	case TOOL_BRUSH:
	case TOOL_ERASER:
	case TOOL_LINE:
		return 1;
	case TOOL_BUCKET:
		return 2;
	case TOOL_SELECT:
		return 3;
	case TOOL_GRAD:
		return 4;
	}
	return 0;
}

JNI(jint, getSnapMode)
{
	return E.snap;
}

JNI(void, setSnapMode, jint mode)
{
	E.snap = mode >= SNAP_NONE && mode <= SNAP_RADIAL ? mode : SNAP_NONE;
}

/* The parallel snap guide, from x1, y1 to x2, y2 in view px. */
JNI(void, setBrushCorrectionPara, jfloat x1, jfloat y1, jfloat x2, jfloat y2)
{
	double dx = doc_x(x2) - doc_x(x1), dy = doc_y(y2) - doc_y(y1), d = hypot(dx, dy);

	if (d > 0) {
		E.para_x = dx / d;
		E.para_y = dy / d;
	}
}

/* The radial snap centre, in view px. */
JNI(void, setBrushCorrectionRadial, jfloat x, jfloat y)
{
	E.radial_x = doc_x(x);
	E.radial_y = doc_y(y);
}

JNI(void, setBrushAA, jboolean on)
{
	E.aa = on;
}

/* Kept only: the stand-in's strokes follow the points as they come. */
JNI(void, setBrushCorrection, jint level)
{
	E.correction = level;
}

/* Kept only: the bucket fills whole pixels. */
JNI(void, setBucketAA, jboolean on)
{
	E.bucket_aa = on;
}

JNI(void, setBucketExtend, jint n)
{
	E.bucket_extend = n < 0 ? 0 : n > 2 ? 2 : n;
}

JNI(void, setSelectMode, jint mode)
{
	E.select_mode = mode == 1;
}

JNI(void, setAnchorRange, jfloat px)
{
	enter(env, thiz);
	E.anchor = px;
	render();
}

JNI(void, setGradMode, jint mode)
{
	E.grad_mode = mode == 1;
}

JNI(void, setGradFill, jint fill)
{
	E.grad_fill = fill == 1;
}

JNI(void, onSpoit, jint x, jint y)
{
	uint32_t c;

	if (spoit_at(doc_x(x + .5), doc_y(y + .5), &c))
		E.fg = c;
}

JNI(jintArray, spoitColor, jint x, jint y)
{
	uint32_t c = 0xFFFFFFFFu;
	jint rgb[3];

	enter(env, thiz);
	spoit_at(doc_x(x + .5), doc_y(y + .5), &c);
	rgb[0] = c >> 16 & 255;
	rgb[1] = c >> 8 & 255;
	rgb[2] = c & 255;
	return int_array(rgb, 3);
}

/* ---- colours ---- */

JNI(void, nSetColor, jint r, jint g, jint b)
{
	E.fg = 0xFF000000u | (uint32_t)clampi(r, 0, 255) << 16 | (uint32_t)clampi(g, 0, 255) << 8 | clampi(b, 0, 255);
}

JNI(void, nSetColorBG, jint r, jint g, jint b)
{
	E.bg = 0xFF000000u | (uint32_t)clampi(r, 0, 255) << 16 | (uint32_t)clampi(g, 0, 255) << 8 | clampi(b, 0, 255);
}

JNI(jint, nGetColor)
{
	return (jint)E.fg;
}

/* ---- brush ---- */

JNI(void, nSetBrushMode, jint mode)
{
	B.mode = mode >= PEN && mode <= EDGE ? mode : PEN;
}

JNI(void, nSetBrushSize, jfloat size)
{
	B.size = size < 1 ? 1 : size;
}

JNI(void, nSetBrushMinR, jfloat minr)
{
	B.minr = minr < 0 ? 0 : minr > 1 ? 1 : minr;
}

JNI(void, nSetBrushOpaque, jfloat opaque)
{
	B.opaque = opaque < 0 ? 0 : opaque > 1 ? 1 : opaque;
}

JNI(void, nSetBrushPressWidth, jboolean on)
{
	B.press_width = on;
}

JNI(void, nSetBrushPressTrans, jboolean on)
{
	B.press_trans = on;
}

JNI(void, nSetBrushIriNuki, jboolean on)
{
	B.irinuki = on;
}

JNI(void, nSetBrushSoftEdge, jboolean on)
{
	B.soft = on;
}

/* Watercolour: 0 mix, 1 load, each 0..100. */
JNI(void, nSetBrushOption, jint idx, jint val)
{
	if (idx == 0)
		B.mix = clampi(val, 0, 100);
	if (idx == 1)
		B.load = clampi(val, 0, 100);
}

/* The row of the brush dialog, in the order of brush_label_1..7. */
JNI(void, setSelectedBrush, jint i)
{
	if (i >= 0 && i < 7)
		B = presets[i];
}

/* The property dialog's answer: the size, then the opacity in percent. */
JNI(void, setBrushProperty, jintArray values)
{
	jint v[2];
	jsize n = values ? (*env)->GetArrayLength(env, values) : 0;

	n = n > 2 ? 2 : n;
	if (n > 0)
		(*env)->GetIntArrayRegion(env, values, 0, n, v);
	if (n > 0)
		B.size = clampi(v[0], 1, 200);
	if (n > 1)
		B.opaque = clampi(v[1], 1, 100) / 100.f;
}

/* ---- layers ---- */

JNI(jint, nGetLayerNum)
{
	return D.count;
}

JNI(jint, nGetActiveLayer)
{
	return D.active;
}

static void set_active(int i)
{
	settle();
	if (layer_at(i))
		D.active = i;
}

JNI(void, nSetActiveLayer, jint i)
{
	enter(env, thiz);
	set_active(i);
}

JNI(void, setActiveLayer, jint i)
{
	enter(env, thiz);
	set_active(i);
}

static void add_layer(void)
{
	Layer l;

	settle();
	if (D.count && D.count < MAX_LAYERS && layer_init(&l, D.w, D.h)) {
		layer_add(&l);
		render();
	}
}

JNI(void, nAddLayer)
{
	enter(env, thiz);
	add_layer();
}

JNI(void, addNewLayer)
{
	enter(env, thiz);
	add_layer();
}

JNI(void, nDeleteLayer)
{
	Undo u = { U_LAYER };

	enter(env, thiz);
	settle();
	if (D.count < 2)
		return;
	step_begin();
	u.index = D.active;
	u.w = D.w;
	u.h = D.h;
	u.out = 1;
	layer_remove(D.active, &u.layer);
	undo_push(&u);
	render();
}

static void layer_up(int i)
{
	Undo u = { U_SWAP };

	settle();
	if (i < 0 || i + 1 >= D.count)
		return;
	step_begin();
	layer_swap(i);
	u.index = i;
	undo_push(&u);
	render();
}

JNI(void, nLayerUpper)
{
	enter(env, thiz);
	layer_up(D.active);
}

JNI(void, nLayerLower)
{
	enter(env, thiz);
	layer_up(D.active - 1);
}

JNI(jboolean, nCanLayerAdd)
{
	return D.count > 0 && D.count < MAX_LAYERS;
}

JNI(jboolean, nCanLayerRemove)
{
	return D.count > 1;
}

JNI(jboolean, nCanLayerUpper)
{
	return D.active + 1 < D.count;
}

JNI(jboolean, nCanLayerLower)
{
	return D.active > 0;
}

JNI(jboolean, nLayerClippable, jint i)
{
	return i > 0 && i < D.count;
}

/* Sets the int property at offset field of layer i, as an undo step. */
static void layer_prop(int i, size_t field, int v)
{
	Layer *l = layer_at(i);
	Undo u = { U_PROPS };
	int *f;

	if (!l || *(f = (int *)((char *)l + field)) == v)
		return;
	step_begin();
	u.index = i;
	u.layer = *l;
	u.layer.pix = NULL;
	undo_push(&u);
	*f = v;
	render();
}

static int layer_get(int i, size_t field)
{
	Layer *l = layer_at(i);

	return l ? *(int *)((char *)l + field) : 0;
}

JNI(jint, nGetLayerAlpha, jint i)
{
	return layer_get(i, offsetof(Layer, alpha));
}

JNI(void, nSetLayerAlpha, jint i, jint alpha)
{
	enter(env, thiz);
	layer_prop(i, offsetof(Layer, alpha), clampi(alpha, 0, 255));
}

/* Java passes a blend mode, whatever the declared name says. */
JNI(jint, nGetLayerBlend, jint i)
{
	return layer_get(i, offsetof(Layer, blend));
}

JNI(void, nSetLayerBlend, jint i, jint blend)
{
	enter(env, thiz);
	layer_prop(i, offsetof(Layer, blend), blend >= 0 && blend <= 2 ? blend : 0);
}

JNI(jboolean, nGetLayerVisible, jint i)
{
	return layer_get(i, offsetof(Layer, visible));
}

JNI(void, nSetLayerVisible, jint i, jboolean on)
{
	enter(env, thiz);
	layer_prop(i, offsetof(Layer, visible), on != 0);
}

JNI(jboolean, nGetLayerClipping, jint i)
{
	return layer_get(i, offsetof(Layer, clipping));
}

JNI(void, nSetLayerClipping, jint i, jboolean on)
{
	enter(env, thiz);
	if (i > 0)
		layer_prop(i, offsetof(Layer, clipping), on != 0);
}

JNI(jboolean, nGetLayerLockAlpha, jint i)
{
	return layer_get(i, offsetof(Layer, lock_alpha));
}

JNI(void, nSetLayerLockAlpha, jint i, jboolean on)
{
	enter(env, thiz);
	layer_prop(i, offsetof(Layer, lock_alpha), on != 0);
}

/* {w, h}: the document's shape within THUMB px. */
JNI(jintArray, nGetLayerThumbSize, jint i)
{
	jint s[2] = { THUMB, THUMB };

	enter(env, thiz);
	if (D.w > D.h)
		s[1] = D.h * THUMB / D.w > 0 ? D.h * THUMB / D.w : 1;
	else if (D.h > 0)
		s[0] = D.w * THUMB / D.h > 0 ? D.w * THUMB / D.h : 1;
	return int_array(s, 2);
}

JNI(void, nGetLayerThumb, jint i, jobject bmp)
{
	Layer *l = layer_at(i);
	int w, h, x, y;
	uint32_t *t;

	enter(env, thiz);
	w = bitmap_size(bmp, "getWidth");
	h = bitmap_size(bmp, "getHeight");
	if (!l || w <= 0 || h <= 0 || !(t = malloc((size_t)w * h * 4)))
		return;
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++)
			t[(size_t)y * w + x] = l->pix[(size_t)((long long)y * D.h / h) * D.w + (size_t)((long long)x * D.w / w)];
	bitmap_write(bmp, t, w, 0, 0, w, h);
	free(t);
}

JNI(jboolean, canMergeDown)
{
	return D.active > 0;
}

/* The active layer, with its opacity, blend and clipping, painted into the layer below. */
JNI(void, onLayerMergeDown)
{
	Undo p = { U_PIXELS }, u = { U_LAYER };
	Layer *up, *lo;
	size_t i, n = (size_t)D.w * D.h;
	float o[4];

	enter(env, thiz);
	settle();
	if (D.active < 1 || !(p.pix = malloc(n * 4)))
		return;
	up = &D.layers[D.active];
	lo = up - 1;
	memcpy(p.pix, lo->pix, n * 4);
	step_begin();
	p.index = D.active - 1;
	p.w = D.w;
	p.h = D.h;
	undo_push(&p);
	for (i = 0; up->visible && i < n; i++) {
		uint32_t c = up->pix[i], d = lo->pix[i];
		float sa = (c >> 24) * up->alpha / 65025.f;

		if (up->clipping)
			sa *= (d >> 24) / 255.f;
		premultiply(d, o);
		blend_over(o, c, sa, up->blend);
		lo->pix[i] = up->clipping ? (unpremultiply(o) & 0xFFFFFF) | (d & 0xFF000000u) : unpremultiply(o);
	}
	u.index = D.active;
	u.w = D.w;
	u.h = D.h;
	u.out = 1;
	layer_remove(D.active, &u.layer);
	undo_push(&u);
	render();
}

JNI(void, onLayerClear)
{
	enter(env, thiz);
	settle();
	if (!D.count)
		return;
	edit_begin();
	edit_cover(0, 0, D.w, D.h);
	if (E.ed.pix)
		memset(D.layers[D.active].pix, 0, (size_t)D.w * D.h * 4);
	edit_end();
	render();
}

JNI(void, onLayerDuplicate)
{
	Layer l, *s = layer_at(D.active);

	enter(env, thiz);
	settle();
	if (!s || D.count >= MAX_LAYERS || !layer_init(&l, D.w, D.h))
		return;
	memcpy(l.pix, s->pix, (size_t)D.w * D.h * 4);
	l.alpha = s->alpha;
	l.blend = s->blend;
	l.visible = s->visible;
	l.clipping = s->clipping;
	l.lock_alpha = s->lock_alpha;
	layer_add(&l);
	render();
}

/* ---- document, canvas and files ---- */

JNI(void, getCanvasSize, jintArray size)
{
	jint s[2] = { D.w, D.h };

	if (size && (*env)->GetArrayLength(env, size) >= 2)
		(*env)->SetIntArrayRegion(env, size, 0, 2, s);
}

JNI(void, onNew, jint w, jint h, jobject bmp)
{
	Doc d;

	enter(env, thiz);
	set_bitmap(bmp);
	if (doc_blank(&d, w, h))
		doc_set(&d);
}

/* The decoded image becomes the document's one layer (name is a content URI). */
JNI(void, onOpen, jstring name, jobject bmp, jobject offscreen)
{
	Doc d;
	int w, h;
	uint32_t *p;

	enter(env, thiz);
	set_bitmap(offscreen);
	if (!(p = bitmap_read(bmp, &w, &h)))
		return;
	if (doc_blank(&d, w, h)) {
		memcpy(d.layers[0].pix, p, (size_t)w * h * 4);
		doc_set(&d);
	}
	free(p);
}

/* The image as a new layer: at the top-left, or tiled over the whole layer. */
static void import(jobject bmp, int tile)
{
	Layer l;
	int w, h, x, y;
	uint32_t *p;

	settle();
	if (!D.count || D.count >= MAX_LAYERS || !(p = bitmap_read(bmp, &w, &h)))
		return;
	if (layer_init(&l, D.w, D.h)) {
		for (y = 0; y < D.h; y++)
			for (x = 0; x < D.w; x++)
				if (tile)
					l.pix[(size_t)y * D.w + x] = p[(size_t)(y % h) * w + x % w];
				else if (x < w && y < h)
					l.pix[(size_t)y * D.w + x] = p[(size_t)y * w + x];
		layer_add(&l);
		render();
	}
	free(p);
}

JNI(void, onAddLayer, jobject bmp)
{
	enter(env, thiz);
	import(bmp, 0);
}

JNI(void, onAddLayerLikeTexture, jobject bmp)
{
	enter(env, thiz);
	import(bmp, 1);
}

/* Every layer scaled to w x h. */
JNI(void, onResizeCanvas, jint w, jint h)
{
	Doc d;
	int i, x, y;

	enter(env, thiz);
	settle();
	if (!D.count || w < 1 || h < 1 || !doc_like(&d, w, h))
		return;
	for (i = 0; i < d.count; i++)
		for (y = 0; y < h; y++)
			for (x = 0; x < w; x++)
				d.layers[i].pix[(size_t)y * w + x] = D.layers[i].pix[
					(size_t)((long long)y * D.h / h) * D.w + (size_t)((long long)x * D.w / w)];
	doc_change(&d);
	render();
}

/* The image mirrored left to right. */
JNI(void, flip)
{
	Doc d;
	int i, x, y;

	enter(env, thiz);
	settle();
	if (!D.count || !doc_like(&d, D.w, D.h))
		return;
	for (i = 0; i < d.count; i++)
		for (y = 0; y < D.h; y++)
			for (x = 0; x < D.w; x++)
				d.layers[i].pix[(size_t)y * D.w + x] = D.layers[i].pix[(size_t)y * D.w + D.w - 1 - x];
	doc_change(&d);
	render();
}

/* The document cut to the selection's bounds. */
JNI(void, onCrop)
{
	Doc d;
	int i, y, w = E.sr - E.sl, h = E.sb - E.st;

	enter(env, thiz);
	settle();
	if (!E.sel || !doc_like(&d, w, h))
		return;
	for (i = 0; i < d.count; i++)
		for (y = 0; y < h; y++)
			memcpy(d.layers[i].pix + (size_t)y * w, D.layers[i].pix + (size_t)(E.st + y) * D.w + E.sl,
				(size_t)w * 4);
	doc_change(&d);
	render();
}

JNI(void, undo)
{
	enter(env, thiz);
	undo_move(&E.undo, &E.redo);
}

JNI(void, redo)
{
	enter(env, thiz);
	undo_move(&E.redo, &E.undo);
}

JNI(jboolean, nCanUndo)
{
	return E.undo.n > 0;
}

JNI(jboolean, nCanRedo)
{
	return E.redo.n > 0;
}

JNI(jboolean, isChanged)
{
	return E.changed;
}

/* {w, h, ARGB...}: the composite, over white unless transparent. */
JNI(jintArray, onSave, jboolean transparent)
{
	jintArray a;
	jint size[2] = { D.w, D.h };
	uint32_t *row;
	float o[4];
	int x, y;

	enter(env, thiz);
	if (!D.count || !(row = malloc((size_t)D.w * 4)))
		return NULL;
	if ((a = (*env)->NewIntArray(env, 2 + D.w * D.h))) {
		(*env)->SetIntArrayRegion(env, a, 0, 2, size);
		for (y = 0; y < D.h; y++) {
			for (x = 0; x < D.w; x++) {
				composite((size_t)y * D.w + x, o);
				row[x] = transparent ? unpremultiply(o) : over_grey(o, 1);
			}
			(*env)->SetIntArrayRegion(env, a, 2 + y * D.w, D.w, (const jint *)row);
		}
	}
	free(row);
	return a;
}

JNI(void, onSavePSD, jstring path)
{
	PsdLayer *ls;
	uint32_t *merged;
	const char *p;
	size_t i, n = (size_t)D.w * D.h;
	float o[4];
	int k;

	enter(env, thiz);
	if (!D.count || !path)
		return;
	ls = calloc(D.count, sizeof *ls);
	merged = malloc(n * 4);
	if (ls && merged) {
		for (k = 0; k < D.count; k++) {
			const Layer *l = &D.layers[k];

			snprintf(ls[k].name, sizeof ls[k].name, "%s", l->name);
			ls[k].opacity = l->alpha;
			ls[k].visible = l->visible;
			ls[k].clipping = l->clipping;
			ls[k].lock_alpha = l->lock_alpha;
			ls[k].blend = l->blend;
			ls[k].pixels = l->pix;
		}
		for (i = 0; i < n; i++) {
			composite(i, o);
			merged[i] = unpremultiply(o);
		}
		if ((p = (*env)->GetStringUTFChars(env, path, NULL))) {
			if (psd_write(p, D.w, D.h, ls, D.count, merged) == 0)
				E.changed = 0;
			(*env)->ReleaseStringUTFChars(env, path, p);
		}
	}
	free(ls);
	free(merged);
}

/* The file's layers become the document; a file that cannot be read leaves it as it was. */
JNI(void, onOpenPSD, jstring path)
{
	PsdLayer *ls = NULL;
	uint32_t *merged = NULL;
	const char *p;
	int w, h, n = 0, k, r;
	Doc d;

	enter(env, thiz);
	if (!path || !(p = (*env)->GetStringUTFChars(env, path, NULL)))
		return;
	r = psd_read(p, &w, &h, &ls, &n, &merged);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (r != 0)
		return;
	memset(&d, 0, sizeof d);
	d.w = w;
	d.h = h;
	for (k = 0; k < n && d.count < MAX_LAYERS; k++) {
		Layer *l = &d.layers[d.count++];

		snprintf(l->name, sizeof l->name, "%s", ls[k].name);
		l->pix = ls[k].pixels;
		ls[k].pixels = NULL;
		l->alpha = clampi(ls[k].opacity, 0, 255);
		l->blend = ls[k].blend >= 0 && ls[k].blend <= 2 ? ls[k].blend : 0;
		l->visible = ls[k].visible != 0;
		l->clipping = ls[k].clipping && d.count > 1;
		l->lock_alpha = ls[k].lock_alpha != 0;
	}
	if (!d.count && merged && w > 0 && h > 0) {
		d.layers[0].pix = merged;
		d.layers[0].alpha = 255;
		d.layers[0].visible = 1;
		snprintf(d.layers[0].name, sizeof d.layers[0].name, "Layer 1");
		d.count = 1;
		merged = NULL;
	}
	psd_free_layers(ls, n);
	free(merged);
	if (!d.count)
		return;
	E.names = d.count;
	doc_set(&d);
}

/* ---- selection ---- */

JNI(jboolean, selectExists)
{
	return E.sel;
}

JNI(void, selectClear)
{
	enter(env, thiz);
	settle();
	sel_clear();
	render();
}

/* The selected pixels of the active layer, with where they were. */
static void sel_copy(void)
{
	Layer *l = &D.layers[D.active];
	int w = E.sr - E.sl, h = E.sb - E.st, x, y;
	uint32_t *c = malloc((size_t)w * h * 4);

	if (!c)
		return;
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			size_t i = (size_t)(E.st + y) * D.w + E.sl + x;

			c[(size_t)y * w + x] = E.mask[i] ? l->pix[i] : 0;
		}
	free(E.clip);
	E.clip = c;
	E.cx = E.sl;
	E.cy = E.st;
	E.cw = w;
	E.ch = h;
}

/* 0 cut, 1 copy, 2 paste: a new layer with the copied pixels in their place. */
JNI(void, selectCutCopyPaste, jint mode)
{
	Layer l;
	int x, y;

	enter(env, thiz);
	settle();
	if (mode == 0 || mode == 1) {
		if (!E.sel)
			return;
		sel_copy();
		if (mode == 1)
			return;
		edit_begin();
		edit_cover(E.sl, E.st, E.sr, E.sb);
		for (y = E.ed.y0; y < E.ed.y1; y++)
			for (x = E.ed.x0; x < E.ed.x1; x++)
				if (E.mask[(size_t)y * D.w + x])
					D.layers[D.active].pix[(size_t)y * D.w + x] = 0;
		edit_end();
	} else if (mode == 2) {
		if (!E.clip || D.count >= MAX_LAYERS || !layer_init(&l, D.w, D.h))
			return;
		for (y = 0; y < E.ch; y++)
			for (x = 0; x < E.cw; x++)
				if (E.cx + x < D.w && E.cy + y < D.h)
					l.pix[(size_t)(E.cy + y) * D.w + E.cx + x] = E.clip[(size_t)y * E.cw + x];
		layer_add(&l);
	}
	render();
}

/* 0 cut, 1 copy, 2 paste, 3 transform. */
JNI(jboolean, selectCutCopyPasteEnabled, jint mode)
{
	if (E.tf.on)
		return JNI_FALSE;
	if (mode == 2)
		return E.clip && D.count < MAX_LAYERS;
	return E.sel && mode >= 0 && mode <= 3;
}

JNI(void, beginSelectTransform)
{
	enter(env, thiz);
	if (E.tr.on)
		track_end();
	transform_begin();
	render();
}

JNI(void, doneSelectTransform)
{
	enter(env, thiz);
	transform_end(1);
	render();
}

JNI(void, cancelSelectTransform)
{
	enter(env, thiz);
	transform_end(0);
	render();
}

JNI(jboolean, selectTransforming)
{
	return E.tf.on;
}

/* {l, t, r, b} of the selection, or null. */
JNI(jintArray, getSelectedRect)
{
	jint r[4] = { E.sl, E.st, E.sr, E.sb };

	enter(env, thiz);
	return E.sel ? int_array(r, 4) : NULL;
}
