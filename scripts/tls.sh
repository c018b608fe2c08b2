#!/usr/bin/env bash
# Makes the backend stand-in's certificate (every app host in its SAN) and the trust store that
# the test JVM is given, once per build directory.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/tls
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
san=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (i > 2 ? "," : ""), $i}' stubs/backend/hosts)
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
  -ext "SAN=$san" -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore "$dir/server.p12" -storepass changeit -rfc -file "$dir/backend.crt"
keytool -importcert -noprompt -alias backend -file "$dir/backend.crt" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit
