#!/usr/bin/env bash
# Stand-in for the native library jnitools: builds build/native/libjnitools.so from jnitools.c when it is older.
set -euo pipefail
source "$(dirname "$0")/../env.sh"
JDK="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
mkdir -p "$NATIVE"
[ "$NATIVE/libjnitools.so" -nt "$STUBS/jnitools/jnitools.c" ] ||
  gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o "$NATIVE/libjnitools.so" "$STUBS/jnitools/jnitools.c"
