/*
 * Stand-in for the speech engine (see build.sh): what its parts share.
 */
#ifndef HCI_STUB_H
#define HCI_STUB_H

#include <jni.h>
#include <stddef.h>

#define HCI_ERR_NONE 0
#define HCI_ERR_PARAM_INVALID 1
#define HCI_ERR_CONFIG_INVALID 3
#define HCI_ERR_CONFIG_CAPKEY_MISSING 4
#define HCI_ERR_CAPKEY_NOT_FOUND 12
#define HCI_ERR_SESSION_INVALID 16
#define HCI_ERR_TOO_MANY_SESSION 17
#define HCI_ERR_SYS_NOT_INIT 100
#define HCI_ERR_SYS_ALREADY_INIT 101
#define HCI_ERR_SYS_AUTHFILE_INVALID 111
#define HCI_ERR_SYS_CHECKAUTH_RESPONSE_FAILED 113

/* Set while hciInit has run and hciRelease has not. */
extern int hci_stub_sys_initialised;

/*
 * Copies the value of key from a "key=value,key=value" config into out (at most size - 1 chars).
 * Returns 1 when the key is there, else 0 and out is "".
 */
int hci_stub_config_get(const char *config, const char *key, char *out, size_t size);

/* Same, for a Java string; a null config has no keys. */
int hci_stub_jconfig_get(JNIEnv *env, jstring config, const char *key, char *out, size_t size);

#endif
