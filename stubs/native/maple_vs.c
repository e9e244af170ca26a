/*
 * Stand-in for libMaple_VS, the native bridge from topk.maple.JNIMapleCall to the Maple engine,
 * which cannot be had here. It does the work of the one procedure the program reads
 * ("uniform.tex"): the distribution of a sum of independent uniform scores, score i uniform on
 * [0, high[i]].
 *
 * readMapleProcedure prints that it read the procedure text; evaluate(x, high, n) returns
 * P(S_1 + ... + S_n <= x) by the closed form of the uniform convolution:
 *
 *   F(x) = 1 / (n! * prod high[i]) * sum over subsets J of {1..n} of
 *          (-1)^|J| * max(0, x - sum_{j in J} high[j])^n
 *
 * The sum has 2^n terms, so at most the first 20 scores are taken.
 *
 * Built by the Maven build with gcc into target/native/libMaple_VS.so.
 */
#include <jni.h>
#include <math.h>

/* Prints a line through System.out, so it is ordered with the program's own output. */
static void println(JNIEnv *env, jstring line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID method = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, method, line);
}

JNIEXPORT void JNICALL
Java_topk_maple_JNIMapleCall_readMapleProcedure(JNIEnv *env, jobject self, jstring procedure)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring prefix = (*env)->NewStringUTF(env, "Maple_VS read procedure: ");
    jstring line = (jstring)(*env)->CallObjectMethod(env, prefix, concat, procedure);
    println(env, line);
}

JNIEXPORT jfloat JNICALL
Java_topk_maple_JNIMapleCall_evaluate(JNIEnv *env, jobject self, jfloat x, jfloatArray high, jint n)
{
    jint len = (*env)->GetArrayLength(env, high);
    jfloat *h = (*env)->GetFloatArrayElements(env, high, NULL);
    double w[20];
    double total = 0.0, norm = 1.0, sum = 0.0, p;
    int m = 0, i;
    long subset;

    /* scores of zero width are always 0 and add nothing; the sum runs over 2^n subsets, so at
       most 20 scores are taken */
    for (i = 0; i < n && i < len && m < 20; i++) {
        if (h[i] > 0) {
            w[m++] = h[i];
            total += h[i];
        }
    }
    (*env)->ReleaseFloatArrayElements(env, high, h, JNI_ABORT);

    if (x <= 0)
        return 0.0f;
    if (x >= total)
        return 1.0f;

    for (i = 0; i < m; i++)
        norm *= (i + 1) * w[i];

    for (subset = 0; subset < (1L << m); subset++) {
        double shift = 0.0;
        int bits = 0;
        for (i = 0; i < m; i++) {
            if (subset & (1L << i)) {
                shift += w[i];
                bits++;
            }
        }
        if (x > shift)
            sum += (bits % 2 ? -1.0 : 1.0) * pow(x - shift, m);
    }

    p = sum / norm;
    if (p < 0.0)
        p = 0.0;
    if (p > 1.0)
        p = 1.0;
    return (jfloat)p;
}
