#!/usr/bin/env bash
# Starts the stand-ins of stubs/ on this machine, then the program pointed at them by its settings.
# Arguments go to the program (for example a geodisexpress: link).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q compile
mvn -B -q exec:java@stubs &
stubs=$!
trap 'kill $stubs 2>/dev/null' EXIT
until (echo > /dev/tcp/127.0.0.1/18080) 2>/dev/null; do sleep 0.5; done
export CCPU_API_URL=http://127.0.0.1:18080
export ZEBRA_HOST=127.0.0.1 ZEBRA_PORT=19100
mvn -B -q exec:java -Dexec.args="$*"
