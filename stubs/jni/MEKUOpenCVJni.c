/*
 * Replacement for the project's missing native part: libMEKUOpenCVJni, the clusterer behind
 * com.soltevio.opencvjni.CCluster.MyCluster (own code, written from its Java callers).
 *
 * MyCluster(points, bIs2DimCluster, out) groups the CPointItem list: by x alone when
 * bIs2DimCluster is false (ClusterAdapter passes times in x), by (x, y) otherwise. Two points
 * are linked when their distance is at most twice the typical spacing, and a cluster is a chain
 * of linked points. The typical spacing is the geometric mean of 1 + each point's
 * nearest-neighbour distance, so a few far-off points do not make every cluster coarse.
 * E.g. minutes 0, 1, 3, 240, 242, 1980 give {0, 1, 3}, {240, 242}, {1980}. For every cluster it appends to out one
 * CClusterIndexInfo holding the members' indices into points (AddItem) and their mean point
 * (SetGravityPoint). Clusters come out by ascending x, members too.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

typedef struct { int x, y, i; } Pt;

static int cmpPt(const void *a, const void *b)
{
	const Pt *p = a, *q = b;
	if (p->x != q->x)
		return p->x < q->x ? -1 : 1;
	if (p->y != q->y)
		return p->y < q->y ? -1 : 1;
	return p->i - q->i;
}

static double dist(const Pt *p, const Pt *q, int b2D)
{
	double dx = (double)p->x - q->x, dy = b2D ? (double)p->y - q->y : 0;
	return sqrt(dx * dx + dy * dy);
}

static int findRoot(int *parent, int k)
{
	while (parent[k] != k)
		k = parent[k] = parent[parent[k]];
	return k;
}

JNIEXPORT jboolean JNICALL Java_com_soltevio_opencvjni_CCluster_MyCluster(JNIEnv *env, jobject self,
		jobject listSrc, jboolean bIs2DimCluster, jobject listOut)
{
	jclass clsList = (*env)->FindClass(env, "java/util/ArrayList");
	jclass clsPoint = (*env)->FindClass(env, "com/soltevio/opencvjni/CPointItem");
	jclass clsInfo = (*env)->FindClass(env, "com/soltevio/opencvjni/CClusterIndexInfo");
	if (!clsList || !clsPoint || !clsInfo)
		return JNI_FALSE;
	jmethodID midSize = (*env)->GetMethodID(env, clsList, "size", "()I");
	jmethodID midGet = (*env)->GetMethodID(env, clsList, "get", "(I)Ljava/lang/Object;");
	jmethodID midAdd = (*env)->GetMethodID(env, clsList, "add", "(Ljava/lang/Object;)Z");
	jfieldID fidX = (*env)->GetFieldID(env, clsPoint, "x", "I");
	jfieldID fidY = (*env)->GetFieldID(env, clsPoint, "y", "I");
	jmethodID midInit = (*env)->GetMethodID(env, clsInfo, "<init>", "()V");
	jmethodID midAddItem = (*env)->GetMethodID(env, clsInfo, "AddItem", "(I)V");
	jmethodID midSetGravity = (*env)->GetMethodID(env, clsInfo, "SetGravityPoint", "(II)V");
	if (!midSize || !midGet || !midAdd || !fidX || !fidY || !midInit || !midAddItem || !midSetGravity)
		return JNI_FALSE;

	int b2D = bIs2DimCluster == JNI_TRUE;
	int n = (*env)->CallIntMethod(env, listSrc, midSize);
	if (n <= 0)
		return JNI_TRUE;
	Pt *pts = malloc(n * sizeof(Pt));
	int *parent = malloc(n * sizeof(int));
	if (!pts || !parent) {
		free(pts);
		free(parent);
		return JNI_FALSE;
	}
	for (int k = 0; k < n; k++) {
		jobject point = (*env)->CallObjectMethod(env, listSrc, midGet, k);
		pts[k].x = (*env)->GetIntField(env, point, fidX);
		pts[k].y = b2D ? (*env)->GetIntField(env, point, fidY) : 0;
		pts[k].i = k;
		(*env)->DeleteLocalRef(env, point);
	}
	qsort(pts, n, sizeof(Pt), cmpPt);

	// Link threshold from the nearest-neighbour distances
	double sum = 0;
	for (int k = 0; n > 1 && k < n; k++) {
		double nearest = INFINITY;
		if (!b2D) {
			if (k > 0)
				nearest = dist(&pts[k - 1], &pts[k], 0);
			if (k < n - 1 && dist(&pts[k], &pts[k + 1], 0) < nearest)
				nearest = dist(&pts[k], &pts[k + 1], 0);
		} else {
			for (int j = 0; j < n; j++)
				if (j != k && dist(&pts[k], &pts[j], 1) < nearest)
					nearest = dist(&pts[k], &pts[j], 1);
		}
		sum += log1p(nearest);
	}
	double threshold = n > 1 ? 2 * exp(sum / n) : 0;

	// Union of linked points, each cluster's root is its first member in x order
	for (int k = 0; k < n; k++)
		parent[k] = k;
	for (int k = 0; k < n; k++) {
		// In x order only the next point can link in 1-D, and none farther in x than the threshold
		for (int j = k + 1; j < n && (b2D || j == k + 1) && pts[j].x - (double)pts[k].x <= threshold; j++) {
			if (dist(&pts[k], &pts[j], b2D) <= threshold) {
				int a = findRoot(parent, k), b = findRoot(parent, j);
				if (a < b)
					parent[b] = a;
				else
					parent[a] = b;
			}
		}
	}
	for (int k = 0; k < n; k++)
		parent[k] = findRoot(parent, k);

	jboolean ok = JNI_TRUE;
	for (int r = 0; r < n && ok; r++) {
		if (parent[r] != r)
			continue;
		jobject info = (*env)->NewObject(env, clsInfo, midInit);
		if (!info) {
			ok = JNI_FALSE;
			break;
		}
		long long sx = 0, sy = 0, count = 0;
		for (int k = r; k < n; k++) {
			if (parent[k] != r)
				continue;
			(*env)->CallVoidMethod(env, info, midAddItem, pts[k].i);
			sx += pts[k].x;
			sy += pts[k].y;
			count++;
		}
		(*env)->CallVoidMethod(env, info, midSetGravity, (jint)llround((double)sx / count),
				(jint)llround((double)sy / count));
		(*env)->CallBooleanMethod(env, listOut, midAdd, info);
		(*env)->DeleteLocalRef(env, info);
		if ((*env)->ExceptionCheck(env))
			ok = JNI_FALSE;
	}
	free(pts);
	free(parent);
	return ok;
}
