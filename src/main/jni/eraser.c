/*
 * The eraser's native pixel work on ARGB ints: the auto erase's flood fill and the extractor's
 * marker-based watershed, both of EraserActivity.
 */
#include <jni.h>
#include <stdlib.h>

#define KEEP 1
#define REMOVE 2
#define KEEP_MARK ((jint) 0xFF0000FF)
#define REMOVE_MARK ((jint) 0xFFFF0000)

static int channel_diff(jint a, jint b, int shift)
{
	int d = ((a >> shift) & 0xFF) - ((b >> shift) & 0xFF);
	return d < 0 ? -d : d;
}

/* The largest difference of red, green and blue between two pixels, 0..255. */
static int colour_diff(jint a, jint b)
{
	int d = channel_diff(a, b, 16);
	int g = channel_diff(a, b, 8);
	int bl = channel_diff(a, b, 0);
	if (g > d)
		d = g;
	return bl > d ? bl : d;
}

/* The 4-connected neighbours of pixel i, written to out; returns how many there are. */
static int neighbours(int i, int width, int height, int *out)
{
	int n = 0;
	int x = i % width;
	if (x > 0)
		out[n++] = i - 1;
	if (x < width - 1)
		out[n++] = i + 1;
	if (i >= width)
		out[n++] = i - width;
	if (i < width * (height - 1))
		out[n++] = i + width;
	return n;
}

/*
 * Makes transparent the 4-connected region around (x, y) of pixels that are not transparent and
 * whose red, green and blue each differ from the start pixel's by at most the activity's
 * autoThreshold, taken as a per cent of 255.
 */
JNIEXPORT void JNICALL Java_com_ixdator_android_eraser_EraserActivity_nativeFloodFill(
		JNIEnv *env, jobject thiz, jintArray pixelArray, jint width, jint height, jint x, jint y)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "autoThreshold", "D");
	int threshold = (int) ((*env)->GetDoubleField(env, thiz, field) * 255.0 / 100.0);
	jint *pixels = (*env)->GetIntArrayElements(env, pixelArray, NULL);
	int *stack = malloc(sizeof(int) * (size_t) width * height);
	int start = y * width + x;
	jint colour = pixels[start];
	int top = 0;
	int around[4];

	if (stack != NULL && (colour >> 24) != 0) {
		/* A pixel turns transparent when it is pushed, so none is pushed twice. */
		pixels[start] = 0;
		stack[top++] = start;
		while (top > 0) {
			int i = stack[--top];
			int n = neighbours(i, width, height, around);
			for (int k = 0; k < n; k++) {
				int j = around[k];
				if ((pixels[j] >> 24) != 0 && colour_diff(pixels[j], colour) <= threshold) {
					pixels[j] = 0;
					stack[top++] = j;
				}
			}
		}
	}
	free(stack);
	(*env)->ReleaseIntArrayElements(env, pixelArray, pixels, 0);
}

/*
 * A bucket queue of (pixel, label) entries, one FIFO list per level 0..255. Popped entries are
 * reused; the entry arrays grow when all are in use.
 */
typedef struct {
	int *value; /* pixel * 4 + label */
	int *next;
	int used;
	int capacity;
	int free_list;
	int head[256];
	int tail[256];
} Queue;

static int push(Queue *q, int pixel, int label, int level)
{
	int e = q->free_list;
	if (e >= 0) {
		q->free_list = q->next[e];
	} else {
		if (q->used == q->capacity) {
			int capacity = q->capacity * 2;
			int *value = realloc(q->value, sizeof(int) * (size_t) capacity);
			if (value == NULL)
				return 0;
			q->value = value;
			int *next = realloc(q->next, sizeof(int) * (size_t) capacity);
			if (next == NULL)
				return 0;
			q->next = next;
			q->capacity = capacity;
		}
		e = q->used++;
	}
	q->value[e] = pixel * 4 + label;
	q->next[e] = -1;
	if (q->tail[level] < 0)
		q->head[level] = e;
	else
		q->next[q->tail[level]] = e;
	q->tail[level] = e;
	return 1;
}

/*
 * Offers pixel i's label to its unlabelled neighbours at the colour difference to each, but never
 * below the current level. Returns 0 when the queue could not grow.
 */
static int grow(Queue *q, const unsigned char *label, const jint *argb, int i, int w, int h,
		int level)
{
	int around[4];
	int n = neighbours(i, w, h, around);
	for (int k = 0; k < n; k++) {
		int j = around[k];
		int d = colour_diff(argb[i], argb[j]);
		if (label[j] == 0 && !push(q, j, label[i], d > level ? d : level))
			return 0;
	}
	return 1;
}

/*
 * Grows the keep (blue mark) and remove (red mark) regions over the unmarked pixels, lowest colour
 * difference between neighbours first (a priority flood), until every pixel belongs to one; the
 * remove region becomes transparent. Without marks of both kinds it returns false and leaves argb
 * as it was.
 */
JNIEXPORT jboolean JNICALL Java_com_ixdator_android_eraser_EraserActivity_nativeWaterShed(
		JNIEnv *env, jobject thiz, jintArray argbArray, jintArray maskArray, jint w, jint h)
{
	int count = w * h;
	jint *argb = (*env)->GetIntArrayElements(env, argbArray, NULL);
	jint *mask = (*env)->GetIntArrayElements(env, maskArray, NULL);
	unsigned char *label = calloc((size_t) count, 1);
	Queue q = { malloc(sizeof(int) * (size_t) count), malloc(sizeof(int) * (size_t) count),
			0, count, -1 };
	int keeps = 0;
	int removes = 0;
	int ok = label != NULL && q.value != NULL && q.next != NULL;

	for (int i = 0; ok && i < count; i++) {
		if (mask[i] == KEEP_MARK) {
			label[i] = KEEP;
			keeps++;
		} else if (mask[i] == REMOVE_MARK) {
			label[i] = REMOVE;
			removes++;
		}
	}
	ok = ok && keeps > 0 && removes > 0;
	for (int level = 0; level < 256; level++)
		q.head[level] = q.tail[level] = -1;
	for (int i = 0; ok && i < count; i++) {
		if (label[i] != 0)
			ok = grow(&q, label, argb, i, w, h, 0);
	}
	for (int level = 0; ok && level < 256;) {
		int e = q.head[level];
		if (e < 0) {
			level++;
			continue;
		}
		q.head[level] = q.next[e];
		if (q.head[level] < 0)
			q.tail[level] = -1;
		q.next[e] = q.free_list;
		q.free_list = e;
		int i = q.value[e] / 4;
		if (label[i] == 0) {
			label[i] = (unsigned char) (q.value[e] % 4);
			ok = grow(&q, label, argb, i, w, h, level);
		}
	}
	for (int i = 0; ok && i < count; i++) {
		if (label[i] == REMOVE)
			argb[i] = 0;
	}
	free(label);
	free(q.value);
	free(q.next);
	(*env)->ReleaseIntArrayElements(env, maskArray, mask, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, argbArray, argb, ok ? 0 : JNI_ABORT);
	return ok ? JNI_TRUE : JNI_FALSE;
}
