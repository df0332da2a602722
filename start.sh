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
export GMAIL_AUTH_URL=http://127.0.0.1:18081/auth GMAIL_TOKEN_URL=http://127.0.0.1:18081/token
export GMAIL_SEND_URL=http://127.0.0.1:18082/send GMAIL_BROWSER="java $PWD/stubs/Navigateur.java"
export ZEBRA_HOST=127.0.0.1 ZEBRA_PORT=19100
export ATELIER_CODE_SECURITE=0503
mvn -B -q exec:java -Dexec.args="$*"
