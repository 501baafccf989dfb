#!/bin/bash
# Starts (or, with "stop", stops) the stand-in server for tv.example, youtube.googleapis.com (and
# www.googleapis.com), graph.facebook.com and api.twitch.tv on this machine, and prints the JVM
# options that point the app at it (hosts file and trust store).
# Env: OUT (its files), PORT (default 443), ADDRESS (loopback address, default 127.0.0.1),
# USERS_FILE (users and their orders, JSON).
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
OUT=${OUT:-$DIR/../../target/server}
mkdir -p "$OUT"
OUT=$(cd "$OUT" && pwd)
PORT=${PORT:-443}
ADDRESS=${ADDRESS:-127.0.0.1}
NAMES="tv.example youtube.googleapis.com www.googleapis.com graph.facebook.com api.twitch.tv"

if [ "$1" = stop ]; then
    PID=$(cat "$OUT/server.pid" 2>/dev/null || true)
    if [ -n "$PID" ] && kill "$PID" 2>/dev/null; then
        while kill -0 "$PID" 2>/dev/null; do sleep 0.1; done
    fi
    rm -f "$OUT/server.pid"
    exit 0
fi

SAN=$(echo $NAMES | sed 's/\([^ ]*\)/DNS:\1/g; s/ /,/g')
if ! openssl x509 -in "$OUT/server.crt" -noout -ext subjectAltName 2>/dev/null | tr -d ' \n' | grep -qx "X509v3SubjectAlternativeName:$SAN"; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=tv.example \
        -addext "subjectAltName=$SAN" \
        -keyout "$OUT/server.key" -out "$OUT/server.crt" 2>/dev/null
    rm -f "$OUT/truststore.p12"
fi
if [ ! -f "$OUT/truststore.p12" ]; then
    keytool -importcert -storetype PKCS12 -storepass changeit -noprompt -alias stub-server \
        -file "$OUT/server.crt" -keystore "$OUT/truststore.p12" >/dev/null 2>&1
fi
for n in $NAMES; do echo "$ADDRESS $n"; done > "$OUT/hosts"

[ -d "$DIR/node_modules" ] || (cd "$DIR" && npm ci --no-audit --no-fund >/dev/null)

if ! { [ -f "$OUT/server.pid" ] && kill -0 "$(cat "$OUT/server.pid")" 2>/dev/null; }; then
    KEY_FILE="$OUT/server.key" CERT_FILE="$OUT/server.crt" PORT=$PORT ADDRESS=$ADDRESS \
        nohup node "$DIR/server.js" > "$OUT/server.log" 2>&1 &
    echo $! > "$OUT/server.pid"
    for i in $(seq 50); do
        (echo > /dev/tcp/$ADDRESS/$PORT) 2>/dev/null && break
        kill -0 "$(cat "$OUT/server.pid")" 2>/dev/null || { cat "$OUT/server.log" >&2; exit 1; }
        sleep 0.2
    done
fi
echo "-Djdk.net.hosts.file=$OUT/hosts -Djavax.net.ssl.trustStore=$OUT/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
