# Sourced by test.sh and start.sh: starts the backend stand-in and the MQTT broker (Debian's
# mosquitto on 127.0.0.1:1883) for the run and stops them when the script exits.
backend_pid=
broker_pid=
stop_services() {
  [ -n "$backend_pid" ] && kill "$backend_pid" 2>/dev/null || true
  [ -n "$broker_pid" ] && kill "$broker_pid" 2>/dev/null || true
}
listening() {
  (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}
start_services() {
  mvn -q -B --no-transfer-progress generate-test-resources
  trap stop_services EXIT
  if ! listening 1883; then
    mosquitto -v -p 1883 > target/mosquitto.log 2>&1 &
    broker_pid=$!
  fi
  rm -f target/mailbox.txt
  java -cp "target/backend-lib/*" stubs/backend/Backend.java stubs/backend/data.xml \
    target/tls/server.p12 target/mailbox.txt > target/backend.log 2>&1 &
  backend_pid=$!
  for _ in $(seq 100); do
    listening 443 && listening 1883 && return 0
    kill -0 "$backend_pid" 2>/dev/null || break
    sleep 0.3
  done
  echo "backend stand-in did not start:"; cat target/backend.log; exit 1
}
