#!/usr/bin/env bash
# Builds the app and runs all tests against the backend stand-in, which it starts and stops
# (Maven; surefire prints a "Tests run:" line a test class).
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/services.sh
start_services
mvn -B --no-transfer-progress test "$@"
