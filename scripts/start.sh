#!/usr/bin/env bash
# The start: launches the app's LAUNCHER activity under Robolectric (the host here), lets the
# start screen's 4 s pass, prints what the screen it lands on shows and writes its PNG
# (target/screen.png, or the path given as the first argument).
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/services.sh
start_services
screen=$(realpath -m "${1:-target/screen.png}")
mvn -q -B --no-transfer-progress test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dredirect.test.output=false -Dscreen="$screen"
