/*
 * Stand-in for the native library jnitools (Windows registry, "Other People" certificate store,
 * shell links, OS bitness). The registry is $DIGISIGNER_PROFILE/registry.txt, one line per value
 * KEY<TAB>NAME<TAB>VALUE or a bare KEY; stores are $DIGISIGNER_PROFILE/certs/<STORE>/.
 * JNITools key paths start with the hive (HKCU\Software\...) and rSetValue sets the default (unnamed) value.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

enum { GET, SET, CREATE, DELETE };

static void profile(char *buf, size_t size, const char *rel) {
	const char *p = getenv("DIGISIGNER_PROFILE");
	if (p) snprintf(buf, size, "%s/%s", p, rel);
	else snprintf(buf, size, "%s/.digisigner-profile/%s", getenv("HOME"), rel);
}

static char *str(JNIEnv *env, jstring s) {
	const char *c;
	char *r;
	if (!s) return strdup("");
	c = (*env)->GetStringUTFChars(env, s, 0);
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* Whether key starts with a hive Windows knows, as RegOpenKeyEx needs. */
static int hive(const char *key) {
	static const char *hives[] = {"HKLM", "HKCU", "HKCR", "HKU", "HKCC", "HKEY_LOCAL_MACHINE", "HKEY_CURRENT_USER",
		"HKEY_CLASSES_ROOT", "HKEY_USERS", "HKEY_CURRENT_CONFIG"};
	for (size_t i = 0; i < sizeof hives / sizeof *hives; i++) {
		size_t l = strlen(hives[i]);
		if (!strncasecmp(key, hives[i], l) && (key[l] == '\\' || !key[l])) return 1;
	}
	return 0;
}

/* One operation on key (case-insensitive); a changed file replaces the old one whole. 0 or -1. */
static int reg(int op, const char *key, const char *name, const char *value, char **out) {
	char file[4096], tmp[4200], line[65536];
	size_t kl = strlen(key), nl = strlen(name);
	int found = 0;
	FILE *in, *o = NULL;
	if (!hive(key)) return -1;
	profile(file, sizeof file, "registry.txt");
	snprintf(tmp, sizeof tmp, "%s.%d", file, getpid());
	in = fopen(file, "r");
	if (op != GET && !(o = fopen(tmp, "w"))) {
		if (in) fclose(in);
		return -1;
	}
	while (in && fgets(line, sizeof line, in)) {
		char *t, *n, *e;
		size_t l;
		line[strcspn(line, "\n")] = 0;
		t = strchr(line, '\t');
		l = t ? (size_t)(t - line) : strlen(line);
		int same = l == kl && !strncasecmp(line, key, kl);
		n = t ? t + 1 : NULL;
		e = n ? strchr(n, '\t') : NULL;
		int named = same && n && (e ? (size_t)(e - n) : strlen(n)) == nl && !strncasecmp(n, name, nl);
		if (op == DELETE && (same || (l > kl && line[kl] == '\\' && !strncasecmp(line, key, kl)))) {
			found = 1;
			continue;
		}
		if (named && op == GET && !found) *out = strdup(e ? e + 1 : "");
		if (op == SET && named) fprintf(o, "%s\t%s\t%s\n", key, name, value);
		else if (o) fprintf(o, "%s\n", line);
		found |= op == CREATE ? same : named;
	}
	if (in) fclose(in);
	if (op == GET) return found ? 0 : -1;
	if (op == SET && !found) fprintf(o, "%s\t%s\t%s\n", key, name, value);
	if (op == CREATE && !found) fprintf(o, "%s\n", key);
	fclose(o);
	if (op == DELETE && !found) return unlink(tmp), -1;
	return rename(tmp, file) ? -1 : 0;
}

/* base NULL: path is the whole key (JNITools) */
static int run(JNIEnv *env, int op, jstring base, jstring path, jstring name, jstring value, char **out) {
	char *b = str(env, base), *p = str(env, path), *n = str(env, name), *v = str(env, value);
	char *k = malloc(strlen(b) + strlen(p) + 2);
	sprintf(k, base ? "%s\\%s" : "%s%s", b, p);
	int r = reg(op, k, n, v, out);
	free(b); free(p); free(n); free(v); free(k);
	return r;
}

JNIEXPORT jstring JNICALL Java_ro_dalrofen_jnitools_Registry_createKey(JNIEnv *env, jclass c, jstring base, jstring path) {
	char r[12];
	snprintf(r, sizeof r, "%d", run(env, CREATE, base, path, NULL, NULL, NULL));
	return (*env)->NewStringUTF(env, r);
}

JNIEXPORT jint JNICALL Java_ro_dalrofen_jnitools_Registry_deleteKey(JNIEnv *env, jclass c, jstring base, jstring path) {
	return run(env, DELETE, base, path, NULL, NULL, NULL);
}

JNIEXPORT jint JNICALL Java_ro_dalrofen_jnitools_Registry_setValue(JNIEnv *env, jclass c, jstring base, jstring path, jstring name, jstring value) {
	return run(env, SET, base, path, name, value, NULL);
}

JNIEXPORT jstring JNICALL Java_ro_dalrofen_jnitools_Registry_getValue(JNIEnv *env, jclass c, jstring base, jstring path, jstring name) {
	char *v;
	jstring r;
	if (run(env, GET, base, path, name, NULL, &v)) return NULL;
	r = (*env)->NewStringUTF(env, v);
	free(v);
	return r;
}

static int visible(const struct dirent *d) { return d->d_name[0] != '.'; }

JNIEXPORT jobjectArray JNICALL Java_ro_dalrofen_jnitools_Registry_getCertificates(JNIEnv *env, jclass c, jstring store) {
	char rel[4200], dir[8192], f[16384];
	struct dirent **e;
	char *s = str(env, store);
	snprintf(rel, sizeof rel, "certs/%s", s);
	free(s);
	profile(dir, sizeof dir, rel);
	int n = scandir(dir, &e, visible, alphasort);
	jobjectArray r = (*env)->NewObjectArray(env, n > 0 ? n : 0, (*env)->FindClass(env, "java/lang/Object"), NULL);
	for (int i = 0; i < n; i++) {
		snprintf(f, sizeof f, "%s/%s", dir, e[i]->d_name);
		free(e[i]);
		FILE *in = fopen(f, "rb");
		if (!in) continue;
		fseek(in, 0, SEEK_END);
		long size = ftell(in);
		char *buf = malloc(size > 0 ? size : 1);
		rewind(in);
		size = fread(buf, 1, size, in);
		fclose(in);
		jbyteArray b = (*env)->NewByteArray(env, size);
		(*env)->SetByteArrayRegion(env, b, 0, size, (jbyte *)buf);
		(*env)->SetObjectArrayElement(env, r, i, b);
		(*env)->DeleteLocalRef(env, b);
		free(buf);
	}
	if (n > 0) free(e);
	return r;
}

/* The one caller (ShellLinkUtility) passes target, parameters, link path, icon, icon index in this order. */
JNIEXPORT jint JNICALL Java_ro_dalrofen_jnitools_ShellLink_createLink(JNIEnv *env, jclass c, jstring target, jstring params, jstring link, jstring icon, jint index) {
	char *t = str(env, target), *p = str(env, params), *l = str(env, link), *i = str(env, icon);
	FILE *f = fopen(l, "w");
	if (f) {
		fprintf(f, "[Desktop Entry]\nType=Application\nExec=\"%s\" %s\nIcon=%s,%d\n", t, p, i, index);
		fclose(f);
	}
	free(t); free(p); free(l); free(i);
	return f ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_ro_dalrofen_jnitools_Os_getOSType(JNIEnv *env, jclass c) {
	return (jint)(sizeof(void *) * 8);
}

JNIEXPORT jint JNICALL Java_ro_ixravo_digisigner_jnitools_JNITools_rCreateKey(JNIEnv *env, jobject o, jstring key) {
	return run(env, CREATE, NULL, key, NULL, NULL, NULL);
}

JNIEXPORT jint JNICALL Java_ro_ixravo_digisigner_jnitools_JNITools_rDeleteKey(JNIEnv *env, jobject o, jstring key) {
	return run(env, DELETE, NULL, key, NULL, NULL, NULL);
}

JNIEXPORT jint JNICALL Java_ro_ixravo_digisigner_jnitools_JNITools_rSetValue(JNIEnv *env, jobject o, jstring key, jstring val) {
	return run(env, SET, NULL, key, NULL, val, NULL);
}
