/*
 * The eraser's native pixel work on ARGB ints: the auto erase's flood fill and the extractor's
 * marker-based watershed, both of EraserActivity.
 */
#include <jni.h>
#include <stdlib.h>

#define KEEP 1
#define REMOVE 2
#define QUEUED 3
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

static void push(int *head, int *tail, int *next, int i, int level)
{
	next[i] = -1;
	if (tail[level] < 0)
		head[level] = i;
	else
		next[tail[level]] = i;
	tail[level] = i;
}

/*
 * Grows the keep (blue mark) and remove (red mark) regions over the unmarked pixels, lowest colour
 * difference between neighbours first, until every pixel belongs to one; the remove region becomes
 * transparent. Without marks of both kinds it returns false and leaves argb as it was.
 */
JNIEXPORT jboolean JNICALL Java_com_ixdator_android_eraser_EraserActivity_nativeWaterShed(
		JNIEnv *env, jobject thiz, jintArray argbArray, jintArray maskArray, jint w, jint h)
{
	int count = w * h;
	jint *argb = (*env)->GetIntArrayElements(env, argbArray, NULL);
	jint *mask = (*env)->GetIntArrayElements(env, maskArray, NULL);
	unsigned char *label = calloc((size_t) count, 1);
	int *next = malloc(sizeof(int) * (size_t) count);
	int head[256];
	int tail[256];
	int around[4];
	int keeps = 0;
	int removes = 0;
	jboolean done = JNI_FALSE;

	for (int i = 0; label != NULL && i < count; i++) {
		if (mask[i] == KEEP_MARK) {
			label[i] = KEEP;
			keeps++;
		} else if (mask[i] == REMOVE_MARK) {
			label[i] = REMOVE;
			removes++;
		}
	}
	if (next != NULL && keeps > 0 && removes > 0) {
		for (int level = 0; level < 256; level++)
			head[level] = tail[level] = -1;
		for (int i = 0; i < count; i++) {
			if (label[i] != KEEP && label[i] != REMOVE)
				continue;
			int n = neighbours(i, w, h, around);
			for (int k = 0; k < n; k++) {
				int j = around[k];
				if (label[j] == 0) {
					label[j] = QUEUED;
					push(head, tail, next, j, colour_diff(argb[i], argb[j]));
				}
			}
		}
		/* A priority flood: the level only rises, so a pixel reached more cheaply waits for it. */
		for (int level = 0; level < 256;) {
			int i = head[level];
			if (i < 0) {
				level++;
				continue;
			}
			head[level] = next[i];
			if (head[level] < 0)
				tail[level] = -1;
			int n = neighbours(i, w, h, around);
			int best = 256;
			for (int k = 0; k < n; k++) {
				int j = around[k];
				int d = colour_diff(argb[i], argb[j]);
				if ((label[j] == KEEP || label[j] == REMOVE) && d < best) {
					best = d;
					label[i] = label[j];
				}
			}
			for (int k = 0; k < n; k++) {
				int j = around[k];
				if (label[j] == 0) {
					int d = colour_diff(argb[i], argb[j]);
					label[j] = QUEUED;
					push(head, tail, next, j, d > level ? d : level);
				}
			}
		}
		for (int i = 0; i < count; i++) {
			if (label[i] == REMOVE)
				argb[i] = 0;
		}
		done = JNI_TRUE;
	}
	free(label);
	free(next);
	(*env)->ReleaseIntArrayElements(env, maskArray, mask, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, argbArray, argb, done ? 0 : JNI_ABORT);
	return done;
}
