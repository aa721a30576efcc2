/*
 * Stand-in for the PSD reader and writer of the missing native engine layerpaint-jni: psd_write and
 * psd_read (see psd.h), which layerpaint-jni.c calls for onSavePSD and onOpenPSD, and the JNI method
 * PsdGallery.getPSDThumbnail. Adobe Photoshop files, version 1, RGB, 8 bits per channel, big-endian.
 * Written raw (compression 0); read raw or RLE (PackBits, compression 1).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "psd.h"

#define MAX_SIDE 30000                  /* the version 1 limit */
#define MAX_PIXELS (1L << 26)           /* of the canvas */
#define MAX_ALL_PIXELS (1LL << 28)      /* of all layers of a file together */
#define MAX_CHANNELS 56
#define MAX_ROW 65536                   /* of a layer's bounds */

/* Byte of an ARGB pixel that holds channel -1 (alpha), 0 (red), 1 (green), 2 (blue). */
#define SHIFT(id) ((id) < 0 ? 24 : 16 - 8 * (id))

static const int merged_ids[4] = { 0, 1, 2, -1 };
static const char *const blend_keys[3] = { "norm", "mul ", "lddg" };

/* ---- writing ---- */

static void put16(FILE *f, int v)
{
	fputc((v >> 8) & 255, f);
	fputc(v & 255, f);
}

static void put32(FILE *f, uint32_t v)
{
	put16(f, v >> 16);
	put16(f, v & 0xffff);
}

/* Writes one channel of the image as a raw plane. */
static void put_plane(FILE *f, const uint32_t *px, long n, int id, uint8_t *plane)
{
	for (long i = 0; i < n; i++)
		plane[i] = px[i] >> SHIFT(id);
	fwrite(plane, 1, n, f);
}

int psd_write(const char *path, int width, int height,
		const PsdLayer *layers, int count, const uint32_t *merged)
{
	if (width < 1 || height < 1 || width > MAX_SIDE || height > MAX_SIDE || count < 0 || count > 32767)
		return 1;
	long n = (long)width * height;
	int64_t info = 2 + (int64_t)count * 4 * (2 + n);
	for (int i = 0; i < count; i++)
		info += 66 + ((strnlen(layers[i].name, 255) + 4) & ~3);
	if (info + 8 > 0x7fffffff)
		return 1;
	uint8_t *plane = malloc(n);
	FILE *f = plane ? fopen(path, "wb") : NULL;
	if (!f) {
		free(plane);
		return 1;
	}

	fwrite("8BPS", 1, 4, f);
	put16(f, 1);                    /* version */
	put32(f, 0);                    /* reserved, 6 bytes */
	put16(f, 0);
	put16(f, 4);                    /* channels of the merged image: R, G, B, alpha */
	put32(f, height);
	put32(f, width);
	put16(f, 8);                    /* bits per channel */
	put16(f, 3);                    /* RGB */
	put32(f, 0);                    /* colour mode data */
	put32(f, 0);                    /* image resources */
	put32(f, info + 8);             /* layer and mask information */
	put32(f, info);                 /* layer info */
	put16(f, -count);               /* negative: the merged alpha channel is its transparency */
	for (int i = 0; i < count; i++) {
		const PsdLayer *l = &layers[i];
		int len = strnlen(l->name, 255);
		put32(f, 0);            /* top, left, bottom, right */
		put32(f, 0);
		put32(f, height);
		put32(f, width);
		put16(f, 4);
		for (int id = -1; id < 3; id++) {
			put16(f, id);
			put32(f, 2 + n);
		}
		fwrite("8BIM", 1, 4, f);
		fwrite(blend_keys[l->blend >= 0 && l->blend < 3 ? l->blend : 0], 1, 4, f);
		fputc(l->opacity, f);
		fputc(l->clipping ? 1 : 0, f);
		fputc((l->lock_alpha ? 1 : 0) | (l->visible ? 0 : 2), f);
		fputc(0, f);
		put32(f, 8 + ((len + 4) & ~3)); /* extra data */
		put32(f, 0);            /* layer mask data */
		put32(f, 0);            /* blending ranges */
		fputc(len, f);
		fwrite(l->name, 1, len, f);
		for (int pad = ((len + 4) & ~3) - 1 - len; pad > 0; pad--)
			fputc(0, f);
	}
	for (int i = 0; i < count; i++)
		for (int id = -1; id < 3; id++) {
			put16(f, 0);
			put_plane(f, layers[i].pixels, n, id, plane);
		}
	put32(f, 0);                    /* global layer mask info */
	put16(f, 0);                    /* merged image, raw */
	for (int c = 0; c < 4; c++)
		put_plane(f, merged, n, merged_ids[c], plane);
	free(plane);
	int err = ferror(f);
	if (fclose(f) || err) {
		remove(path);
		return 1;
	}
	return 0;
}

/* ---- reading ---- */

typedef struct {
	FILE *f;
	int64_t size;
	int err;
	uint8_t *src, *row;     /* a packed row and a decoded row, MAX_ROW bytes each */
} Rd;

typedef struct {
	int64_t top, left, bottom, right;
	int nch;
	int id[MAX_CHANNELS];
	uint32_t len[MAX_CHANNELS];
} Rec;

static int rd_open(Rd *r, const char *path)
{
	r->err = 0;
	r->src = malloc(2 * MAX_ROW);
	r->row = r->src + MAX_ROW;
	r->f = r->src ? fopen(path, "rb") : NULL;
	if (r->f && !fseek(r->f, 0, SEEK_END) && (r->size = ftell(r->f)) >= 0 && !fseek(r->f, 0, SEEK_SET))
		return 0;
	if (r->f)
		fclose(r->f);
	free(r->src);
	return 1;
}

static void rd_close(Rd *r)
{
	fclose(r->f);
	free(r->src);
}

static int get8(Rd *r)
{
	int c = fgetc(r->f);
	if (c == EOF)
		r->err = 1;
	return c == EOF ? 0 : c;
}

static int get16(Rd *r)
{
	int v = get8(r) << 8;
	return v | get8(r);
}

static uint32_t get32(Rd *r)
{
	uint32_t v = (uint32_t)get16(r) << 16;
	return v | get16(r);
}

static void get_bytes(Rd *r, void *p, long n)
{
	if (n > 0 && fread(p, 1, n, r->f) != (size_t)n)
		r->err = 1;
}

static int64_t tell(Rd *r)
{
	return ftell(r->f);
}

static void seek(Rd *r, int64_t pos)
{
	if (pos < 0 || pos > r->size || fseek(r->f, pos, SEEK_SET))
		r->err = 1;
}

/* Whether n more bytes lie in the file. */
static int left(Rd *r, int64_t n)
{
	if (n < 0 || tell(r) + n > r->size)
		r->err = 1;
	return !r->err;
}

/* Reads one row of w bytes into r->row: raw, or PackBits with its byte count at count2 (big-endian). */
static void read_row(Rd *r, int comp, const uint8_t *count2, int w)
{
	if (!comp) {
		get_bytes(r, r->row, w);
		return;
	}
	int n = count2[0] << 8 | count2[1], i = 0;
	uint8_t *d = r->row, *end = d + w;
	get_bytes(r, r->src, n);
	while (i < n && !r->err) {
		int c = (int8_t)r->src[i++];
		if (c >= 0 && i + c < n && d + c < end) {
			memcpy(d, r->src + i, c + 1);
			d += c + 1;
			i += c + 1;
		} else if (c < 0 && c != -128 && i < n && d - c < end) {
			memset(d, r->src[i++], 1 - c);
			d += 1 - c;
		} else if (c != -128) {
			r->err = 1;
		}
	}
	if (d != end)
		r->err = 1;
}

/* Reads the header, then skips the colour mode data and image resources. */
static int read_header(Rd *r, int *width, int *height, int *channels)
{
	char sig[4];
	get_bytes(r, sig, 4);
	int version = get16(r);
	get32(r);
	get16(r);
	*channels = get16(r);
	uint32_t h = get32(r), w = get32(r);
	int depth = get16(r), mode = get16(r);
	if (r->err || memcmp(sig, "8BPS", 4) || version != 1 || depth != 8 || mode != 3
			|| *channels < 3 || *channels > MAX_CHANNELS || w < 1 || h < 1
			|| w > MAX_SIDE || h > MAX_SIDE || (long)w * h > MAX_PIXELS)
		return r->err = 1;
	*width = w;
	*height = h;
	for (int i = 0; i < 2 && !r->err; i++) {
		uint32_t len = get32(r);
		seek(r, tell(r) + len);
	}
	return r->err;
}

/* Reads the merged image: R, G, B and, when there is a fourth channel, alpha. Returns it malloc'd. */
static uint32_t *read_merged(Rd *r, int w, int h, int channels)
{
	long n = (long)w * h;
	int comp = get16(r), use = channels < 4 ? 3 : 4;
	uint8_t *counts = NULL;
	uint32_t *px = NULL;
	if (comp == 1 && left(r, 2L * channels * h) && (counts = malloc(2L * channels * h))) {
		get_bytes(r, counts, 2L * channels * h);
		int64_t sum = 0;
		for (long i = 0; i < (long)use * h; i++)
			sum += counts[2 * i] << 8 | counts[2 * i + 1];
		left(r, sum);
	} else if (comp == 0) {
		left(r, n * use);
	} else {
		r->err = 1;
	}
	if (!r->err && (px = malloc(n * 4)))
		for (long i = 0; i < n; i++)
			px[i] = 0xff000000;
	for (int c = 0; c < use && px && !r->err; c++) {
		int s = SHIFT(merged_ids[c]);
		for (int y = 0; y < h && !r->err; y++) {
			read_row(r, comp, comp ? counts + 2L * (c * h + y) : NULL, w);
			uint32_t *d = px + (long)y * w;
			for (int x = 0; x < w; x++)
				d[x] = (d[x] & ~(0xffu << s)) | (uint32_t)r->row[x] << s;
		}
	}
	free(counts);
	if (r->err || !px) {
		free(px);
		r->err = 1;
		return NULL;
	}
	return px;
}

/* Reads one layer channel at the current position into its byte of the layer's pixels. */
static void read_channel(Rd *r, const Rec *c, int id, uint32_t *px, int w, int h)
{
	int lw = c->right - c->left, lh = c->bottom - c->top, comp = get16(r), s = SHIFT(id);
	uint8_t *counts = NULL;
	if (comp == 1 && left(r, 2L * lh) && (counts = malloc(2L * lh)))
		get_bytes(r, counts, 2L * lh);
	else if (comp != 0)
		r->err = 1;
	for (int y = 0; y < lh && !r->err; y++) {
		read_row(r, comp, comp ? counts + 2L * y : NULL, lw);
		int64_t cy = c->top + y;
		if (cy < 0 || cy >= h)
			continue;
		for (int x = 0; x < lw; x++) {
			int64_t cx = c->left + x;
			if (cx >= 0 && cx < w) {
				uint32_t *d = px + cy * w + cx;
				*d = (*d & ~(0xffu << s)) | (uint32_t)r->row[x] << s;
			}
		}
	}
	free(counts);
}

/* Reads the layer info. Returns the number of layers, 0 when there are none or on error. */
static int read_layers(Rd *r, int w, int h, PsdLayer **out)
{
	int64_t info_len = get32(r), info_end = tell(r) + info_len, data = 0;
	if (r->err || info_len == 0 || !left(r, info_len))
		return 0;
	int count = abs((int16_t)get16(r));
	if (count == 0 || (int64_t)count * w * h > MAX_ALL_PIXELS) {
		if (count)
			r->err = 1;
		return 0;
	}
	Rec *recs = calloc(count, sizeof *recs);
	PsdLayer *ls = calloc(count, sizeof *ls);
	if (!recs || !ls)
		r->err = 1;
	for (int i = 0; i < count && !r->err; i++) {
		Rec *c = &recs[i];
		PsdLayer *l = &ls[i];
		char sig[4], key[4];
		c->top = (int32_t)get32(r);
		c->left = (int32_t)get32(r);
		c->bottom = (int32_t)get32(r);
		c->right = (int32_t)get32(r);
		c->nch = get16(r);
		if (c->bottom < c->top || c->right < c->left || c->right - c->left > MAX_ROW
				|| c->bottom - c->top > MAX_ROW || c->nch > MAX_CHANNELS)
			r->err = 1;
		for (int k = 0; k < c->nch && !r->err; k++) {
			c->id[k] = (int16_t)get16(r);
			c->len[k] = get32(r);
			data += c->len[k];
		}
		get_bytes(r, sig, 4);
		get_bytes(r, key, 4);
		l->blend = !memcmp(key, "mul ", 4) ? 1 : !memcmp(key, "lddg", 4) ? 2 : 0;
		l->opacity = get8(r);
		l->clipping = get8(r) != 0;
		int flags = get8(r);
		l->lock_alpha = flags & 1;
		l->visible = !(flags & 2);
		get8(r);
		int64_t extra = get32(r), extra_end = tell(r) + extra;
		for (int k = 0; k < 2 && !r->err; k++) {   /* layer mask data, blending ranges */
			uint32_t len = get32(r);
			seek(r, tell(r) + len);
		}
		int len = get8(r);
		get_bytes(r, l->name, len);
		l->name[r->err ? 0 : len] = 0;
		seek(r, extra_end);
		if (memcmp(sig, "8BIM", 4))
			r->err = 1;
	}
	if (!r->err && tell(r) + data > info_end)
		r->err = 1;
	for (int i = 0; i < count && !r->err; i++) {
		Rec *c = &recs[i];
		int has_alpha = 0;
		if (!(ls[i].pixels = calloc((long)w * h, 4)))
			r->err = 1;
		for (int k = 0; k < c->nch; k++)
			has_alpha |= c->id[k] == -1;
		for (int64_t y = c->top < 0 ? 0 : c->top; !has_alpha && y < c->bottom && y < h && !r->err; y++)
			for (int64_t x = c->left < 0 ? 0 : c->left; x < c->right && x < w; x++)
				ls[i].pixels[y * w + x] = 0xff000000;
		for (int k = 0; k < c->nch && !r->err; k++) {
			int64_t end = tell(r) + c->len[k];
			if (c->id[k] >= -1 && c->id[k] <= 2 && c->right > c->left && c->bottom > c->top)
				read_channel(r, c, c->id[k], ls[i].pixels, w, h);
			if (tell(r) > end)
				r->err = 1;
			seek(r, end);
		}
	}
	free(recs);
	if (r->err) {
		psd_free_layers(ls, count);
		return 0;
	}
	*out = ls;
	return count;
}

int psd_read(const char *path, int *width, int *height,
		PsdLayer **layers, int *count, uint32_t **merged)
{
	Rd r;
	int w, h, channels, n = 0;
	PsdLayer *ls = NULL;
	uint32_t *m = NULL;
	if (rd_open(&r, path))
		return 1;
	if (!read_header(&r, &w, &h, &channels)) {
		uint32_t len = get32(&r);
		int64_t end = tell(&r) + len;
		if (len >= 4)
			n = read_layers(&r, w, h, &ls);
		seek(&r, end);
		if (!r.err)
			m = read_merged(&r, w, h, channels);
	}
	rd_close(&r);
	if (m && n == 0) {      /* no layers: one from the merged image */
		if ((ls = calloc(1, sizeof *ls)) && (ls->pixels = malloc((long)w * h * 4))) {
			strcpy(ls->name, "Background");
			ls->opacity = 255;
			ls->visible = 1;
			memcpy(ls->pixels, m, (long)w * h * 4);
		} else {
			r.err = 1;
		}
		n = 1;
	}
	if (r.err || !m) {
		psd_free_layers(ls, n);
		free(m);
		return 1;
	}
	*width = w;
	*height = h;
	*layers = ls;
	*count = n;
	*merged = m;
	return 0;
}

void psd_free_layers(PsdLayer *layers, int count)
{
	if (!layers)
		return;
	for (int i = 0; i < count; i++)
		free(layers[i].pixels);
	free(layers);
}

/* ---- gallery thumbnail ---- */

/* Fills buf with the merged image scaled into the width x height box, centred, over white (a box
 * filter); an unreadable file gives a grey box. */
JNIEXPORT jboolean JNICALL Java_org_talvavan_www_layerpaint_PsdGallery_getPSDThumbnail(
		JNIEnv *env, jobject thiz, jstring path, jintArray buf, jint width, jint height)
{
	if (!buf || width <= 0 || height <= 0
			|| (*env)->GetArrayLength(env, buf) < (int64_t)width * height)
		return JNI_FALSE;
	const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	uint32_t *m = NULL;
	int w, h, channels, ok;
	Rd r;
	if (p && !rd_open(&r, p)) {
		if (!read_header(&r, &w, &h, &channels)) {
			uint32_t len = get32(&r);
			seek(&r, tell(&r) + len);       /* skips the layers */
			if (!r.err)
				m = read_merged(&r, w, h, channels);
		}
		rd_close(&r);
	}
	if (p)
		(*env)->ReleaseStringUTFChars(env, path, p);
	ok = m != NULL;
	jint *out = (*env)->GetIntArrayElements(env, buf, NULL);
	if (!out) {
		free(m);
		return JNI_FALSE;
	}
	for (long i = 0; i < (long)width * height; i++)
		out[i] = m ? (jint)0xffffffff : (jint)0xff808080;
	if (m) {
		int dw = width, dh = height;
		if ((int64_t)w * height >= (int64_t)h * width)
			dh = h * (int64_t)width / w;
		else
			dw = w * (int64_t)height / h;
		if (dw < 1)
			dw = 1;
		if (dh < 1)
			dh = 1;
		for (int dy = 0; dy < dh; dy++) {
			int y0 = (int64_t)dy * h / dh, y1 = (int64_t)(dy + 1) * h / dh;
			if (y1 <= y0)
				y1 = y0 + 1;
			for (int dx = 0; dx < dw; dx++) {
				int x0 = (int64_t)dx * w / dw, x1 = (int64_t)(dx + 1) * w / dw;
				if (x1 <= x0)
					x1 = x0 + 1;
				int64_t sum[3] = { 0, 0, 0 }, k = (int64_t)(x1 - x0) * (y1 - y0);
				for (int y = y0; y < y1; y++)
					for (int x = x0; x < x1; x++) {
						uint32_t c = m[(long)y * w + x], a = c >> 24;
						for (int j = 0; j < 3; j++)
							sum[j] += ((c >> (16 - 8 * j)) & 255) * a + 255 * (255 - a);
					}
				out[(long)((height - dh) / 2 + dy) * width + (width - dw) / 2 + dx] = (jint)(0xff000000
						| (uint32_t)(sum[0] / (255 * k)) << 16
						| (uint32_t)(sum[1] / (255 * k)) << 8 | (uint32_t)(sum[2] / (255 * k)));
			}
		}
		free(m);
	}
	(*env)->ReleaseIntArrayElements(env, buf, out, 0);
	return ok ? JNI_TRUE : JNI_FALSE;
}
