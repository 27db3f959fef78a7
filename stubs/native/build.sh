#!/bin/sh
# Stand-in for the speech engine's native libraries (curl, jtz, hci_sys, hci_asr, hci_tts, hci_ocr,
# hci_mind and their *_jni bridges). Builds every *.c here into one JNI library and links it under
# each name the SDK's static blocks load, so they all share one copy. Run by the Maven build:
#   sh stubs/native/build.sh <out dir> <JDK home>
set -e
out="$1"
jdk="$2"
here=$(dirname "$0")
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libhcistub.so" "$here"/*.c -lm
for name in curl jtz hci_sys hci_sys_jni hci_asr hci_asr_jni hci_tts hci_tts_jni hci_ocr hci_ocr_jni hci_mind hci_mind_jni; do
	ln -sf libhcistub.so "$out/lib$name.so"
done
