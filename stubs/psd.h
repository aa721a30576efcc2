/*
 * Stand-in for the PSD reader and writer of the missing native engine layerpaint-jni
 * (see layerpaint-jni.c). Pixels are non-premultiplied ARGB, one uint32_t each, row-major.
 */
#ifndef LAYERPAINT_PSD_H
#define LAYERPAINT_PSD_H

#include <stdint.h>

typedef struct {
	char name[256];
	int opacity;      /* 0..255 */
	int visible;
	int clipping;
	int lock_alpha;   /* the PSD "transparency protected" flag */
	int blend;        /* 0 normal, 1 multiply, 2 add */
	uint32_t *pixels; /* width*height ARGB, malloc'd */
} PsdLayer;

/* Writes a version 1, RGB, 8-bit PSD with one record per layer (index 0 at the bottom) and the
 * merged image. Returns 0 on success. */
int psd_write(const char *path, int width, int height,
		const PsdLayer *layers, int count, const uint32_t *merged);

/* Reads a PSD. On success returns 0 and hands over malloc'd layers (each with malloc'd pixels),
 * index 0 at the bottom, and the malloc'd merged image. Leaves the outputs untouched on failure. */
int psd_read(const char *path, int *width, int *height,
		PsdLayer **layers, int *count, uint32_t **merged);

void psd_free_layers(PsdLayer *layers, int count);

#endif
