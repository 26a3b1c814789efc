#!/usr/bin/env bash
# Starts the program with the stand-ins: DigiSigner <file> | -renew | -certDownload | -postUpdate ...
# Starts the stand-in services first when they are not running.
source "$(dirname "$0")/env.sh"
bash "$STUBS/services/start.sh"
exec java "${JAVA_STANDIN_OPTS[@]}" -cp "$ROOT/target/digisigner-4.0.9.jar:$ROOT/target/lib/*" \
  "${MAIN_CLASS:-ro.ixravo.signer.DigiSigner}" "$@"
