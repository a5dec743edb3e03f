/*
 * Stand-in for libvideolib, the phone's screen encoder (native code that cannot be had here).
 * start("rtp://HOST:PORT", time, fps) sends one RTP packet over UDP per frame, fps frames a
 * second, for as long as the VideoLib object's field isContinue is 1. Each packet's payload
 * carries the encode width and height (4 bytes each, big-endian) and the pixel format (1 byte),
 * read from the object's fields encWidth, encHeight and PixelFormat at every frame.
 * Returns 1 when stopped that way, -1 for an address it cannot read, -2 when the socket fails.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define RTP_HEADER 12
#define PAYLOAD_TYPE 96

static void put32(unsigned char *at, unsigned int value)
{
	at[0] = value >> 24;
	at[1] = value >> 16;
	at[2] = value >> 8;
	at[3] = value;
}

JNIEXPORT jlong JNICALL Java_com_welvovik_android_screencapservicefree2_VideoLib_start(
		JNIEnv *env, jobject self, jstring fileName, jlong time, jint fps)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jfieldID isContinue = (*env)->GetFieldID(env, cls, "isContinue", "I");
	jfieldID encWidth = (*env)->GetFieldID(env, cls, "encWidth", "I");
	jfieldID encHeight = (*env)->GetFieldID(env, cls, "encHeight", "I");
	jfieldID pixelFormat = (*env)->GetFieldID(env, cls, "PixelFormat", "I");
	char host[256], port[16];
	const char *url = (*env)->GetStringUTFChars(env, fileName, NULL);
	int parsed = sscanf(url, "rtp://%255[^:]:%15[0-9]", host, port);
	struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = SOCK_DGRAM }, *target;
	unsigned char packet[RTP_HEADER + 9];
	unsigned int frame = 0;
	int sock;

	(*env)->ReleaseStringUTFChars(env, fileName, url);
	if (parsed != 2 || fps <= 0)
		return -1;
	if (getaddrinfo(host, port, &hints, &target) != 0)
		return -2;
	sock = socket(AF_INET, SOCK_DGRAM, 0);
	if (sock < 0) {
		freeaddrinfo(target);
		return -2;
	}
	while ((*env)->GetIntField(env, self, isContinue) == 1) {
		memset(packet, 0, sizeof packet);
		packet[0] = 0x80; /* RTP version 2 */
		packet[1] = PAYLOAD_TYPE;
		packet[2] = frame >> 8;
		packet[3] = frame;
		put32(packet + 4, frame * (90000 / fps));
		put32(packet + 8, 0x57454c56); /* SSRC */
		put32(packet + RTP_HEADER, (*env)->GetIntField(env, self, encWidth));
		put32(packet + RTP_HEADER + 4, (*env)->GetIntField(env, self, encHeight));
		packet[RTP_HEADER + 8] = (*env)->GetIntField(env, self, pixelFormat);
		if (sendto(sock, packet, sizeof packet, 0, target->ai_addr, target->ai_addrlen) < 0) {
			close(sock);
			freeaddrinfo(target);
			return -2;
		}
		frame++;
		usleep(1000000 / fps);
	}
	close(sock);
	freeaddrinfo(target);
	return 1;
}
