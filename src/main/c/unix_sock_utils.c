/*
 * Native side of com.bytedance.metrics.UnixSocketUtils: sends one datagram to the metrics agent's
 * Unix datagram socket.
 */
#include <jni.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define AGENT_SOCKET_PATH "/tmp/metrics_agent.sock"

/* Sends the first length bytes of the direct buffer; returns what sendto returns, or -1. */
JNIEXPORT jint JNICALL Java_com_bytedance_metrics_UnixSocketUtils_sendDatagramPacket(
        JNIEnv *env, jclass clazz, jobject bb, jlong length) {
    struct sockaddr_un addr;
    void *buf = (*env)->GetDirectBufferAddress(env, bb);
    int fd;
    ssize_t sent;

    if (buf == NULL) {
        return -1;
    }
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    strncpy(addr.sun_path, AGENT_SOCKET_PATH, sizeof(addr.sun_path) - 1);

    fd = socket(AF_UNIX, SOCK_DGRAM, 0);
    if (fd < 0) {
        return -1;
    }
    sent = sendto(fd, buf, (size_t) length, 0, (struct sockaddr *) &addr, sizeof(addr));
    close(fd);
    return (jint) sent;
}
