#!/usr/bin/env bash
# The one command that sets up, builds and tests: bash stubs/test.sh
set -euo pipefail
source "$(dirname "$0")/env.sh"
bash "$STUBS/setup.sh"
bash "$STUBS/services/start.sh"
cd "$ROOT"
xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B test
