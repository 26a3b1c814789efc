#!/usr/bin/env bash
# Starts the stand-in services in the background unless their http port already listens.
source "$(dirname "$0")/../env.sh"
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$HTTP_PORT") 2>/dev/null; }
listening && exit 0
nohup java -cp "$CLASSPATH_ALL" standin.services.Services serve >"${TMPDIR:-/tmp}/digisigner-services.log" 2>&1 &
for _ in $(seq 100); do listening && exit 0; sleep 0.2; done
echo "services did not start, see ${TMPDIR:-/tmp}/digisigner-services.log" >&2; exit 1
