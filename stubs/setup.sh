#!/usr/bin/env bash
# Stand-in for the installer: installs the Debian packages, builds the program and the native
# stand-ins, and makes the stand-in profile (registry, certificate stores, test CA, token).
set -euo pipefail
source "$(dirname "$0")/env.sh"
cd "$ROOT"
PKGS="softhsm2 opensc libp11-kit-dev xvfb xauth gcc make openssl perl maven openjdk-17-jdk-headless"
missing=""
for p in $PKGS; do dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"; done
if [ -n "$missing" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing
fi
mvn -B -q -DskipTests package
bash "$STUBS/jnitools/build.sh"
bash "$STUBS/jnitools/registry-init.sh"
bash "$STUBS/update/install.sh"
bash "$STUBS/jtoken/build.sh"
bash "$STUBS/services/setup.sh"
