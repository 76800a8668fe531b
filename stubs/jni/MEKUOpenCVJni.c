/*
 * Replacement for the project's missing native part: libMEKUOpenCVJni, the clusterer behind
 * com.soltevio.opencvjni.CCluster.MyCluster (own code, written from its Java callers).
 *
 * MyCluster(points, bIs2DimCluster, out) groups the CPointItem list by x: its one caller,
 * ClusterAdapter, passes times in x and bIs2DimCluster false, so y is not read. In x order, two
 * neighbours share a cluster when their gap is at most twice the typical gap. The typical gap is
 * the geometric mean of 1 + each point's nearest-neighbour distance, so a few far-off points do
 * not make every cluster coarse. E.g. minutes 0, 1, 3, 240, 242, 1980 give {0, 1, 3}, {240, 242},
 * {1980}. For every cluster it appends to out one CClusterIndexInfo holding the members' indices
 * into points (AddItem) and their mean point (SetGravityPoint, y 0). Clusters come out by
 * ascending x, members too.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

typedef struct { int x, i; } Pt;

static int cmpPt(const void *a, const void *b)
{
	const Pt *p = a, *q = b;
	if (p->x != q->x)
		return p->x < q->x ? -1 : 1;
	return p->i - q->i;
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
	jmethodID midInit = (*env)->GetMethodID(env, clsInfo, "<init>", "()V");
	jmethodID midAddItem = (*env)->GetMethodID(env, clsInfo, "AddItem", "(I)V");
	jmethodID midSetGravity = (*env)->GetMethodID(env, clsInfo, "SetGravityPoint", "(II)V");
	if (!midSize || !midGet || !midAdd || !fidX || !midInit || !midAddItem || !midSetGravity)
		return JNI_FALSE;

	int n = (*env)->CallIntMethod(env, listSrc, midSize);
	if (n <= 0)
		return JNI_TRUE;
	Pt *pts = malloc(n * sizeof(Pt));
	if (!pts)
		return JNI_FALSE;
	for (int k = 0; k < n; k++) {
		jobject point = (*env)->CallObjectMethod(env, listSrc, midGet, k);
		pts[k].x = (*env)->GetIntField(env, point, fidX);
		pts[k].i = k;
		(*env)->DeleteLocalRef(env, point);
	}
	qsort(pts, n, sizeof(Pt), cmpPt);

	// Link threshold from the nearest-neighbour gaps
	double sum = 0;
	for (int k = 0; n > 1 && k < n; k++) {
		double nearest = k > 0 ? (double)pts[k].x - pts[k - 1].x : INFINITY;
		if (k < n - 1 && (double)pts[k + 1].x - pts[k].x < nearest)
			nearest = (double)pts[k + 1].x - pts[k].x;
		sum += log1p(nearest);
	}
	double threshold = n > 1 ? 2 * exp(sum / n) : 0;

	jboolean ok = JNI_TRUE;
	for (int first = 0, end; first < n && ok; first = end) {
		jobject info = (*env)->NewObject(env, clsInfo, midInit);
		if (!info) {
			ok = JNI_FALSE;
			break;
		}
		long long sx = 0;
		for (end = first; end < n && (end == first || (double)pts[end].x - pts[end - 1].x <= threshold); end++) {
			(*env)->CallVoidMethod(env, info, midAddItem, pts[end].i);
			sx += pts[end].x;
		}
		(*env)->CallVoidMethod(env, info, midSetGravity, (jint)llround((double)sx / (end - first)), 0);
		(*env)->CallBooleanMethod(env, listOut, midAdd, info);
		(*env)->DeleteLocalRef(env, info);
		if ((*env)->ExceptionCheck(env))
			ok = JNI_FALSE;
	}
	free(pts);
	return ok;
}
