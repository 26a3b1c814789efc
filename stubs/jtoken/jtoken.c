/* Stand-in for the vendor's JToken library (ro.ixravo.tokenlib.JToken): the natives
 * CertificateDonwloadUI calls, done over the PKCS#11 module named in loadLibrary. Error codes are
 * those of ro.ixravo.tokenlib.ErrorCode; a slot argument is an index into the slots with a token. */
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <p11-kit/pkcs11.h>

static CK_FUNCTION_LIST_PTR p11;
static int err = -3, count;

static int fail(int code) { return err = code; }

static int slot(int index, CK_SLOT_ID *id)
{
	CK_SLOT_ID ids[64];
	CK_ULONG n = 64;
	if (!p11) return fail(-3);
	if (p11->C_GetSlotList(CK_TRUE, ids, &n) != CKR_OK) return fail(-7);
	if (index < 0 || index >= (int)n) return fail(-8);
	*id = ids[index];
	return 0;
}

/* a session on the slot, logged in as user with the PIN */
static int login(JNIEnv *env, int index, jstring pin, CK_SESSION_HANDLE *s)
{
	CK_SLOT_ID id;
	if (slot(index, &id)) return err;
	if (p11->C_OpenSession(id, CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL, NULL, s) != CKR_OK) return fail(-15);
	const char *p = (*env)->GetStringUTFChars(env, pin, NULL);
	CK_RV rv = p11->C_Login(*s, CKU_USER, (CK_UTF8CHAR_PTR)p, strlen(p));
	(*env)->ReleaseStringUTFChars(env, pin, p);
	if (rv != CKR_OK && rv != CKR_USER_ALREADY_LOGGED_IN) {
		p11->C_CloseSession(*s);
		return fail(-16);
	}
	return 0;
}

/* first object of the class whose attribute t is v: 0 found, 1 init failed, 2 search failed, 3 none */
static int find(CK_SESSION_HANDLE s, CK_OBJECT_CLASS cls, CK_ATTRIBUTE_TYPE t, void *v, CK_ULONG len, CK_OBJECT_HANDLE *o)
{
	CK_ATTRIBUTE a[] = { { CKA_CLASS, &cls, sizeof cls }, { t, v, len } };
	CK_ULONG n = 0;
	if (p11->C_FindObjectsInit(s, a, 2) != CKR_OK) return 1;
	CK_RV rv = p11->C_FindObjects(s, o, 1, &n);
	if (p11->C_FindObjectsFinal(s) != CKR_OK || rv != CKR_OK) return 2;
	return n ? 0 : 3;
}

static int find_label(JNIEnv *env, CK_SESSION_HANDLE s, CK_OBJECT_CLASS cls, jstring label, CK_OBJECT_HANDLE *o)
{
	const char *l = (*env)->GetStringUTFChars(env, label, NULL);
	int r = find(s, cls, CKA_LABEL, (void *)l, strlen(l), o);
	(*env)->ReleaseStringUTFChars(env, label, l);
	return r;
}

static jbyteArray bytes(JNIEnv *env, CK_BYTE *b, CK_ULONG n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)b);
	return a;
}

JNIEXPORT jint JNICALL Java_ro_ixravo_tokenlib_JToken_loadLibrary(JNIEnv *env, jobject o, jstring name)
{
	void *h = NULL;
	CK_C_GetFunctionList gfl;
	if (name) {
		const char *n = (*env)->GetStringUTFChars(env, name, NULL);
		h = dlopen(n, RTLD_NOW);
		(*env)->ReleaseStringUTFChars(env, name, n);
	}
	if (!h) return fail(-2);
	if (!(gfl = (CK_C_GetFunctionList)dlsym(h, "C_GetFunctionList")) || gfl(&p11) != CKR_OK) {
		p11 = NULL;
		return fail(-5);
	}
	CK_RV rv = p11->C_Initialize(NULL);
	if (rv != CKR_OK && rv != CKR_CRYPTOKI_ALREADY_INITIALIZED) {
		p11 = NULL;
		return fail(-6);
	}
	return err = 0;
}

JNIEXPORT jint JNICALL Java_ro_ixravo_tokenlib_JToken_getError(JNIEnv *env, jobject o)
{
	return err;
}

JNIEXPORT jint JNICALL Java_ro_ixravo_tokenlib_JToken_refreshSlots(JNIEnv *env, jobject o)
{
	CK_ULONG n = 0;
	if (!p11) return fail(-3);
	if (p11->C_GetSlotList(CK_TRUE, NULL, &n) != CKR_OK) return fail(-7);
	count = n;
	return err = 0;
}

JNIEXPORT jint JNICALL Java_ro_ixravo_tokenlib_JToken_getSlotCount(JNIEnv *env, jobject o)
{
	return count;
}

/* { label, manufacturer, serial number, model } of the slot's token, blank padded */
JNIEXPORT jobjectArray JNICALL Java_ro_ixravo_tokenlib_JToken_tokenInfo(JNIEnv *env, jobject o, jint index)
{
	CK_SLOT_ID id;
	CK_TOKEN_INFO ti;
	if (slot(index, &id)) return NULL;
	if (p11->C_GetTokenInfo(id, &ti) != CKR_OK) return fail(-9), NULL;
	struct { unsigned char *f; int n; } fs[] = { { ti.label, 32 }, { ti.manufacturerID, 32 },
		{ ti.serialNumber, 16 }, { ti.model, 16 } };
	jobjectArray a = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < 4; i++) {
		char s[33] = { 0 };
		memcpy(s, fs[i].f, fs[i].n);
		(*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, s));
	}
	err = 0;
	return a;
}

/* the modulus of the public key labelled keyId, read into a buffer of bits/8 bytes */
JNIEXPORT jbyteArray JNICALL Java_ro_ixravo_tokenlib_JToken_getRSAPubKey(JNIEnv *env, jobject o, jint index, jint bits,
		jstring pin, jstring keyId)
{
	CK_SESSION_HANDLE s;
	CK_OBJECT_HANDLE k;
	jbyteArray r = NULL;
	if (login(env, index, pin, &s)) return NULL;
	int f = find_label(env, s, CKO_PUBLIC_KEY, keyId, &k);
	CK_BYTE *m = malloc(bits / 8 + 1);
	CK_ATTRIBUTE a = { CKA_MODULUS, m, bits / 8 };
	CK_RV rv;
	if (f) fail(f == 1 ? -21 : f == 2 ? -22 : -23);
	else if ((rv = p11->C_GetAttributeValue(s, k, &a, 1)) != CKR_OK) fail(rv == CKR_BUFFER_TOO_SMALL ? -18 : -24);
	else r = bytes(env, m, a.ulValueLen), err = 0;
	free(m);
	p11->C_CloseSession(s);
	return r;
}

/* PKCS#1 v1.5 signature (CKM_RSA_PKCS, no DigestInfo added) of the bytes of hash with the private key labelled keyId */
JNIEXPORT jbyteArray JNICALL Java_ro_ixravo_tokenlib_JToken_signWithPrivateKey(JNIEnv *env, jobject o, jint index,
		jstring hash, jstring pin, jstring keyId)
{
	CK_SESSION_HANDLE s;
	CK_OBJECT_HANDLE k;
	CK_MECHANISM mech = { CKM_RSA_PKCS, NULL, 0 };
	CK_BYTE sig[1024];
	CK_ULONG n = 0;
	jbyteArray r = NULL;
	if (login(env, index, pin, &s)) return NULL;
	int f = find_label(env, s, CKO_PRIVATE_KEY, keyId, &k);
	const char *h = (*env)->GetStringUTFChars(env, hash, NULL);
	if (f) fail(f == 3 ? -32 : -31);
	else if (p11->C_SignInit(s, &mech, k) != CKR_OK) fail(-29);
	else if (p11->C_Sign(s, (CK_BYTE_PTR)h, strlen(h), NULL, &n) != CKR_OK || n > sizeof sig) fail(-33);
	else if (p11->C_Sign(s, (CK_BYTE_PTR)h, strlen(h), sig, &n) != CKR_OK) fail(-30);
	else r = bytes(env, sig, n), err = 0;
	(*env)->ReleaseStringUTFChars(env, hash, h);
	p11->C_CloseSession(s);
	return r;
}

/* writes the DER certificate with its subject and CKA_ID unless a certificate with that CKA_ID is there */
JNIEXPORT jint JNICALL Java_ro_ixravo_tokenlib_JToken_putCertificate(JNIEnv *env, jobject o, jbyteArray cert, jint certLen,
		jbyteArray subject, jint subjectLen, jint index, jstring pin, jbyteArray keyId, jint keyIdLen)
{
	CK_SESSION_HANDLE s;
	CK_OBJECT_HANDLE c;
	CK_OBJECT_CLASS cls = CKO_CERTIFICATE;
	CK_CERTIFICATE_TYPE type = CKC_X_509;
	CK_BBOOL yes = CK_TRUE, no = CK_FALSE;
	if (login(env, index, pin, &s)) return err;
	jbyte *v = (*env)->GetByteArrayElements(env, cert, NULL), *sub = (*env)->GetByteArrayElements(env, subject, NULL),
		*id = (*env)->GetByteArrayElements(env, keyId, NULL);
	CK_ATTRIBUTE a[] = { { CKA_CLASS, &cls, sizeof cls }, { CKA_CERTIFICATE_TYPE, &type, sizeof type },
		{ CKA_TOKEN, &yes, sizeof yes }, { CKA_PRIVATE, &no, sizeof no }, { CKA_VALUE, v, certLen },
		{ CKA_SUBJECT, sub, subjectLen }, { CKA_ID, id, keyIdLen } };
	int f = find(s, cls, CKA_ID, id, keyIdLen, &c);
	if (f != 3) fail(f == 0 ? -27 : f == 1 ? -25 : -26);
	else if (p11->C_CreateObject(s, a, 7, &c) != CKR_OK) fail(-20);
	else err = 0;
	(*env)->ReleaseByteArrayElements(env, cert, v, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, subject, sub, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, keyId, id, JNI_ABORT);
	p11->C_CloseSession(s);
	return err;
}
