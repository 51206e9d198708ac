#!/bin/bash
# Runs a command with the backend stand-in (stubs/BackendStub.java) up, then stops it.
# Makes the stand-in's self-signed certificate for cdn.service.example and the trust store that
# the app's JVM is given (pom.xml's argLine), both under stubs/run (kept out of git).
set -eu
cd "$(dirname "$0")/.."
D=stubs/run; PASS=changeit
mkdir -p "$D"
if [ ! -f "$D/trust.p12" ]; then
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=cdn.service.example \
    -ext SAN=dns:cdn.service.example -keystore "$D/server.p12" -storetype PKCS12 -storepass $PASS
  keytool -exportcert -alias backend -keystore "$D/server.p12" -storepass $PASS -file "$D/backend.crt"
  keytool -importcert -noprompt -alias backend -file "$D/backend.crt" -keystore "$D/trust.p12" \
    -storetype PKCS12 -storepass $PASS
fi
java stubs/BackendStub.java "$D/server.p12" $PASS > "$D/backend.log" 2>&1 &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
for _ in $(seq 60); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $STUB 2>/dev/null || { cat "$D/backend.log"; exit 1; }
  sleep 0.5
done
set +e
"$@"; rc=$?
echo "---- backend stand-in log ($D/backend.log) ----"; cat "$D/backend.log"
exit $rc
