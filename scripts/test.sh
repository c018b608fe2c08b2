#!/usr/bin/env bash
# Builds the app and runs all tests (Maven; surefire prints a "Tests run:" line a test class).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B --no-transfer-progress test "$@"
