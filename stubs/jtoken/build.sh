#!/usr/bin/env bash
# Builds the stand-in for the vendor's JToken library to build/native/libJToken.so.
# PKCS#11 declarations from p11-kit's headers (Debian libp11-kit-dev).
set -euo pipefail
source "$(dirname "$0")/../env.sh"
JDK="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
mkdir -p "$NATIVE"
gcc -O2 -Wall -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -I/usr/include/p11-kit-1 \
  -o "$NATIVE/libJToken.so" "$STUBS/jtoken/jtoken.c" -ldl
